/*
 * Robolectric tests of MainUserActivity, driven against the server replacement. Records for a day
 * are created through the API, then the home is opened and its Today tiles, calendar dots, week
 * strip, day comments, menu and push routing are checked. Inherited helpers provide signIn, the
 * home field, text(), views(), later(), settle(), press() and opens(); home is reassigned by
 * openHome and pushed. Each test signs in first, because both the API setup calls and the opened
 * home use that session.
 */
package kr.co.ixrerel.fitrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import kr.co.ixrerel.fitrainer.datatype.AerobicsData;
import kr.co.ixrerel.fitrainer.datatype.CommentData;
import kr.co.ixrerel.fitrainer.datatype.DietaryData;
import kr.co.ixrerel.fitrainer.datatype.FoodData;
import kr.co.ixrerel.fitrainer.datatype.PhysicalData;
import kr.co.ixrerel.fitrainer.datatype.WeightData;
import kr.co.ixrerel.fitrainer.library.InfiniteViewPager;
import kr.co.ixrerel.fitrainer.util.SettingPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The member home: Today tab, calendar, day comments, menu, push routing. */
@RunWith(RobolectricTestRunner.class)
public class MemberHomeTest extends MemberTestBase {

	private void aerobics(Date day, String id, int kcal) throws Exception {
		// An aerobics record of amount 30 at intensity M for the given day; kcal is set directly,
		// so the page's total can be checked against it.
		AerobicsData ae = new AerobicsData();
		ae.id = id;
		ae.intensity = "M";
		ae.amount = 30;
		ae.kcal = kcal;
		call(a -> api().createAerobics(null, day, ae, a));
	}

	/** Today's weight training, aerobics, meal and body data (80 kg, not the profile's 70). */
	private void enterToday() throws Exception {
		// Every record is dated now, so it appears on the day the page opens to.
		Date day = new Date();
		WeightData w = new WeightData();
		w.exerciseId = "wt1";
		w.weight = 40;
		w.count = w.set = 1;
		call(a -> api().createWeightTraining(null, day, w, a));
		aerobics(day, "ae3", 270);
		DietaryData meal = new DietaryData();
		meal.category = "B";
		meal.food = new FoodData();
		meal.food.id = "food2";
		meal.intake = 210;
		ArrayList<DietaryData> meals = new ArrayList<DietaryData>();
		meals.add(meal);
		call(a -> api().createDietary(meals, day, a));
		// 80 kg at the 175 cm that body() uses gives a BMI of 80 / 1.75² = 80 / 3.0625 = 26.12,
		// the number the BMI tile starts with.
		body(80);
	}

