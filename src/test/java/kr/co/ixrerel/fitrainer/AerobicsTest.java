/*
 * Drives the aerobics screens end to end against the test server, the way a member or trainer
 * would, and checks what the day shows. Each test opens a today page, taps its aerobics tile with
 * tapTile, then walks the search, time, distance or add screens by tapping views and handing each
 * child's result back to its parent with reply. The controller and day fields hold the day screen
 * that every helper reads and taps, so tapTile must run first. Entries made through the API with
 * seed let a test start from data the screens did not write.
 */
package kr.co.ixrerel.fitrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import kr.co.ixrerel.fitrainer.datatype.AerobicsData;
import kr.co.ixrerel.fitrainer.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Aerobics as a member logs them from today's tile, and as a trainer on a member's day:
 * ExerciseAerobicsActivity, its search, time, distance and manual-add screens, and the monthly
 * summary.
 */
@RunWith(RobolectricTestRunner.class)
public class AerobicsTest extends ExerciseDietaryTestBase {
	/**
	 * Set by tapTile and kept so a test can pause, stop and restart the same day screen.
	 */
	private ActivityController<ExerciseAerobicsActivity> controller;
	private ExerciseAerobicsActivity day;

	/** Taps the aerobics tile of a today page and waits for the day to load. */
	private void tapTile(Activity today) throws Exception {
		// The click only records the started intent; the day screen is then built by hand from it.
		today.findViewById(R.id.today_aerobics_wrapper).performClick();
		// setup() runs the full create, start and resume sequence, so the screen starts its own
		// load.
		controller = Robolectric.buildActivity(ExerciseAerobicsActivity.class, nextStarted(today)).setup();
		day = controller.get();
		// The top line is empty until the day's data arrives, then reads at least "0kcal / ".
		waitFor(() -> top3().length() > 0);
	}

	/** The day's total kcal and its top exercises. */
	private String top3() {
		return ((TextView) day.findViewById(R.id.aerobics_top3)).getText().toString();
	}

	/**
	 * Taps the add button of the list: the second child of the first child of the view with id
	 * 1000. Returns the intent to the search screen, or null when isSlacktivismOn is set, because
	 * that tap opens a dialog instead of starting a screen.
	 */
	private Intent tapAdd() throws Exception {
		((ViewGroup) ((ViewGroup) day.findViewById(1000)).getChildAt(0)).getChildAt(1).performClick();
		return day.isSlacktivismOn ? null : nextStarted(day);
	}

	/**
	 * The first entry row, found inside the same list container that tapAdd uses.
	 */
	private View row() {
		return day.findViewById(1000).findViewById(2000);
	}

	/** Search → q → time screen: sets the minutes, then Save. */
	private void logMinutes(String q, int minutes, int intensity) throws Exception {
		Intent toSearch = tapAdd();
		ExerciseAerobicsSearchActivity search = open(ExerciseAerobicsSearchActivity.class, toSearch);
		Intent toTime = pick(search, q);
		ExerciseAerobicsTimeActivity time = open(ExerciseAerobicsTimeActivity.class, toTime);
		((NumberPicker) time.findViewById(R.id.picker2)).setValue(minutes);
		// Zero keeps the time screen's default intensity; any other value is the id of the
		// intensity button to press.
		if (intensity != 0)
			time.findViewById(intensity).performClick();
		time.findViewById(R.id.titlebar_right_text).performClick();
		// Results go back innermost first: the time screen answers the search, then the search
		// answers the day.
		reply(search, toTime, time);
		reply(day, toSearch, search);
	}

	/** Taps the first entry and, on its time screen, saves new minutes (0: deletes it). */
	private void editMinutes(int minutes) throws Exception {
		row().performClick();
		Intent toTime = nextStarted(day);
		ExerciseAerobicsTimeActivity time = open(ExerciseAerobicsTimeActivity.class, toTime);
		((NumberPicker) time.findViewById(R.id.picker2)).setValue(minutes);
		((ViewGroup) time.findViewById(R.id.button_wrapper)).getChildAt(minutes == 0 ? 0 : 1).performClick();
		reply(day, toTime, time);
	}

