/*
 * Runs the main screen for a signed-in user: three tab fragments (today/calendar, trainer list and
 * health life) share one container, and the activity holds the trainer data, list adapter and
 * pull-to-refresh state they use. The nested fragments reach that state through the static `self`,
 * which `onCreate` sets before any fragment view is built. Trainer relationships are fetched with
 * `searchPT` and parsed into `trainerData`. The list is then sorted by status so the sticky
 * headers group correctly. Accept, deny and delete actions confirm in a dialog, call the API, and
 * then reload the list. Intent extras can open a dietary, profile or physical screen, or switch
 * tabs.
 */
package kr.co.ixrerel.fitrainer;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import kr.co.ixrerel.fitrainer.api.APIWrapper;
import kr.co.ixrerel.fitrainer.api.ResponseCallback;
import kr.co.ixrerel.fitrainer.datatype.ProfileData;
import kr.co.ixrerel.fitrainer.datatype.TrainerData;
import kr.co.ixrerel.fitrainer.util.Log;
import kr.co.ixrerel.fitrainer.util.SettingPreference;
import kr.co.ixrerel.fitrainer.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;
import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ViewDelegate;

public class MainUserActivity extends BaseActivity {
	/**
	 * True only between this activity's `onStart` and `onStop`; it is public and static so other
	 * code can check whether this screen is up.
	 */
	public static boolean isActivityRunning = false;
	/**
	 * Set when a dietary screen is launched from an alarm intent. The next `onResume` consumes it
	 * by sending a refresh broadcast, and the today fragment's receiver also clears it when it
	 * reloads.
	 */
	public static boolean isRefreshRequired = false;
	/**
	 * Holds the last created instance; the static nested fragments and the anonymous callbacks
	 * reach activity fields and methods through it, so it must be set before any of them run.
	 */
	public static MainUserActivity self = null;
	/**
	 * Backing list for `TrainerListAdapter`; it is always cleared and refilled in place, so the
	 * adapter keeps reading the same list object.
	 */
	private ArrayList<TrainerData> trainerData = new ArrayList<TrainerData>();
	private TrainerListAdapter adapter;
	private TodayFragment todayFrag;
	private MyTrainerFragment mytrainerFrag;
	private HealthVillageHealthLifeFragment healthLifeFrag;
	/**
	 * Trainer-list tab: it puts its list view and pull-to-refresh layout into the activity's
	 * fields and reloads trainers and recommendations on a pull or a refresh broadcast.
	 */
	public static class MyTrainerFragment extends BaseFragment implements OnRefreshListener {
		public View rootView;
		private RecommendView recommendView;
		/**
		 * Acts only on local broadcasts whose "message" extra equals "refresh": it reloads the
		 * trainer list and the recommendation header together.
		 */
		public BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		    	if(intent.getStringExtra("message").equals("refresh")) {
		    		self.loadTrainerList();
		    		recommendView.reloadRecommend();
		    	}
		    }
		};
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			rootView = inflater.inflate(R.layout.fragment_main_user_mytrainer, container, false);
			
			// Registered when the view is built and unregistered in `onDestroy`, so the receiver
			// lives for the fragment instance, not just while the tab is visible.
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("broadcast");
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mIntentReceiver, intentFilter);
			
			// The list view is stored on the activity rather than the fragment, because
			// `loadTrainerList` and the adapter callbacks check `self.listView` before notifying.
			self.listView = (StickyListHeadersListView) rootView.findViewById(R.id.main_trainer_list);
			recommendView = new RecommendView(getActivity());
			recommendView.setIsFindingTrainer(true);
			// The recommendation header starts at its shrunk height, converted from dip to pixels
			// for the current screen density.
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,
					Util.dipToPixels(self, RecommendView.HEIGHT_SHRUNK)
			);
			recommendView.setLayoutParams(lp);
			// Added as a non-selectable header ahead of the trainer rows, so list positions are
			// offset by one; the item click listener reads the row's tag instead of using the
			// position.
			self.listView.addHeaderView(recommendView, null, false);
			
			self.listView.setAdapter(self.adapter);
			self.listView.setOnItemClickListener(self.itemClickListener);
			
			self.mPullToRefreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.ptr_layout);
			// Pull-to-refresh on the trainer list calls back into `onRefreshStarted`; a custom
			// view delegate is needed because the library cannot tell the scroll state of a
			// sticky-headers list by itself.
			ActionBarPullToRefresh.from(getActivity())
			        .allChildrenArePullable()
			        .theseChildrenArePullable(R.id.main_trainer_list)
			        .listener(this)
			        .useViewDelegate(StickyListHeadersListView.class, new ViewDelegate() {
						// Pull is allowed only when the list is scrolled to the very top
						@Override
						public boolean isReadyForPull(View view, float x, float y) {
							boolean ready = true;
							View child = self.listView.getListChildAt(0);
							if(child != null) {
								int top = child.getTop();
								int pos = self.listView.getFirstVisiblePosition();
								// Approximates the scroll offset as hidden top pixels plus whole
								// rows above. Example: first visible position 2, row height 100,
								// top -30 gives 30 + 200 = 230, so no pull. Position 0 with top 0
								// gives 0. With no child, as on an empty list, `ready` stays true.
								int scrolly = -top + child.getHeight()*pos;
								Log.d("" + scrolly);
								if(scrolly != 0){
									ready = false;
								}
							}
							return ready;
						}
					})
			        .setup(self.mPullToRefreshLayout);
			return rootView;
		}
		/**
		 * A pull reloads both the trainer rows and the recommendation header; `loadTrainerList`
		 * ends the refresh animation in both its success and its error callback.
		 */
		@Override
		public void onRefreshStarted(View view) {
			self.loadTrainerList();
			recommendView.reloadRecommend();
		}
		/**
		 * Only redraws the current rows from `trainerData`; no network request is made.
		 */
		@Override
		public void refresh() {
			self.adapter.notifyDataSetChanged();
		}
		/**
		 * Each start of this tab runs `initialize`, which loads the profile if none is cached and
		 * always ends by reloading the trainer list.
		 */
		@Override
		public void onStart() {
			super.onStart();
			self.initialize();
		}
		@Override
		public void onDestroy() {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mIntentReceiver);
			super.onDestroy();
		}
	}
	/**
	 * Today tab: it reuses `TodayFragment` in user mode and reloads its day data on a refresh
	 * broadcast.
	 */
	public static class PlaceholderFragment extends TodayFragment {
		/**
		 * On a "refresh" message it clears the pending-refresh flag first, so `onResume` will not
		 * broadcast the same refresh again, and then reloads the day.
		 */
		public BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		    	if(intent.getStringExtra("message").equals("refresh")) {
		    		isRefreshRequired = false;
		    		PlaceholderFragment.this.loadToday();
		    	}
		    }
		};
		/**
		 * The calendar is attached to this fragment's root view through the activity, and user
		 * mode is set before the first `loadToday`.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = super.onCreateView(inflater, container, savedInstanceState);
			self.rootView = rootView;
			self.showCalendar(rootView);
			setUserMode(true);
			loadToday();
			return rootView;
		}
		/**
		 * The receiver is registered only between `onStart` and `onStop`, so refresh broadcasts
		 * sent while this tab is hidden or stopped are not seen here.
		 */
		@Override
		public void onStart() {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("broadcast");
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mIntentReceiver, intentFilter);
			super.onStart();
		}
		@Override
		public void onStop() {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mIntentReceiver);
			super.onStop();
		}
	}
	private View rootView;
	private StickyListHeadersListView listView;
	private PullToRefreshLayout mPullToRefreshLayout;
	/**
	 * Counts of PENDING and EXPIRED rows from the last successful load; the adapter shows them in
	 * the section headers.
	 */
	private int countWaiting;
	private int countExpired;
	/**
	 * True when any loaded relationship is ACTIVE; it picks the replace confirmation text when
	 * another invitation is accepted.
	 */
	private boolean isPTActive;

	/**
	 * The fragment now shown in the container; the right bar button checks its type to choose
	 * between the write screen and the chart.
	 */
	private Object currentFrag;

	/**
	 * `self` and `adapter` are set before any fragment is created, since the fragments read both
	 * once their views are built.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_user);
		self = this;
		adapter = new TrainerListAdapter(this);
		// Starts at the first tab to match the today fragment added below; `onClickTab` compares
		// against it to skip repeat clicks.
		prevTab = (TextView) findViewById(R.id.main_tab1);

		showMenu();
		setTitle(R.string.personal_training);
		setRightBarButtonText(R.string.chart);
		todayFrag = new PlaceholderFragment();
		mytrainerFrag = new MyTrainerFragment();
		healthLifeFrag = new HealthVillageHealthLifeFragment();
		// Only the today fragment is added now; the other two are swapped in later by `onClickTab`
		// with `replace`.
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.add(R.id.container, todayFrag);
		transaction.commit();
		currentFrag = todayFrag;
	}
	/**
	 * The launch intent is processed again on every resume; `processIntent` removes the extras it
	 * has acted on, so the same action does not repeat.
	 */
	@Override
	protected void onResume() {
		if(isRefreshRequired) {
			isRefreshRequired = false;
			Util.sendBroadcastRefresh(this);
			backCount = 0;
		}
		Intent intent = this.getIntent();
		processIntent(intent);
		super.onResume();
	}
	/**
	 * The new intent is handled directly. `setIntent` is not called, so `getIntent` in `onResume`
	 * still returns the launch intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		processIntent(intent);
	}
	/**
	 * Routes on extras: a positive "dietray_alarm" value opens the dietary screen. Otherwise a
	 * "screen" value opens the profile or physical screen, or switches to a tab.
	 */
	private void processIntent(Intent intent) {
		if(intent != null) {
			Log.d("intent=" + intent.toString());
			String screen = intent.getStringExtra("screen");
			if(intent.getIntExtra("dietray_alarm", 0) > 0) {
				SettingPreference.createInstance(self);
				Date date;
				Long lt = intent.getLongExtra("date", 0);
				// A missing or zero "date" extra means today; any other value is taken as epoch
				// milliseconds.
				if(lt == 0 ) {
					date = new Date();
				} else {
					date =  new Date(lt);
				}
				Intent targetIntent = new Intent(this, DietaryActivity.class);
				targetIntent.putExtra("userid", SettingPreference.getPreference("uid"));
				targetIntent.putExtra("date", date.getTime());
				targetIntent.putExtra("dietray_alarm", intent.getIntExtra("dietray_alarm", 0));
				this.startActivityForResult(targetIntent, REQUEST_EXERCISE_DIETARY_BODY);
				// Marks that the main screen must refresh when it resumes after the dietary
				// screen, since entries may have changed there.
				isRefreshRequired = true;
				this.getIntent().removeExtra("dietray_alarm");
			} else {
				// With no "screen" extra nothing happens. "FITNESS" selects the first tab. Any
				// value other than the three named ones selects the trainer tab.
				if(screen != null) {
					if(screen.equals("CONTACT")) {
						Intent targetIntent = new Intent(self, ProfileActivity.class);
						targetIntent.putExtra("screen", screen);
						this.startActivity(targetIntent);
						// Clears the extra so a later resume does not open the profile again. The
						// tab branches clear it too, or each resume would switch back to that tab.
						intent.removeExtra("screen");
					} else if(screen.equals("FITNESS")) {
						View tab1 = findViewById(R.id.main_tab1);
						this.onClickTab(tab1);
						intent.removeExtra("screen");
					} else if(screen.equals("PHYSICAL")) {
						Intent targetIntent = new Intent(self, PhysicalActivity.class);
						targetIntent.putExtra("from", "MMS");
						this.startActivity(targetIntent);
						intent.removeExtra("screen");
					} else {
						View tab2 = findViewById(R.id.main_tab2);
						this.onClickTab(tab2);
						intent.removeExtra("screen");
					}
				}
			}
		}
	}

	/**
	 * Loads the day markers in the today fragment for the new date before the base class handles
	 * the change.
	 */
	@Override
	public void onDateChanged(Date date) {
		todayFrag.loadDots(date);
		super.onDateChanged(date);
	}
	@Override
	protected void onStart() {
		isActivityRunning = true;
		super.onStart();
	}
	@Override
	protected void onStop() {
		isActivityRunning = false;
		backCount = 0;
		super.onStop();
	}
	private int backCount;
	/**
	 * The first press only shows a toast and arms `backCount`; the second press finishes the
	 * activity. There is no timeout: the count resets only in `onStop` and when `onResume`
	 * consumes a pending refresh.
	 */
	@Override
	public void onBackPressed() {
		if(backCount == 0) {
			Util.makeToast(this, R.string.on_back_pressed, Toast.LENGTH_SHORT).show();
			backCount++;
		} else {
			finish();
		}
	}
	
	
	/**
	 * Thumbnail tap: the user id comes from the thumbnail's tag, set in `getView`, and opens that
	 * user's profile.
	 */
	private android.view.View.OnClickListener imageClickListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String userId = v.getTag().toString();
			Intent intent = new Intent(self, ProfileActivity.class);
			intent.putExtra("userid", userId);
			startActivity(intent);
		}
	};
	/**
	 * The row's tag holds its `TrainerData`, set in `getView`, so the header-offset position is
	 * not needed to find the trainer.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			TrainerData data = (TrainerData) view.getTag();
			String userId = data.userId;
			Intent intent = new Intent(self, ProfileActivity.class);
			intent.putExtra("userid", userId);
			startActivity(intent);
		}
	};
	@Override
	public void onClickDay(View view) {
		super.onClickDay(view);
		todayFrag.loadToday();
	}
	/**
	 * `loadToday` is posted to the view's message queue, so it runs after this click handling
	 * returns rather than inside it.
	 */
	@Override
	public void onClickCalendarDay(View view) {
		super.onClickCalendarDay(view);
		view.post(new Runnable() {
			
			@Override
			public void run() {
				todayFrag.loadToday();
			}
		});
	}
	/**
	 * Needs the profile before the trainer list: the profile is fetched only when none is cached,
	 * and then both paths hand the user id and thumbnail to the today fragment. If the dietary
	 * setting is on, they register the alarm and store the id as "uid". Both end with
	 * `loadTrainerList`.
	 */
	public void initialize() {
		APIWrapper api = APIWrapper.getInstance(this);
		if(ProfileData.getInstance()==null) {
			api.retrieveUser(null, new ResponseCallback() {
				@Override
				public void onError(int errorCode, String errorMsg) {
					showError(errorCode, errorMsg);
				}
		
				@Override
				public void onDataReceived(JSONObject jsonResponse) {
					//load user profile
					ProfileData profileData = ProfileData.createInstance();
					// A parse failure is only printed; the callback still goes on to the dietary
					// setup and the trainer reload.
					try {
						profileData.parseJson(jsonResponse.getJSONObject("result").getJSONObject("data"));
						todayFrag.setUserId(profileData.id);
						todayFrag.setThumbURL(profileData.profileImageThumb);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if(SettingPreference.getPreferenceBoolean("use_dietary")) {
						Util.registerDietaryAlarm(self);
						SettingPreference.setPreference("uid", ProfileData.getInstance().id);
					}
					loadTrainerList();
				}
			});
		} else {
			if(SettingPreference.getPreferenceBoolean("use_dietary")) {
				Util.registerDietaryAlarm(self);
				SettingPreference.setPreference("uid", ProfileData.getInstance().id);
			}
			ProfileData profileData = ProfileData.getInstance();
			todayFrag.setUserId(profileData.id);
			todayFrag.setThumbURL(profileData.profileImageThumb);
			loadTrainerList();
		}
	}
	
	/**
	 * On the health life tab the right button opens the write screen; on the other tabs it opens
	 * the chart for the selected date, the PT state and the user id.
	 */
	@Override
	public void onClickRightBarButton(View view) {
		super.onClickRightBarButton(view);
		Intent intent;
		if(currentFrag instanceof HealthVillageHealthLifeFragment) {
			intent = new Intent(this, HealthVillageWriteActivity.class);
			intent.putExtra("write_mode", HealthVillageWriteActivity.MODE_WRITE);
		} else {
			intent = new Intent(this, ChartActivity.class);
			intent.putExtra("date", selectedDate.getTime());
			intent.putExtra("in_pt", todayFrag.getIsPTActive());
			intent.putExtra("index", 0);
			intent.putExtra("userid", todayFrag.getUserId());
		}
		startActivityForResult(intent, 0);
	}
	
	/**
	 * Only the result code is checked, not the request code, so any child screen can ask for a
	 * today reload or a health life refresh.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("resultCode=" + resultCode);
		if(resultCode == RESULT_REFRESH_REQUIRED) {
			todayFrag.loadToday();
		} else if(resultCode == RESULT_HEALTHLIFE_REFRESH_REQUIRED) {
			healthLifeFrag.refresh();
		}
	}
	
	private TextView prevTab;
	/**
	 * A click on the current tab does nothing. Otherwise the tab highlight moves, the container
	 * fragment is replaced and `currentFrag` follows the choice. Only the third tab switches the
	 * right bar to the write icon.
	 */
	public void onClickTab(View view) {
		TextView tab = (TextView) view;
		if(tab.getId() != prevTab.getId()) {
			prevTab.setTextColor(Color.WHITE);
			tab.setTextColor(getResources().getColor(R.color.title_blue));
			prevTab.setBackgroundResource(0);
			tab.setBackgroundResource(R.drawable.area_tab_w);
			prevTab = tab;
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			switch(view.getId()) {
			case R.id.main_tab1:
				changeTitleMenuToDefault();
				transaction.replace(R.id.container, todayFrag);
				currentFrag = todayFrag;
				break;
			case R.id.main_tab2:
				changeTitleMenuToDefault();
				transaction.replace(R.id.container, mytrainerFrag);
				currentFrag = mytrainerFrag;
				break;
			case R.id.main_tab3:
				changeTitleMenuToHealthLife();
				transaction.replace(R.id.container, healthLifeFrag);
				currentFrag = healthLifeFrag;
				break;
			}
			transaction.commit();
		}
	}
	private void changeTitleMenuToDefault() {
		setRightBarButtonImage(0);
		setRightBarButtonText(R.string.chart);
	}
	/**
	 * The text is cleared before the image is set, so only the write icon shows. The default menu
	 * clears the image with resource 0 before putting the chart text back.
	 */
	private void changeTitleMenuToHealthLife() {
		setRightBarButtonText("");
		setRightBarButtonImage(R.drawable.button_write);
	}
	/**
	 * The row's `TrainerData` comes from the button tag set in `getView`. When a PT is already
	 * active, the replace message is shown instead of the plain accept message. The trainer name
	 * is formatted into the message.
	 */
	public void onClickAccept(View view) {
		final TrainerData data = (TrainerData) view.getTag();
		String name = data.trainerName;
		final String id = data.id;
		int msgId = R.string.accept_confirm;
		if(isPTActive) {
			msgId = R.string.replace_confirm;
		}
		AlertDialog.Builder ab = new AlertDialog.Builder(self);
		ab.setTitle(R.string.accept_pt);
		ab.setMessage(String.format(getResources().getString(msgId), name));
		ab.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				acceptPTInvitation(id);
				dialog.dismiss();
			}
		});
		ab.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		ab.show();
	}
	/**
	 * Denying an invitation uses the same `deletePT` API call as deleting a relationship; only the
	 * confirmation text differs.
	 */
	public void onClickDeny(View view) {
		final TrainerData data = (TrainerData) view.getTag();
		String name = data.trainerName;
		final String id = data.id;
		AlertDialog.Builder ab = new AlertDialog.Builder(self);
		ab.setTitle(R.string.accept_pt);
		ab.setMessage(String.format(getResources().getString(R.string.deny_confirm), name));
		ab.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				denyPTInvitation(id);
				dialog.dismiss();
			}
		});
		ab.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		ab.show();
	}
	/**
	 * Removes a non-pending relationship after confirmation; the row's data comes from the delete
	 * button's tag.
	 */
	public void onClickDelete(View view) {
		final TrainerData data = (TrainerData) view.getTag();
		String name = data.trainerName;
		final String id = data.id;
		AlertDialog.Builder ab = new AlertDialog.Builder(self);
		ab.setTitle(R.string.delete);
		ab.setMessage(String.format(getResources().getString(R.string.delete_confirm), name));
		ab.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				deletePT(id);
				dialog.dismiss();
			}
		});
		ab.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		ab.show();
	}
	/**
	 * Fetches all PT relationships and rebuilds `trainerData`, the status counts and `isPTActive`.
	 * The list, loading indicator and pull-refresh state are updated on every outcome.
	 */
	private void loadTrainerList() {
		Util.showLoading(this);
		APIWrapper api = APIWrapper.getInstance(self);
		// Reset before the request, so while it is in flight, and after an error, no PT counts as
		// active.
		isPTActive = false;
		api.searchPT(null, new ResponseCallback() {
			@Override
			public void onError(int errorCode, String errorMsg) {
				Util.hideLoading(self);
				trainerData.clear();
				try {
					if(self.listView != null && self.adapter != null){
						self.adapter.notifyDataSetChanged();
					}
					// The no-result view lives in the trainer fragment's root; if that view has
					// not been built, the resulting exception is caught and printed.
					self.mytrainerFrag.rootView.findViewById(R.id.no_result).setVisibility(View.VISIBLE);
				} catch(Exception e) {
					e.printStackTrace();
				}
				if(mPullToRefreshLayout != null) {
					mPullToRefreshLayout.setRefreshComplete();
				}
			}
			@Override
			public void onDataReceived(JSONObject jsonResponse) {
				try {
					JSONArray data = jsonResponse.getJSONObject("result").getJSONArray("data");
					// The no-result view is hidden as soon as a data array is present, even when
					// the array is empty.
					self.mytrainerFrag.rootView.findViewById(R.id.no_result).setVisibility(View.GONE);
					trainerData.clear();
					countWaiting = countExpired = 0;
					for(int i=0; i<data.length(); i++) {
						JSONObject jsonData = data.getJSONObject(i);
						// Each item must have "id", "pt" and "own.TRAINER" with "id" and "nick",
						// or the whole load falls into the catch. The profile is optional, and
						// image URLs default to empty strings.
						JSONObject jsonProfile = jsonData.getJSONObject("own").getJSONObject("TRAINER").optJSONObject("profile");
						String img = "";
						String thumb = "";
						int sessionDone = 0;
						int sessionTotal = 0;
						String sessionName = null;
						Date sessionUpdateDate = null;
						String id = jsonData.getString("id");
						String trainerId = jsonData.getJSONObject("own").getJSONObject("TRAINER").getString("id");
						String name = jsonData.getJSONObject("own").getJSONObject("TRAINER").getString("nick");
						if(jsonProfile != null) {
							img = jsonProfile.optString("img");
							thumb = jsonProfile.optString("thumb");
						}
						// A missing "s_at" date or "sessions" object leaves the update date null
						// and the session counts at 0.
						String status = jsonData.getJSONObject("pt").optString("status");
						JSONObject json = jsonData.optJSONObject("pt");
						if(json != null) {
							sessionUpdateDate = Util.getDateFromISODateString(json.optString("s_at"));
							if(json.optJSONObject("sessions") != null) {
								sessionDone = json.optJSONObject("sessions").optInt("done");
								sessionTotal = json.optJSONObject("sessions").optInt("total");
								// A category name is read only when a sessions object and a category
								// are present. When sessionName stays null, the row subtext is cleared.
								if(json.optJSONObject("cat") != null)
									sessionName = json.optJSONObject("cat").optString("name"); 
							}
						}
						TrainerData trainer = new TrainerData(id, trainerId, name, img, thumb, status, sessionDone, sessionTotal, sessionName, sessionUpdateDate);
						Log.d(trainer.toString());
						trainerData.add(trainer);
						// Statuses other than the three named ones are kept in the list but
						// counted nowhere.
						if(trainer.status.equals("PENDING")) {
							countWaiting++;
						} else if(trainer.status.equals("EXPIRED")) {
							countExpired++;
						} else if(trainer.status.equals("ACTIVE")) {
							isPTActive = true;
						}
					}
					// EXPIRED always sorts last; the rest compare as strings, so ACTIVE comes
					// before PENDING. Example: [EXPIRED, PENDING, ACTIVE] becomes [ACTIVE,
					// PENDING, EXPIRED]. The sort is stable, so server order holds within a
					// status, and equal statuses end up together as the sticky headers require.
					Collections.sort(trainerData, new Comparator<TrainerData>() {
						@Override
						public int compare(TrainerData lhs, TrainerData rhs) {
							if(lhs.status.equals("EXPIRED") && !rhs.status.equals("EXPIRED")) {
								return 1;
							} else if (!lhs.status.equals("EXPIRED") && rhs.status.equals("EXPIRED")) {
								return -1;
							} else {
								return lhs.status.compareTo(rhs.status);
							}
						}
					});
					// The adapter is notified only once the list view exists, since the data may
					// arrive before the trainer tab has been shown.
					if(self.listView != null && self.adapter != null) {
						self.adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// The list may have been cleared or partly refilled before the failure.
					self.adapter.notifyDataSetChanged();
					showError(APIWrapper.ERROR_INVALID_JSON, null);
				}
				Util.hideLoading(self);
				if(mPullToRefreshLayout != null) {
					mPullToRefreshLayout.setRefreshComplete();
				}
			}
		});
	}
	/**
	 * Shows the loading indicator; on success it stays up through `loadTrainerList`, whose
	 * callback hides it.
	 */
	private void acceptPTInvitation(String id) {
		Util.showLoading(self);
		APIWrapper api = APIWrapper.getInstance(self);
		api.acceptPT(id, new ResponseCallback() {
			@Override
			public void onError(int errorCode, String errorMsg) {
				Util.hideLoading(self);
				// A 404 means the invitation no longer exists; a toast says so and the list
				// reloads instead of showing an error.
				if(errorCode == HttpURLConnection.HTTP_NOT_FOUND) {
					Util.makeToast(self, R.string.error_pt_already_canceled, Toast.LENGTH_LONG).show();
					loadTrainerList();
				} else {
					showError(errorCode, errorMsg);
				}
			}
			@Override
			public void onDataReceived(JSONObject jsonResponse) {
				// After a change, the list reloads here and other screens are told to refresh.
				self.loadTrainerList();
				Util.sendBroadcastRefresh(self);
			}
		});
	}
	/**
	 * Same flow as accepting: a 404 reloads the list with a toast, and success reloads and sends
	 * the refresh broadcast.
	 */
	private void denyPTInvitation(String id) {
		Util.showLoading(self);
		APIWrapper api = APIWrapper.getInstance(self);
		api.deletePT(id, new ResponseCallback() {
			@Override
			public void onError(int errorCode, String errorMsg) {
				Util.hideLoading(self);
				if(errorCode == HttpURLConnection.HTTP_NOT_FOUND) {
					Util.makeToast(self, R.string.error_pt_already_canceled, Toast.LENGTH_LONG).show();
					loadTrainerList();
				} else {
					showError(errorCode, errorMsg);
				}
			}
			@Override
			public void onDataReceived(JSONObject jsonResponse) {
				self.loadTrainerList();
				Util.sendBroadcastRefresh(self);
			}
		});
	}
	/**
	 * Unlike accept and deny, every error here, 404 included, goes to `showError` and the list is
	 * not reloaded.
	 */
	private void deletePT(String id) {
		Util.showLoading(self);
		APIWrapper api = APIWrapper.getInstance(self);
		api.deletePT(id, new ResponseCallback() {
			@Override
			public void onError(int errorCode, String errorMsg) {
				Util.hideLoading(self);
				showError(errorCode, errorMsg);
			}
			@Override
			public void onDataReceived(JSONObject jsonResponse) {
				self.loadTrainerList();
				Util.sendBroadcastRefresh(self);
			}
		});
	}
	/**
	 * Reads `trainerData` directly and uses the status of each row as its sticky header group.
	 */
	public class TrainerListAdapter extends BaseAdapter implements StickyListHeadersAdapter {
		private LayoutInflater inflater;
		public TrainerListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			return trainerData.size();
		}
		@Override
		public Object getItem(int position) {
			return trainerData.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, so every field and button visibility below is set on each
			// call.
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.list_main_user, parent, false);
			}
			TextView text = (TextView) convertView.findViewById(R.id.text);
			TextView subtext = (TextView) convertView.findViewById(R.id.subtext);
			TrainerData data = trainerData.get(position);
			// Tags the row and the three buttons with the same `TrainerData` so the click handlers
			// can find the trainer without a position.
			convertView.setTag(data);
			RoundedImageView thumb = (RoundedImageView) convertView.findViewById(R.id.thumb);
			// The placeholder is set first so a recycled row does not show the previous trainer's
			// photo while the new one loads.
			thumb.setImageResource(R.drawable.area_profilephoto_cc);
			thumb.setTag(data.userId);
			thumb.setOnClickListener(imageClickListener);
			Util.showProfileImage(data.profileThumb, thumb);
			text.setText(data.trainerName);
			// Expired rows show the last session date. Other rows show e.g. "Basic 3/10" from
			// name, done and total, or empty text when no category name was parsed.
			if(data.status.equals("EXPIRED")) {
				if(data.sessionUpdateDate != null) {
					subtext.setText(Util.getDateString(data.sessionUpdateDate));
				}
			} else {
				if(data.sessionName != null) {
					subtext.setText(String.format("%s %d/%d", data.sessionName, data.sessionDone, data.sessionTotal));
				} else {
					subtext.setText(null);
				}
			}
			
			View buttonAccept = convertView.findViewById(R.id.button_accept);
			buttonAccept.setTag(data);
			
			View buttonDeny = convertView.findViewById(R.id.button_deny);
			buttonDeny.setTag(data);
			
			View buttonDelete = convertView.findViewById(R.id.button_delete);
			buttonDelete.setTag(data);
			
			// An ACTIVE trainer in the first row gets no buttons. PENDING rows get accept and
			// deny. All other rows get delete, including an ACTIVE one not in the first row.
			if(position == 0 && data.status.equals("ACTIVE")) {
				buttonAccept.setVisibility(View.GONE);
				buttonDeny.setVisibility(View.GONE);
				buttonDelete.setVisibility(View.GONE);
			} else {
				if(data.status.equals("PENDING")) {
					buttonAccept.setVisibility(View.VISIBLE);
					buttonDeny.setVisibility(View.VISIBLE);
					buttonDelete.setVisibility(View.GONE);
				} else {
					buttonAccept.setVisibility(View.GONE);
					buttonDeny.setVisibility(View.GONE);
					buttonDelete.setVisibility(View.VISIBLE);
				}	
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
			// Known statuses map to localized titles, with counts such as "waiting(2)"; any other
			// status shows its raw text.
			String headerText = "" + trainerData.get(position).status;
			if(headerText.equals("ACTIVE")) {
				headerText = getResources().getString(R.string.my_trainer);
			} else if(headerText.equals("PENDING")) {
				headerText = String.format(Locale.US, "%s(%d)", getResources().getString(R.string.waiting_trainer), countWaiting);
			} else if(headerText.equals("EXPIRED")) {
				headerText = String.format(Locale.US, "%s(%d)", getResources().getString(R.string.expired_trainer), countExpired);
			}
			holder.text.setText(headerText);
			return convertView;
		}
		/**
		 * Rows with equal status share one header; this relies on the sort keeping each status
		 * contiguous.
		 */
		@Override
		public long getHeaderId(int position) {
			return trainerData.get(position).status.hashCode();
		}
		class ViewHolder {
			TextView text;
			TextView subtext;
		}
		/**
		 * Caches the header's text view in the header view's tag, so recycled headers skip
		 * `findViewById`.
		 */
		class HeaderViewHolder {
			TextView text;
		}
	}
}
