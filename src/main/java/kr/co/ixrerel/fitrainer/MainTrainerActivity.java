/*
 * Hosts the trainer's main screen. Three fragments (member list, schedule and health-life feed)
 * share one container, and the tab bar shows one of them and hides the others, with currentFrag
 * tracking the visible one. onResume sends launch extras on to the profile, physical or dietary
 * screens and then removes them, so each one fires only once. Row and layout click handlers first
 * confirm with a dialog and then call APIWrapper. On success they hide the loading indicator and
 * refresh the fragment concerned. The static self gives callbacks and the nested fragment a handle
 * to the live activity between onCreate and onDestroy.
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
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import kr.co.ixrerel.fitrainer.api.APIWrapper;
import kr.co.ixrerel.fitrainer.api.ResponseCallback;
import kr.co.ixrerel.fitrainer.datatype.PTInfoData;
import kr.co.ixrerel.fitrainer.datatype.ScheduleData;
import kr.co.ixrerel.fitrainer.util.Log;
import kr.co.ixrerel.fitrainer.util.SettingPreference;
import kr.co.ixrerel.fitrainer.util.Util;

import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;
import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.AbsListViewDelegate;

public class MainTrainerActivity extends BaseActivity {

	/**
	 * Set in onCreate and cleared in onDestroy. API callbacks, dialogs and MemberListFragment use
	 * it as their context, so it is null once the activity is destroyed.
	 */
	public static MainTrainerActivity self;
	/**
	 * Set after the dietary screen is launched. The next onResume clears it and sends a refresh
	 * broadcast, and the member list's receiver also clears it when it handles a refresh.
	 */
	public static boolean isRefreshRequired;
	/**
	 * True only between onStart and onStop.
	 */
	public static boolean isActivityRunning;

	/**
	 * Counts back presses and is never reset, so after the first toast every later back press
	 * finishes the activity.
	 */
	private int backCount;
	/**
	 * The tab currently highlighted; it starts as the first tab to match the member fragment shown
	 * at creation.
	 */
	private TextView prevTab;
	private MemberListFragment memberFrag;
	private ScheduleFragment scheduleFrag;
	private HealthVillageHealthLifeFragment healthLifeFrag;

	/**
	 * The fragment now visible; PT deletion refreshes it, and onClickRightBarButton checks it to
	 * choose what to open.
	 */
	private BaseFragment currentFrag;
	private ArrayList<PTInfoData> ptData = new ArrayList<PTInfoData>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_trainer);

		MainTrainerActivity.self = this;

		prevTab = (TextView)findViewById(R.id.main_trainer_tab1);

		initListeners();
		showMenu();
		setTitle(R.string.personal_training);

		Log.w("MainTrainerActivity onCreate:" + savedInstanceState);

		// After recreation the fragment manager has already restored the fragments, so they are
		// looked up by the tags used when they were first added instead of being created again as
		// duplicates.
		if (savedInstanceState != null) {
			memberFrag = (MemberListFragment)getFragmentManager().findFragmentByTag("member");
			scheduleFrag = (ScheduleFragment)getFragmentManager().findFragmentByTag("schedule");
			healthLifeFrag = (HealthVillageHealthLifeFragment)getFragmentManager().findFragmentByTag("healthLife");
		} else {
			memberFrag = new MemberListFragment();
			scheduleFrag = new ScheduleFragment();
			healthLifeFrag = new HealthVillageHealthLifeFragment();
		}

		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		// Fragments are added only on a fresh start; every start then hides schedule and
		// health-life so that the member list is the one showing.
		if (savedInstanceState == null) {
			transaction.add(R.id.container, healthLifeFrag, "healthLife");
			transaction.add(R.id.container, scheduleFrag, "schedule");
			transaction.add(R.id.container, memberFrag, "member");
		}
		transaction.hide(scheduleFrag);
		transaction.hide(healthLifeFrag);
		transaction.commit();
		transaction.show(memberFrag);
		currentFrag = memberFrag;
	}

	@Override
	protected void onResume() {
		// The flag is consumed here so the refresh broadcast goes out on a single resume.
		if (MainTrainerActivity.isRefreshRequired) {
			isRefreshRequired = false;
			Util.sendBroadcastRefresh(this);
		}

		Intent intent = getIntent();
		String screen = intent.getStringExtra("screen");
		// Launch extras are removed after use so that coming back to this activity does not reopen
		// the same screen.
		if (screen != null) {
			if (screen.equals("CONTACT")) {
				Intent _intent = new Intent(self, ProfileActivity.class);
				_intent.putExtra("screen", screen);
	    		startActivity(_intent);
				getIntent().removeExtra("screen");
			} else if (screen.equals("PHYSICAL")) {
				Intent _intent = new Intent(self, PhysicalActivity.class);
				_intent.putExtra("from", "MMS");
				startActivity(_intent);
				getIntent().removeExtra("screen");
			}
		} else if (intent.getIntExtra("dietray_alarm" , 0) > 0) {
			SettingPreference.createInstance(self);
			// A missing date extra reads as 0 and means now: 0 gives the current time, while a
			// millisecond value opens that moment's day.
			Long lt = intent.getLongExtra("date", 0);

			Date date;
			if(lt.longValue() == 0)
			{
				date = new Date();
			}else{
				date = new Date(lt.longValue());
			}

			Intent _intent = new Intent(this, DietaryActivity.class);
			_intent.putExtra("userid", SettingPreference.getPreference("uid"));
			_intent.putExtra("date", date.getTime());
			_intent.putExtra("dietray_alarm" , intent.getIntExtra("dietray_alarm" , 0));
			startActivityForResult(_intent, REQUEST_EXERCISE_DIETARY_BODY);
			// Makes the next onResume, after the dietary screen closes, send a refresh broadcast.
			MainTrainerActivity.isRefreshRequired = true;
			getIntent().removeExtra("dietray_alarm");
		}

		super.onResume();
	}

    @Override
	protected void onStart() {
		isActivityRunning = true;

		super.onStart();
	}

	@Override
	protected void onStop() {
		isActivityRunning = false;

		super.onStop();
	}

    @Override
	protected void onDestroy() {
		MainTrainerActivity.self = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// The first press only shows a toast; any later press finishes the activity.
		if (backCount == 0) {
			Util.makeToast(this, R.string.on_back_pressed, android.widget.Toast.LENGTH_SHORT).show();
			backCount++;
		} else {
			finish();
		}
	}

	@Override
	public void onDateChanged(Date date) {
		scheduleFrag.loadDots(date);
		super.onDateChanged(date);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request codes that carry a result are checked first. A null data intent skips them and
		// falls through to the refresh result-code checks.
		if (requestCode == REQUEST_SELECT_MEMBER && data != null) {
			String ptId = data.getStringExtra("pt_id");
			String doType = data.getStringExtra("pt_do");
			createSchedule(ptId, doType);
		} else if (requestCode == REQUEST_ADD_MANUALLY && data != null) {
			String doType = data.getStringExtra("pt_do");
			createSchedule(null, doType);
		} else if (resultCode == RESULT_REFRESH_REQUIRED) {
			memberFrag.loadProfile(false);
		} else if (resultCode == RESULT_HEALTHLIFE_REFRESH_REQUIRED) {
			healthLifeFrag.refresh();
		}
	}

	/**
	 * Books a one-hour slot on the server starting at selectedDate; for example, 09:30 gives 09:30
	 * to 10:30. ptId is null for a slot added manually.
	 */
	private void createSchedule(String ptId, String doType) {
		Util.showLoading(this);
		final APIWrapper api = APIWrapper.getInstance(this);
		Calendar c = Calendar.getInstance();
		c.setTime(selectedDate);
		final Date fromDate = c.getTime();
		c.add(Calendar.HOUR_OF_DAY, 1);
		final Date toDate = c.getTime();

		api.createSchedule(fromDate, toDate, ptId, doType, new ResponseCallback() {
			@Override
			public void onError(int errorCode, String errorMsg) {
				Util.hideLoading(self);
				showError(errorCode, errorMsg);
			}

			@Override
			public void onDataReceived(JSONObject jsonResponse) {
				Util.hideLoading(self);
				// At this point c holds the end time, so the hour passed is the slot's end hour:
				// 10 for the 09:30 example.
				scheduleFrag.getSchedule(c.get(Calendar.HOUR_OF_DAY) );
			}
		});
	}

	public void onClickTab(View view) {
		TextView v = (TextView)view;
		// Tapping the tab that is already selected does nothing.
		if (v.getId() != prevTab.getId()) {
			prevTab.setTextColor(Color.WHITE);
			v.setTextColor(getResources().getColor(R.color.title_blue));
			prevTab.setBackgroundResource(0);
			v.setBackgroundResource(R.drawable.area_tab_w);
			prevTab = v;

			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			switch (v.getId()) {
			case R.id.main_trainer_tab1:
				currentFrag = (BaseFragment) memberFrag;
				transaction.show(memberFrag);
				transaction.hide(scheduleFrag);
				transaction.hide(healthLifeFrag);
				// Only the health-life tab gets a write button image; 0 clears it on the other
				// tabs.
				setRightBarButtonImage(0);
				break;
			case R.id.main_trainer_tab2:
				currentFrag = (BaseFragment) scheduleFrag;
				transaction.hide(memberFrag);
				transaction.show(scheduleFrag);
				transaction.hide(healthLifeFrag);
				setRightBarButtonImage(0);
				break;
			case R.id.main_trainer_tab3:
				currentFrag = (BaseFragment) healthLifeFrag;
				transaction.hide(memberFrag);
				transaction.hide(scheduleFrag);
				transaction.show(healthLifeFrag);
				setRightBarButtonImage(R.drawable.button_write);
				break;
			}

			transaction.commit();
		}
	}

	@Override
	public void onClickDay(View view) {
		super.onClickDay(view);
		scheduleFrag.setDate(selectedDate);
		scheduleFrag.getSchedule(0);
	}

	@Override
	public void onClickCalendarDay(View view) {
		super.onClickCalendarDay(view);
		// Posted to the view's message queue so the schedule reload runs after the current click
		// handling, including the base class's, has finished.
		view.post(new Runnable() {
			@Override
			public void run() {
				scheduleFrag.setDate(selectedDate);
				scheduleFrag.getSchedule(0);
			}
		});
	}

	public void onClickCancelSchedule(View view) {

		// The clicked view's tag must hold the ScheduleData of its row; deletion happens only
		// after the user confirms.
		final ScheduleData data = (ScheduleData)view.getTag();
		final String id = data.id;

		AlertDialog.Builder ab = new AlertDialog.Builder(self);
		ab.setMessage(R.string.confirm_delete);
		ab.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				deleteSchedule(id);
				dialog.dismiss();
			}
		});
		ab.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});

		ab.show();
	}

	public void onClickCancel(View view) {
		// The tag must be the row's PTInfoData; confirming cancels the invitation by deleting that
		// PT.
		final PTInfoData data = (PTInfoData)view.getTag();
		final String id = data.id;

		AlertDialog.Builder ab = new AlertDialog.Builder(self);
		ab.setMessage(R.string.confirm_cancel_invitation);
		ab.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				deletePT(id);
				dialog.dismiss();
			}
		});
		ab.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});

		ab.show();
	}

	private void deleteSchedule(String id) {
		Util.showLoading(self);
		final APIWrapper api = APIWrapper.getInstance(this);

		api.deleteSchedule(id, new ResponseCallback() {
			@Override
			public void onError(int errorCode, String errorMsg) {
				Util.hideLoading(self);
				showError(errorCode, errorMsg);
			}

			@Override
			public void onDataReceived(JSONObject jsonResponse) {
				Util.hideLoading(self);
				// Reloads the schedule after the deletion; -1 is passed here where other callers
				// pass an hour or 0.
				scheduleFrag.getSchedule(-1);
			}
		});
	}

	@Override
	public void onClickRightBarButton(View view) {
		super.onClickRightBarButton(view);

		Intent intent;
		// On the health-life tab the button opens the write screen; on the other tabs it opens
		// member search.
		if (currentFrag instanceof HealthVillageHealthLifeFragment) {
			intent = new Intent(this, HealthVillageWriteActivity.class);
			intent.putExtra("write_mode", HealthVillageWriteActivity.MODE_WRITE);
		} else {
			intent = new Intent(this, MainTrainerSearchActivity.class);
		}

		startActivityForResult(intent, 0);
	}

	public void onClickNoMembers(View view) {
		Intent intent = new Intent(this, MainTrainerSearchActivity.class);
		startActivityForResult(intent, 0);
	}


	/**
	 * The member list tab. It loads the profile when its view is built, and opens member search
	 * from its add button. It reloads PT data on pull-to-refresh, on refresh() and on a local
	 * refresh broadcast.
	 */
	public static class MemberListFragment extends MainTrainerMemberListBaseFragment implements OnRefreshListener {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = super.onCreateView(inflater, container, savedInstanceState);
			loadProfile(false);

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("broadcast");
			// Registered each time the view is created, and unregistered in onDestroy through
			// self.
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mIntentReceiver, intentFilter);

			final MemberListFragment f = this;
			rootView.findViewById(R.id.main_trainer_add).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(f.getActivity(), MainTrainerSearchActivity.class);
					// Started through the activity so the result comes back to
					// MainTrainerActivity.onActivityResult rather than to the fragment.
					MainTrainerActivity.self.startActivityForResult(intent, 0);
				}
			});

			return rootView;
		}

		/**
		 * Handles local broadcasts with the action "broadcast". Only a "message" extra equal to
		 * "refresh" reloads the list, and it then clears the activity's pending-refresh flag.
		 */
		public BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				String message = intent.getStringExtra("message");
				if (message.equals("refresh")) {
					MainTrainerActivity.isRefreshRequired = false;
					searchPT(false);
				}
			}
		};

		/**
		 * Pull-to-refresh reloads both the PT list and the recommendations; refresh() does the
		 * same for callers such as deletePT.
		 */
		@Override
		public void onRefreshStarted(View view) {
			searchPT(false);
			recommendView.reloadRecommend();
		}

		@Override
		public void refresh() {
			searchPT(false);
			recommendView.reloadRecommend();
		}

		@Override
		public void onStart() {
			super.onStart();
		}

		@Override
		public void onStop() {
			super.onStop();
		}

		@Override
		public void onDestroy() {
			LocalBroadcastManager.getInstance(self).unregisterReceiver(mIntentReceiver);
			super.onDestroy();
		}

	}

	/**
	 * The sticky-header view wraps a real list, so the pull-readiness check runs on that inner
	 * list instead of on the wrapper.
	 */
	public static class StickyListViewDelegate extends AbsListViewDelegate {
		@Override
		public boolean isReadyForPull(View view, float x, float y) {
			StickyListHeadersListView sticky = (StickyListHeadersListView)view;
			return super.isReadyForPull(sticky.getWrappedList(), x, y);
		}
	}

	public void onClickDelete(View view) {
		// Follows the same confirm-then-deletePT flow as onClickCancel, but shows the delete
		// message.
		final PTInfoData data = (PTInfoData)view.getTag();

		AlertDialog.Builder ab = new AlertDialog.Builder(self);
		ab.setMessage(R.string.confirm_delete);
		ab.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				deletePT(data.id);
				dialog.dismiss();
			}
		});
		ab.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});

		ab.show();
	}

	/**
	 * Marks a PT as expired on the server and refreshes the visible fragment on success.
	 */
	private void expirePT(String id) {
		Util.showLoading(self);
		final APIWrapper api = APIWrapper.getInstance(self);

		api.expirePT(id, new ResponseCallback() {
			@Override
			public void onError(int errorCode, String errorMsg) {
				Util.hideLoading(self);
				showError(errorCode, errorMsg);
			}

			@Override
			public void onDataReceived(JSONObject jsonResponse) {
				currentFrag.refresh();
			}
		});
	}

	/**
	 * Deletes a PT on the server. On success the visible fragment refreshes, which on the member
	 * tab reloads the list and the recommendations.
	 */
	private void deletePT(String id) {
		Util.showLoading(self);
		final APIWrapper api = APIWrapper.getInstance(self);

		api.deletePT(id, new ResponseCallback() {
			@Override
			public void onError(int errorCode, String errorMsg) {
				Util.hideLoading(self);
				showError(errorCode, errorMsg);
			}

			@Override
			public void onDataReceived(JSONObject jsonResponse) {
				Util.hideLoading(self);
				currentFrag.refresh();
			}
		});
	}

}