	/** An entry made through the API for today, as the signed-in user. */
	private void seed(String cat, String unit, double amount, float kcal) throws Exception {
		// A unit of "D" is sent as an empty unit with the flag 1; any other unit is sent as it is
		// with 0.
		AerobicsData d = new AerobicsData(cat, null, "", 0, 0, 0, 0, unit.equals("D") ? "" : unit, unit.equals("D") ? 1 : 0, amount);
		d.kcal = kcal;
		Answer a = new Answer();
		// A null first argument writes to the signed-in user's own day.
		api().createAerobics(null, new Date(), d, a);
		assertNull(await(a).msg);
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void aMemberLogsAnAerobicExerciseByTimeAndByDistance() throws Exception {
		tapTile(home());
		// A day with no entries still shows the kcal part with an empty list of names.
		assertEquals("0kcal / ", top3());
		logMinutes("tread", 30, R.id.high);
		waitFor(() -> top3().equals("330kcal / Treadmill"));

		Intent toSearch = tapAdd();
		ExerciseAerobicsSearchActivity search = open(ExerciseAerobicsSearchActivity.class, toSearch);
		Intent toDistance = pick(search, "runn");
		ExerciseAerobicsDistanceActivity distance = open(ExerciseAerobicsDistanceActivity.class, toDistance);
		((NumberPicker) distance.findViewById(R.id.picker1)).setValue(5);
		distance.findViewById(R.id.titlebar_right_text).performClick();
		reply(search, toDistance, distance);
		reply(day, toSearch, search);
		// 1.036 kcal per km and kg, 5 km, 70 kg
		waitFor(() -> top3().equals("692kcal / Running, Treadmill"));
		// The category title counts the entries: two after the treadmill and the run.
		assertEquals(day.getString(R.string.aerobics) + "(2)", ((TextView) day.findViewById(R.id.category_title)).getText().toString());
	}

	@Test
	public void aCustomExerciseIsSavedThenFoundLikeTheGivenOnes() throws Exception {
		tapTile(home());
		Intent toSearch = tapAdd();
		ExerciseAerobicsSearchActivity search = open(ExerciseAerobicsSearchActivity.class, toSearch);
		Intent toAdd = tapFooter(search);
		ExerciseAerobicsAddActivity add = open(ExerciseAerobicsAddActivity.class, toAdd);
		((EditText) add.findViewById(R.id.add_name)).setText("Jump squats");
		((EditText) add.findViewById(R.id.add_calorie)).setText("240");
		// Save stays off while the minutes are still unset, even with a name and kcal filled in.
		assertFalse(add.findViewById(R.id.titlebar_right_text).isEnabled());
		NumberPicker minutes = (NumberPicker) add.findViewById(R.id.picker2);
		minutes.setValue(30);
		// setValue on a NumberPicker does not call its change listener, so the test calls it here
		// to let the screen see the 30 minutes.
		shadowOf(minutes).getOnValueChangeListener().onValueChange(minutes, 0, 30);
		assertTrue(add.findViewById(R.id.titlebar_right_text).isEnabled());
		add.findViewById(R.id.titlebar_right_text).performClick();
		reply(search, toAdd, add);
		waitFor(search::isFinishing);
		reply(day, toSearch, search);
		// The new custom exercise is logged on the day with its own 240 kcal for 30 minutes.
		waitFor(() -> top3().equals("240kcal / Jump squats"));

		// the whole name is searched, not its first word ("Jump rope" is given)
		logMinutes("jump squats", 15, 0);
		// At 240 kcal per 30 minutes, 15 minutes add 120, making 360 in all.
		waitFor(() -> top3().equals("360kcal / Jump squats, Jump squats"));
	}

	@Test
	public void aMemberEditsAndDeletesAnEntryAndAQuickEntry() throws Exception {
		MainUserActivity home = home();
		seed("ae4", "M", 30, 240);
		tapTile(home);
		// The seeded 240 kcal for 30 minutes sets a rate of 8 kcal a minute.
		assertEquals("240kcal / Treadmill", top3());
		editMinutes(45);
		// 45 minutes at 8 kcal a minute give 360.
		waitFor(() -> top3().equals("360kcal / Treadmill"));
		editMinutes(0);
		waitFor(() -> top3().equals("0kcal / "));

		// The quick entry: an intensity instead of an exercise, kcal from the body weight (70 kg).
		day.findViewById(R.id.slacktivism_check).performClick();
		tapAdd();
		// The quick-entry dialog lists intensities; item 3 is taken and its label becomes the
		// entry's name.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		waitFor(() -> top3().equals("350kcal / " + day.getResources().getStringArray(R.array.aerobics_slacktivism)[3]));
		row().performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Tapping the quick entry reopens the list, and choosing item 1 replaces 350 kcal with
		// 280.
		waitFor(() -> top3().startsWith("280kcal / "));
		row().performClick();
		// A second tap on the entry and the positive button delete it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> top3().equals("0kcal / "));
	}

	@Test
	public void editingACustomRateEntryKeepsItsRate() throws Exception {
		MainUserActivity home = home();
		seed("ae5", "", 30, 300);
		tapTile(home);
		editMinutes(45);
		// The seeded rate of 300 kcal per 30 minutes is kept: 45 minutes give 450.
		waitFor(() -> top3().equals("450kcal / Jump rope"));
	}

	@Test
	public void editingADistanceEntryShowsItsTenths() throws Exception {
		MainUserActivity home = home();
		seed("ae1", "D", 2.3, 167);
		tapTile(home);
		row().performClick();
		ExerciseAerobicsDistanceActivity distance = open(ExerciseAerobicsDistanceActivity.class, nextStarted(day));
		// 2.3 km opens split into whole kilometres on picker1 and tenths on picker2.
		assertEquals(2, ((NumberPicker) distance.findViewById(R.id.picker1)).getValue());
		assertEquals(3, ((NumberPicker) distance.findViewById(R.id.picker2)).getValue());
	}

	@Test
	public void refreshesStillReachTheDayAfterAChildScreen() throws Exception {
		tapTile(home());
		tapAdd();
		// The day screen goes through stop and restart while the search screen is open, as it
		// would on a real return.
		controller.pause().stop();
		controller.restart().resume();
		seed("ae4", "L", 20, 100);
		// A refresh broadcast must still reach the restarted day, which then shows the entry
		// seeded after it was opened.
		Util.sendBroadcastRefresh(day);
		waitFor(() -> top3().equals("100kcal / Treadmill"));
	}

	@Test
	public void theMonthlySummaryAddsUpTheDays() throws Exception {
		MainUserActivity home = home();
		seed("ae4", "H", 30, 330);
		seed("ae1", "D", 5, 350);
		tapTile(home);
		day.findViewById(R.id.titlebar_right_text).performClick();
		Intent toSummary = nextStarted(day);
		// The title-bar button opens the summary with type 2.
		assertEquals(2, toSummary.getIntExtra("summary_type", 0));
		ExerciseSummaryActivity summary = open(ExerciseSummaryActivity.class, toSummary);
		StickyListHeadersListView list = (StickyListHeadersListView) summary.findViewById(R.id.summary_list);
		waitFor(() -> list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list.getWrappedList());
		// The one month row sums 330 + 350 = 680 kcal, 30 minutes from the time entry and 5 km
		// from the distance entry.
		assertEquals("680 kcal / 0h 30m / 5km", ((TextView) row.findViewById(R.id.text)).getText().toString());
	}

	@Test
	public void aTrainerLogsOnAMembersDayOnlyDuringAnActivePT() throws Exception {
		String ptId = invite();
		signOut();
		signInFromStart(TRAINER);
		// Still PENDING: the server refuses the member's day.
		Activity today = memberToday(ptId);
		today.findViewById(R.id.today_aerobics_wrapper).performClick();
		day = open(ExerciseAerobicsActivity.class, nextStarted(today));
		// The server refuses a member's day while the PT is still pending, and the screen shows
		// its message as a toast.
		waitFor(() -> toast() != null && toast().contains("active PT"));
		// On that refusal the top line is never filled, not even with "0kcal / ".
		assertEquals("", top3());

		accept(ptId);
		signInByApi(TRAINER);
		tapTile(memberToday(ptId));
		// After the PT is accepted and the trainer signs in again, the trainer logs on the
		// member's day.
		logMinutes("swim", 20, 0);
		waitFor(() -> top3().equals("180kcal / Swimming"));
		signInByApi(MEMBER);
		Calendar c = Calendar.getInstance();
		Answer mine = new Answer();
		// Calendar months count from zero, hence the + 1.
		api().searchAerobicsDaily(null, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), mine);
		// Read back as the member, the day holds the one entry the trainer made.
		assertEquals(1, await(mine).data.getJSONObject("result").getJSONObject("data").getJSONArray("aes").length());
	}

