/*
 * Gives every screen a shared base: shared stores are prepared on create, title-bar widgets are
 * driven by id, and the menu leads to settings and logout. The date strip runs through selectDate,
 * which sets selectedDate, redraws the week through showWeek, re-centres the month calendar
 * through a posted moveCalendar, and calls the onDateChanged hook when the month changes.
 * Subclasses hook in by overriding doBack, onClickRightBarButton, onClickDay, onClickCalendarDay
 * and onDateChanged. The last location and the search-option panel are kept here as state shared
 * by screens that search nearby content.
 */
package kr.co.ixrerel.fitrainer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import kr.co.ixrerel.fitrainer.api.APIWrapper;
import kr.co.ixrerel.fitrainer.api.HttpLoadTask;
import kr.co.ixrerel.fitrainer.api.ResponseCallback;
import kr.co.ixrerel.fitrainer.datatype.DotsData;
import kr.co.ixrerel.fitrainer.datatype.SearchOptionData;
import kr.co.ixrerel.fitrainer.library.InfiniteViewPager;
import kr.co.ixrerel.fitrainer.util.SQLHelper;
import kr.co.ixrerel.fitrainer.util.SettingPreference;
import kr.co.ixrerel.fitrainer.util.Util;

import org.json.JSONObject;

/**
 * Base of every screen: the title bar (res/layout/view_titlebar.xml), the menu, the date strip
 * with its month calendar (res/layout/view_calendar_strip.xml), error toasts, the search-option
 * panel of the health village, and the request and result codes shared between screens.
 */
public class BaseActivity extends Activity {
	// Result codes: distinct from RESULT_OK (-1), RESULT_CANCELED (0) and from each other.
	public static final int RESULT_REFRESH_REQUIRED = 201;
	public static final int RESULT_HEALTHLIFE_REFRESH_REQUIRED = 202;
	public static final int RESULT_DELETE = 203;
	public static final int RESULT_EXIT_FULLSCREEN = 204;

	// Request codes: not 0 and not 100 (both used as literals by screens), below 0x10000.
	public static final int REQUEST_EXERCISE_DIETARY_BODY = 1001;
	public static final int REQUEST_UPDATE_PT_INFO = 1002;
	public static final int REQUEST_SELECT_PICTURE = 1003;
	public static final int REQUEST_SELECT_PICTURE_KITKAT = 1004;
	public static final int REQUEST_CAMERA_REQUEST = 1005;
	public static final int REQUEST_CAMERA_VIDEO_REQUEST = 1006;
	public static final int REQUEST_CROP_IMAGE = 1007;
	public static final int REQUEST_ADD_MANUALLY = 1008;
	public static final int REQUEST_ENTER_AEROBICS_DATA = 1009;
	public static final int REQUEST_UPDATE_AEROBICS_DATA = 1010;
	public static final int REQUEST_ENTER_DIETARY_DATA = 1011;
	public static final int REQUEST_UPDATE_DIETARY_DATA = 1012;
	public static final int REQUEST_SELECT_MEMBER = 1013;
	public static final int REQUEST_FULL_SCREEN = 1014;

	/**
	 * Preferences switched in the menu's settings dialog, in the order of R.array.base_settings_items.
	 */
	private static final String[] SETTING_KEYS = { "use_push", "use_contact", "use_sound", "use_dietary", "use_shealth" };

	/**
	 * The last location fix, shared by every screen.
	 */
	private static Location lastLocation;

	/**
	 * Date shown and picked in the date strip. Screens that get a "date" extra overwrite it.
	 */
	public Date selectedDate = new Date();
	/**
	 * Calendar dots keyed yyyyMMdd, as CalendarGridView looks them up.
	 */
	public HashMap<String, DotsData> mapDots = new HashMap<String, DotsData>();

