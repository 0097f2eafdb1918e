/*
 * Shows a per-day log of weight training and aerobic workouts, newest first, grouped under sticky
 * month headers that each show a count of active days. Each fetch asks the API for one month, held
 * in cal, for both exercise kinds through a shared callback. Every reply is parsed and merged into
 * summaryData by exact date, and once both replies are back, whether success or error, the list is
 * sorted and redrawn. The load-more footer steps cal back one month and fetches again, so rows
 * build up across months rather than being replaced. mapCount is filled as new days are added and
 * is read when each header is drawn.
 */
package kr.co.ixrerel.fitrainer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import kr.co.ixrerel.fitrainer.api.APIWrapper;
import kr.co.ixrerel.fitrainer.api.ResponseCallback;
import kr.co.ixrerel.fitrainer.datatype.AerobicsSummaryData;
import kr.co.ixrerel.fitrainer.datatype.SummaryBaseData;
import kr.co.ixrerel.fitrainer.datatype.WeightSummaryData;
import kr.co.ixrerel.fitrainer.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ExerciseSummaryActivity extends BaseActivity {

	/**
	 * Static reference to the running instance, set in onCreate. API callbacks and the adapter use
	 * it as the Context for loading, toast and text-formatting calls.
	 */
	public static ExerciseSummaryActivity self;

	private StickyListHeadersListView listView;
	private SummaryAdapter adapter;
	/**
	 * Number of distinct days with data per month, keyed by the year followed by the zero-based
	 * month as a string; e.g. March 2024 gives "" + 2024 + 2 = "20242".
	 */
	private HashMap<String, Integer> mapCount = new HashMap<String, Integer>();

	private String userId;

	private Calendar cal;
	/**
	 * Counts the replies received for the current fetch; getSummary sends two requests, so the
	 * list is finalised when this reaches 2.
	 */
	private int apiCallCount;
	/**
	 * One row per calendar day; left unsorted while replies arrive and sorted newest-first before
	 * each redraw.
	 */
	private ArrayList<SummaryData> summaryData = new ArrayList<SummaryData>();

	private View.OnClickListener loadMore = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Moves the fetch window one month earlier. Rows already loaded stay in summaryData,
			// so each tap appends another month.
			cal.add(Calendar.MONTH, -1);
			getSummary();
		}
	};

	/**
	 * A single day's row; either data field may be null, but insertSummaryData always fills at
	 * least one.
	 */
	public class SummaryData {
		public Date date;
		public WeightSummaryData weightData;
		public AerobicsSummaryData aerobicsData;
	}

	/**
	 * Binds summaryData to the sticky-header list. Rows with the same year and month share a
	 * header, which relies on the list being sorted so that each month's days sit together.
	 */
	public class SummaryAdapter extends BaseAdapter implements StickyListHeadersAdapter {
		class ViewHolder {
			TextView day;
			TextView dayOfWeek;
			TextView text;
		}

		class HeaderViewHolder {
			TextView text;
		}

		private LayoutInflater inflater;

		public SummaryAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return summaryData.size();
		}

		@Override
		public Object getItem(int position) {
			return summaryData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Holder pattern: a new row caches its three TextViews in its tag, so recycled rows
			// skip findViewById.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.list_summary, parent, false);

				holder.day = (TextView) convertView.findViewById(R.id.day);
				holder.dayOfWeek = (TextView) convertView.findViewById(R.id.day_of_week);
				holder.text = (TextView) convertView.findViewById(R.id.text);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Calendar c = Calendar.getInstance();
			String text = "";
			SummaryData data = summaryData.get(position);
			c.setTime(data.date);

			WeightSummaryData wsd = data.weightData;
			AerobicsSummaryData asd = data.aerobicsData;

			if (wsd != null) {
				text += wsd.getText(self);
			}
			// Weight text comes first, and the aerobics text goes on its own line only when weight
			// text is before it, so a day with only one kind has no blank line.
			if (asd != null) {
				if (text.length() > 0) {
					text += "\n";
				}
				text += asd.getText(self);
			}

			SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
			String strDOW = dayFormat.format(c.getTime());

			holder.day.setText("" + c.get(Calendar.DAY_OF_MONTH));
			holder.dayOfWeek.setText(strDOW);

			holder.text.setText(text);

			// Sundays get a fixed accent colour; other days are reset to the theme text colour,
			// because a recycled Sunday view would otherwise keep the accent.
			if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
				holder.day.setTextColor(0xffec5c51);
				holder.dayOfWeek.setTextColor(0xffec5c51);
			} else {

				holder.day.setTextColor(ExerciseSummaryActivity.this.getResources().getColor(R.color.text));
				holder.dayOfWeek.setTextColor(ExerciseSummaryActivity.this.getResources().getColor(R.color.text));
			}
			return convertView;
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			HeaderViewHolder holder;
			if (convertView == null) {
				holder = new HeaderViewHolder();
				convertView = inflater.inflate(R.layout.list_header, parent, false);
				holder.text = (TextView) convertView.findViewById(R.id.text);
				convertView.setTag(holder);
			} else {
				holder = (HeaderViewHolder) convertView.getTag();
			}

			SummaryData data = (SummaryData) getItem(position);

			Calendar c = Calendar.getInstance();
			c.setTime(data.date);
			// Same key format as increaseCount, so the count shown matches the days inserted for
			// this month.
			String key = "" + c.get(Calendar.YEAR) + c.get(Calendar.MONTH);
			Integer count = mapCount.get(key);

			// The header shows the localised year-month, then the day count and the times suffix
			// in parentheses.
			String headerText = String.format("%s(%d%s)", Util.getYearMonthString(self, data.date), count, getResources().getString(R.string.times));
			holder.text.setText(headerText);

			return convertView;
		}

		@Override
		public long getHeaderId(int position) {
			Calendar c = Calendar.getInstance();
			SummaryData data = (SummaryData) getItem(position);
			c.setTime(data.date);
			// Unique per month: e.g. any day in March 2024 (MONTH 2) gives 2024 * 100 + 2 =
			// 202402, so all of that month's days share one header.
			return c.get(Calendar.YEAR) * 100 + c.get(Calendar.MONTH);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exercise_summary);

		self = this;

		userId = getIntent().getStringExtra("userid");
		initListeners();

		setTitle(R.string.summary_title);

		// The window starts at the current month; later fetches only move it backwards.
		cal = Calendar.getInstance();
		listView = (StickyListHeadersListView) findViewById(R.id.summary_list);

		View footer = getLayoutInflater().inflate(R.layout.view_footer_loadmore, null, false);
		footer.setOnClickListener(loadMore);
		// The footer sits after the last row, below the oldest month shown, and acts as the
		// load-more button.
		listView.addFooterView(footer);

		adapter = new SummaryAdapter(this);
		listView.setAdapter(adapter);

		getSummary();
	}

	private void sortSummary() {
		Collections.sort(summaryData, new Comparator<SummaryData>() {
			@Override
			public int compare(SummaryData lhs, SummaryData rhs) {
				// Arguments are swapped against ascending order, so later dates come first.
				return rhs.date.compareTo(lhs.date);
			}
		});
	}

	/**
	 * Fetches both summaries for the month in cal. Because both requests share one callback, the
	 * counter is reset here before either request is sent.
	 */
	private void getSummary() {

		// 서버에서 데이터를 가져오고 있으므로 로딩을 표시한다.
		apiCallCount = 0;
		Util.showLoading(self);

		APIWrapper api = APIWrapper.getInstance(self);
		ResponseCallback callback = new ResponseCallback() {

			@Override
			public void onError(int errorCode, String errorMsg) {
				
				apiCallCount++;
				// An error still counts as a reply, so the indicator is hidden and whatever the
				// other request delivered is still shown.
				if (apiCallCount >= 2) {
					Util.hideLoading(self);
					sortSummary();
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onDataReceived(JSONObject jsonResponse) {
				self.addSummary(jsonResponse);

				apiCallCount++;
				if (apiCallCount >= 2) {
					Util.hideLoading(self);
					sortSummary();
					adapter.notifyDataSetChanged();
				}
			}
		};
		// Calendar months are zero-based and the API takes one-based months; e.g. MONTH 0 requests
		// month 1.
		api.searchWeightTrainingMonthly(self.userId, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, callback);
		api.searchAerobicsMonthly(self.userId, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, callback);
	}

	/**
	 * Parses one reply: result.service selects the exercise kind, and result.data holds one entry
	 * per day, each with a date and a summary.
	 */
	private void addSummary(JSONObject jsonResponse) {
		try {
			JSONArray dataArray = jsonResponse.getJSONObject("result").getJSONArray("data");
			String service = jsonResponse.getJSONObject("result").getString("service");
			for (int i = 0; i < dataArray.length(); i++) {
				JSONObject data = dataArray.getJSONObject(i);
				int year = data.getJSONObject("date").getInt("year");
				// The reply's month is one-based, so it is shifted to Calendar's zero-based month.
				int month = data.getJSONObject("date").getInt("month") - 1;
				int day = data.getJSONObject("date").getInt("day");

				Calendar c = Calendar.getInstance();
				// Clearing first zeroes the time of day, so entries for the same day from both
				// services give equal Dates and merge in insertSummaryData.
				c.clear();
				c.set(year, month, day);

				JSONObject summary = data.getJSONObject("summary");
				// Any service value other than wtraining is read as aerobics. A weight entry is
				// kept only if at least one body-part flag is true.
				if (service.equals("wtraining")) {
					boolean chest = summary.getBoolean("C");
					boolean back = summary.getBoolean("B");
					boolean leg = summary.getBoolean("L");
					boolean shoulder = summary.getBoolean("S");
					boolean abs = summary.getBoolean("AB");
					boolean arm = summary.getBoolean("A");
					if (chest || back || leg || shoulder || abs || arm) {
						WeightSummaryData wsd = new WeightSummaryData(c.getTime(), chest, back, leg, shoulder, abs, arm);
						insertSummaryData(wsd);
					}
				} else {
					// mins is required, and a missing value throws, which ends the loop; calories
					// and kms default to 0. The entry is skipped when all three are zero.
					int mins = summary.getInt("mins");
					int calories = summary.optInt("calories");
					double km = summary.optDouble("kms", 0);
					if (mins != 0 || calories != 0 || km != 0) {
						AerobicsSummaryData asd = new AerobicsSummaryData(c.getTime(), mins, km, calories);
						insertSummaryData(asd);
					}
				}
			}
		} catch (JSONException e) {
			// Parsing stops at the bad entry, and entries already inserted are kept. The reply
			// still counts toward apiCallCount once this method returns to the callback.
			Util.makeToast(self, R.string.error_invalid_json, Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	/**
	 * Merges one service's data into the row for its date, or appends a new row. A second entry
	 * for the same date and kind replaces the first.
	 */
	private void insertSummaryData(SummaryBaseData data) {

		Date date = data.date;

		for (int i = 0; i < summaryData.size(); i++) {
			SummaryData summary = summaryData.get(i);
			if (summary.date.equals(date)) {
				if (data.getClass().equals(WeightSummaryData.class)) {
					summary.weightData = (WeightSummaryData) data;
				} else {
					summary.aerobicsData = (AerobicsSummaryData) data;
				}
				return;
			}
		}

		// 발견되지 않았다면 여기로 오며 이때 새로 추가해준다.
		SummaryData newData = new SummaryData();
		newData.date = data.date;
		if (data.getClass().equals(WeightSummaryData.class)) {
			newData.weightData = (WeightSummaryData) data;
		} else {
			newData.aerobicsData = (AerobicsSummaryData) data;
		}
		summaryData.add(newData);

		// Only a newly added day increases the month count, so a day with both kinds counts once.
		Calendar c = Calendar.getInstance();
		c.setTime(newData.date);
		increaseCount(c);
	}

	/**
	 * Adds one to the day count for c's year and month, starting from 0 for a month not seen
	 * before.
	 */
	private void increaseCount(Calendar c) {
		String key = "" + c.get(Calendar.YEAR) + c.get(Calendar.MONTH);
		Integer count = mapCount.get(key);
		if (count == null) {
			count = 0;
		}
		mapCount.put(key, count + 1);
	}
}
