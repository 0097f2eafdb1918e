/*
 * Tests meal alarms from scheduling to tap. A member home's trainer tab or a trainer's menu
 * schedules three repeating daily RTC_WAKEUP alarms. Firing one posts a notification, and its
 * content intent opens DietaryAlarmActivity. That screen either forwards to the right home with
 * NEW_TASK and CLEAR_TASK, which then opens the meal screen, or logs a quick portion when the
 * quick-entry preference is on. The app and its AlarmManager are taken before each test.
 * fireAndTap selects alarms by the hour of their trigger time, and the boot receiver reschedules
 * the alarms only when "use_dietary" is set.
 */
package kr.co.ixrerel.fitrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kr.co.ixrerel.fitrainer.util.SettingPreference;
import kr.co.ixrerel.fitrainer.util.Util;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Meal alarms: set by the member home or the menu, fired by AlarmManager, shown as a notification
 * that opens DietaryAlarmActivity; and set again at boot.
 */
@RunWith(RobolectricTestRunner.class)
public class DietaryAlarmTest extends ServerTestBase {
	/**
	 * Accounts made fresh within each test.
	 */
	static final String MEMBER = "meal@example.com", TRAINER = "coach@example.com";
	/**
	 * Mask for the two task flags; tests AND an intent's flags with it, so any other flags do not
	 * matter.
	 */
	static final int BOTH = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
	Application app;
	AlarmManager alarmManager;

