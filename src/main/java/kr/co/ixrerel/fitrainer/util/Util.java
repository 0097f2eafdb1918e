/*
 * Gathers stateless helpers for formatting, dates, images, the keyboard and nutrition, plus two
 * pieces of shared state. The loading dialog lives in static fields: showLoading creates it and
 * posts a timeout runnable on a main-looper handler, and hideLoading removes that runnable and
 * dismisses the dialog. The dietary alarms pair up the same way: registerDietaryAlarm and
 * unregisterDietaryAlarm both build their PendingIntents through getDietaryAlarmIntent with the
 * same request codes, so cancel matches what was scheduled. isMyComment and getFbUserId read
 * SettingPreference, so its createInstance must have run first.
 */
package kr.co.ixrerel.fitrainer.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import kr.co.ixrerel.fitrainer.DietaryAlarmReceiver;
import kr.co.ixrerel.fitrainer.R;
import kr.co.ixrerel.fitrainer.datatype.ContentData;
import kr.co.ixrerel.fitrainer.datatype.DietaryData;
import kr.co.ixrerel.fitrainer.datatype.FoodData;

/**
 * Static helpers shared by the screens.
 */
public class Util {
	/**
	 * Preference key of the Facebook user id, saved at Facebook login.
	 */
	public static final String KEY_FB_USER_ID = "fb_user_id";

	/**
	 * The loading indicator hides itself after this many ms if nobody hides it before.
	 */
	private static final int LOADING_TIMEOUT = 30000;
	/**
	 * Longest side, in pixels, that getCorrectlyOrientedImage lets a decoded image keep before it
	 * halves the image again.
	 */
	private static final int MAX_IMAGE_SIZE = 1280;
	/**
	 * Exact here, because getDayNumber divides UTC midnights, which have no DST shifts.
	 */
	private static final long DAY_MS = 24L * 60 * 60 * 1000;

	/**
	 * Request codes of the dietary alarms and the hour of day at which each one fires.
	 */
	private static final int[] DIETARY_ALARM_CODES = {Constant.REQ_CODE_BREAKFAST, Constant.REQ_CODE_LUNCH, Constant.REQ_CODE_DINNER};
	/**
	 * Paired by index with DIETARY_ALARM_CODES, so both arrays must keep the same length and
	 * order.
	 */
	private static final int[] DIETARY_ALARM_HOURS = {8, 12, 18};

	/**
	 * The one loading dialog of the app, whichever screen showed it.
	 */
	private static ProgressDialog loadingDialog;
	/**
	 * Made on the first show and bound to the main looper, so the timeout dismisses the dialog on
	 * the UI thread.
	 */
	private static Handler loadingHandler;
	/**
	 * A single shared instance, so removeCallbacks in hideLoading finds and drops the pending
	 * timeout.
	 */
	private static final Runnable hideLoadingRunnable = new Runnable() {
		@Override
		public void run() {
			hideLoading(null);
		}
	};

	public static void showLoading(Context context) {
		showLoading(context, LOADING_TIMEOUT, false);
	}

