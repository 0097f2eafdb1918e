/*
 * Shows the health-life feed. onCreateView builds the list with an optional ad header and starts
 * loadHealthLife and, for the feed of everyone, loadAds. The scroll listener pages on through
 * loadContents(contentList.size()), and every callback edits contentList, which the adapter reads
 * directly. Like taps change the tapped ContentData in place and redraw. The host calls refresh
 * after a detail screen reports a change.
 */
package kr.co.ixrerel.fitrainer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import kr.co.ixrerel.fitrainer.api.APIWrapper;
import kr.co.ixrerel.fitrainer.api.ResponseCallback;
import kr.co.ixrerel.fitrainer.datatype.AdData;
import kr.co.ixrerel.fitrainer.datatype.ContentData;
import kr.co.ixrerel.fitrainer.datatype.SearchOptionData;
import kr.co.ixrerel.fitrainer.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Health-life feed: posts of everyone, or of one user when setSearchUserId was called, newest
 * first, one page of PAGE_SIZE at a time. The next page loads when the list is scrolled to its
 * end. The feed of everyone has the ads pager as its list header.
 */
public class HealthVillageHealthLifeFragment extends BaseFragment {

	/**
	 * Serves both as the request limit and as the test for more pages; for example, 45 posts come
	 * as pages of 20, 20 and 5, and the page of 5 stops the paging.
	 */
	private static final int PAGE_SIZE = 20;

	/**
	 * Set in onCreateView; every callback and listener here assumes the host is a BaseActivity.
	 */
	public BaseActivity activity;
	/**
	 * Read only in onCreateView and loadContents.
	 */
	private String searchUserId;

	private ListView listView;
	private View viewNoResult;
	private ContentListAdapter adapter;
	private ArrayList<ContentData> contentList = new ArrayList<ContentData>();
	/**
	 * True while a page request is out, so scrolling does not ask for the same page twice.
	 */
	private boolean isLoading = false;
	/**
	 * False once a page came back shorter than PAGE_SIZE, or failed.
	 */
	private boolean hasMore = false;

	/**
	 * Ad fields stay null for a single user's feed, where loadAds is never called.
	 */
	private ViewPager adPager;
	private AdViewPagerAdapter adAdapter;
	private ArrayList<AdData> adList = new ArrayList<AdData>();