	@Test
	public void theAerobicScreensRefuseEmptyInput() throws Exception {
		tapTile(home());
		ExerciseAerobicsSearchActivity search = open(ExerciseAerobicsSearchActivity.class, tapAdd());
		((EditText) search.findViewById(R.id.search_edit)).setText("yoga");
		// A search with no match shows the invite wrapper.
		waitFor(() -> search.findViewById(R.id.search_invite_wrapper).getVisibility() == View.VISIBLE);

		ExerciseAerobicsTimeActivity time = open(ExerciseAerobicsTimeActivity.class, pick(search, "swim"));
		time.findViewById(R.id.titlebar_right_text).performClick();
		// Saving with the pickers untouched is refused with a toast and the time screen stays
		// open.
		assertEquals(time.getString(R.string.error_invalid_value), toast());
		assertFalse(time.isFinishing());
		// The toast is cleared so the distance check below sees only its own message.
		ShadowToast.reset();
		ExerciseAerobicsDistanceActivity distance = open(ExerciseAerobicsDistanceActivity.class, pick(search, "cycl"));
		distance.findViewById(R.id.titlebar_right_text).performClick();
		// The distance screen refuses its empty input the same way.
		assertEquals(time.getString(R.string.error_invalid_value), toast());
		assertFalse(distance.isFinishing());

		// The server refuses a blank name; the search stays open.
		Intent toAdd = tapFooter(search);
		ExerciseAerobicsAddActivity add = open(ExerciseAerobicsAddActivity.class, toAdd);
		((EditText) add.findViewById(R.id.add_name)).setText(" ");
		((EditText) add.findViewById(R.id.add_calorie)).setText("100");
		NumberPicker minutes = (NumberPicker) add.findViewById(R.id.picker2);
		minutes.setValue(10);
		shadowOf(minutes).getOnValueChangeListener().onValueChange(minutes, 0, 10);
		// the minutes are no distance: save waits for one, and takes them again back on time
		Spinner mode = (Spinner) add.findViewById(R.id.add_spin);
		mode.setSelection(1);
		// The listener is called directly, as with the picker above, so the screen reacts to the
		// switch to distance at once.
		mode.getOnItemSelectedListener().onItemSelected(mode, null, 1, 1);
		// In distance mode the minutes set before do not count, so Save is off again.
		assertFalse(add.findViewById(R.id.titlebar_right_text).isEnabled());
		mode.setSelection(0);
		mode.getOnItemSelectedListener().onItemSelected(mode, null, 0, 0);
		add.findViewById(R.id.titlebar_right_text).performClick();
		reply(search, toAdd, add);
		// The blank name reaches the server, which refuses it; the error shows on the search
		// screen, which stays open.
		waitFor(() -> search.getString(R.string.error_save).equals(toast()));
		assertFalse(search.isFinishing());
	}
}
