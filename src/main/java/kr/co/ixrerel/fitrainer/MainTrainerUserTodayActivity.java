/*
 * Hosts a TodayFragment that shows one user's daily fitness within a PT, taking the PT id, user
 * id, name and thumbnail from the intent. Calendar clicks, date changes and returning activity
 * results are passed on to the fragment's loadToday or loadDots. The right bar button opens
 * ChartActivity for the same user.
 */
package kr.co.ixrerel.fitrainer;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Date;

import kr.co.ixrerel.fitrainer.datatype.ProfileData;

public class MainTrainerUserTodayActivity extends BaseActivity {
	/**
	 * PlaceholderFragment uses this static to reach the activity and attach the calendar, so it
	 * must be set before the fragment's view is created.
	 */
	public static MainTrainerUserTodayActivity self;
	private TodayFragment todayFrag;
	private String ptId;
	private String userId;
	private String name;
	private String thumbURL;
	    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_today);
		self = this;
		initListeners();
		
		ptId = getIntent().getStringExtra("id");
		userId = getIntent().getStringExtra("userid");
		name = getIntent().getStringExtra("username");
		thumbURL = getIntent().getStringExtra("thumb");
		
		if (ProfileData.getInstance() == null) {
			ProfileData.readFromPreference(this);
		}
		ProfileData profile = ProfileData.getInstance();
		
		// When a trainer views their own record without height, weight or activity level,
		// PhysicalActivity is opened. finish() does not return, so the setup below still runs.
		if (profile.isTrainer && userId.equals(profile.id)) {
			// A trainer viewing their own fitness must fill in physical data first
			if (profile.height == 0 || profile.weight == 0 || profile.activity == 0) {
				Intent intent = new Intent(this, PhysicalActivity.class);
				intent.putExtra("userid", userId);
				startActivity(intent);
				finish();
			}	
			setTitle(R.string.my_fitness);
		} else {
			setTitle(R.string.fitness);
		}
		setRightBarButtonText(R.string.chart);
		
		// After recreation the fragment manager has already restored the fragment, so it is looked
		// up rather than added again; the ids are set on it either way.
		if (savedInstanceState != null) {
			todayFrag = (TodayFragment)getFragmentManager().findFragmentById(R.id.container);
		} else {
			todayFrag = new PlaceholderFragment();
		}
		todayFrag.setPtInfo(ptId, userId, name);
		todayFrag.setThumbURL(thumbURL);
		
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.container, todayFrag).commit();
		}
		
		
	}

	@Override
	public void onClickDay(View v) {
		super.onClickDay(v);
		todayFrag.loadToday();
	}
	
	@Override
	public void onClickCalendarDay(View v) {
		super.onClickCalendarDay(v);
		// Loading is posted to run after the current click handling completes, whereas onClickDay
		// loads at once.
		v.post(new Runnable() {
			@Override
			public void run() {
				todayFrag.loadToday();
			}
		});
	}
	
	@Override
	public void onDateChanged(Date date) {
		// The dots for the new date are requested before the base class handles the change.
		todayFrag.loadDots(date);
		super.onDateChanged(date);
	}
	
	@Override
	public void onClickRightBarButton(View v) {
		super.onClickRightBarButton(v);				
		Intent intent = new Intent(this, ChartActivity.class);
		intent.putExtra("in_pt", todayFrag.getIsPTActive());
		intent.putExtra("index", 0);
		intent.putExtra("userid", userId);
		intent.putExtra("username", name);
		startActivity(intent);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads after a PT update request returns RESULT_OK, such as a cancelled contract, or
		// after any request returns RESULT_REFRESH_REQUIRED.
		if (requestCode == REQUEST_UPDATE_PT_INFO && resultCode == RESULT_OK) {
			todayFrag.loadToday();
		} else if (resultCode == RESULT_REFRESH_REQUIRED) {
			todayFrag.loadToday();
		}
	}
	
	/**
	 * Its view creation attaches the activity's calendar to the fragment's root view, then loads
	 * today's data.
	 */
	public static class PlaceholderFragment extends TodayFragment {
		public PlaceholderFragment() { }

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = super.onCreateView(inflater, container, savedInstanceState);
			
			MainTrainerUserTodayActivity.self.showCalendar(rootView);
			
			loadToday();
			
			return rootView;
		}
		
		
	}

}