	/**
	 * Shows a modal progress dialog, replacing any one already shown. It needs an activity that
	 * is not finishing; with any other context nothing is shown.
	 */
	public static void showLoading(Context context, int timeout, boolean cancelable) {
		// Dropping the old dialog and its timer first keeps an earlier timeout from closing this
		// new dialog early.
		hideLoading(context);
		if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
			return;
		}
		loadingDialog = new ProgressDialog(context);
		loadingDialog.setMessage(context.getString(R.string.util_loading));
		loadingDialog.setCancelable(cancelable);
		loadingDialog.show();
		if (loadingHandler == null) {
			loadingHandler = new Handler(Looper.getMainLooper());
		}
		// With the default timeout, the dialog closes itself after 30000 ms.
		loadingHandler.postDelayed(hideLoadingRunnable, timeout);
	}

	/**
	 * Hides the loading dialog whatever context is passed. Safe when nothing is shown, when called
	 * twice and after its activity has gone.
	 */
	public static void hideLoading(Context context) {
		if (loadingHandler != null) {
			loadingHandler.removeCallbacks(hideLoadingRunnable);
		}
		if (loadingDialog != null) {
			try {
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
			} catch (Exception e) {
				// the window of a finished activity is already gone
				e.printStackTrace();
			}
			// Cleared even when dismiss threw, so the next call does not touch the dead dialog
			// again.
			loadingDialog = null;
		}
	}

	public static Toast makeToast(Context context, int resId, int duration) {
		return Toast.makeText(context, resId, duration);
	}

	public static Toast makeToast(Context context, String text, int duration) {
		return Toast.makeText(context, text, duration);
	}

	public static int dipToPixels(Context context, float dp) {
		// Rounded, not truncated: 3 dp at density 1.5 is 4.5, which gives 5 px.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Tells the screens listening for "broadcast" to reload their data.
	 */
	public static void sendBroadcastRefresh(Context context) {
		// Receivers must register for the same "broadcast" action; LocalBroadcastManager keeps the
		// intent inside the app process.
		Intent intent = new Intent("broadcast");
		intent.putExtra("message", "refresh");
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Grouped, with at most two decimals and no trailing zeros: 1234 gives "1,234", 2.5 gives
	 * "2.5".
	 */
	public static String getBeautifiedNumberString(double number) {
		// US symbols keep ',' and '.' whatever the device locale; 1234.567 gives "1,234.57".
		DecimalFormat format = new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.US));
		return format.format(number);
	}

	/**
	 * A new instance on each call, since SimpleDateFormat keeps state while parsing and must not
	 * be shared between threads.
	 */
	private static SimpleDateFormat getISODateFormat() {
		// The 'Z' of the pattern is a literal, so the zone is set to UTC here.
		SimpleDateFormat format = new SimpleDateFormat(Constant.DATE_FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	/**
	 * Returns null for null, "" or text that does not match Constant.DATE_FORMAT.
	 */
	public static Date getDateFromISODateString(String text) {
		if (text == null || text.length() == 0) {
			return null;
		}
		try {
			// DateFormat.parse(String) reads from the start and ignores any text left over after a
			// match.
			return getISODateFormat().parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	public static String getISODateString(Date date) {
		if (date == null) {
			return null;
		}
		return getISODateFormat().format(date);
	}

	/**
	 * Loads the image into the view. A null or empty url keeps whatever the view shows.
	 */
	public static void showProfileImage(String url, ImageView imageView) {
		if (url == null || url.length() == 0) {
			return;
		}
		// One placeholder serves while loading, for an empty uri and on failure; caching in memory
		// and on disk spares a second download of the same url.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.area_profilephoto_cc)
				.showImageForEmptyUri(R.drawable.area_profilephoto_cc)
				.showImageOnFail(R.drawable.area_profilephoto_cc)
				.cacheInMemory(true).cacheOnDisc(true).build();
		ImageLoader.getInstance().displayImage(url, imageView, options);
	}

	public static void hideKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the view's window token, so the view must be attached to the window that holds the
		// keyboard.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Focuses the field and shows the keyboard a moment later, once the window can take it.
	 */
	public static void showKeyboard(Context context, final EditText edit) {
		final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		edit.requestFocus();
		edit.postDelayed(new Runnable() {
			@Override
			public void run() {
				imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 200);
	}

	/**
	 * Focuses the text field inside a picker, selects its text and shows the keyboard.
	 */
	public static void focusToEditText(Context context, ViewGroup picker) {
		EditText edit = findEditText(picker);
		if (edit == null) {
			// A group without an EditText is left as it is.
			return;
		}
		edit.requestFocus();
		edit.selectAll();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * First EditText below the group, depth first, or null.
	 */
	public static EditText findEditText(ViewGroup group) {
		// Searches depth first in child order, so an EditText inside an earlier child wins over a
		// later sibling.
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof EditText) {
				return (EditText) child;
			}
			if (child instanceof ViewGroup) {
				EditText edit = findEditText((ViewGroup) child);
				if (edit != null) {
					return edit;
				}
			}
		}
		return null;
	}

	/**
	 * Decodes the image at most MAX_IMAGE_SIZE pixels wide or high, turned upright per its EXIF
	 * orientation. Throws IOException when it cannot be read or decoded.
	 */
	public static Bitmap getCorrectlyOrientedImage(Context context, Uri uri) throws IOException {
		ContentResolver resolver = context.getContentResolver();

		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// The first pass reads only the size, so no pixels are allocated.
		bounds.inJustDecodeBounds = true;
		InputStream in = resolver.openInputStream(uri);
		BitmapFactory.decodeStream(in, null, bounds);
		// Each decode uses up the stream, so the stream is opened again for every pass.
		in.close();

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		// inSampleSize doubles until the longest side fits: 4000x3000 tries 4000, then 2000, then
		// 1000, and stops at a sample size of 4, which decodes to about 1000x750.
		while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_IMAGE_SIZE) {
			options.inSampleSize *= 2;
		}
		in = resolver.openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
		in.close();
		// decodeStream gives null for data it cannot decode.
		if (bitmap == null) {
			throw new IOException("cannot decode " + uri);
		}

		int degrees = 0;
		in = resolver.openInputStream(uri);
		try {
			// Only the three rotations are handled; any other value, including the mirrored ones,
			// leaves degrees at 0.
			int orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				degrees = 90;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				degrees = 180;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				degrees = 270;
			}
		} catch (IOException e) {
			// no readable EXIF: keep the image as decoded
			e.printStackTrace();
		} finally {
			in.close();
		}

		if (degrees != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(degrees);
			// filter = true smooths the rotated pixels.
			Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			// The source is recycled only when createBitmap made a new bitmap, so the returned
			// bitmap is never a recycled one.
			if (rotated != bitmap) {
				bitmap.recycle();
			}
			bitmap = rotated;
		}
		return bitmap;
	}

	/**
	 * Same as the Uri version; returns null on failure.
	 */
	public static Bitmap getCorrectlyOrientedImage(Context context, File file) {
		try {
			return getCorrectlyOrientedImage(context, Uri.fromFile(file));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Circle cut from the middle of the bitmap, as wide as its shorter side; null for no bitmap
	 * (the image loader completes an empty url with none).
	 */
	public static Bitmap getCircledBitmap(Context context, Bitmap bitmap) {
		if (bitmap == null)
			return null;
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		Matrix matrix = new Matrix();
		// Shifts the source so its centre meets the output's centre: a 300x200 bitmap gives a size
		// of 200 and an offset of -50, 0.
		matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
		shader.setLocalMatrix(matrix);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(shader);
		// The CLAMP edges never show, since the circle lies inside the shifted source.
		new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
		return output;
	}

	/**
	 * Saves the bitmap as a JPEG under the cache directory and returns its absolute path, or null on
	 * failure. Not in the cache directory itself: the image loader's clearDiscCache, which
	 * ProfileEditActivity runs before uploading the picture, deletes the files there.
	 */
	public static String getJpegFileName(Context context, Bitmap bitmap) {
		File dir = new File(context.getCacheDir(), "images");
		// The images subdirectory is made on first use; mkdirs does nothing when it already
		// exists.
		dir.mkdirs();
		File file = new File(dir, "image_" + System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return file.getAbsolutePath();
	}

	/**
	 * Full years from an ISO date of birth to now; 0 when the text is not a date.
	 */
	public static int getAge(String isoDateOfBirth) {
		// Unparsable or empty text becomes null, and null gives 0.
		return getAge(getDateFromISODateString(isoDateOfBirth));
	}

	/**
	 * Full years from the date of birth to now; 0 for null.
	 */
	public static int getAge(Date dateOfBirth) {
		if (dateOfBirth == null) {
			return 0;
		}
		Calendar dob = Calendar.getInstance();
		dob.setTime(dateOfBirth);
		Calendar now = Calendar.getInstance();
		// Takes the year difference, less one when this year's birthday has not yet come: born on
		// day 20 of month 5 fifteen years ago, on day 19 of month 5 the age is 14.
		int age = now.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
		if (now.get(Calendar.MONTH) < dob.get(Calendar.MONTH)
				|| (now.get(Calendar.MONTH) == dob.get(Calendar.MONTH) && now.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH))) {
			age--;
		}
		return age;
	}

	/**
	 * Date without time, e.g. "Mar 7, 2015". Equal days give equal text.
	 */
	public static String getDateString(Date date) {
		// Formats in the default locale; the examples above are US output.
		return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
	}

	/**
	 * Date with weekday, e.g. "Saturday, March 7, 2015".
	 */
	public static String getDateStringFull(Date date) {
		return DateFormat.getDateInstance(DateFormat.FULL).format(date);
	}

	public static String getTimeString(Date date) {
		return DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
	}

	/**
	 * Month header, e.g. "March 2015".
	 */
	public static String getYearMonthString(Context context, Date date) {
		return DateUtils.formatDateTime(context, date.getTime(),
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY);
	}

	/**
	 * Month and day names come from the device locale.
	 */
	public static String getFormattedDateString(String pattern, Date date) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}

	/**
	 * "Just now", "n minutes/hours/days ago", then the date after a week. "" for null.
	 */
	public static String getTimeElapsedString(Context context, Date date) {
		if (date == null) {
			return "";
		}
		Resources res = context.getResources();
		// Counts whole minutes, truncated: 59 s gives 0 and reads "Just now", and a future date
		// gives a negative count that reads the same.
		long minutes = (System.currentTimeMillis() - date.getTime()) / 60000;
		if (minutes < 1) {
			return res.getString(R.string.util_just_now);
		}
		if (minutes < 60) {
			// The count both picks the plural form and fills in the number.
			return res.getQuantityString(R.plurals.util_minutes_ago, (int) minutes, (int) minutes);
		}
		// Each step truncates: 150 minutes is 2 hours, 47 hours is 1 day, and 7 days or more shows
		// the date.
		long hours = minutes / 60;
		if (hours < 24) {
			return res.getQuantityString(R.plurals.util_hours_ago, (int) hours, (int) hours);
		}
		long days = hours / 24;
		if (days < 7) {
			return res.getQuantityString(R.plurals.util_days_ago, (int) days, (int) days);
		}
		return getDateString(date);
	}

	/**
	 * Calendar days from one date to the other, time of day and DST ignored: yesterday to today
	 * gives 1.
	 */
	public static long daysBetween(Date from, Date to) {
		// Local 23:30 on one day to 00:10 on the next gives 1, though only 40 minutes pass.
		return getDayNumber(to) - getDayNumber(from);
	}

	/**
	 * Days since 1970-01-01 of the local calendar date.
	 */
	private static long getDayNumber(Date date) {
		Calendar local = Calendar.getInstance();
		local.setTime(date);
		// Rebuilding the local date as a UTC midnight makes the division exact whatever the local
		// offset or DST.
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// clear drops the current time of day, which set(y, m, d) would otherwise leave in place.
		utc.clear();
		utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
		return utc.getTimeInMillis() / DAY_MS;
	}

	/**
	 * Sets the calendar to midnight of its own day in its own time zone; the date fields stay as
	 * they are.
	 */
	public static void clearCalendarFields(Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * Harris-Benedict BMR times the activity factor, in kcal; 0 when an input is NaN.
	 */
	public static int getRecommendedCalorie(double weight, double height, int age, boolean isMale, double activity) {
		double bmr;
		if (isMale) {
			// A man of 70 kg, 175 cm and 30 years: 66.47 + 962.5 + 875.525 - 202.65 = 1701.845,
			// which with activity 1.2 rounds to 2042.
			bmr = 66.47 + 13.75 * weight + 5.003 * height - 6.755 * age;
		} else {
			bmr = 655.1 + 9.563 * weight + 1.850 * height - 4.676 * age;
		}
		double calorie = bmr * activity;
		// NaN in the weight, height or activity makes the product NaN, which is caught here.
		if (Double.isNaN(calorie)) {
			return 0;
		}
		return (int) Math.round(calorie);
	}

	/**
	 * Band of Constant.BMI_range the value falls in; "" for NaN.
	 */
	public static String getBMIText(Context context, double bmi) {
		if (Double.isNaN(bmi)) {
			return "";
		}
		int resId;
		// Index 0 is not read; a value equal to a bound falls in the higher band, and anything
		// from BMI_range[4] up falls in the last band.
		if (bmi < Constant.BMI_range[1]) {
			resId = R.string.util_bmi_underweight;
		} else if (bmi < Constant.BMI_range[2]) {
			resId = R.string.util_bmi_normal;
		} else if (bmi < Constant.BMI_range[3]) {
			resId = R.string.util_bmi_overweight;
		} else if (bmi < Constant.BMI_range[4]) {
			resId = R.string.util_bmi_obese;
		} else {
			resId = R.string.util_bmi_severely_obese;
		}
		return context.getString(resId);
	}

	/**
	 * Label of signup_activity_choice for the factor of Constant.ACTIVITY_INDEX; "" for any other
	 * value.
	 */
	public static String getActivityText(Context context, double activity) {
		String[] choices = context.getResources().getStringArray(R.array.signup_activity_choice);
		// Bounded by the shorter array, so a length mismatch cannot index past either one.
		for (int i = 0; i < Constant.ACTIVITY_INDEX.length && i < choices.length; i++) {
			// compared as float, since the factors are floats and the value may come as a double
			if ((float) activity == Constant.ACTIVITY_INDEX[i]) {
				return choices[i];
			}
		}
		return "";
	}

	/**
	 * Serving text of a meal entry. intake is in the capacity unit (servings when the food has no
	 * capacity) unless the entry's unit is that unit, and a serving is food.serving units, so an
	 * entry in servings reads e.g. "1.5bowl" and "(315g)", or "10ea" and "(300g)" where 5ea weigh
	 * 150g. With sep these two parts come joined by sep; with null, as one text. An entry in the
	 * capacity unit reads e.g. "200g" alone.
	 */
	public static String getDietaryString(DietaryData data, String sep) {
		FoodData food = data.food;
		// A null unit prints as nothing.
		String unit = data.unit == null ? "" : data.unit;
		// With no food, or with the entry already in the capacity unit, the intake prints as it
		// is, with its unit.
		if (food == null || unit.equals(food.capUnit)) {
			return getBeautifiedNumberString(data.intake) + unit;
		}
		// Example: capacity 150 (g per serving), serving 5, unit "ea" and intake 300 give servings
		// = 2, main = 2 * 5 = "10ea" and sub = "(300g)".
		double servings = food.capacity > 0 ? data.intake / food.capacity : data.intake;
		String main = getBeautifiedNumberString(servings * (food.serving > 0 ? food.serving : 1)) + unit;
		// A NaN capacity also takes this path, since NaN > 0 is false.
		if (!(food.capacity > 0) || food.capUnit == null || food.capUnit.length() == 0) {
			return main;
		}
		String sub = "(" + getBeautifiedNumberString(data.intake) + food.capUnit + ")";
		return main + (sep == null ? "" : sep) + sub;
	}

	public static String getWeightUnit(Context context) {
		return context.getString(R.string.util_weight_unit);
	}

	/**
	 * MIME type from the file extension; "" when unknown, never null.
	 */
	public static String getMimeType(String path) {
		if (path == null) {
			return "";
		}
		int dot = path.lastIndexOf('.');
		if (dot < 0) {
			return "";
		}
		// The extension is lowercased with Locale.US, so "photo.JPG" looks up "jpg" the same way
		// in every locale.
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(dot + 1).toLowerCase(Locale.US));
		if (type == null) {
			// the table of MimeTypeMap can be partial, for example under Robolectric
			type = URLConnection.guessContentTypeFromName(path);
		}
		return type == null ? "" : type;
	}

	public static boolean isValidEmail(String email) {
		// null is rejected before it reaches the matcher.
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * True when the post was written by the signed-in user (pref "uid").
	 */
	public static boolean isMyComment(ContentData data) {
		// Compared with the saved "uid"; a post with no identifier is never counted as mine.
		return data.userIdentifier != null && data.userIdentifier.equals(SettingPreference.getPreference("uid"));
	}

	/**
	 * Facebook user id saved under KEY_FB_USER_ID at Facebook login, or null.
	 */
	public static String getFbUserId() {
		return SettingPreference.getPreference(KEY_FB_USER_ID);
	}

	private static PendingIntent getDietaryAlarmIntent(Context context, int reqCode) {
		Intent intent = new Intent(context, DietaryAlarmReceiver.class);
		intent.putExtra("dietray_alarm", reqCode);
		// The meal's request code keeps the three PendingIntents apart, and FLAG_UPDATE_CURRENT
		// replaces the extra on an existing one.
		return PendingIntent.getBroadcast(context, reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Daily meal reminders at 8:00, 12:00 and 18:00, starting with the next one to come.
	 */
	public static void registerDietaryAlarm(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		for (int i = 0; i < DIETARY_ALARM_CODES.length; i++) {
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, DIETARY_ALARM_HOURS[i]);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			// Times already reached today, equal times included, move to tomorrow: at 13:00 the 8
			// and 12 o'clock alarms start tomorrow and the 18:00 one fires today.
			if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
				calendar.add(Calendar.DAY_OF_MONTH, 1);
			}
			// AlarmManager first cancels any alarm with an equal PendingIntent, so registering
			// again replaces the alarms rather than adding more.
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
					getDietaryAlarmIntent(context, DIETARY_ALARM_CODES[i]));
		}
	}

	public static void unregisterDietaryAlarm(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		for (int i = 0; i < DIETARY_ALARM_CODES.length; i++) {
			PendingIntent pending = getDietaryAlarmIntent(context, DIETARY_ALARM_CODES[i]);
			// getBroadcast with the same code and intent matches the registered PendingIntent, so
			// this cancels the scheduled alarm.
			alarmManager.cancel(pending);
			// Also voids the PendingIntent itself.
			pending.cancel();
		}
	}
}