	/**
	 * Must be called before the fragment is attached. Null lists the posts of everyone.
	 */
	public void setSearchUserId(String userId) {
		searchUserId = userId;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = (BaseActivity) getActivity();

		View rootView = inflater.inflate(R.layout.fragment_healthlife, container, false);
		listView = (ListView) rootView.findViewById(R.id.hl_feed_list);
		viewNoResult = rootView.findViewById(R.id.hl_feed_no_result);

		// Ads only head the feed of everyone. The pager sits in a frame that collapses while the
		// pager is hidden, that is until some ads have arrived.
		if (searchUserId == null) {
			adAdapter = new AdViewPagerAdapter(activity, adList);
			adPager = new ViewPager(activity);
			// A fixed 100 dp height is set because ViewPager does not size itself to its pages.
			adPager.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Util.dipToPixels(activity, 100)));
			adPager.setAdapter(adAdapter);
			adPager.setVisibility(View.GONE);
			FrameLayout adHeader = new FrameLayout(activity);
			adHeader.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			adHeader.addView(adPager);
			// Added before setAdapter, which older platform versions require for list headers.
			// Passing false keeps the header from being clickable.
			listView.addHeaderView(adHeader, null, false);
		}

		adapter = new ContentListAdapter(activity);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnScrollListener(scrollListener);

		// The view is rebuilt each time a host replaces the fragment back in, so the feed starts
		// again from the first page.
		Util.showLoading(activity);
		loadHealthLife();
		if (searchUserId == null) {
			loadAds();
		}

		return rootView;
	}

	/**
	 * Only the posts are reloaded; the ads keep whatever loaded first.
	 */
	@Override
	public void refresh() {
		Util.showLoading(activity);
		loadHealthLife();
	}

	/**
	 * Reloads from the first page. The loading indicator is hidden when the answer arrives, on
	 * error and on success.
	 */
	public void loadHealthLife() {
		loadContents(0);
	}

	/**
	 * skip is the number of posts already listed; for example, with 40 listed the request asks for
	 * the 20 that follow them.
	 */
	private void loadContents(final int skip) {
		// Set before the request goes out, so scroll events that arrive meanwhile cannot start a
		// second request.
		isLoading = true;
		SearchOptionData option = SearchOptionData.getFromPreference(activity);
		APIWrapper api = APIWrapper.getInstance(activity);
		ResponseCallback callback = new ResponseCallback() {
			@Override
			public void onError(int errorCode, String errorMsg) {
				Util.hideLoading(activity);
				isLoading = false;
				hasMore = false;
				// A failed later page only ends the paging; a failed first page empties the list.
				// 404 stands for no posts.
				if (skip == 0) {
					contentList.clear();
					adapter.notifyDataSetChanged();
					viewNoResult.setVisibility(View.VISIBLE);
					if (errorCode != HttpURLConnection.HTTP_NOT_FOUND) {
						activity.showError(errorCode, errorMsg);
					}
				}
			}

			@Override
			public void onDataReceived(JSONObject jsonResponse) {
				Util.hideLoading(activity);
				isLoading = false;
				// A page that no longer fits the list (it was reloaded meanwhile) is dropped.
				if (skip != 0 && skip != contentList.size()) {
					return;
				}
				// The old list is cleared only on success, so it stays on screen until a fresh
				// first page arrives.
				if (skip == 0) {
					contentList.clear();
				}
				int count = 0;
				try {
					JSONArray array = jsonResponse.getJSONObject("result").getJSONArray("data");
					count = array.length();
					for (int i = 0; i < array.length(); i++) {
						contentList.add(ContentData.parseJson(array.getJSONObject(i)));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// A short or empty page, including one whose JSON could not be read, ends the
				// paging.
				hasMore = (count == PAGE_SIZE);
				adapter.notifyDataSetChanged();
				viewNoResult.setVisibility(contentList.size() == 0 ? View.VISIBLE : View.GONE);
			}
		};

		// The two overloads differ only in whether the search is limited to one user's posts.
		if (searchUserId != null) {
			api.searchContents(BaseActivity.getLocation(), searchUserId, option, skip, PAGE_SIZE, callback);
		} else {
			api.searchContents(BaseActivity.getLocation(), option, skip, PAGE_SIZE, callback);
		}
	}

	/**
	 * Entries AdData cannot read are left out. On error the pager stays hidden.
	 */
	private void loadAds() {
		APIWrapper api = APIWrapper.getInstance(activity);
		api.searchAds(new ResponseCallback() {
			@Override
			public void onError(int errorCode, String errorMsg) {
			}

			@Override
			public void onDataReceived(JSONObject jsonResponse) {
				// The list is cleared only on success, so a failed reload keeps the earlier ads.
				adList.clear();
				try {
					JSONArray array = jsonResponse.getJSONObject("result").getJSONArray("data");
					for (int i = 0; i < array.length(); i++) {
						AdData ad = AdData.parseJSON(array.getJSONObject(i));
						if (ad != null) {
							adList.add(ad);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				adAdapter.notifyDataSetChanged();
				adPager.setVisibility(adList.size() > 0 ? View.VISIBLE : View.GONE);
			}
		});
	}

	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// The last row (or the header of an empty list) is on screen: ask for the next page.
			if (firstVisibleItem + visibleItemCount >= totalItemCount && hasMore && !isLoading) {
				// Paging resumes right after the last listed post; setting isLoading in
				// loadContents stops the same scroll from asking again.
				loadContents(contentList.size());
			}
		}
	};

	/**
	 * The row is read from the view's tag, as positions count the ads header. The detail goes
	 * through the host activity, so its result reaches the host, which calls refresh().
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ContentData data = (ContentData) view.getTag();
			Intent intent = new Intent(activity, HealthVillageDetailActivity.class);
			intent.putExtra("content_data", data);
			// Sent with request code 0 through the host activity, so the result reaches the host's
			// onActivityResult.
			activity.startActivityForResult(intent, 0);
		}
	};

	private View.OnClickListener imageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the author's userIdentifier, set on the thumbnail in getView.
			String uid = v.getTag().toString();
			Intent intent = new Intent(activity, ProfileActivity.class);
			intent.putExtra("userid", uid);
			startActivity(intent);
		}
	};

	/**
	 * The icon flips before the server answers and flips back if the request fails. A 504 on
	 * createLike means the post was already liked, so the icon stays selected.
	 */
	private View.OnClickListener likeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final ContentData data = (ContentData) v.getTag();
			APIWrapper api = APIWrapper.getInstance(activity);
			// ilike is flipped on the shared ContentData before the request, so the icon changes
			// at once.
			if (data.ilike) {
				data.ilike = false;
				api.deleteLike(data.id, APIWrapper.LIKE_TYPE_CONTENT, new ResponseCallback() {
					@Override
					public void onError(int errorCode, String errorMsg) {
						data.ilike = true;
						adapter.notifyDataSetChanged();
						activity.showError(errorCode, errorMsg);
					}

					@Override
					public void onDataReceived(JSONObject jsonResponse) {
						// The count changes only on success, while the icon already changed when
						// it was tapped.
						data.likes--;
						adapter.notifyDataSetChanged();
					}
				});
			} else {
				data.ilike = true;
				api.createLike(data.id, APIWrapper.LIKE_TYPE_CONTENT, new ResponseCallback() {
					@Override
					public void onError(int errorCode, String errorMsg) {
						// An error message is still shown, even for a 504 that leaves the icon
						// selected.
						if (errorCode != 504) {
							data.ilike = false;
						}
						adapter.notifyDataSetChanged();
						activity.showError(errorCode, errorMsg);
					}

					@Override
					public void onDataReceived(JSONObject jsonResponse) {
						data.likes++;
						adapter.notifyDataSetChanged();
					}
				});
			}
			// Redraws right away with the flipped icon, before either callback runs.
			adapter.notifyDataSetChanged();
		}
	};

	public class ContentListAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public ContentListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return contentList.size();
		}

		@Override
		public Object getItem(int position) {
			return contentList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_healthlife, parent, false);
			}
			ContentData data = contentList.get(position);
			// The row tag is what itemClickListener reads back.
			convertView.setTag(data);

			RoundedImageView thumb = (RoundedImageView) convertView.findViewById(R.id.hl_feed_thumb);
			// The placeholder is set first because a recycled row may still show another author.
			thumb.setImageResource(R.drawable.area_profilephoto_cc);
			Util.showProfileImage(data.thumbUrl, thumb);
			thumb.setTag(data.userIdentifier);
			thumb.setOnClickListener(imageClickListener);

			TextView name = (TextView) convertView.findViewById(R.id.hl_feed_name);
			name.setText(data.userName);

			TextView time = (TextView) convertView.findViewById(R.id.hl_feed_time);
			time.setText(Util.getTimeElapsedString(activity, data.created));

			TextView text = (TextView) convertView.findViewById(R.id.hl_feed_text);
			text.setText(data.text);
			text.setVisibility(data.text != null && data.text.length() > 0 ? View.VISIBLE : View.GONE);

			// A new adapter per bind, as the row may be recycled from another post. Tapping an
			// image opens the detail through the host activity.
			ViewPager imagePager = (ViewPager) convertView.findViewById(R.id.hl_feed_image_pager);
			imagePager.setAdapter(new ImageViewPagerAdapter(activity, data));
			imagePager.setVisibility(data.images != null && data.images.size() > 0 ? View.VISIBLE : View.GONE);

			View likeWrapper = convertView.findViewById(R.id.hl_feed_like_wrapper);
			// The wrapper carries the post, so likeClickListener knows which ContentData to
			// change.
			likeWrapper.setTag(data);
			likeWrapper.setOnClickListener(likeClickListener);

			ImageView likeIcon = (ImageView) convertView.findViewById(R.id.hl_feed_like_icon);
			likeIcon.setSelected(data.ilike);

			TextView likes = (TextView) convertView.findViewById(R.id.hl_feed_like);
			// Joining with "" gives a String, so setText never takes the count as a resource id.
			likes.setText(data.likes + "");

			TextView comments = (TextView) convertView.findViewById(R.id.hl_feed_comment);
			comments.setText(data.comments + "");

			return convertView;
		}
	}
}