	/** Today's body record: 175 cm tall, kg heavy. */
	private void body(double kg) throws Exception {
		Calendar c = Calendar.getInstance();
		// Only height and weight feed the BMI checks; for example, 120 kg gives 120 / 3.0625 =
		// 39.18.
		PhysicalData body = new PhysicalData(175, kg, 0, 0, 0, 0, 0, 0, 1.2);
		// Calendar months are 0-based, so 1 is added for the month the API takes.
		call(a -> api().createPhysical(null, body, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), a));
	}

	private void openHome(Intent main) throws Exception {
		home = open(MainUserActivity.class, main);
		// The username fills in after the page's first load, so waiting on it keeps the assertions
		// off a blank page.
		waitFor(() -> text(R.id.today_username).length() > 0);
	}

	@Test
	public void todayShowsTheDayAndItsTilesOpenTheDayScreens() throws Exception {
		Intent main = signIn();
		enterToday();
		openHome(main);
		// The BMI fills in on its own, after the username.
		waitFor(() -> text(R.id.today_bmi_bmi).length() > 0);
		assertEquals("Chest", text(R.id.today_weight));
		assertEquals("270kcal / Swimming", text(R.id.today_aerobics));
		assertEquals("300kcal", text(R.id.today_food_calorie));
		// startsWith, because a label in parentheses follows the number.
		assertTrue(text(R.id.today_bmi_bmi).startsWith("26.12("));

		int[] tiles = { R.id.today_weight_wrapper, R.id.today_aerobics_wrapper, R.id.today_food_wrapper, R.id.today_bmi_wrapper };
		Class<?>[] screens = { ExerciseWeightActivity.class, ExerciseAerobicsActivity.class, DietaryActivity.class, PhysicalActivity.class };
		IntentForResult started = null;
		// Each tile must start its screen for a result with the shared request code, the member's
		// id and the selected day's time; started keeps the last one, the body screen.
		for (int i = 0; i < tiles.length; i++) {
			home.findViewById(tiles[i]).performClick();
			started = shadowOf(home).getNextStartedActivityForResult();
			opens(screens[i], started.intent);
			assertEquals(BaseActivity.REQUEST_EXERCISE_DIETARY_BODY, started.requestCode);
			assertEquals(uid, started.intent.getStringExtra("userid"));
			assertEquals(home.selectedDate.getTime(), started.intent.getLongExtra("date", 0));
		}
		// The title-bar text opens the chart for the same member.
		home.findViewById(R.id.titlebar_right_text).performClick();
		Intent chart = nextStarted(home);
		opens(ChartActivity.class, chart);
		assertEquals(uid, chart.getStringExtra("userid"));

		// The body screen changed the day and answers that the page must reload. A BMI past the
		// bar's end puts its point at the end.
		aerobics(new Date(), "ae4", 100);
		body(120);
		// The result code alone triggers the reload; no data intent is needed.
		shadowOf(home).receiveResult(started.intent, BaseActivity.RESULT_REFRESH_REQUIRED, null);
		// 270 + 100 = 370 kcal, with the two activities listed on separate lines; 120 kg gives
		// 39.18.
		waitFor(() -> text(R.id.today_aerobics).equals("370kcal / Swimming\nTreadmill") && text(R.id.today_bmi_bmi).startsWith("39.18("));
		// Lets the bar lay out and the point move before its translation is read.
		later(600);
		assertEquals(home.findViewById(R.id.today_bmi_bar).getWidth(), home.findViewById(R.id.today_bmi_point).getTranslationX(), 0);
	}

	private static String key(Date d) {
		// A yyyyMMdd key, the form mapDots is looked up by here; Locale.US keeps the digits ASCII.
		return String.format(Locale.US, "%1$tY%1$tm%1$td", d);
	}

	/** The day cell of the month page shown. */
	private View dayCell(Date day) {
		// The pager tags each month page with its position, so the page shown is found through the
		// current item's number.
		InfiniteViewPager pager = (InfiniteViewPager) home.findViewById(R.id.calendar_pager);
		// Each day cell's tag is its Date.
		for (View v : views(pager.findViewWithTag("" + pager.getCurrentItem()), R.id.day))
			if (key((Date) v.getTag()).equals(key(day)))
				return v;
		// null when the day is not on the month page shown.
		return null;
	}

	@Test
	public void theCalendarShowsDotsSwipesMonthsAndReloadsAPickedDayUntilTheSessionExpires() throws Exception {
		Intent main = signIn();
		Calendar c = Calendar.getInstance();
		// Another day of this month: the 15th, or the 16th when today is the 15th, so it never
		// falls on today.
		c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) == 15 ? 16 : 15);
		Date other = c.getTime();
		aerobics(other, "ae3", 270);
		// Three months ahead, outside the dots first loaded, as the assertion after opening shows.
		c.add(Calendar.MONTH, 3);
		Date later = c.getTime();
		aerobics(later, "ae3", 270);
		openHome(main);
		// mapDots fills in the background and is keyed by yyyyMMdd.
		waitFor(() -> home.mapDots.containsKey(key(other)));
		assertFalse(home.mapDots.containsKey(key(later)));

		home.findViewById(R.id.base_calendar_toggle).performClick();
		waitFor(() -> dayCell(other) != null);
		// The dots sit in the cell's parent; for a day with aerobics alone, only the aerobic dot
		// is shown.
		View dots = ((View) dayCell(other).getParent()).findViewById(R.id.dots_wrapper);
		assertEquals(View.VISIBLE, dots.findViewById(R.id.dot_aerobic).getVisibility());
		assertEquals(View.GONE, dots.findViewById(R.id.dot_weight).getVisibility());

		// A tapped day becomes the selected date and the page shows that day.
		dayCell(other).performClick();
		assertEquals(key(other), key(home.selectedDate));
		waitFor(() -> text(R.id.today_aerobics).equals("270kcal / Swimming"));
		// The day's own dots load is still running; its answer must not land after the next one.
		settle();

		// Swiping to the next month loads the dots around it.
		home.findViewById(R.id.base_calendar_toggle).performClick();
		String month = text(R.id.calendar_today);
		// The load for the next month reaches the date three months ahead, so the loaded range
		// extends past the month shown.
		home.findViewById(R.id.calendar_next).performClick();
		waitFor(() -> home.mapDots.containsKey(key(later)));
		assertFalse(month.equals(text(R.id.calendar_today)));

		// A day of the week strip reloads too: a week earlier has no records.
		home.findViewById(R.id.base_week_prev).performClick();
		// Empty text means the day a week earlier has no aerobics.
		waitFor(() -> text(R.id.today_aerobics).isEmpty());

		// Once the server has forgotten the session (a logout elsewhere), a reload leads to login.
		HttpURLConnection logout = (HttpURLConnection) new URL(baseUrl + "logout").openConnection();
		// The logout is sent with the app's own session cookie, so the server ends exactly that
		// session.
		logout.setRequestProperty("Cookie", "connect.sid=" + SettingPreference.getSessionId());
		assertEquals(200, logout.getResponseCode());
		home.findViewById(R.id.base_week_prev).performClick();
		Intent login = nextStarted(home);
		opens(LoginActivity.class, login);
		// Login opens as a new, cleared task, so nothing from before is left to go back to.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
		assertEquals(home.getString(R.string.error_expired), ShadowToast.getTextOfLatestToast());
		assertNull(SettingPreference.getSessionId());
	}

	private ListView comments() {
		return (ListView) home.findViewById(R.id.comment_list);
	}

	/** Long-presses a comment row (row 0 is the day) and returns its menu. */
	private AlertDialog longPress(int position) {
		ListView list = comments();
		// The listener is called directly; getChildAt indexes only visible rows, so the first
		// visible position is subtracted.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void dayCommentsPassBetweenTheMemberAndTheTrainer() throws Exception {
		account("trainer@example.com", "Coach", true, true, "prof1");
		Intent main = signIn();
		invite("trainer@example.com");
		String id = ptId();
		call(a -> api().acceptPT(id, a));
		// acceptPT runs in the member's session, and as() runs the comment in the trainer's.
		as("trainer@example.com", () -> call(a -> api().createDailyComment(uid, new Date(), "Well done", a)));

		openHome(main);
		// With an accepted PT, the name line shows the trainer's nickname followed by the trainer
		// label.
		assertEquals("Coach " + home.getString(R.string.signup_type_trainer), text(R.id.today_username));
		// 2 rows: the day row plus the trainer's comment.
		waitFor(() -> comments().getAdapter().getCount() == 2);
		assertEquals("Well done", ((CommentData) comments().getItemAtPosition(1)).text);

		// Send is disabled while the field is empty.
		assertFalse(home.findViewById(R.id.comment_send).isEnabled());
		((EditText) home.findViewById(R.id.comment_edit)).setText("Thanks");
		home.findViewById(R.id.comment_send).performClick();
		waitFor(() -> comments().getAdapter().getCount() == 3);

		// Another's comment can only be copied; one's own can also be deleted.
		assertEquals(2, shadowOf(longPress(1)).getItems().length);
		AlertDialog menu = longPress(2);
		assertEquals(3, shadowOf(menu).getItems().length);
		// Item 1 of the own-comment menu deletes, once the confirm dialog's positive button is
		// pressed.
		shadowOf(menu).clickOnItem(1);
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> comments().getAdapter().getCount() == 2);
	}

	private void menu(int item) {
		home.findViewById(R.id.titlebar_menu).performClick();
		choose(item);
	}

	/** Picks an item of the dialog shown, once it is laid out. */
	private void choose(int item) {
		later(100);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	@Test
	public void theMenuReachesTheVillageTheOwnProfileTheSettingsAndLogout() throws Exception {
		openHome(signIn());
		// Menu item 0 opens the village, 1 the own profile (with no userid extra), 2 the settings
		// and 3 logout.
		menu(0);
		open(HealthVillageActivity.class, nextStarted(home));
		menu(1);
		Intent profile = nextStarted(home);
		assertFalse(profile.hasExtra("userid"));
		open(ProfileActivity.class, profile);

		String[] keys = { "use_push", "use_contact", "use_sound", "use_dietary", "use_shealth" };
		for (int i = 0; i < keys.length; i++) {
			// Settings item i matches keys[i], and one tap turns that preference on.
			menu(2);
			choose(i);
			assertTrue(keys[i], SettingPreference.getPreferenceBoolean(keys[i]));
		}
		AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
		// Turning use_dietary on schedules alarms; turning it off below leaves none.
		assertFalse(shadowOf(alarms).getScheduledAlarms().isEmpty());
		menu(2);
		choose(3);
		assertFalse(SettingPreference.getPreferenceBoolean("use_dietary"));
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

		menu(3);
		opens(LoginActivity.class, nextStarted(home));
		assertNull(SettingPreference.getSessionId());
		Answer me = new Answer();
		// With the session gone, the server answers 403 as well.
		api().retrieveUser(null, me);
		assertEquals(Integer.valueOf(403), await(me).code);
	}

	/** The launcher opened by a push naming screen, for the signed-in member. */
	private ActivityController<MainUserActivity> pushed(String screen) throws Exception {
		Intent push = new Intent(RuntimeEnvironment.getApplication(), IntroActivity.class).putExtra("screen", screen);
		// The launcher passes screen on to MainUserActivity; that intent is built separately here
		// so a controller is kept for newIntent and the lifecycle calls.
		Intent main = nextStarted(Robolectric.buildActivity(IntroActivity.class, push).setup().get());
		opens(MainUserActivity.class, main);
		ActivityController<MainUserActivity> c = Robolectric.buildActivity(MainUserActivity.class, main).setup();
		home = c.get();
		return c;
	}

	private boolean shows(int id) {
		// later(0) runs pending looper work, so a tab that was just switched to is in the view
		// tree.
		later(0);
		return views(home.getWindow().getDecorView(), id).size() == 1;
	}

	@Test
	public void aPushOpensTheScreenItNames() throws Exception {
		signIn();
		pushed("CONTACT");
		// CONTACT opens the profile and hands the screen extra on.
		Intent contact = nextStarted(home);
		opens(ProfileActivity.class, contact);
		assertEquals("CONTACT", contact.getStringExtra("screen"));
		pushed("PHYSICAL");
		Intent body = nextStarted(home);
		opens(PhysicalActivity.class, body);
		// PHYSICAL opens the body screen, marked as coming from MMS.
		assertEquals("MMS", body.getStringExtra("from"));

		// Any other screen opens the trainer tab; FITNESS (here on a running home) the Today tab,
		// which stays when the member comes back from another screen.
		ActivityController<MainUserActivity> c = pushed("MYTRAINER");
		assertTrue(shows(R.id.main_trainer_list));
		// newIntent delivers FITNESS to the home that is already running.
		c.newIntent(new Intent().putExtra("screen", "FITNESS"));
		assertTrue(shows(R.id.comment_list));
		// A full leave-and-return cycle must not switch the tab back.
		c.pause().stop().restart().start().resume();
		assertTrue(shows(R.id.comment_list));
	}
}
