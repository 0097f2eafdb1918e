/*
 * Shows one day's schedule as a list of hour rows. getSchedule asks the server for the day's
 * sessions and parses them into ScheduleData. setRows then spreads them over 24 hour slots in
 * rowHours, rowData and firstRow, which both the adapter and the click listener read. The date
 * comes from the host's selectedDate when the view is created, or later through setDate. loadDots
 * refreshes the host's mapDots for the calendar around that date. Tapping a free hour stores that
 * hour in the host and starts ScheduleAddActivity through the host, so the result reaches the
 * activity.
 */
package kr.co.ixrerel.fitrainer;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import kr.co.ixrerel.fitrainer.api.APIWrapper;
import kr.co.ixrerel.fitrainer.api.ResponseCallback;
import kr.co.ixrerel.fitrainer.datatype.DotsData;
import kr.co.ixrerel.fitrainer.datatype.ScheduleData;
import kr.co.ixrerel.fitrainer.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Schedule tab of MainTrainerActivity: the selected day's sessions by hour, one row per session
 * and one empty row per free hour. Creating and cancelling a session are done by the host.
 */
public class ScheduleFragment extends BaseFragment {
	private BaseActivity activity;
	private View rootView;
	private ListView listView;
	private ScheduleAdapter adapter;
	private Date date;

	/**
	 * Rows in hour order: rowHours holds each row's hour, rowData its session or null for a free
	 * hour. firstRow gives the first row of each hour.
	 */
	private ArrayList<Integer> rowHours = new ArrayList<Integer>();
	private ArrayList<ScheduleData> rowData = new ArrayList<ScheduleData>();
	/**
	 * After setRows, every hour has at least one row, so firstRow[h] is a valid list index for
	 * every h from 0 to 23.
	 */
	private int[] firstRow = new int[24];

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = (BaseActivity) getActivity();
		date = activity.selectedDate;

		rootView = inflater.inflate(R.layout.fragment_schedule, container, false);
		listView = (ListView) rootView.findViewById(R.id.schedule_list);
		adapter = new ScheduleAdapter(inflater);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		// Fills 24 empty rows at once, so the list shows free hours before the first answer
		// arrives.
		setRows(new ArrayList<ScheduleData>());

