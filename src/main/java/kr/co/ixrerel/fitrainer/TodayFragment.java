/*
 * Shows one user's daily summary for the host activity's selected date: weight-training
 * categories, aerobics, dietary calories against a recommended intake, and BMI with a coloured
 * marker. Below the summary is that day's comment thread, and both live in one ListView because
 * the summary is the list header. loadToday drives everything: it requests calendar dots for a
 * four-month window, then the day record, whose handler fills the header, updates UserData and
 * starts loadComments once the user id is known. Reloads come from the pull gesture, refresh(), a
 * local broadcast, and finishing a session. onCreateView must run first, because it sets the
 * views, the activity and the static fragSelf that the handlers write through.
 */
package kr.co.ixrerel.fitrainer;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import kr.co.ixrerel.fitrainer.api.APIWrapper;
import kr.co.ixrerel.fitrainer.api.HttpLoadTask;
import kr.co.ixrerel.fitrainer.api.ResponseCallback;
import kr.co.ixrerel.fitrainer.datatype.CommentData;
import kr.co.ixrerel.fitrainer.datatype.DotsData;
import kr.co.ixrerel.fitrainer.datatype.ProfileData;
import kr.co.ixrerel.fitrainer.datatype.UserData;
import kr.co.ixrerel.fitrainer.datatype.WeightCategories;
import kr.co.ixrerel.fitrainer.util.Constant;
import kr.co.ixrerel.fitrainer.util.Log;
import kr.co.ixrerel.fitrainer.util.SettingPreference;
import kr.co.ixrerel.fitrainer.util.Util;

import org.achartengine.GraphicalView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;
import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ViewDelegate;

public class TodayFragment extends BaseFragment implements OnRefreshListener {
	/**
	 * Host activity, cast to BaseActivity. It supplies selectedDate, mapDots, reloadCalendar and
	 * showError, and loadToday reassigns it from getActivity() on every call.
	 */
	public BaseActivity activity;
	private TextView userName;
	private TextView program;
	private ImageView iconWeight;
	private ImageView iconAerobics;
	private ImageView iconDietary;
	private ImageView iconBMI;
	private ImageView iconCaution;
	private View intakeBar;

	private TextView weightDone;
	private TextView aerobics;
	private TextView foodsCalorie;
	private TextView bodyBMI;
	private TextView bodyBMIText;
	private View rootView;
	/**
	 * PT id. It is set by setPtInfo and replaced by loadToday when the response has a PT. It is
	 * sent to the PT update screen and to donePT, and being non-null makes the weight screen's
	 * "in_pt" extra true.
	 */
	private String ptId;
	/**
	 * User whose day is shown. loadToday overwrites it with today.user.id from the response, so
	 * later comment and screen requests use the server's id.
	 */
	private String userId;
	/**
	 * Nickname from the day record. It is used in the session-completion message and passed to the
	 * chart screen.
	 */
	private String name;
	private String categoryName;
	private String categoryId;
	/**
	 * Sessions done and total from pt.sessions. Both start at 0, so before the first load done >=
	 * total holds and "complete" only shows the no-more-session toast.
	 */
	private int done;
	private int total;
	private double weight;
	/**
	 * Starts false and is only ever assigned true, when a response reports pt.status "ACTIVE".
	 */
	private boolean isPTActive;
	/**
	 * Static reference to the instance most recently created in onCreateView. The day-record
	 * handler writes most header views and fields through it rather than through this instance.
	 */
	public static TodayFragment fragSelf;

	/**
	 * Stores PT context for the next load; loadToday later replaces ptId, userId and name from the
	 * server response.
	 */
	public void setPtInfo(String _ptId, String _userId, String _name) {
		ptId = _ptId;
		userId = _userId;
		name = _name;
	}
	public void setUserId(String _userId) {
		userId = _userId;
	}
	/**
	 * onCreateView reads thumbURL only once, so this must be called before the view is created to
	 * show the image.
	 */
	public void setThumbURL(String _url) {
		thumbURL = _url;
	}
	public boolean getIsPTActive() {
		return isPTActive;
	}
	public String getUserId() {
		return userId;
	}
	private GraphicalView mChart;
	private String thumbURL;
	private RoundedImageView thumbImage;
	/**
	 * When true, loadToday shows the PT's trainer name and photo in the header instead of the
	 * user.
	 */
	private boolean isUserMode;

	private String[] mMonth = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug" };

	protected CommentAdapter adapter;
	private ListView listView;
	private EditText editComment;
	private PullToRefreshLayout mPullToRefreshLayout;
	/**
	 * Backing list for CommentAdapter; loadComments clears and refills it on each response.
	 */
	protected ArrayList<CommentData> commentData = new ArrayList<CommentData>();

