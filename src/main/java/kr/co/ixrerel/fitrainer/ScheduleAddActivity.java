/*
 * Lets the user pick an active PT contract to schedule, or fall back to typing a schedule entry by
 * hand. onCreate builds a sticky-header list with an add-manually footer and calls searchPT.
 * searchPT asks the API for "active" contracts, rebuilds ptData from the JSON, sorts it by status
 * and refreshes the adapter. Picking a row returns its id under "pt_id". The footer opens the
 * manual screen, whose "pt_do" text is passed back to this activity's caller; either way the
 * result goes on the launching intent and the activity finishes.
 */
package kr.co.ixrerel.fitrainer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import kr.co.ixrerel.fitrainer.api.APIWrapper;
import kr.co.ixrerel.fitrainer.api.ResponseCallback;
import kr.co.ixrerel.fitrainer.datatype.PTInfoData;
import kr.co.ixrerel.fitrainer.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;
import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.AbsListViewDelegate;

public class ScheduleAddActivity extends BaseActivity implements OnRefreshListener {
	/**
	 * Set in onCreate to the instance created most recently; searchPT's callbacks hand it to the
	 * loading helpers.
	 */
	public static ScheduleAddActivity self;
	private UserListAdapter adapter;
	private ArrayList<PTInfoData> ptData = new ArrayList<PTInfoData>();
	/**
	 * Counts every entry parsed from the last successful response, whatever its status, and feeds
	 * the header text. onError does not reset it.
	 */
	private int countActive = 0;
	private StickyListHeadersListView listView;
	private View viewNoResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schedule_add);
		self = this;
		adapter = new UserListAdapter(this);
		listView = (StickyListHeadersListView) findViewById(R.id.schedule_add_list);

		// Clicks on the footer reach both this listener and itemClickListener, which forwards
		// positions past ptData to it.
		View footer = getLayoutInflater().inflate(R.layout.view_add_schedule_manullay, null, false);
		footer.setOnClickListener(footerClickListener);
		listView.addFooterView(footer);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);

		viewNoResult = findViewById(R.id.schedule_add_no_result);
		initListeners();

		setTitle(R.string.schedule_add);
		setRightBarButtonImage(0);
		searchPT();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode is not checked; a null data intent, as from backing out of the manual screen,
		// leaves this screen open.
		if (requestCode == REQUEST_ADD_MANUALLY && data != null) {
			String msg = data.getStringExtra("pt_do");
			// Reusing the launching intent hands the caller its own extras back, plus "pt_do".
			Intent i = getIntent();
			i.putExtra("pt_do", msg);
			setResult(RESULT_OK, i);
			finish();
		}
	}

	private void searchPT() {
		Util.showLoading(self);
		// The no-result view is shown again only by onError, so a successful but empty response
		// leaves it hidden.
		viewNoResult.setVisibility(View.GONE);
		APIWrapper api = APIWrapper.getInstance(this);
		api.searchPT("active", new ResponseCallback() {
			@Override
			public void onError(int errorCode, String errorMsg) {
				Util.hideLoading(self);
				ptData.clear();
				adapter.notifyDataSetChanged();
				viewNoResult.setVisibility(View.VISIBLE);
			}

			@Override
			public void onDataReceived(JSONObject jsonResponse) {
				Util.hideLoading(self);
				try {
					// Clearing first makes a refresh replace the list rather than append to it. If
					// a JSONException stops parsing midway, the entries parsed so far stay and are
					// still shown, with countActive matching them.
					ptData.clear();
					countActive = 0;
					JSONArray result = jsonResponse.getJSONObject("result").getJSONArray("data");
					for (int i = 0; i < result.length(); i++) {
						JSONObject dataObj = result.getJSONObject(i);
						// id, own.USER.id, own.USER.nick and pt.status are required; a missing one
						// throws and ends parsing for all later entries.
						JSONObject userObj = dataObj.getJSONObject("own").getJSONObject("USER");
						String id = dataObj.getString("id");
						String userId = userObj.getString("id");
						String userName = userObj.getString("nick");
						String userProfileThumb = null;
						if (userObj.optJSONObject("profile") != null) {
							// optString yields an empty string when the profile has no thumb.
							userProfileThumb = userObj.optJSONObject("profile").optString("thumb");
						}
						String status = dataObj.getJSONObject("pt").getString("status");

						// optional values
						String categoryId = null;
						String categoryName = null;
						Date contractDate = null;
						Date expireDate = null;
						int countTotal = 0, countDone = 0;
						JSONObject ptObj = dataObj.getJSONObject("pt");
						if (ptObj.optJSONObject("cat") != null) {
							categoryId = ptObj.getJSONObject("cat").getString("id");
							categoryName = ptObj.getJSONObject("cat").getString("name");
						}

						// An absent goal stays null, which getView counts as an incomplete
						// contract.
						String goal = ptObj.optString("goal", null);

						// optString returns an empty string for a missing key, so begin and end
						// are parsed only when present and non-empty.
						if (ptObj.optString("begin").length() > 0) {
							contractDate = Util.getDateFromISODateString(ptObj.optString("begin"));
						}

						if (ptObj.optString("end").length() > 0) {
							expireDate = Util.getDateFromISODateString(ptObj.optString("end"));
						}

						// Without a sessions object both counts stay 0, and sessionTotal 0 also
						// marks the row as incomplete.
						if (ptObj.optJSONObject("sessions") != null) {
							countDone = ptObj.getJSONObject("sessions").getInt("done");
							countTotal = ptObj.getJSONObject("sessions").getInt("total");
						}

						ptData.add(new PTInfoData(id, userId, userName, status, categoryId, categoryName, goal, contractDate, expireDate,
								countTotal, countDone, userProfileThumb, null));
						countActive++;
					}

					// The negated compareTo orders statuses in descending string order, so status
					// "B" sorts before "A". Equal statuses compare as 0 and keep the server's
					// order because Collections.sort is stable. Grouping equal statuses together
					// lets getHeaderId give each group one header.
					Collections.sort(ptData, new Comparator<PTInfoData>() {
						@Override
						public int compare(PTInfoData lhs, PTInfoData rhs) {
							return -lhs.status.compareTo(rhs.status);
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Runs even after a JSONException, so the list shows whatever was parsed.
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onClickRightBarButton(View v) {
		super.onClickRightBarButton(v);
		Intent i = new Intent(this, MainTrainerSearchActivity.class);
		startActivity(i);
	}

	private View.OnClickListener footerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent(ScheduleAddActivity.this, ScheduleAddManuallyActivity.class);
			// The typed text comes back through onActivityResult under the same request code.
			startActivityForResult(i, REQUEST_ADD_MANUALLY);
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position indexes ptData directly; the add-manually footer comes after it and acts
			// as its click listener does. The chosen id goes back to the caller under "pt_id" on
			// the launching intent.
			if (position >= ptData.size()) {
				footerClickListener.onClick(view);
				return;
			}
			PTInfoData data = ptData.get(position);

			Intent i = getIntent();
			i.putExtra("pt_id", data.id);
			setResult(BaseActivity.RESULT_OK, i);
			finish();
		}
	};

	@Override
	public void onRefreshStarted(View view) {
		// Pull-to-refresh reruns the whole search, which replaces ptData.
		searchPT();
	}

	/**
	 * Reads ptData and countActive of the enclosing activity directly, so it must be notified
	 * after each rebuild; item ids are simply positions.
	 */
	public class UserListAdapter extends BaseAdapter implements StickyListHeadersAdapter {
		private LayoutInflater inflater;

		public UserListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return ptData.size();
		}

		@Override
		public Object getItem(int position) {
			return ptData.get(position);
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
				convertView = inflater.inflate(R.layout.list_main_trainer, parent, false);
				holder.text = (TextView) convertView.findViewById(R.id.text);
				holder.text2 = (TextView) convertView.findViewById(R.id.text2);
				holder.thumb = (ImageView) convertView.findViewById(R.id.image);
				holder.cancel = (TextView) convertView.findViewById(R.id.cancel);
				holder.cancel.setTag(ptData.get(position));
				holder.newIcon = (ImageView) convertView.findViewById(R.id.image_new);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			PTInfoData ptInfo = ptData.get(position);

			holder.text.setText(ptInfo.name);
			// The check is on category, but the text uses categoryName and the session counts. For
			// example, a category named Legs with 3 of 10 sessions done shows "Legs 3/10".
			// Locale.US keeps the digits ASCII.
			if (ptInfo.category != null) {
				holder.text2.setText(String.format(Locale.US, "%s %d/%d", ptInfo.categoryName, ptInfo.sessionDone, ptInfo.sessionTotal));
			} else {
				holder.text2.setText(null);
			}

			final ViewHolder thumbHolder = holder;
			// The thumb keeps the entry it was last bound to, so a late load for an entry whose row
			// has since been reused is dropped.
			holder.thumb.setTag(ptInfo);
			ImageLoader.getInstance().loadImage(ptData.get(position).thumbUrl, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {

				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					if (thumbHolder.thumb.getTag() != ptInfo)
						return;
					thumbHolder.thumb.setImageResource(R.drawable.area_profilephoto_cc);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					if (thumbHolder.thumb.getTag() != ptInfo)
						return;
					// A null result from the circling helper falls back to the same placeholder as
					// a failed load.
					Bitmap circledBmp = Util.getCircledBitmap(ScheduleAddActivity.this, loadedImage);
					if (circledBmp == null)
						thumbHolder.thumb.setImageResource(R.drawable.area_profilephoto_cc);
					else
						thumbHolder.thumb.setImageBitmap(circledBmp);
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					if (thumbHolder.thumb.getTag() != ptInfo)
						return;
					thumbHolder.thumb.setImageResource(R.drawable.area_profilephoto_cc);
				}
			});

			// ACTIVE rows hide the cancel label and show the new icon when goal, category or
			// session total is missing. Rows with any other status show the cancel label.
			if (ptData.get(position).status.equals("ACTIVE")) {
				holder.cancel.setVisibility(View.GONE);
				if (ptInfo.goal == null || ptInfo.category == null || ptInfo.sessionTotal == 0)
					holder.newIcon.setVisibility(View.VISIBLE);
				else
					holder.newIcon.setVisibility(View.GONE);
			} else {
				holder.cancel.setVisibility(View.VISIBLE);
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

			// Every header shows the same text whatever its group. With countActive 5 it reads the
			// active_member string followed by "(5)".
			String headerText = String.format("%s(%d)", getResources().getString(R.string.active_member), countActive);
			holder.text.setText(headerText);
			return convertView;
		}

		@Override
		public long getHeaderId(int position) {
			// Rows with equal status share a hash and therefore a header, which works only because
			// searchPT sorts equal statuses next to each other.
			return ptData.get(position).status.hashCode();
		}

		class ViewHolder {
			TextView text;
			TextView text2;
			ImageView thumb;
			TextView cancel;
			ImageView newIcon;
		}

		class HeaderViewHolder {
			TextView text;
		}
	}

	/**
	 * Pull-to-refresh must test the scroll position of the inner list, since the sticky view only
	 * wraps it. The view passed in must be a StickyListHeadersListView, or the cast throws.
	 */
	public static class StickyListViewDelegate extends AbsListViewDelegate {

		@Override
		public boolean isReadyForPull(View view, float x, float y) {
			StickyListHeadersListView sticky = (StickyListHeadersListView) view;
			return super.isReadyForPull(sticky.getWrappedList(), x, y);
		}
	}
}