		activity.showCalendar(rootView);
		// Passing 0 scrolls to the midnight row once the day has loaded.
		getSchedule(0);
		return rootView;
	}

	public void setDate(Date date) {
		// Only stores the date. The list and dots change only when getSchedule is called
		// afterwards.
		this.date = date;
	}

	/**
	 * Reloads the day's sessions and the calendar dots, then scrolls to the given hour; -1 keeps
	 * the list where it is.
	 */
	public void getSchedule(final int hour) {
		Util.showLoading(activity);
		loadDots(date);
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		APIWrapper api = APIWrapper.getInstance(activity);
		// Calendar months are 0-based, so the server gets month + 1. For example, Calendar.MARCH
		// (2) is sent as 3.
		api.searchSchedulesMeDaily(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), new ResponseCallback() {
			@Override
			public void onError(int errorCode, String errorMsg) {
				Util.hideLoading(activity);
				// On failure the list is reset to 24 free hours, so rows from a previously shown
				// day never remain.
				setRows(new ArrayList<ScheduleData>());
				activity.showError(errorCode, errorMsg);
			}

			@Override
			public void onDataReceived(JSONObject jsonResponse) {
				Util.hideLoading(activity);
				ArrayList<ScheduleData> list = new ArrayList<ScheduleData>();
				try {
					JSONArray array = jsonResponse.getJSONObject("result").getJSONArray("data");
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						JSONObject sched = obj.getJSONObject("sched");
						// A PT session names its member under own.USER; a free-text entry has only "do".
						JSONObject user = obj.optJSONObject("own") == null ? null : obj.getJSONObject("own").optJSONObject("USER");
						JSONObject pt = obj.optJSONObject("pt");
						String name = null, userId = null, thumbUrl = null, ptCategoryName = null, ptStatus = null;
						int done = 0, total = 0;
						if (user != null) {
							name = user.optString("nick");
							userId = user.optString("id");
							if (user.optJSONObject("profile") != null)
								thumbUrl = user.optJSONObject("profile").optString("thumb");
						}
						if (pt != null) {
							ptStatus = pt.optString("status");
							if (pt.optJSONObject("cat") != null)
								ptCategoryName = pt.getJSONObject("cat").optString("name");
							if (pt.optJSONObject("sessions") != null) {
								done = pt.getJSONObject("sessions").getInt("done");
								total = pt.getJSONObject("sessions").getInt("total");
							}
						}
						// "status", "do" and "pt" default to null when missing. "from" and "to"
						// are required: a missing one throws and ends the loop.
						list.add(new ScheduleData(obj.getString("id"), sched.optString("status", null), name, userId,
								Util.getDateFromISODateString(sched.getString("from")), Util.getDateFromISODateString(sched.getString("to")),
								sched.optString("do", null), sched.optString("pt", null), ptCategoryName, done, total, thumbUrl, ptStatus));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				setRows(list);
				// A negative hour skips scrolling. Otherwise the list jumps to that hour's first
				// row.
				if (hour >= 0)
					listView.setSelection(firstRow[hour]);
			}
		});
	}

	/**
	 * Same as TodayFragment.loadDots, for the days that have sessions.
	 */
	public void loadDots(Date date) {
		APIWrapper api = APIWrapper.getInstance(activity);
		Calendar cf = Calendar.getInstance();
		Calendar ct = Calendar.getInstance();
		cf.setTime(date);
		ct.setTime(date);
		// The window is two months either side of the date, so a day in May asks for dots from
		// March through July.
		cf.add(Calendar.MONTH, -2);
		ct.add(Calendar.MONTH, 2);
		api.searchDotsSchedule(null, cf.getTime(), ct.getTime(), new ResponseCallback() {
			@Override
			public void onError(int errorCode, String errorMsg) {
			}

			@Override
			public void onDataReceived(JSONObject jsonResponse) {
				try {
					JSONArray array = jsonResponse.getJSONObject("result").getJSONObject("data").getJSONArray("dots");
					// The host's dots are replaced as a whole, but only once the "dots" array has
					// been found. A failed or malformed answer leaves the old dots in place.
					activity.mapDots.clear();
					for (int i = 0; i < array.length(); i++) {
						JSONObject data = array.getJSONObject(i);
						Calendar c = Calendar.getInstance();
						c.setTime(Util.getDateFromISODateString(data.getJSONObject("date").getString("full")));
						// The month is shifted to 1-based and zero-padded, as is the day, so day 7
						// of month 3 gives a key ending in 0307.
						String key = String.format(Locale.US, "%4d%02d%02d",
								c.get(Calendar.YEAR),
								c.get(Calendar.MONTH) + 1,
								c.get(Calendar.DAY_OF_MONTH));
						// Only the schedule flag is set, from "schedule", defaulting to false. The
						// other three flags are always false on this screen.
						activity.mapDots.put(key, new DotsData(false, false, false, data.optBoolean("schedule")));
					}
					activity.reloadCalendar(rootView);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Start of the given hour on the shown day.
	 */
	private Date getHourDate(int hour) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		Util.clearCalendarFields(c);
		c.set(Calendar.HOUR_OF_DAY, hour);
		return c.getTime();
	}

	/**
	 * For sessions at 9:00, 9:30 and 14:00, hours 0–8 get one empty row each (rows 0–8). Hour 9
	 * gets rows 9 and 10, so firstRow[9] = 9. Hour 10 then starts at row 11. Sessions within an
	 * hour keep their order in the input list.
	 */
	private void setRows(ArrayList<ScheduleData> list) {
		rowHours.clear();
		rowData.clear();
		Calendar c = Calendar.getInstance();
		for (int hour = 0; hour < 24; hour++) {
			// The index is recorded before any row of this hour is added, so it points at the
			// hour's first row.
			firstRow[hour] = rowData.size();
			for (ScheduleData data : list) {
				c.setTime(data.from);
				if (c.get(Calendar.HOUR_OF_DAY) == hour) {
					rowHours.add(hour);
					rowData.add(data);
				}
			}
			// If no session was added for this hour, the hour gets a null placeholder row that
			// shows as free.
			if (firstRow[hour] == rowData.size()) {
				rowHours.add(hour);
				rowData.add(null);
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * A free hour becomes the host's selectedDate, from which the host creates a one-hour slot
	 * when ScheduleAddActivity returns.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Session rows do nothing here. Their cancel view carries the session in its tag
			// instead.
			if (rowData.get(position) != null)
				return;
			activity.selectedDate = getHourDate(rowHours.get(position));
			Intent intent = new Intent(activity, ScheduleAddActivity.class);
			// The request is started from the host activity rather than the fragment, so
			// onActivityResult is delivered to the host.
			getActivity().startActivityForResult(intent, BaseActivity.REQUEST_SELECT_MEMBER);
		}
	};

	public class ScheduleAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public ScheduleAdapter(LayoutInflater inflater) {
			this.inflater = inflater;
		}

		@Override
		public int getCount() {
			return rowData.size();
		}

		@Override
		public Object getItem(int position) {
			return rowData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.list_schedule_hour, parent, false);
				holder.hour = (TextView) convertView.findViewById(R.id.schedule_hour);
				holder.thumb = (ImageView) convertView.findViewById(R.id.schedule_image);
				holder.name = (TextView) convertView.findViewById(R.id.schedule_name);
				holder.info = (TextView) convertView.findViewById(R.id.schedule_info);
				holder.cancel = (TextView) convertView.findViewById(R.id.schedule_cancel);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Recycled rows keep their old text, visibility and image, so every field is reset
			// below for each position.
			int hour = rowHours.get(position);
			ScheduleData data = rowData.get(position);
			// Only the first row of an hour shows the time.
			holder.hour.setText(position == firstRow[hour] ? Util.getTimeString(getHourDate(hour)) : "");
			// The tag lets a click on the cancel view find this row's session. On free rows it is
			// null, and the view is hidden.
			holder.cancel.setTag(data);
			holder.cancel.setVisibility(data == null ? View.GONE : View.VISIBLE);
			holder.thumb.setVisibility(data != null && data.ptId != null ? View.VISIBLE : View.GONE);
			// The placeholder is set before the profile image loads, so a recycled row never
			// briefly shows the previous member's photo.
			holder.thumb.setImageResource(R.drawable.area_profilephoto_cc);
			holder.info.setText("");
			if (data == null) {
				holder.name.setText(R.string.schedule_add_hint);
			} else if (data.ptId != null) {
				holder.name.setText(data.name);
				if (data.ptCategoryName != null)
					holder.info.setText(String.format(Locale.US, "%s %d/%d", data.ptCategoryName, data.sessionDone, data.sessionTotal));
				Util.showProfileImage(data.thumbUrl, holder.thumb);
			} else {
				// An entry without a PT id shows its free text, which is the "do" field.
				holder.name.setText(data._do);
			}
			return convertView;
		}

		class ViewHolder {
			TextView hour;
			ImageView thumb;
			TextView name;
			TextView info;
			TextView cancel;
		}
	}
}
