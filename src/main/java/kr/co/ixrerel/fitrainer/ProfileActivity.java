/*
 * Shows a user's profile, either the signed-in user's own (no "userid" extra, or one matching the
 * stored "uid") or someone else's, with a profile tab and a health-life tab switched in one
 * container. onCreate sets up views, the two fragments and the local broadcast receiver. Each
 * onResume re-fetches the user into profileData and repaints through showValues, which
 * PlaceholderFragment also calls through the static self field. Click listeners read profileData
 * and do nothing until it has loaded. The like toggle changes the count on screen before its
 * request returns.
 */
package kr.co.ixrerel.fitrainer;

import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Date;

import kr.co.ixrerel.fitrainer.api.APIWrapper;
import kr.co.ixrerel.fitrainer.api.ResponseCallback;
import kr.co.ixrerel.fitrainer.datatype.ProfileData;
import kr.co.ixrerel.fitrainer.util.Log;
import kr.co.ixrerel.fitrainer.util.SettingPreference;
import kr.co.ixrerel.fitrainer.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends BaseActivity {

	/**
	 * Set in onCreate. PlaceholderFragment reaches this activity through this static field, so it
	 * points at the most recently created ProfileActivity.
	 */
	public static ProfileActivity self;

	/**
	 * Inflated tab content; assigned by PlaceholderFragment.onCreateView.
	 */
	private View profileView;
	private ImageView profileImageView;
	private ProgressBar profileImageProgress;
	/**
	 * The "userid" extra; null means the signed-in user's own profile, which also enables the
	 * back-press toast and the edit button.
	 */
	private String userId;
	/**
	 * Replaced with a fresh object on every successful retrieveUser in onResume; separate from the
	 * shared ProfileData.getInstance().
	 */
	private ProfileData profileData;
	/**
	 * Counts back presses; only the first one on the own profile is intercepted.
	 */
	private int backCount;
	private BaseFragment profileFrag;
	/**
	 * Either profileFrag or healthLifeFrag; decides what the right bar button opens.
	 */
	private BaseFragment currentFrag;
	/**
	 * The selected tab view; onClickTab compares against it to ignore a second tap on the same
	 * tab.
	 */
	private TextView prevTab;
	/**
	 * True when userId is null or equals the stored "uid"; gates contact loading, the badge and
	 * the like-list versus toggle choice.
	 */
	private boolean isMe = false;
	private HealthVillageHealthLifeFragment healthLifeFrag;
	
	private TextView textLike;
	private TextView textLikeTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);

		self = this;
		
		IntentFilter intentFilter = new IntentFilter();  
	    intentFilter.addAction("broadcast");  
	    LocalBroadcastManager.getInstance(self).registerReceiver(mIntentReceiver, intentFilter);  
		
		// A missing extra gives null, which the branches below treat as the own profile.
		userId = getIntent().getStringExtra("userid");
		if ( userId == null || userId.equals(SettingPreference.getPreference("uid")) ) {
			isMe = true;
			setTitle(R.string.profile_title);
		}
		initListeners();
		if ( userId == null ) {
			showMenu();
			setRightBarButtonText(R.string.edit);
			// The own profile needs the shared ProfileData instance, and contactClickListener
			// reads its id. If it is absent, it is fetched and created here, and the edit button
			// stays disabled until parsing succeeds.
			if ( ProfileData.getInstance() == null ) {
				setRightBarButtonEnabled(false);
				Util.showLoading(self);
				APIWrapper.getInstance(self).retrieveUser(null, new ResponseCallback() {

					@Override
					public void onError(int errorCode, String errorMsg) {
						Util.hideLoading(self);
					}

					@Override
					public void onDataReceived(JSONObject jsonResponse) {
						Util.hideLoading(self);
						try {
							ProfileData.createInstance().parseJson(jsonResponse.getJSONObject("result").getJSONObject("data"));
							setRightBarButtonEnabled(true);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}});
			}
		} else {
			setTitle("");
			setRightBarButtonText(null);
		}
		setTitleBackground(R.color.profile_title_bg);

		// Opens the contact screen at once for the own "uid". The extra is then removed so later
		// reads of this intent do not trigger it again.
		if ( getIntent().getStringExtra("screen") != null ) {
			String id = SettingPreference.getPreference("uid");
			Intent intent = new Intent(self, ProfileContactActivity.class);
			intent.putExtra("myid", id);
			startActivity(intent);
			getIntent().removeExtra("screen");
		}

		profileImageView = (ImageView)findViewById(R.id.profile_picture);
		profileImageProgress = (ProgressBar)findViewById(R.id.profile_picture_loading);
		profileImageView.setOnClickListener(profileClickListener);

		View contactWrapper = findViewById(R.id.contact_wrapper);
		contactWrapper.setOnClickListener(contactClickListener);
		contactWrapper.setOnTouchListener(buttonTouchListener);

		View likeWrapper = findViewById(R.id.like_wrapper);
		likeWrapper.setOnClickListener(likeClickListener);
		
		textLike = (TextView)findViewById(R.id.profile_sns_like);
		textLikeTitle = (TextView)findViewById(R.id.profile_sns_like_title);
		
		prevTab = (TextView)findViewById(R.id.tab1);

		profileFrag = new PlaceholderFragment();
		
		// Both branches give a concrete id, so the health-life fragment always receives a user to
		// search for.
		String searchUserId = userId == null ? SettingPreference.getPreference("uid") : userId;
		
		healthLifeFrag = new HealthVillageHealthLifeFragment();
		healthLifeFrag.setSearchUserId(searchUserId);

		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.add(R.id.container, profileFrag);
		transaction.add(R.id.container, healthLifeFrag);
		transaction.commit();
		
		transaction.hide(healthLifeFrag);
		transaction.show(profileFrag);
		
		// The profile tab starts selected, so the right bar button first opens the profile editor.
		currentFrag = profileFrag;
		
		ViewGroup root = (ViewGroup)findViewById(R.id.root);
		// Posting defers the measurement until layout has run; read directly in onCreate,
		// getHeight would give 0. The container gets the content height minus
		// Util.dipToPixels(self, 92). For example, 1200 px minus a returned 184 gives 1016 px.
		root.post(new Runnable() {

			@Override
			public void run() {
				View parent = getWindow().findViewById(android.R.id.content);
				int height = parent.getHeight();
				
				FrameLayout fl = (FrameLayout)findViewById(R.id.container);
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)fl.getLayoutParams();
				lp.height = height - Util.dipToPixels(self, 92);
				fl.setLayoutParams(lp);
			}});

	}
	
	/**
	 * Listens for local broadcasts with action "broadcast"; registered in onCreate and
	 * unregistered in onDestroy. A "refresh_contact" message re-runs loadContacts to update the
	 * new-comment badge.
	 */
	public BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String message = intent.getStringExtra("message");

			if (message.equals("refresh_contact")) {
				loadContacts();
			}
		}
	};

	@Override
	public void onBackPressed() {
		// On the own profile the first press only shows a toast, and any later press finishes.
		// Another user's profile finishes on the first press.
		if ( backCount == 0 && userId == null ) {
			Util.makeToast(this, R.string.on_back_pressed, Toast.LENGTH_SHORT).show();
			backCount ++;
		} else {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The write activity is started for result from onClickRightBarButton; this result code
		// makes the health-life list reload.
		if ( resultCode == RESULT_HEALTHLIFE_REFRESH_REQUIRED ) {
			healthLifeFrag.refresh();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, so returning from ProfileEditActivity shows fresh data. If parsing
		// throws, showValues still runs with whatever fields were filled.
		Util.showLoading(self);
		APIWrapper api = APIWrapper.getInstance(this);
		api.retrieveUser(userId, new ResponseCallback() {

			@Override
			public void onError(int errorCode, String errorMsg) {
				Util.hideLoading(self);
				showError(errorCode, errorMsg);
			}

			@Override
			public void onDataReceived(JSONObject jsonResponse) {
				profileData = new ProfileData();
				try {
					profileData.parseJson(jsonResponse.getJSONObject("result").getJSONObject("data"));
				} catch (JSONException e) {
					e.printStackTrace();
				} 

				showValues();
				Util.hideLoading(self);
			}});

		loadContacts();
	}

	@Override
	public void onDestroy() {  
	    LocalBroadcastManager.getInstance(self).unregisterReceiver(mIntentReceiver);  
	    super.onDestroy();  
	}
	
	private void loadContacts() {
		// Does nothing for another user's profile, so the badge is left as the layout sets it.
		if ( isMe ) {
			APIWrapper.getInstance(this).searchContacts(null, new ResponseCallback() {

				@Override
				public void onError(int errorCode, String errorMsg) {

				}

				@Override
				public void onDataReceived(JSONObject jsonResponse) {
					try {
						JSONArray dataArr = jsonResponse.getJSONObject("result").getJSONArray("data");
						// Stops at the first contact whose "cmt.newcmts" is above zero. For counts
						// [0, 2, 5], the loop returns at the second entry with the badge shown.
						// The badge is hidden only when every count is zero or the array is empty.
						for ( int i = 0 ; i < dataArr.length() ; i ++ ) {
							JSONObject cmt = dataArr.getJSONObject(i).getJSONObject("cmt");
							int newCmtCount = cmt.getInt("newcmts");
							if ( newCmtCount > 0 ) {
								showBadge(true);
								return;
							}
						}
						showBadge(false);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}});
		}
	}

	private void showBadge(boolean isShow) {
		findViewById(R.id.profile_contact_new).setVisibility(isShow ? View.VISIBLE : View.GONE);
	}

	private View.OnTouchListener buttonTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch ( event.getAction() ) {
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_UP:
				break;
			}
			// Returning false leaves the event unconsumed, so contactClickListener still receives
			// the click.
			return false;
		}
	};

	private View.OnClickListener profileClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Without an image URL there is nothing to zoom, so taps are ignored.
			if ( profileData == null || profileData.profileImage == null || profileData.profileImage.length() == 0 ) {
				return;
			}
			Intent intent = new Intent(self, ZoomActivity.class);
			ArrayList<String> urlArr = new ArrayList<>();
			urlArr.add(profileData.profileImage);
			intent.putExtra("url_array", urlArr);
			startActivity(intent);
		}
	};

	private View.OnClickListener contactClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if ( profileData == null ) {
				return;
			}
			Intent intent;
			// Own profile opens the contact list. Another user's profile opens a talk screen, with
			// the shared instance's id as sender and this profile's id and name as the other side.
			if ( isMe ) {
				intent = new Intent(self, ProfileContactActivity.class);
				intent.putExtra("myid", profileData.id);
			} else {
				intent = new Intent(self, ProfileContactTalkActivity.class);

				intent.putExtra("myid", ProfileData.getInstance().id);
				intent.putExtra("userid", profileData.id);
				intent.putExtra("username", profileData.name);
			}
			startActivity(intent);
		}
	};

	private View.OnClickListener likeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if ( profileData == null ) {
				return;
			}
			if ( isMe ) {
				Intent intent = new Intent(self, HealthVillageLikeActivity.class);
				intent.putExtra("myid", profileData.id);
				intent.putExtra("title", getResources().getString(R.string.like));
				startActivity(intent);
			} else {
				// Updates optimistically: the count and iLike change before the request finishes,
				// and the callbacks ignore the result. For example, likes 5 and iLike false
				// becomes 6, createLike is sent, iLike turns true, and the title shows the unlike
				// string with the wrapper selected.
				if ( !profileData.iLike ) {
					profileData.likes ++;
					APIWrapper.getInstance(self).createLike(userId, APIWrapper.LIKE_TYPE_USER, new ResponseCallback() {

						@Override
						public void onError(int errorCode, String errorMsg) {
							
						}

						@Override
						public void onDataReceived(JSONObject jsonResponse) {
							
						}});
				} else {
					profileData.likes --;
					APIWrapper.getInstance(self).deleteLike(userId, APIWrapper.LIKE_TYPE_USER, new ResponseCallback() {

						@Override
						public void onError(int errorCode, String errorMsg) {
							
						}

						@Override
						public void onDataReceived(JSONObject jsonResponse) {
							
						}});
				}
				profileData.iLike = !profileData.iLike;
				textLike.setText(String.valueOf(profileData.likes));
				if ( profileData.iLike ) {
					textLikeTitle.setText(R.string.unlike);
				} else {
					textLikeTitle.setText(R.string.like);
				}
				findViewById(R.id.like_wrapper).setSelected(profileData.iLike);
			}
		}
	};

	/**
	 * Runs for images requested in showValues; the progress bar is hidden on success or failure. A
	 * loaded bitmap is passed through Util.getCircledBitmap before display.
	 */
	private ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {

		@Override
		public void onLoadingStarted(String imageUri, View view) {
		}

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
			profileImageProgress.setVisibility(View.GONE);
		}

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			profileImageProgress.setVisibility(View.GONE);
			Bitmap bitmap = Util.getCircledBitmap(ProfileActivity.this, loadedImage);
			profileImageView.setImageBitmap(bitmap);
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
		}
	};

	/**
	 * Requires profileData to be non-null; it is called from onResume after a fetch and from
	 * PlaceholderFragment when data already exists. Views are looked up through the activity each
	 * time.
	 */
	public void showValues() {
		// Another user's profile is titled with their name; the own profile keeps the title set in
		// onCreate.
		if ( userId != null ) {
			setTitle(profileData.name);
		}
		TextView textNick;
		TextView textAge;
		TextView textType;
		TextView textGender;
		TextView textGoal;
		TextView textPlace;
		TextView textIntro;

		String picture = profileData.profileImage;
		Log.d("picture="+picture);
		// No URL (null or empty) gets the placeholder photo; any other value goes to the image loader.
		if ( picture == null || picture.length() == 0 ) {
			profileImageView.setImageResource(R.drawable.area_profilephoto_cc);
			profileImageProgress.setVisibility(View.GONE);
		} else {
			ImageLoader.getInstance().loadImage(profileData.profileImage, imageLoadingListener);
		}

		TextView textFav = (TextView)findViewById(R.id.profile_sns_favorite);
		textFav.setText(""+profileData.favorites);
		
		TextView textLike = (TextView)findViewById(R.id.profile_sns_like);
		textLike.setText(""+profileData.likes);
		if ( profileData.iLike ) {
			textLikeTitle.setText(R.string.unlike);
		} else {
			textLikeTitle.setText(R.string.like);
		}
		findViewById(R.id.like_wrapper).setSelected(profileData.iLike);

		textNick = (TextView)findViewById(R.id.profile_name);
		textAge = (TextView)findViewById(R.id.profile_age);
		textNick.setText(profileData.name);
		// Cleared first so a missing birthday leaves the field empty rather than keeping an
		// earlier value.
		textAge.setText(null);
		Date birthday = profileData.birthday;
		if ( birthday != null ) {
			textAge.setText(String.valueOf(Util.getAge(birthday)));
		}

		textType = (TextView)findViewById(R.id.profile_type);
		textType.setText(profileData.isTrainer ? R.string.trainer : R.string.user);
		textGender = (TextView)findViewById(R.id.profile_gender);
		textGender.setText(profileData.isMan ? R.string.male : R.string.female);
		textGoal = (TextView)findViewById(R.id.profile_goal);
		textGoal.setText(null);
		textPlace = (TextView)findViewById(R.id.profile_fitplace);
		textPlace.setText(profileData.fitplace);
		textIntro = (TextView)findViewById(R.id.profile_intro);
		textIntro.setText(profileData.intro);

		TextView textProf1 = (TextView)findViewById(R.id.profile_major1);
		TextView textProf2 = (TextView)findViewById(R.id.profile_major2);
		TextView textProf3 = (TextView)findViewById(R.id.profile_major3);
		// The rank labels are reset before the majors are appended. For example, with only prof1
		// set, the first row reads the first label plus its name and the other two show bare
		// labels.
		textProf1.setText(getResources().getString(R.string.first));
		textProf2.setText(getResources().getString(R.string.second));
		textProf3.setText(getResources().getString(R.string.third));

		if ( profileData != null ) {
			if ( profileData.prof1 != null ) {
				textProf1.setText(getResources().getString(R.string.first)+" "+profileData.prof1.name);
				// The goal line reuses prof1's name, so it stays empty when prof1 is null.
				textGoal.setText(profileData.prof1.name);
			}
			if ( profileData.prof2 != null ) {
				textProf2.setText(getResources().getString(R.string.second)+" "+profileData.prof2.name);
			}
			if ( profileData.prof3 != null ) {
				textProf3.setText(getResources().getString(R.string.third)+" "+profileData.prof3.name);
			}
		}

		// Trainers show the majors block and others show the goal block. The other block is
		// hidden, and nothing here makes it visible again.
		if ( profileData.isTrainer) {
			findViewById(R.id.profile_goal_wrapper).setVisibility(View.GONE);
		} else {
			findViewById(R.id.profile_major_wrapper).setVisibility(View.GONE);
		}
	}

	/**
	 * Holds no state of its own and reaches the activity through the static self field.
	 */
	public static class PlaceholderFragment extends BaseFragment {
		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(
				LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_profile, container, false);
			// When data arrived before the view was created, the values are painted here.
			self.profileView = rootView;
			if ( self.profileData != null ) {
				self.showValues();
			}
			return rootView;
		}
	}

	@Override
	public void onClickRightBarButton(View view) {
		super.onClickRightBarButton(view);

		// On the health-life tab this opens a new post with request code 0, whose result
		// onActivityResult handles. Otherwise it opens the profile editor.
		if ( currentFrag == healthLifeFrag ) {
			Intent intent = new Intent(this, HealthVillageWriteActivity.class);
			intent.putExtra("write_mode", HealthVillageWriteActivity.MODE_WRITE);
			startActivityForResult(intent, 0);
		} else {
			Intent intent = new Intent(this, ProfileEditActivity.class);
			startActivity(intent);
		}
	}

	public void onClickTab(View view) {
		TextView v = (TextView)view;

		if ( v.getId() == prevTab.getId() ) {
			return;
		}

		// Swaps the look of the tabs: the old one gets white text and no background, the new one
		// blue text and a tab background.
		prevTab.setTextColor(Color.WHITE);
		v.setTextColor(getResources().getColor(R.color.title_blue));
		prevTab.setBackgroundResource(0);
		v.setBackgroundResource(R.drawable.area_tab_w);

		prevTab = v;

		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		switch ( v.getId() ) {
		// Selecting the profile tab also shows the basic-info block; only the own profile switches
		// the right button back to the edit text.
		case R.id.tab1:
			currentFrag = profileFrag;
			transaction.show(profileFrag);
			transaction.hide(healthLifeFrag);
			findViewById(R.id.profile_basic_info_wrapper).setVisibility(View.VISIBLE);
			if ( isMe ) {
				setRightBarButtonImage(0);
				setRightBarButtonText(R.string.edit);
			}
			break;
		// Selecting the health-life tab hides the basic-info block; only the own profile switches
		// the right button to the write image.
		case R.id.tab2:
			currentFrag = healthLifeFrag;
			transaction.hide(profileFrag);
			transaction.show(healthLifeFrag);
			findViewById(R.id.profile_basic_info_wrapper).setVisibility(View.GONE);
			if ( isMe ) {
				setRightBarButtonText(null);
				setRightBarButtonImage(R.drawable.button_write);
			}
			break;
		}
		transaction.commit();
	}
}