	/**
	 * Root given to the last showCalendar call; day picks update the strip inside it.
	 */
	private View calendarRoot;
	/**
	 * Date last handed to CalendarView.setSelectedDate. The calendar's pages are months counted
	 * from it.
	 */
	private Date calendarDate;
	/**
	 * True while the calendar is moved back to the picked month, so that move is not reported as
	 * a month swipe.
	 */
	private boolean isMovingCalendar;
	/**
	 * Null until the first toggleSearchOption inflates it and adds it once to the content frame;
	 * later toggles only change its visibility.
	 */
	private View searchOptionView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After a process death the app can restart straight into any screen, so the shared stores
		// are made ready here. Each step does nothing when already done.
		SettingPreference.createInstance(this);
		// Init is done only once, because the image loader is a process-wide singleton shared by
		// all screens.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		}
		if (SQLHelper.getInstance() == null) {
			SQLHelper.createInstance(getApplicationContext());
		}
	}

	/**
	 * Wires the title bar's back button. The right buttons call onClickRightBarButton through
	 * android:onClick in view_titlebar, so they also work on screens that never call this.
	 */
	protected void initListeners() {
		// Needs setContentView to have inflated a layout holding the title bar, or findViewById
		// returns null here.
		findViewById(R.id.titlebar_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doBack();
			}
		});
	}

	/**
	 * Back from the title bar. Subclasses set a result first and then call super.
	 */
	protected void doBack() {
		// Subclass results set before super reach the caller because finish delivers whatever
		// result was last set.
		finish();
	}

	/**
	 * Local codes get a local message; anything else shows the server's message.
	 */
	public void showError(int errorCode, String errorMsg) {
		// The two local codes are checked first, so the server's errorMsg is shown only for codes
		// the client did not make itself.
		if (errorCode == APIWrapper.ERROR_NETWORK) {
			Util.makeToast(this, R.string.error_network, Toast.LENGTH_LONG).show();
		} else if (errorCode == APIWrapper.ERROR_INVALID_JSON) {
			Util.makeToast(this, R.string.error_invalid_json, Toast.LENGTH_LONG).show();
		} else {
			Util.makeToast(this, errorMsg, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		// Activity.setTitle(int) comes here too.
		super.setTitle(title);
		// Null before setContentView, or on layouts without the title bar, so the call then only
		// sets the window title.
		TextView txtTitle = (TextView) findViewById(R.id.titlebar_title);
		if (txtTitle != null) {
			txtTitle.setText(title);
		}
	}

	/**
	 * Click on the title bar's right text or image button. Does nothing here.
	 */
	public void onClickRightBarButton(View v) {
	}

	public void setRightBarButtonText(int resId) {
		setRightBarButtonText(getString(resId));
	}

	/**
	 * null or "" hides the text button.
	 */
	public void setRightBarButtonText(String text) {
		// Like the other bar setters, this assumes the current layout includes the title bar.
		TextView right = (TextView) findViewById(R.id.titlebar_right_text);
		if (text == null || text.length() == 0) {
			right.setVisibility(View.GONE);
		} else {
			right.setText(text);
			right.setVisibility(View.VISIBLE);
		}
	}

	public void setRightBarButtonEnabled(boolean enabled) {
		// The text and image buttons are switched together, so a screen that shows only one of
		// them need not know which.
		findViewById(R.id.titlebar_right_text).setEnabled(enabled);
		findViewById(R.id.titlebar_right_image).setEnabled(enabled);
	}

	/**
	 * 0 clears and hides the image button.
	 */
	public void setRightBarButtonImage(int resId) {
		ImageView right = (ImageView) findViewById(R.id.titlebar_right_image);
		// The drawable is cleared as well, so a later showing of the view cannot bring back the
		// old image.
		if (resId == 0) {
			right.setImageDrawable(null);
			right.setVisibility(View.GONE);
		} else {
			right.setImageResource(resId);
			right.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows or hides the text button with the text it has (by default "Next").
	 */
	public void showRightBarButton(boolean show) {
		// Only the text button is touched; the image button keeps its own visibility from
		// setRightBarButtonImage.
		findViewById(R.id.titlebar_right_text).setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Replaces the back button's image.
	 */
	public void setLeftBarButtonImage(int resId) {
		((ImageView) findViewById(R.id.titlebar_back)).setImageResource(resId);
	}

	public void setTitleBackground(int colorResId) {
		// colorResId is a color resource id, not a color value, and is resolved through the
		// resources.
		findViewById(R.id.titlebar).setBackgroundColor(getResources().getColor(colorResId));
	}

	/**
	 * Shows the health village's write button, which calls onClickWriteButton of the host.
	 */
	public void setWriteButtonEnabled(boolean enabled) {
		findViewById(R.id.titlebar_write).setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	/**
	 * Top-level screens show the menu button in place of back.
	 */
	public void showMenu() {
		// Back is hidden because top-level screens have nowhere to go back to; the menu takes its
		// place.
		findViewById(R.id.titlebar_back).setVisibility(View.GONE);
		View menu = findViewById(R.id.titlebar_menu);
		menu.setVisibility(View.VISIBLE);
		menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openMenu();
			}
		});
	}

	/**
	 * Items in the order of R.array.base_menu_items: health village, own profile, settings, logout.
	 */
	private void openMenu() {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setItems(R.array.base_menu_items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dialog row index picks the action, so the cases must stay in step with the
				// order of R.array.base_menu_items.
				switch (which) {
				case 0:
					startActivity(new Intent(BaseActivity.this, HealthVillageActivity.class));
					break;
				case 1:
					// No "userid" extra: the own profile.
					startActivity(new Intent(BaseActivity.this, ProfileActivity.class));
					break;
				case 2:
					openSettings();
					break;
				case 3:
					logout();
					break;
				}
			}
		});
		ab.show();
	}

	/**
	 * Each switch is saved as soon as it is ticked. The meal reminder also sets or cancels its
	 * alarms.
	 */
	private void openSettings() {
		// The switches are read fresh on each opening, so the dialog always shows the stored
		// values.
		boolean[] checked = new boolean[SETTING_KEYS.length];
		for (int i = 0; i < SETTING_KEYS.length; i++) {
			checked[i] = SettingPreference.getPreferenceBoolean(SETTING_KEYS[i]);
		}
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle(R.string.base_menu_settings);
		ab.setMultiChoiceItems(R.array.base_settings_items, checked, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// which indexes both the dialog rows and SETTING_KEYS, so both arrays must list
				// the switches in the same order.
				SettingPreference.setPreference(SETTING_KEYS[which], isChecked);
				// Only the meal reminder has a side effect; the other switches are just stored for
				// code that reads them later.
				if (SETTING_KEYS[which].equals("use_dietary")) {
					if (isChecked) {
						Util.registerDietaryAlarm(BaseActivity.this);
					} else {
						Util.unregisterDietaryAlarm(BaseActivity.this);
					}
				}
			}
		});
		// No listener is needed because every tick is already saved; OK only closes the dialog.
		ab.setPositiveButton(android.R.string.ok, null);
		ab.show();
	}

	/**
	 * The session is dropped whether or not the server answers.
	 */
	private void logout() {
		// The loading indicator is hidden again in goToLogin, which both callbacks reach.
		Util.showLoading(this);
		APIWrapper.getInstance(this).logout(new ResponseCallback() {
			@Override
			public void onError(int errorCode, String errorMsg) {
				goToLogin();
			}

			@Override
			public void onDataReceived(JSONObject jsonResponse) {
				goToLogin();
			}
		});
	}

	private void goToLogin() {
		Util.hideLoading(this);
		// Cookie and session id are cleared before the login screen starts, so it cannot reuse the
		// old session; the use_dietary preference itself is left as it is.
		HttpLoadTask.clearCookie();
		SettingPreference.clearSessionId();
		Util.unregisterDietaryAlarm(this);
		Intent intent = new Intent(this, LoginActivity.class);
		// CLEAR_TASK removes every screen in the task, this one included, so no finish call is
		// needed and back cannot return to a logged-in screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

	private View.OnClickListener onClickStripDay = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The host's override runs first and may read the picked date from v's tag.
			onClickDay(v);
			// The host has read the picked date from v's tag; the arrows now step from the new week.
			showWeek(calendarRoot);
		}
	};

	/**
	 * Sets up the date strip inside root: the week of selectedDate, whose days and arrows carry
	 * their Date as the tag and call onClickDay, and, on hosts that handle onClickCalendarDay, the
	 * month calendar under the date header.
	 */
	public void showCalendar(View root) {
		// Remembered so that later picks, from the strip or the month calendar, can redraw this
		// strip.
		calendarRoot = root;
		root.findViewById(R.id.base_week_prev).setOnClickListener(onClickStripDay);
		root.findViewById(R.id.base_week_next).setOnClickListener(onClickStripDay);
		ViewGroup week = (ViewGroup) root.findViewById(R.id.base_week_days);
		// Every day child shares one listener; showWeek gives each child its own Date tag.
		for (int i = 0; i < week.getChildCount(); i++) {
			week.getChildAt(i).setOnClickListener(onClickStripDay);
		}
		// The week is drawn before the early return, so hosts without the month calendar still get
		// a filled strip.
		showWeek(root);

		final CalendarView calendarView = (CalendarView) root.findViewById(R.id.base_calendar);
		View header = root.findViewById(R.id.base_calendar_toggle);
		if (!hasCalendarDayHandler()) {
			// Here a pick in the month calendar would change selectedDate without a reload.
			header.setVisibility(View.GONE);
			return;
		}
		header.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The date header toggles the month calendar open and shut.
				calendarView.setVisibility(calendarView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});
		// The same map object is passed, so hosts fill mapDots in place and then call
		// reloadCalendar to redraw the dots.
		calendarView.setDotsData(mapDots);
		moveCalendar(calendarView);

		final InfiniteViewPager pager = (InfiniteViewPager) calendarView.findViewById(R.id.calendar_pager);
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Only page changes reported while setSelectedDate runs are skipped; real swipes
				// reach onDateChanged.
				if (isMovingCalendar) {
					return;
				}
				// Same month arithmetic as CalendarView: its pages count months from calendarDate.
				Calendar c = Calendar.getInstance();
				c.setTime(calendarDate);
				// For example, with calendarDate on 15 March, the page one past the offset gives
				// 15 April; from 31 January it gives the last day of February, because Calendar
				// clamps the day.
				c.add(Calendar.MONTH, position - pager.getOffsetAmount());
				onDateChanged(c.getTime());
			}
		});
	}

	/**
	 * Redraws the calendar dots from mapDots and the strip from selectedDate.
	 */
	public void reloadCalendar(View root) {
		showWeek(root);
		CalendarView calendarView = (CalendarView) root.findViewById(R.id.base_calendar);
		calendarView.setDotsData(mapDots);
		// calendarDate is null when the month calendar was never set up; a difference means a host
		// changed selectedDate directly, as from a "date" extra.
		if (calendarDate != null && !calendarDate.equals(selectedDate)) {
			moveCalendar(calendarView);
		}
	}

	/**
	 * Click on a day of the strip (or its week arrows); the tag is the Date, and it still is when
	 * this returns, for hosts that read it after super.
	 */
	public void onClickDay(View view) {
		// showWeek, reached through selectDate, re-tags every strip child and both arrows, so the
		// clicked view's tag is put back afterwards.
		Date date = (Date) view.getTag();
		selectDate(date);
		view.setTag(date);
	}

	/**
	 * Click on a day cell of the month calendar; the tag is the Date.
	 */
	public void onClickCalendarDay(View view) {
		// The month calendar needs no tag restore, since showWeek does not touch its cells.
		selectDate((Date) view.getTag());
	}

	/**
	 * Called when the picked date moves to another month and when the month calendar is swiped to
	 * another month. Hosts reload their dots around date.
	 */
	public void onDateChanged(Date date) {
	}

	private void selectDate(Date date) {
		// The old month is captured before selectedDate is overwritten; it is compared at the end.
		Calendar before = Calendar.getInstance();
		before.setTime(selectedDate);
		selectedDate = date;

		// Optional on the layout: screens with their own date label get it updated, and the others
		// skip it.
		TextView txtDate = (TextView) findViewById(R.id.date);
		if (txtDate != null) {
			txtDate.setText(Util.getDateStringFull(selectedDate));
		}
		if (calendarRoot != null) {
			showWeek(calendarRoot);
			final CalendarView calendarView = (CalendarView) calendarRoot.findViewById(R.id.base_calendar);
			// Posted: rebuilding the calendar's pages now would detach the clicked day cell, and
			// the views that hosts post to after super would then never run.
			calendarView.post(new Runnable() {
				@Override
				public void run() {
					// A pick closes the month calendar, so the strip shows the new week.
					calendarView.setVisibility(View.GONE);
					moveCalendar(calendarView);
				}
			});
		}

		Calendar after = Calendar.getInstance();
		after.setTime(selectedDate);
		// For example, moving from 31 January to 1 February calls onDateChanged, while moving from
		// 1 to 28 February does not.
		if (before.get(Calendar.YEAR) != after.get(Calendar.YEAR) || before.get(Calendar.MONTH) != after.get(Calendar.MONTH)) {
			onDateChanged(selectedDate);
		}
	}

	/**
	 * Focuses the month calendar on selectedDate and shows its month.
	 */
	private void moveCalendar(CalendarView calendarView) {
		// calendarDate is set before the move, so page positions reported from now on are counted
		// from the new date.
		calendarDate = selectedDate;
		// The flag is true only during this synchronous call; the page listener ignores changes
		// that happen while it is set.
		isMovingCalendar = true;
		calendarView.setSelectedDate(selectedDate);
		isMovingCalendar = false;
	}

	/**
	 * Fills the strip: the date header and the Sunday-to-Saturday week holding selectedDate.
	 * The arrows step a week back or forward.
	 */
	private void showWeek(View root) {
		((TextView) root.findViewById(R.id.base_calendar_toggle)).setText(Util.getDateStringFull(selectedDate));

		// For example, with Wednesday the 10th picked, the previous arrow gets the 3rd and the
		// next arrow gets the 17th (-7, then +14).
		Calendar c = Calendar.getInstance();
		c.setTime(selectedDate);
		c.add(Calendar.DATE, -7);
		root.findViewById(R.id.base_week_prev).setTag(c.getTime());
		c.add(Calendar.DATE, 14);
		root.findViewById(R.id.base_week_next).setTag(c.getTime());

		c.setTime(selectedDate);
		// DAY_OF_WEEK is 1 for Sunday, so the picked day is child DAY_OF_WEEK - 1.
		int selectedIndex = c.get(Calendar.DAY_OF_WEEK) - 1;
		// For the same Wednesday, selectedIndex is 3 and c goes back to Sunday the 7th, so
		// children 0 to 6 get the 7th through the 13th.
		c.add(Calendar.DATE, -selectedIndex);
		String format = getString(R.string.base_week_day_format);
		ViewGroup week = (ViewGroup) root.findViewById(R.id.base_week_days);
		for (int i = 0; i < week.getChildCount(); i++) {
			TextView day = (TextView) week.getChildAt(i);
			day.setTag(c.getTime());
			day.setText(Util.getFormattedDateString(format, c.getTime()));
			// Only the picked day is marked as selected, which lets the layout's state drawables
			// highlight it.
			day.setSelected(i == selectedIndex);
			c.add(Calendar.DATE, 1);
		}
	}

	/**
	 * The month calendar is offered only on hosts that override onClickCalendarDay (the Today and
	 * Schedule hosts); the other screens reload their data in onClickDay only.
	 */
	private boolean hasCalendarDayHandler() {
		try {
			// getMethod also finds inherited public methods; its declaring class is BaseActivity
			// unless a subclass overrides the method.
			return getClass().getMethod("onClickCalendarDay", View.class).getDeclaringClass() != BaseActivity.class;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	/**
	 * File path of a picked or captured item, or null when it cannot be resolved. Handles file
	 * URIs, MediaStore URIs and the media documents of the KitKat picker.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		// A file URI already carries the path, so no query is needed.
		if ("file".equals(contentUri.getScheme())) {
			return contentUri.getPath();
		}
		Uri queryUri = contentUri;
		String selection = null;
		String[] selectionArgs = null;
		// Media document URIs are rewritten as a query by row id on the matching MediaStore table;
		// any other content URI is queried as given.
		if (DocumentsContract.isDocumentUri(this, contentUri)
				&& "com.android.providers.media.documents".equals(contentUri.getAuthority())) {
			// The document id is "<type>:<row id>", e.g. "image:42".
			String[] split = DocumentsContract.getDocumentId(contentUri).split(":");
			// Any type other than "video" is looked up as an image.
			queryUri = "video".equals(split[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
					: MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			selection = MediaStore.MediaColumns._ID + "=?";
			selectionArgs = new String[] { split[1] };
		}
		String path = null;
		try {
			// With no selection, a single-item content URI returns just its own row.
			Cursor cursor = getContentResolver().query(queryUri, new String[] { MediaStore.MediaColumns.DATA },
					selection, selectionArgs, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					path = cursor.getString(0);
				}
				// The cursor is closed only when the query ran without throwing.
				cursor.close();
			}
		} catch (Exception e) {
			// A provider without a DATA column cannot give a path.
			e.printStackTrace();
		}
		// Null when the query found no row or failed.
		return path;
	}

	/**
	 * The caller recycles the bitmap right after this returns, so it is saved to a file first.
	 * The crop screen answers REQUEST_CROP_IMAGE with the "filename" extra.
	 */
	public void openImageCropActivity(Bitmap b) {
		// The crop screen gets the saved file's path rather than the bitmap itself.
		String path = Util.getJpegFileName(this, b);
		Intent intent = new Intent(this, SignupProfileImageActivity.class);
		intent.putExtra("file", path);
		startActivityForResult(intent, REQUEST_CROP_IMAGE);
	}

	public static void setLocation(Location loc) {
		// Stored as given; any screen that reads getLocation afterwards sees this fix.
		lastLocation = loc;
	}

	/**
	 * The last fix given to setLocation; before any fix, an empty GPS location (0, 0).
	 */
	public static Location getLocation() {
		// A new empty location is built on every call until a fix is set, so callers never get
		// null.
		if (lastLocation == null) {
			return new Location(LocationManager.GPS_PROVIDER);
		}
		return lastLocation;
	}

	/**
	 * Shows or hides the search-option panel (view_search_option) under the title bar.
	 */
	public void toggleSearchOption() {
		if (searchOptionView == null) {
			// No parent is passed at inflation, so the layout params are built below by hand.
			searchOptionView = getLayoutInflater().inflate(R.layout.view_search_option, null);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			// The title bar's bottom is read once, when the panel is first built, so the panel
			// sits just under it; it must already be laid out by then.
			lp.topMargin = findViewById(R.id.titlebar).getBottom();
			((ViewGroup) findViewById(android.R.id.content)).addView(searchOptionView, lp);
			searchOptionView.setVisibility(View.GONE);
		}
		if (searchOptionView.getVisibility() == View.VISIBLE) {
			searchOptionView.setVisibility(View.GONE);
			return;
		}
		SearchOptionData option = SearchOptionData.getFromPreference(this);
		((CheckBox) searchOptionView.findViewById(R.id.base_search_user)).setChecked(option.isUser);
		((CheckBox) searchOptionView.findViewById(R.id.base_search_trainer)).setChecked(option.isTrainer);
		RadioGroup radius = (RadioGroup) searchOptionView.findViewById(R.id.base_search_radius);
		// Clearing first leaves no radio checked when no radio's tag matches the saved radius.
		radius.clearCheck();
		for (int i = 0; i < radius.getChildCount(); i++) {
			View button = radius.getChildAt(i);
			// Each radio's tag is a numeric string that is compared with the saved radius.
			if (Integer.parseInt((String) button.getTag()) == option.radius) {
				radius.check(button.getId());
			}
		}
		searchOptionView.setVisibility(View.VISIBLE);
	}

	/**
	 * Saves the panel into the "search_option" preference and closes it. Options the panel does
	 * not show keep their saved values.
	 */
	public void saveSearchOption() {
		// The saved options are read and then changed, which is what keeps values the panel does
		// not show. This needs the panel built by toggleSearchOption first.
		SearchOptionData option = SearchOptionData.getFromPreference(this);
		option.isUser = ((CheckBox) searchOptionView.findViewById(R.id.base_search_user)).isChecked();
		option.isTrainer = ((CheckBox) searchOptionView.findViewById(R.id.base_search_trainer)).isChecked();
		RadioGroup radius = (RadioGroup) searchOptionView.findViewById(R.id.base_search_radius);
		// When no radio is checked the id is -1, the lookup finds no view, and the saved radius is
		// kept.
		View checked = radius.findViewById(radius.getCheckedRadioButtonId());
		if (checked != null) {
			option.radius = Integer.parseInt((String) checked.getTag());
		}
		option.writeToPreference(this);
		// The panel is hidden rather than removed, so the next toggle reuses it.
		searchOptionView.setVisibility(View.GONE);
	}
}