	@Before
	public void takeAppAndAlarmManager() throws Exception {
		app = RuntimeEnvironment.getApplication();
		alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * The alarms currently scheduled, as Robolectric records them; cancelled alarms drop out.
	 */
	List<ScheduledAlarm> alarms() {
		return shadowOf(alarmManager).getScheduledAlarms();
	}

	List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/**
	 * A member signed in from the launcher with the meal reminder on: the home's trainer tab sets
	 * the alarms.
	 */
	MainUserActivity memberHome() throws Exception {
		makeAccount(MEMBER, "Member", false);
		Intent main = signInFromStart(MEMBER);
		// Set after signing in and before the home opens, which is where the alarms get scheduled.
		SettingPreference.setPreference("use_dietary", true);
		MainUserActivity home = open(MainUserActivity.class, main);
		home.findViewById(R.id.main_tab2).performClick();
		// One alarm per meal; their codes are 100, 101 and 102, as the boot test checks.
		waitFor(() -> alarms().size() == 3);
		return home;
	}

	/** AlarmManager fires the alarm of that hour; the user taps the notification it posts. */
	Intent fireAndTap(int hour) throws Exception {
		// Notifications posted earlier are subtracted below, so exactly one new notification must
		// remain after firing.
		List<Notification> before = notifications();
		Calendar c = Calendar.getInstance();
		for (ScheduledAlarm a : alarms()) {
			// The hour is read in the default time zone, so an alarm set for 12:00 matches hour
			// 12; alarms for other hours are not fired.
			c.setTimeInMillis(a.getTriggerAtMs());
			if (c.get(Calendar.HOUR_OF_DAY) == hour)
				shadowOf(alarmManager).fireAlarm(a);
		}
		// Advances the main looper a second so the work queued by the receiver, including posting
		// the notification, runs.
		later(1000);
		List<Notification> posted = notifications();
		posted.removeAll(before);
		assertEquals(1, posted.size());
		// Sending the content intent records the started activity on the application's shadow.
		posted.get(0).contentIntent.send();
		Intent tapped = shadowOf(app).getNextStartedActivity();
		assertEquals(DietaryAlarmActivity.class.getName(), tapped.getComponent().getClassName());
		return tapped;
	}

	static void later(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Idles first so the dialog opened by the previous click is showing before one of its items is
	 * clicked by index.
	 */
	void choose(int item) {
		later(100);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/** The dialog that follows the saving one shown after the size was picked. */
	AlertDialog confirmation(AlertDialog sizes) throws Exception {
		// Waits past both the size dialog and the progress dialog shown while saving, returning
		// the dialog that comes after them.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != sizes && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void theLunchAlarmOpensTheMealSearchOfThatDay() throws Exception {
		memberHome();
		for (ScheduledAlarm a : alarms()) {
			assertEquals(AlarmManager.RTC_WAKEUP, a.getType());
			assertEquals(AlarmManager.INTERVAL_DAY, a.getIntervalMs());
		}
		Intent tapped = fireAndTap(12);
		// The lunch alarm carries the code 101 under the extra "dietray_alarm".
		assertEquals(101, tapped.getIntExtra("dietray_alarm", 0));

		// With the quick entry off, the alarm screen only forwards: first to the member home,
		// which opens the meal day for this user and date, and that day opens the search for
		// category "L".
		Intent main = nextStarted(open(DietaryAlarmActivity.class, tapped));
		assertEquals(MainUserActivity.class.getName(), main.getComponent().getClassName());
		// CLEAR_TASK counts only together with NEW_TASK
		assertEquals(BOTH, main.getFlags() & BOTH);
		Intent meal = nextStarted(open(MainUserActivity.class, main));
		assertEquals(DietaryActivity.class.getName(), meal.getComponent().getClassName());
		assertEquals(SettingPreference.getPreference("uid"), meal.getStringExtra("userid"));
		assertEquals(tapped.getLongExtra("date", 0), meal.getLongExtra("date", -1));
		Intent search = nextStarted(open(DietaryActivity.class, meal));
		assertEquals(DietarySearchActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("L", search.getStringExtra("category"));
	}

	@Test
	public void aQuickMealIsLoggedFromTheAlarm() throws Exception {
		memberHome();
		// With this preference on, the alarm screen asks for a portion instead of forwarding.
		SettingPreference.setPreference("is_slacktivism", true);
		List<String> refreshes = new ArrayList<String>();
		// Records the "message" extra of every local "broadcast" intent, so the refresh sent on
		// confirming can be counted.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				refreshes.add(intent.getStringExtra("message"));
			}
		}, new IntentFilter("broadcast"));

		// Breakfast: "nothing" (0 kcal), then OK closes the screen and refreshes the open ones.
		DietaryAlarmActivity alarm = open(DietaryAlarmActivity.class, fireAndTap(8));
		AlertDialog sizes = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(alarm.getString(R.string.breakfast), shadowOf(sizes).getTitle());
		// Item 4 of the portion list is the zero-calorie choice, and the confirmation quotes its
		// text.
		choose(4);
		confirmation(sizes);
		String[] items = alarm.getResources().getStringArray(R.array.dietary_slacktivism);
		assertEquals(String.format(alarm.getString(R.string.dietary_alarm_confirm), alarm.getString(R.string.breakfast), items[4]),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Cleared just before confirming, so only the broadcasts caused by this button are
		// counted.
		refreshes.clear();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the broadcast delivery and the finish that were queued by the click.
		later(0);
		assertEquals(List.of("refresh"), refreshes);
		assertTrue(alarm.isFinishing());

		// Dinner: "a lot" (1.5 x a third of the day), then Modify opens the member home's meal screen.
		alarm = open(DietaryAlarmActivity.class, fireAndTap(18));
		AlertDialog dinner = ShadowAlertDialog.getLatestAlertDialog();
		// Item 2 is the large portion; the positive button is Modify.
		choose(2);
		confirmation(dinner).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent main = nextStarted(alarm);
		assertEquals(MainUserActivity.class.getName(), main.getComponent().getClassName());
		// Modify hands the member home the code 199 instead of opening the meal screen itself.
		assertEquals(199, main.getIntExtra("dietray_alarm", 0));
		assertEquals(BOTH, main.getFlags() & BOTH);

		Calendar today = Calendar.getInstance();
		Answer day = new Answer();
		api().retrieveDietaryDaily(SettingPreference.getPreference("uid"), today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1,
				today.get(Calendar.DAY_OF_MONTH), day);
		// The meals come back in the order they were logged: breakfast, then dinner, each with the
		// code and calories of the portion chosen.
		JSONArray meals = await(day).data.getJSONObject("result").getJSONObject("data").getJSONArray("dietaries");
		assertEquals(2, meals.length());
		assertEquals("B", meals.getJSONObject(0).getString("cat"));
		assertEquals("N", meals.getJSONObject(0).getJSONObject("slack").getString("cat"));
		assertEquals(0, meals.getJSONObject(0).getJSONObject("slack").getInt("calorie"));
		assertEquals("D", meals.getJSONObject(1).getString("cat"));
		assertEquals("L", meals.getJSONObject(1).getJSONObject("slack").getString("cat"));
		// born on 1 January 1990, 175 cm, 70 kg, activity 1.2
		assertEquals((int) (Util.getRecommendedCalorie(70, 175, today.get(Calendar.YEAR) - 1990, true, 1.2) * 1.5f / 3f),
				meals.getJSONObject(1).getJSONObject("slack").getInt("calorie"));
	}

	@Test
	public void aTrainerSetsTheAlarmInTheMenuAndItOpensTheTrainerHome() throws Exception {
		makeAccount(TRAINER, "Coach", true);
		MainTrainerActivity home = open(MainTrainerActivity.class, signInFromStart(TRAINER));
		// Two menu choices in a row, each made after the dialog from the previous click is
		// showing, leave the three alarms scheduled.
		home.findViewById(R.id.titlebar_menu).performClick();
		choose(2);
		choose(3);
		assertEquals(3, alarms().size());

		Intent main = nextStarted(open(DietaryAlarmActivity.class, fireAndTap(18)));
		assertEquals(MainTrainerActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(BOTH, main.getFlags() & BOTH);
		Intent meal = nextStarted(open(MainTrainerActivity.class, main));
		assertEquals(DietaryActivity.class.getName(), meal.getComponent().getClassName());
		// The trainer home passes the dinner code 102 on to the meal screen.
		assertEquals(102, meal.getIntExtra("dietray_alarm", 0));
	}

	@Test
	public void signingOutClearsTheAlarmsAndAnAlarmThenShowsNothing() throws Exception {
		MainUserActivity home = memberHome();
		home.findViewById(R.id.titlebar_menu).performClick();
		// Menu item 3 signs out: the login screen starts and every alarm is cancelled.
		choose(3);
		assertEquals(LoginActivity.class.getName(), nextStarted(home).getComponent().getClassName());
		assertTrue(alarms().isEmpty());
		// The receiver is broadcast directly with code 100; after signing out, it must post
		// nothing.
		app.sendBroadcast(new Intent(app, DietaryAlarmReceiver.class).putExtra("dietray_alarm", 100));
		later(1000);
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void bootSetsTheAlarmsAgainOnlyWhenTheMealReminderIsOn() throws Exception {
		// With "use_dietary" unset, a boot broadcast schedules nothing; later(0) runs the
		// delivery.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		later(0);
		assertTrue(alarms().isEmpty());
		SettingPreference.setPreference("use_dietary", true);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		later(0);
		Set<Integer> codes = new HashSet<Integer>();
		for (ScheduledAlarm a : alarms()) {
			// Each alarm's PendingIntent must target the alarm receiver. Its codes are compared as
			// a set, so the order of scheduling does not matter.
			Intent fires = shadowOf(a.operation).getSavedIntent();
			assertEquals(DietaryAlarmReceiver.class.getName(), fires.getComponent().getClassName());
			codes.add(fires.getIntExtra("dietray_alarm", 0));
		}
		assertEquals(Set.of(100, 101, 102), codes);
	}
}