	/**
	 * Listens for the local action "broadcast" and reloads the day only when the "message" extra
	 * is "refresh".
	 */
	public BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getStringExtra("message").equals("refresh")) {
				loadToday();
			}
		}
	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Set before anything else so the asynchronous response handlers write into this
		// instance's views.
		fragSelf = this;
		activity = (BaseActivity) getActivity();
		// The check at the end of onCreateView dereferences the ProfileData singleton, so it is
		// restored from preferences when absent.
		if (ProfileData.getInstance() == null)
			ProfileData.readFromPreference(activity);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("broadcast");
		// Registered here and unregistered in onDestroy, so the receiver lives as long as the
		// fragment instance.
		LocalBroadcastManager.getInstance(activity).registerReceiver(mIntentReceiver, intentFilter);

		rootView = inflater.inflate(R.layout.fragment_today2, container, false);

		//If using RelativeLayout
		mPullToRefreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.ptr_layout);
		// Every child can start a pull, but RelativeLayout children defer to the delegate below,
		// which allows a pull only when the list is scrolled to the very top.
		ActionBarPullToRefresh.from(getActivity())
		.allChildrenArePullable()
		.listener(this)
		.useViewDelegate(RelativeLayout.class, new ViewDelegate() {
			@Override
			public boolean isReadyForPull(View view, float x, float y) {
				View c = listView.getChildAt(0);
				// Approximates the scroll offset as minus the first child's top plus first visible
				// position times that child's height, treating every row as that height. With
				// position 0 and top -30 the result is 30, so no pull is allowed; at top 0 it is
				// 0, so pulling is allowed.
				int scrolly = -c.getTop() + listView.getFirstVisiblePosition() * c.getHeight();
				
				Log.d("scrolly="+scrolly);
				Log.d("view="+view.toString());
				Log.d("top="+(rootView == null ? 0 : rootView.getTop()));
				
				return scrolly == 0;
			}
		})
		.setup(mPullToRefreshLayout);
		
		listView = (ListView) rootView.findViewById(R.id.comment_list);
		// The summary is a list header so it scrolls with the comments. List positions are
		// therefore one ahead of adapter positions, which listView.getItemAtPosition accounts for
		// in the long-click handler.
		View headerView = inflater.inflate(R.layout.view_today, null);
		listView.addHeaderView(headerView);
		adapter = new CommentAdapter(activity);
		listView.setAdapter(adapter);
		listView.setOnItemLongClickListener(itemLongClickListener);
		final View editSend = rootView.findViewById(R.id.comment_send);
		editComment = (EditText) rootView.findViewById(R.id.comment_edit);
		editComment.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The send button is enabled only while the field holds text; clearing the field
				// in sendComment disables it again.
				if (s.length() == 0)
					editSend.setEnabled(false);
				else
					editSend.setEnabled(true);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		editSend.setOnClickListener(onClickSendComment);

		thumbImage = (RoundedImageView) rootView.findViewById(R.id.today_user_image);
		iconWeight = (ImageView) rootView.findViewById(R.id.today_weight_icon);
		iconAerobics = (ImageView) rootView.findViewById(R.id.today_aerobics_icon);
		iconDietary = (ImageView) rootView.findViewById(R.id.today_dietary_icon);
		iconBMI = (ImageView) rootView.findViewById(R.id.today_bmi_icon);
		iconCaution = (ImageView) rootView.findViewById(R.id.today_dietary_caution);
		userName = (TextView) rootView.findViewById(R.id.today_username);
		program = (TextView) rootView.findViewById(R.id.today_program);
		weightDone = (TextView) rootView.findViewById(R.id.today_weight);
		aerobics = (TextView) rootView.findViewById(R.id.today_aerobics);
		foodsCalorie = (TextView) rootView.findViewById(R.id.today_food_calorie);
		intakeBar = rootView.findViewById(R.id.today_dietary_bar);
		bodyBMI = (TextView) rootView.findViewById(R.id.today_bmi_bmi);
		bodyBMIText = (TextView) rootView.findViewById(R.id.today_bmi_text);
		
		View weightWrapper = rootView.findViewById(R.id.today_weight_wrapper);
		weightWrapper.setOnClickListener(onWeightClickListener);
		View aerobicsWrapper = rootView.findViewById(R.id.today_aerobics_wrapper);
		aerobicsWrapper.setOnClickListener(onAerobicsClickListener);
		View foodWrapper = rootView.findViewById(R.id.today_food_wrapper);
		foodWrapper.setOnClickListener(onFoodClickListener);
		View bmiWrapper = rootView.findViewById(R.id.today_bmi_wrapper);
		bmiWrapper.setOnClickListener(onBMIClickListener);

		TextView textComplete = (TextView) rootView.findViewById(R.id.today_complete);
		textComplete.setOnClickListener(onViewClickListener);
		// This local shadows the program field. The wrapper and the complete button share
		// onViewClickListener, which tells them apart by view id.
		View program = rootView.findViewById(R.id.today_user_name_wrapper);
		program.setOnClickListener(onViewClickListener);
		
		Util.showProfileImage(thumbURL, thumbImage);

		// Hides the user block when a trainer is viewing their own id.
		if (ProfileData.getInstance().isTrainer && userId != null && userId.equals(ProfileData.getInstance().id)) {
			rootView.findViewById(R.id.today_user_wrapper).setVisibility(View.GONE);
		}
		return rootView;
	}
	@Override
	public void onRefreshStarted(View view) {
		loadToday();
	}
	@Override
	public void refresh() {
		loadToday();
	}
	/**
	 * Requests dot flags from two months before to two months after the given date, so a date in
	 * March covers January through May. On success it rebuilds activity.mapDots and redraws the
	 * calendar. Errors are ignored and leave the map as it was.
	 */
	public void loadDots(Date date) {
		APIWrapper api = APIWrapper.getInstance(activity);
		Calendar cf = Calendar.getInstance();
		Calendar ct = Calendar.getInstance();
		cf.setTime(date);
		ct.setTime(date);
		cf.add(Calendar.MONTH, -2);
		ct.add(Calendar.MONTH, 2);
		api.searchDots(userId, cf.getTime(), ct.getTime(),
				new ResponseCallback() {
			@Override
			public void onError(int errorCode, String errorMsg) {
			}
			@Override
			public void onDataReceived(JSONObject jsonResponse) {
				try {
					JSONObject jsonDots = jsonResponse.getJSONObject("result")
							.getJSONObject("data");
					JSONArray array = jsonDots.getJSONArray("dots");
					// The map is cleared before filling, so dots outside the new window disappear.
					activity.mapDots.clear();
					for (int i = 0; i < array.length(); i++) {
						JSONObject data = array.getJSONObject(i);
						Date date = Util.getDateFromISODateString(data.getJSONObject("date").getString("full"));
						Calendar c = Calendar.getInstance();
						c.setTime(date);
						Util.clearCalendarFields(c);
						// Key is year, 1-based month and day. Calendar months start at 0, hence
						// the +1, and month and day are zero-padded to two digits to match the
						// calendar's lookup keys.
						String key = String.format(Locale.US, "%4d%02d%02d", 
								c.get(Calendar.YEAR), 
								c.get(Calendar.MONTH) + 1,
								c.get(Calendar.DAY_OF_MONTH));
						// optBoolean yields false for a missing flag, so absent categories show no
						// dot. The fourth DotsData flag is always false here.
						boolean hasAerobics = data.optBoolean("ae");
						boolean hasWeight = data.optBoolean("wt");
						boolean hasDietary = data.optBoolean("dietary");
						DotsData dots = new DotsData(hasAerobics, hasWeight, hasDietary, false);
						activity.mapDots.put(key, dots);
					}
					activity.reloadCalendar(rootView);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	@Override
	public void onResume() {
		// Redraws the calendar from mapDots each time the fragment becomes visible.
		activity.reloadCalendar(rootView);
		super.onResume();
	}
	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mIntentReceiver);
		super.onDestroy();
	}
	
	/**
	 * Only acts on true, and needs rootView, so it must be called after onCreateView. It also
	 * makes loadToday show the trainer in the header.
	 */
	public void setUserMode(boolean b) {
		if (b) {
			isUserMode = true;
			rootView.findViewById(R.id.today_complete).setVisibility(View.GONE);
		}
	}
	public void loadToday() {
		// Re-read because the fragment may have been detached; with no activity nothing is loaded.
		activity = (BaseActivity) getActivity();
		if (activity == null)
			return;
		// The loading indicator is hidden in both retrieveToday callbacks. loadDots runs alongside
		// with its own callback and does not touch the indicator.
		Util.showLoading(activity);
		loadDots(activity.selectedDate);
		APIWrapper api = APIWrapper.getInstance(activity);
		api.retrieveToday(userId, activity.selectedDate, new ResponseCallback() {
			@Override
			public void onError(int errorCode, String errorMsg) {
				Util.hideLoading(activity);
				try {
					// HTTP 403 means the session expired. In MainUserActivity the cookie, session
					// id and dietary alarm are cleared and LoginActivity starts with NEW_TASK |
					// CLEAR_TASK, which empties the back stack. Any other host activity just
					// finishes.
					if (errorCode == HttpURLConnection.HTTP_FORBIDDEN) {
						activity.showError(errorCode, getResources().getString(R.string.error_expired));
						if (activity instanceof MainUserActivity) {
							Log.i("Go to login...");
							Intent intent;
							HttpLoadTask.clearCookie();
							SettingPreference.clearSessionId();
							Util.unregisterDietaryAlarm(activity);
							intent = new Intent(activity, LoginActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
						} else
							activity.finish();
					} else
						activity.showError(errorCode, errorMsg);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Stops the pull indicator after every error, whatever branch ran above.
				mPullToRefreshLayout.setRefreshComplete();
			}
			@Override
			public void onDataReceived(JSONObject jsonResponse) {
				Util.hideLoading(activity);
				mPullToRefreshLayout.setRefreshComplete();
				// getResources() below throws IllegalStateException on a detached fragment, so a
				// late response is dropped here.
				if (!isAdded()) {
					return;
				}
				try {
					// Only a missing result or data object aborts the whole update. Each section
					// below has its own try, so a missing part leaves only that section empty.
					JSONObject jsonData = jsonResponse
							.getJSONObject("result").getJSONObject("data");
					JSONObject jsonPT = null;
					int recommendedCalorie = 0;

					// Undoes the no-PT styling a previous response may have applied before the new
					// response decides it again.
					fragSelf.userName.setTextColor(getResources().getColor(R.color.text));
					fragSelf.program.setVisibility(View.VISIBLE);

					// 유저 이름.
					try {
						fragSelf.name = jsonData.getJSONObject("today").getJSONObject("user").getString("nick");
						fragSelf.userName.setText(fragSelf.name);
						jsonPT = jsonData.getJSONObject("today").optJSONObject("pt");
						// A non-empty pt object means the user has a PT. Otherwise the header
						// shows the no-PT text and placeholder photo and disables both the wrapper
						// and the photo click.
						if (jsonPT != null && jsonPT.length() > 0) {
							ptId = jsonPT.getString("id");
							if (jsonPT.optJSONObject("cat") != null) {
								fragSelf.categoryName = jsonPT.optJSONObject("cat").getString("name");
								fragSelf.categoryId = jsonPT.optJSONObject("cat").getString("id");
							}
							rootView.findViewById(R.id.today_user_name_wrapper).setEnabled(true);
						} else {
							rootView.findViewById(R.id.today_user_name_wrapper).setEnabled(false);
							fragSelf.userName.setText(R.string.no_pt);
							thumbImage.setOnClickListener(null);
							thumbImage.setImageResource(R.drawable.area_profilephoto_cc);
							fragSelf.userName.setTextColor(getResources().getColor(R.color.text_label));
							fragSelf.program.setVisibility(View.GONE);
						}
						// If anything above in this try throws, such as a missing nick, execution
						// skips to the catch and comments are not loaded.
						userId = jsonData.getJSONObject("today").getJSONObject("user").getString("id");
						loadComments();
					} catch (Exception e) {
						e.printStackTrace();
					}

					// 카테고리와 남은 세션
					if (jsonPT != null) {
						try {
							JSONObject jsonSession = jsonPT.optJSONObject("sessions");
							// Without a sessions object the header falls back to the no-PT look
							// even though a PT exists. For category "Diet" with 3 of 10 done the
							// line reads "Diet 3/10".
							if (jsonSession != null) {
								done = jsonSession.getInt("done");
								total = jsonSession.getInt("total");
								fragSelf.program.setText(String.format(Locale.US, "%s %d/%d", fragSelf.categoryName, done, total));
							} else {
								fragSelf.userName.setText(R.string.no_pt);
								fragSelf.userName.setTextColor(getResources().getColor(R.color.text_label));
								fragSelf.program.setVisibility(View.GONE);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					if (isUserMode) {
						try {
							// optJSONObject returns null for a missing trainer or profile, and the
							// next call then throws into the catch, leaving whatever header
							// changes were already made.
							String ptUserId = jsonData.getJSONObject("today").getJSONObject("pt").optJSONObject("trainer").getString("id");
							String ptUserName = jsonData.getJSONObject("today").getJSONObject("pt").optJSONObject("trainer").getString("nick");
							fragSelf.userName.setText(ptUserName + " " + getResources().getString(R.string.signup_type_trainer));
							String ptUserThumbURL = jsonData.getJSONObject("today").getJSONObject("pt")
									.optJSONObject("trainer").optJSONObject("profile").getString("thumb");
							thumbImage.setImageResource(R.drawable.area_profilephoto_cc);
							thumbImage.setTag(ptUserId);
							thumbImage.setOnClickListener(onClickProfileImage);
							Util.showProfileImage(ptUserThumbURL, thumbImage);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					//운동무게
					fragSelf.weightDone.setText(null);
					try {
						String s = "";
						JSONObject jsonWt = jsonData.getJSONObject("today").optJSONObject("wt");
						int cnt = 0;
						if (jsonWt != null) {
							String[] keys = WeightCategories.getCategoryCodes();
							// Walks the codes in WeightCategories order and joins the names of
							// codes marked true with commas. For codes A, B, C with A and C true
							// this gives "nameA,nameC" after the trailing comma is cut.
							for (String key : keys) {
								if (jsonWt.has(key) && jsonWt.getBoolean(key)) {
									s += WeightCategories.getCategoryName(fragSelf.activity, key) + ",";
									cnt++;
								}
							}
							if (s.endsWith(","))
								s = s.substring(0, s.length() - 1);
							fragSelf.weightDone.setText(s);
							// The icon is enabled whenever a wt object exists, even if no category
							// in it is true.
							fragSelf.iconWeight.setEnabled(true);
						} else {
							fragSelf.iconWeight.setEnabled(false);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// 유산소
					fragSelf.aerobics.setText(null);
					try {
						JSONObject jsonAe = jsonData.getJSONObject("today").optJSONObject("ae");
						if (jsonAe != null) {
							int totalCal = jsonAe.getInt("calorie");
							int mins = jsonAe.optInt("mins");
							JSONArray exes = jsonAe.getJSONArray("exes");
							String strExes = "";
							for (int i = 0; i < exes.length(); i++) {
								if (i > 0) 
									strExes += "\n";
								strExes += exes.getString(i);
							}
							// Calories are formatted by Util and followed by "kcal / " and the
							// exercise names, one per line.
							fragSelf.aerobics.setText(
									String.format(Locale.US, "%skcal / %s", Util.getBeautifiedNumberString(totalCal), strExes));
							fragSelf.iconAerobics.setEnabled(true);
						} else {
							fragSelf.iconAerobics.setEnabled(false);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// BMI
					fragSelf.bodyBMI.setText(null);
					fragSelf.bodyBMIText.setText(null);
					try {
						final ImageView point = (ImageView) rootView.findViewById(R.id.today_bmi_point);
						point.setVisibility(View.GONE);
						JSONObject jsonPhy = jsonData.getJSONObject("today").optJSONObject("phy");
						if (jsonPhy != null && jsonPhy.length() > 0) {
							point.setVisibility(View.VISIBLE);
							UserData.parseJson(activity, jsonPhy);
							// BMI is weight divided by height in metres squared. For 70 kg and 175
							// cm: 70 / (1.75 × 1.75) = 70 / 3.0625 ≈ 22.86, shown as "22.86" by
							// %.2f.
							double curBMI = UserData.weight / (UserData.height / 100.0 * (UserData.height / 100.0));
							String birthday = jsonData.getJSONObject("today").getJSONObject("user").getJSONObject("dob").getString("full");
							String gender = jsonData.getJSONObject("today").getJSONObject("user").getString("gender");
							int age = Util.getAge(birthday);
							boolean isMale = "MALE".equals(gender);
							UserData.age = age;
							UserData.isMale = isMale;
							// The recommended calorie is stored in UserData and preferences and
							// feeds the dietary bar below. That section runs later, so without a
							// phy object it receives 0.
							recommendedCalorie = Util.getRecommendedCalorie(UserData.weight, UserData.height, age, isMale, UserData.activity);
							UserData.recommendedCalorie = recommendedCalorie;
							Log.i("권장칼로리:" + UserData.recommendedCalorie);
							UserData.writeToPreference(activity);
							fragSelf.bodyBMI.setText(String.format("%.2f(%s)", curBMI, Util.getBMIText(getActivity(), curBMI)));
							fragSelf.bodyBMIText.setText(R.string.bmi__);
							float portion, bmiMin, bmiMax;
							bmiMin = Constant.BMI_range[0];
							bmiMax = Constant.BMI_range[Constant.BMI_range.length - 1];
							// portion places the BMI between the first and last entries of
							// Constant.BMI_range, clamped to 0..1. A BMI halfway between them
							// gives 0.5, and x becomes half the bar width.
							if (curBMI <= bmiMin)
								portion = 0;
							else if (curBMI >= bmiMax)
								portion = 1;
							else
								portion = (float) ((curBMI - bmiMin) / (bmiMax - bmiMin));

							// Sample the bar's colour at the BMI position
							View bmiBar = rootView.findViewById(R.id.today_bmi_bar);
							int _width = bmiBar.getWidth();
							int _height = bmiBar.getHeight();
							int x = (int) (_width * portion);
							Log.d("portion="+portion);
							Log.d("x="+x);
							// Draws the bar into an offscreen bitmap to read its colour at x. If
							// the bar has not been measured, its width is 0, createBitmap throws
							// IllegalArgumentException, and the catch skips the marker.
							Bitmap barBitmap = Bitmap.createBitmap(_width, _height, Bitmap.Config.ARGB_8888);
							Canvas barCanvas = new Canvas(barBitmap);
							bmiBar.layout(0, 0, _width, _height);
							bmiBar.draw(barCanvas);
							// A BMI at the range's end gives x == _width, one past the last pixel.
							int color = barBitmap.getPixel(Math.min(x, _width - 1), _height / 2);
							Log.d(String.format("color=%X", color));

							Bitmap bitMap = Bitmap.createBitmap(point.getWidth(), point.getHeight(),
									Bitmap.Config.ARGB_8888);
							// copy with isMutable true gives a bitmap the Canvas can draw on.
							bitMap = bitMap.copy(bitMap.getConfig(), true);
							Canvas canvas = new Canvas(bitMap);

							Paint paint = new Paint();
							paint.setAntiAlias(true);
							paint.setColor(color);
							paint.setStyle(Paint.Style.FILL);
							paint.setStrokeWidth(1);
							// The radius is half the width minus one pixel so the 1-pixel outline
							// fits. The dot is filled with the sampled colour, then ringed in
							// white.
							canvas.drawCircle(point.getWidth() / 2,
									point.getHeight() / 2,
									point.getWidth() / 2 - 1,
									paint);
							paint.reset();
							paint.setAntiAlias(true);
							paint.setStyle(Paint.Style.STROKE);
							paint.setColor(Color.WHITE);
							paint.setStrokeWidth(1);
							canvas.drawCircle(point.getWidth() / 2,
									point.getHeight() / 2,
									point.getWidth() / 2 - 1,
									paint);

							point.setImageBitmap(bitMap);
							// Slides the marker from the bar's left edge to x over 500 ms, so it
							// re-animates on every reload.
							ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(point, "translationX", 0f, x);
							objectAnimator.setDuration(500);
							objectAnimator.start();
							fragSelf.iconBMI.setEnabled(true);
						} else {
							fragSelf.iconBMI.setEnabled(false);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// 식단칼로리
					fragSelf.foodsCalorie.setText(null);
					// The intake bar and caution icon are hidden on each load and are not shown
					// again in this method.
					fragSelf.intakeBar.setVisibility(View.GONE);
					fragSelf.iconCaution.setVisibility(View.GONE);
					try {
						JSONObject jsonFoods = jsonData.getJSONObject("today").optJSONObject("dietary");
						if (jsonFoods != null) {
							int intakeCal = jsonFoods.getInt("calorie");
							BarView _bar = (BarView) fragSelf.rootView.findViewById(R.id.dietary_bar);
							// The intake calorie comes from the dietary object, and the
							// recommended value comes from the BMI section of this same response.
							_bar.setIntakeCalorie(intakeCal); 
							_bar.setRecommendedCalorie(recommendedCalorie); 
							_bar.showBar();
							fragSelf.iconDietary.setEnabled(true);
						} else {
							fragSelf.iconDietary.setEnabled(false);
						}
						if (jsonFoods != null) {
							JSONArray foods = jsonFoods.getJSONArray("foods");
							String strFoods = "";
							for (int i = 0; i < foods.length(); i++) {
								if (i > 0)
									strFoods += "\n";
								strFoods += foods.getString(i);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						// A missing pt object throws into the catch and leaves isPTActive
						// unchanged.
						String status = jsonData.getJSONObject("today").getJSONObject("pt").optString("status");
						if (status.equals("ACTIVE")) {
							isPTActive = true;
						}
					} catch (Exception e) { 
						e.printStackTrace();
					}
					

				} catch (JSONException e) {
					e.printStackTrace();
				}
				return;
			}
		});
	}
	/**
	 * Shared by the header name area and the complete button. The name area opens the PT update
	 * screen, whose result goes to the activity under REQUEST_UPDATE_PT_INFO. The complete button
	 * asks for confirmation and then calls consumeSession.
	 */
	private View.OnClickListener onViewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			AlertDialog.Builder ab;
			int id = view.getId();
			switch (id) {
			case R.id.today_user_name_wrapper:
			case R.id.today_program:

				Intent intent = new Intent(getActivity(), MainTrainerUpdatePTActivity.class);
				intent.putExtra("id", ptId);
				intent.putExtra("username", fragSelf.userName.getText());
				getActivity().startActivityForResult(intent, BaseActivity.REQUEST_UPDATE_PT_INFO);
				break;
			case R.id.today_complete:
				// Blocks completion once every session is used; this also applies while both
				// counts are still 0.
				if (done >= total) {
					Util.makeToast(activity, R.string.no_more_session, Toast.LENGTH_LONG).show();
					return;
				}
				ab = new AlertDialog.Builder(activity);
				ab.setMessage(
						String.format(getResources().getString(R.string.complete_pt_msg), name));
				ab.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						consumeSession();
						dialog.dismiss();
					}
				});
				ab.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
				ab.show();
				break;
			default:
				break;
			}
		}
	};
	private View.OnClickListener onWeightClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), ExerciseWeightActivity.class);
			// True whenever ptId is non-null. A response without a PT does not clear ptId.
			intent.putExtra("in_pt", ptId != null);
			intent.putExtra("userid", userId);
			intent.putExtra("date", activity.selectedDate.getTime());
			// Started through the activity, so its onActivityResult receives
			// REQUEST_EXERCISE_DIETARY_BODY; the same code is used by all four summary screens.
			activity.startActivityForResult(intent, BaseActivity.REQUEST_EXERCISE_DIETARY_BODY);
		}
	};
	private View.OnClickListener onAerobicsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), ExerciseAerobicsActivity.class);
			intent.putExtra("userid", userId);
			intent.putExtra("date", activity.selectedDate.getTime());
			activity.startActivityForResult(intent, BaseActivity.REQUEST_EXERCISE_DIETARY_BODY);
		}
	};
	private View.OnClickListener onFoodClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), DietaryActivity.class);
			intent.putExtra("userid", userId);
			intent.putExtra("date", activity.selectedDate.getTime());
			activity.startActivityForResult(intent, BaseActivity.REQUEST_EXERCISE_DIETARY_BODY);
		}
	};
	private View.OnClickListener onBMIClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), PhysicalActivity.class);
			intent.putExtra("userid", userId);
			intent.putExtra("date", activity.selectedDate.getTime());
			activity.startActivityForResult(intent, BaseActivity.REQUEST_EXERCISE_DIETARY_BODY);
		}
	};
	/**
	 * The clicked view's tag must hold a user id string; loadToday and CommentAdapter set it.
	 */
	public View.OnClickListener onClickProfileImage = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String _userId = (String) v.getTag();
			Intent intent = new Intent(getActivity(), ProfileActivity.class);
			intent.putExtra("userid", _userId);
			startActivity(intent);
		}
	};
	/**
	 * done is raised locally right away. On success a refresh broadcast is sent and loadToday
	 * reloads the real counts from the server. On error the raised value stays until the next
	 * load.
	 */
	private void consumeSession() {
		Util.showLoading(activity);
		done++;
		APIWrapper api = APIWrapper.getInstance(activity);
		api.donePT(ptId, new ResponseCallback() {
			@Override
			public void onError(int errorCode, String errorMsg) {
				Util.hideLoading(activity);
				activity.showError(errorCode, errorMsg);
			}
			@Override
			public void onDataReceived(JSONObject jsonResponse) {
				Util.sendBroadcastRefresh(activity);
				Util.makeToast(activity, R.string.success_save, Toast.LENGTH_LONG).show();
				loadToday();
			}
		});
	}
	/**
	 * Resizes a view by linear interpolation each frame. At interpolatedTime 0.25 from width 100
	 * to 200 the width is 125. The view's params must be RelativeLayout.LayoutParams because of
	 * the cast.
	 */
	public class ResizeAnimation extends Animation
	{
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t)
		{
			float height =
					(mToHeight - mFromHeight) * interpolatedTime + mFromHeight;
			float width = (mToWidth - mFromWidth) * interpolatedTime + mFromWidth;
			RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mView.getLayoutParams();
			p.height = (int) height;
			p.width = (int) width;
			mView.requestLayout();
		}

		private float	mToHeight;
		private float	mToWidth;
		private float	mFromHeight;
		private float	mFromWidth;
		private View	mView;

		public ResizeAnimation(View v, float fromWidth, float fromHeight, float toWidth, float toHeight)
		{
			mToHeight = toHeight;
			mToWidth = toWidth;
			mFromHeight = fromHeight;
			mFromWidth = fromWidth;
			mView = v;
		}

	}
	/**
	 * tabIndex selects the chart tab; the PT state, user id and name are passed along.
	 */
	public void openChartActivity(int tabIndex) {
		Intent intent = new Intent(getActivity(), ChartActivity.class);
		intent.putExtra("in_pt", isPTActive);
		intent.putExtra("index", tabIndex);
		intent.putExtra("userid", userId);
		intent.putExtra("username", name);
		startActivity(intent);
	}

	/**
	 * Reads the outer commentData directly. Its positions exclude the list header.
	 */
	public class CommentAdapter extends BaseAdapter {
		private Activity activity;
		private LayoutInflater inflater = null;
		public CommentAdapter(Activity hostActivity) {
			activity = hostActivity;
			inflater = (LayoutInflater) activity.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public int getCount() {
			return commentData.size();
		}
		@Override
		public Object getItem(int position) {
			return commentData.get(position);
		}
		@Override
		public long getItemId(int position) {
			// Every row has id 0.
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when one is given and inflates a new one only otherwise.
			if (convertView == null)
				convertView = inflater.inflate(R.layout.list_comment, null);

			CommentData data = commentData.get(position);
			RoundedImageView image = (RoundedImageView) convertView.findViewById(R.id.image);
			TextView name = (TextView) convertView.findViewById(R.id.name);
			name.setText(data.userName);
			TextView time = (TextView) convertView.findViewById(R.id.time);
			time.setText(Util.getTimeElapsedString(activity, data.date));
			TextView text = (TextView) convertView.findViewById(R.id.text);
			text.setText(data.text);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) text.getLayoutParams();
			// The tag carries the commenter's id for onClickProfileImage.
			image.setTag(data.userId);
			image.setOnClickListener(onClickProfileImage);
			Util.showProfileImage(data.thumbUrl, image);
			// The per-row delete button is always hidden, so deletion goes through the long-press
			// menu.
			convertView.findViewById(R.id.delete).setVisibility(View.GONE);
			text.setLayoutParams(lp);
			return convertView;
		}

	}

	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, final View view,
				int position, long id) {
			final CommentData data = (CommentData) listView.getItemAtPosition(position);
			// The header row has no comment attached
			if (data == null)
				return false;
			final String[] menuItem;
			// Compares the stored uid with the comment's author. Only the author's menu has Delete
			// at index 1; for others index 1 is Cancel, which the isMyComment check turns into a
			// no-op.
			String myId = SettingPreference.getPreference("uid");
			final boolean isMyComment = myId.equals(data.userId);
			if (isMyComment)
				menuItem = new String[] {getResources().getString(R.string.copy), 
						getResources().getString(R.string.delete),
						getResources().getString(R.string.cancel)};
			else
				menuItem = new String[] {getResources().getString(R.string.copy), 
						getResources().getString(R.string.cancel)};

			AlertDialog.Builder builder = new AlertDialog.Builder(activity); 
			builder.setItems(menuItem, new DialogInterface.OnClickListener() {
				@Override 
				public void onClick(DialogInterface arg0, int which) { 
					switch (which) {
					case 0:
						// Copies the text shown in the pressed row's view rather than data.text.
						TextView text = (TextView) view.findViewById(R.id.text);
						ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData clip = ClipData.newPlainText("", text.getText().toString());
						clipboard.setPrimaryClip(clip);
						Util.makeToast(activity, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
						break;
					case 1:
						if (isMyComment) {
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							builder.setMessage(R.string.confirm_delete_comment);
							builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0, int arg1) {
									deleteComment(data.id);
								}
							});
							builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0, int arg1) {
								}
							});
							builder.show();
						}
						break;
					default:
						break;
					}
				}
			});
			builder.show();
			return false;
		}
	};

	/**
	 * Empties the thread and redraws the list.
	 */
	public void clearComments() {
		commentData.clear();
		adapter.notifyDataSetChanged();
	}
	/**
	 * Fetches comments for the current userId and selected date. An error empties the list, and
	 * success replaces it. A missing profile gives a null thumbnail, and a missing txt gives an
	 * empty string via optString.
	 */
	private void loadComments() {
		APIWrapper api = APIWrapper.getInstance(activity);
		api.searchDailyComments(userId, activity.selectedDate, 
				new ResponseCallback() {
			@Override
			public void onError(int errorCode, String errorMsg) {
				commentData.clear();
				adapter.notifyDataSetChanged();
			}
			@Override
			public void onDataReceived(JSONObject jsonResponse) {
				try {
					JSONArray dataArray = jsonResponse.getJSONObject("result").getJSONArray("data");
					commentData.clear();
					for (int i = 0; i < dataArray.length(); i++) {
						JSONObject data = dataArray.getJSONObject(i);
						JSONObject user = data.getJSONObject("own").getJSONObject("USER");
						String _id = data.getString("id");
						Date date = Util.getDateFromISODateString(data.getString("created_at"));
						String _userId = user.getString("id");
						String userName = user.getString("nick");
						String thumbURL = null;
						if (user.optJSONObject("profile") != null)
							thumbURL = user.getJSONObject("profile").optString("thumb");
						String text = data.getJSONObject("cmt").optString("txt");
						commentData.add(new CommentData(_id, date, _userId, userName, thumbURL, text));
					}
					adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	/**
	 * Expects the clicked view's tag to be a CommentData. Deletion happens only after the user
	 * confirms.
	 */
	public void onClickDelete(View view) {
		final CommentData data = (CommentData) view.getTag();
		AlertDialog.Builder ab = new AlertDialog.Builder(activity);
		ab.setMessage(R.string.confirm_delete);
		ab.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				deleteComment(data.id);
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
	public View.OnClickListener onClickSendComment = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			sendComment();
		}
	};
	private void sendComment() {
		// The text is taken and the field emptied before the request. Emptying the field also
		// disables the send button through the TextWatcher.
		final String comment = editComment.getText().toString();
		editComment.setText(null);
		APIWrapper api = APIWrapper.getInstance(activity);
		Util.hideKeyboard(activity, editComment);
		Util.showLoading(activity);
		api.createDailyComment(userId, activity.selectedDate, comment, 
				new ResponseCallback() {
			@Override
			public void onError(int errorCode, String errorMsg) {
				Util.hideLoading(activity);
				activity.showError(errorCode, errorMsg);
			}
			@Override
			public void onDataReceived(JSONObject jsonResponse) {
				Util.hideLoading(activity);
				// Reloads the thread so the new comment appears with its server data.
				loadComments();
			}
		});
	}
	/**
	 * Unlike onClickDelete, this expects the view's tag to be the comment id string itself.
	 */
	public View.OnClickListener onClickDeleteComment = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final String id = (String) v.getTag();
			AlertDialog.Builder ab = new AlertDialog.Builder(activity);
			ab.setMessage(R.string.confirm_delete);
			ab.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					deleteComment(id);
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
	};
	/**
	 * After a successful delete the thread is reloaded; on error the server message is shown.
	 */
	public void deleteComment(String id) {
		Util.showLoading(activity);
		APIWrapper api = APIWrapper.getInstance(activity);
		api.deleteDailyComment(id, new ResponseCallback() {
			@Override
			public void onError(int errorCode, String errorMsg) {
				Util.hideLoading(activity);
				activity.showError(errorCode, errorMsg);
			}

			@Override
			public void onDataReceived(JSONObject jsonResponse) {
				Util.hideLoading(activity);
				loadComments();
			}
		});
	}
	/**
	 * Sends for every editor action and returns true to consume it.
	 */
	public TextView.OnEditorActionListener editActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			sendComment();
			return true;
		}
	};

}
