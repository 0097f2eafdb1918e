/*
 * Drives the body-record screen, PhysicalActivity, under Robolectric and then checks what was
 * stored, using the api() calls inherited from ServerTestBase and the S Health data store. Each
 * test makes accounts, signs in, and opens the screen either from a day screen's body tile or
 * straight from an intent. It then edits the form fields and presses the title-bar save button.
 * The helpers read back the day's "phy" record or the profile's "phy" object to check the saved
 * values. Before each test the S Health handler singleton and its inserted samples are reset, so
 * no state carries over between tests.
 */
package kr.co.ixrerel.fitrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.samsung.android.sdk.healthdata.HealthConstants;
import com.samsung.android.sdk.healthdata.HealthData;
import com.samsung.android.sdk.healthdata.HealthDataStore;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;

import kr.co.ixrerel.fitrainer.api.HttpLoadTask;
import kr.co.ixrerel.fitrainer.datatype.PhysicalData;
import kr.co.ixrerel.fitrainer.shealth.SHealthHandler;
import kr.co.ixrerel.fitrainer.util.SettingPreference;
import kr.co.ixrerel.fitrainer.util.Util;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhysicalTest extends ServerTestBase {
	/**
	 * JUnit builds a new instance for every test method, so each test captures its own "today".
	 * Every date that test queries or compares uses that one value.
	 */
	private final Calendar today = Calendar.getInstance();
	/**
	 * Only the S Health test uses this, to check that the written sample's start time falls on
	 * today.
	 */
	private final int dayOfMonth = today.get(Calendar.DAY_OF_MONTH);

	@Before
	public void resetSHealth() throws Exception {
		// Sets the private static "instance" field to null through reflection, so each test builds
		// a fresh handler instead of reusing one from an earlier test.
		Field f = SHealthHandler.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		// Empties the inserted-sample lists for the three types the screen writes. The S Health
		// test can then assert exact counts, such as one weight sample, without seeing writes from
		// earlier tests.
		for (String type : new String[] { HealthConstants.Weight.HEALTH_DATA_TYPE, HealthConstants.BloodPressure.HEALTH_DATA_TYPE, HealthConstants.BloodGlucose.HEALTH_DATA_TYPE })
			HealthDataStore.getInsertedData(type).clear();
	}

	@Test
	public void aMemberRecordsADayThenUpdatesIt() throws Exception {
		// The third argument is false for the member accounts in this file and true for the
		// trainer accounts.
		makeAccount("member@example.com", "Member", false);
		MainUserActivity main = open(MainUserActivity.class, signInFromStart("member@example.com"));
		PhysicalActivity phys = openFromBodyTile(main);
		// No record that day: the form is seeded from the profile (175 cm, 70 kg, activity 1.2).
		waitFor(() -> text(phys, R.id.physical_height).equals("175.0"));
		assertEquals("70.0", text(phys, R.id.physical_weight));
		// With every seeded field filled, Save is enabled; clearing the height on the next lines
		// disables it, so the button tracks that required field.
		assertTrue(phys.findViewById(R.id.titlebar_right_text).isEnabled());
		set(phys, R.id.physical_height, "");
		assertFalse(phys.findViewById(R.id.titlebar_right_text).isEnabled());
		// Argument order is height, weight, muscle, fat, systolic, diastolic, glucose.
		fill(phys, "176", "72", "30", "18", "120", "80", "90");
		// The shown percentage is fat over weight: 18 / 72 = 0.25, displayed as "25.0" while
		// typing.
		assertEquals("25.0", text(phys, R.id.physical_fat_percentage));
		// Entry 2 of the activity list is stored as 1.55, as the asserts on "activity" below
		// confirm.
		chooseActivity(phys, 2);
		save(phys);
		// save() has already waited for the screen to finish, so the result code and toast are
		// final here.
		assertEquals(BaseActivity.RESULT_REFRESH_REQUIRED, shadowOf(phys).getResultCode());
		assertEquals(phys.getString(R.string.success_save), ShadowToast.getTextOfLatestToast());
		// A null user id reads the signed-in user's own record for today.
		JSONObject phy = physical(null);
		assertEquals(72, phy.getDouble("weight"), 0);
		assertEquals(18, phy.getDouble("fat"), 0);
		assertEquals(30, phy.getDouble("muscle"), 0);
		assertEquals(90, phy.getDouble("glucose"), 0);
		assertEquals(1.55, phy.getDouble("activity"), 1e-6);
		assertEquals(120, phy.getJSONObject("bpressure").getInt("sys"));
		assertEquals(80, phy.getJSONObject("bpressure").getInt("dia"));
		// Saving a day also rewrites the profile's height, weight and activity. Those are the
		// values that seed the form on a day with no record.
		JSONObject mine = profilePhy();
		assertEquals(176, mine.getDouble("height"), 0);
		assertEquals(72, mine.getDouble("weight"), 0);
		assertEquals(1.55, mine.getDouble("activity"), 1e-6);

		// Back on the home, the same tile now shows the saved day, and saving updates it.
		shadowOf(main).receiveResult(new Intent(main, PhysicalActivity.class), BaseActivity.RESULT_REFRESH_REQUIRED, shadowOf(phys).getResultIntent());
		PhysicalActivity again = openFromBodyTile(main);
		waitFor(() -> text(again, R.id.physical_weight).equals("72.0"));
		// A loaded record shows the percentage with two decimals, "25.00", unlike the one-decimal
		// "25.0" computed while typing.
		assertEquals("25.00", text(again, R.id.physical_fat_percentage));
		set(again, R.id.physical_weight, "71");
		save(again);
		// Only the weight changed, so fat is still 18. The update keeps the fields the user did
		// not touch.
		assertEquals(71, physical(null).getDouble("weight"), 0);
		assertEquals(18, physical(null).getDouble("fat"), 0);
	}

	@Test
	public void theWeekArrowsLoadAndSaveTheDayTheHeaderShows() throws Exception {
		makeAccount("member@example.com", "Member", false);
		MainUserActivity main = open(MainUserActivity.class, signInFromStart("member@example.com"));
		PhysicalActivity phys = openFromBodyTile(main);
		// Today has no record, so the form waits for the profile's weight, 70.
		waitFor(() -> text(phys, R.id.physical_weight).equals("70.0"));
		// Two weeks back and one forward: each day loads (a day without a record shows the profile).
		for (int arrow : new int[] { R.id.base_week_prev, R.id.base_week_prev, R.id.base_week_next }) {
			set(phys, R.id.physical_weight, "");
			// Clearing the weight before each arrow lets the wait below tell a fresh load apart
			// from a field that merely kept 70.0, since every one of these days shows the same
			// profile value.
			phys.findViewById(arrow).performClick();
			waitFor(() -> text(phys, R.id.physical_weight).equals("70.0"));
		}
		// Two steps back and one forward leaves the header one week before today, formatted the
		// way Util.getDateStringFull formats it.
		Calendar weekBack = Calendar.getInstance();
		weekBack.add(Calendar.DATE, -7);
		assertEquals(Util.getDateStringFull(weekBack.getTime()), text(phys, R.id.base_calendar_toggle));
		set(phys, R.id.physical_weight, "66");
		save(phys);
		// The record lands on the day the header shows, not on today.
		assertEquals(66, physical(null, weekBack).getDouble("weight"), 0);
	}

	@Test
	public void aDayWithoutBloodPressureShowsAndKeepsNone() throws Exception {
		makeAccount("member@example.com", "Member", false);
		MainUserActivity main = open(MainUserActivity.class, signInFromStart("member@example.com"));
		Calendar weekBack = Calendar.getInstance();
		weekBack.add(Calendar.DATE, -7);
		// record() writes through the API, bypassing the screen. Zero for both pressures leaves
		// the week-back day without a blood-pressure reading, which the screen shows as empty
		// fields.
		record(today, 72, 120, 80);
		record(weekBack, 66, 0, 0);
		PhysicalActivity phys = openFromBodyTile(main);
		waitFor(() -> text(phys, R.id.physical_bp_sys).equals("120"));
		phys.findViewById(R.id.base_week_prev).performClick();
		waitFor(() -> text(phys, R.id.physical_weight).equals("66.0"));
		assertEquals("", text(phys, R.id.physical_bp_sys));
		save(phys);
		// Saving the day untouched must not turn the empty pressure fields into a zero reading:
		// the stored record still has no "bpressure" key.
		assertFalse(physical(null, weekBack).has("bpressure"));
	}

	@Test
	public void aTrainerRecordsAMembersDayFromTheMembersDay() throws Exception {
		makeAccount("trainer@example.com", "Trainer", true);
		makeAccount("member@example.com", "Member", false);
		// idOf and activePT each sign in and out through the API, so the trainer signs in to the
		// app only afterwards.
		String memberId = idOf("member@example.com");
		String ptId = activePT(memberId);
		signInFromStart("trainer@example.com");
		// The member's day screen is opened directly, with the PT id, member id and name as
		// extras.
		Intent day = new Intent(RuntimeEnvironment.getApplication(), MainTrainerUserTodayActivity.class)
				.putExtra("id", ptId).putExtra("userid", memberId).putExtra("username", "Member");
		MainTrainerUserTodayActivity memberDay = open(MainTrainerUserTodayActivity.class, day);
		PhysicalActivity phys = openFromBodyTile(memberDay);
		// The body tile forwards the member's id, so the screen loads and saves that member's
		// record rather than the trainer's own.
		assertEquals(memberId, phys.getIntent().getStringExtra("userid"));
		waitFor(() -> text(phys, R.id.physical_weight).equals("70.0"));
		set(phys, R.id.physical_weight, "80");
		save(phys);
		// The trainer is still signed in, so this reads the member's record under the trainer's
		// session.
		assertEquals(80, physical(memberId).getDouble("weight"), 0);
		// The trainer's own profile keeps the trainer's numbers.
		assertEquals(70, profilePhy().getDouble("weight"), 0);
	}

	@Test
	public void aSavedDayIsWrittenToSHealthWhenItIsSwitchedOn() throws Exception {
		makeAccount("member@example.com", "Member", false);
		MainUserActivity main = open(MainUserActivity.class, signInFromStart("member@example.com"));
		// Menu, settings, the S Health switch.
		main.findViewById(R.id.titlebar_menu).performClick();
		// clickOnItem takes positions in the latest list dialog; the preference assert below is
		// what ties position 4 to the S Health switch.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		assertTrue(SettingPreference.getPreferenceBoolean("use_shealth"));
		PhysicalActivity phys = openFromBodyTile(main);
		waitFor(() -> text(phys, R.id.physical_height).equals("175.0"));
		// Muscle and fat are left blank; the save still goes through, so both are optional.
		fill(phys, "175", "72", "", "", "120", "80", "90");
		save(phys);
		// With S Health on, the latest toast reports the S Health connection instead of
		// success_save.
		assertEquals(phys.getString(R.string.shealth_connection_success), ShadowToast.getTextOfLatestToast());
		List<HealthData> weights = HealthDataStore.getInsertedData(HealthConstants.Weight.HEALTH_DATA_TYPE);
		// Exactly one weight sample, because resetSHealth cleared earlier inserts.
		assertEquals(1, weights.size());
		assertEquals(72, weights.get(0).getDouble(HealthConstants.Weight.WEIGHT), 0);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(weights.get(0).getLong(HealthConstants.Common.START_TIME));
		assertEquals(dayOfMonth, at.get(Calendar.DAY_OF_MONTH));
		HealthData bp = HealthDataStore.getInsertedData(HealthConstants.BloodPressure.HEALTH_DATA_TYPE).get(0);
		assertEquals(120, bp.getDouble(HealthConstants.BloodPressure.SYSTOLIC), 0);
		assertEquals(80, bp.getDouble(HealthConstants.BloodPressure.DIASTOLIC), 0);
		// The asserted mean, 100, is the plain average of 120 and 80.
		assertEquals(100, bp.getDouble(HealthConstants.BloodPressure.MEAN), 0);
		HealthData glucose = HealthDataStore.getInsertedData(HealthConstants.BloodGlucose.HEALTH_DATA_TYPE).get(0);
		// The 90 typed in arrives as 5.0, so the value is converted before it is written. The
		// tolerance allows for the float read.
		assertEquals(5.0, glucose.getFloat(HealthConstants.BloodGlucose.GLUCOSE), 1e-6);
		assertEquals(90001, glucose.getInt(HealthConstants.BloodGlucose.MEASUREMENT_TYPE));
		// All samples from one save share the same source device.
		assertEquals(weights.get(0).getSourceDevice(), glucose.getSourceDevice());
	}

	@Test
	public void withoutAnActivePTTheTrainerCanNeitherSaveNorReadAMembersDay() throws Exception {
		makeAccount("trainer@example.com", "Trainer", true);
		makeAccount("member@example.com", "Member", false);
		String memberId = idOf("member@example.com");
		String ptId = activePT(memberId);
		signInFromStart("trainer@example.com");
		// Opened directly with only the member's id and no PT id.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhysicalActivity.class).putExtra("userid", memberId);
		PhysicalActivity phys = open(PhysicalActivity.class, intent);
		// Waits for a loaded weight, so the first load happened while the PT was still active.
		waitFor(() -> text(phys, R.id.physical_weight).length() > 0);
		Answer expired = new Answer();
		api().expirePT(ptId, expired);
		// A null code means the expiry succeeded.
		assertNull(await(expired).code);
		// With the PT expired, the save is refused. The server's message is shown, and the screen
		// stays open so the form is not lost.
		phys.findViewById(R.id.titlebar_right_text).performClick();
		String refused = "You can see this member's records only during an active PT.";
		waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(phys.isFinishing());

		// Clears the toast so the wait below cannot match the refusal already shown.
		ShadowToast.reset();
		PhysicalActivity again = open(PhysicalActivity.class, intent);
		waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
		// Opened after the expiry, the load itself is refused and the weight field stays empty.
		assertEquals("", text(again, R.id.physical_weight));
	}

	@Test
	public void anExpiredSessionStopsTheSaveAtTheProfile() throws Exception {
		makeAccount("member@example.com", "Member", false);
		signInFromStart("member@example.com");
		// An intent without extras opens the signed-in user's own record.
		PhysicalActivity phys = open(PhysicalActivity.class, new Intent(RuntimeEnvironment.getApplication(), PhysicalActivity.class));
		waitFor(() -> text(phys, R.id.physical_weight).length() > 0);
		Answer out = new Answer();
		// Signing out through the API ends the server session while the screen still shows its
		// loaded form.
		api().logout(out);
		await(out);
		phys.findViewById(R.id.titlebar_right_text).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// The save is refused with the session-expired message, and the screen stays open.
		assertEquals("Your session has expired. Please log in again.", ShadowToast.getTextOfLatestToast());
		assertFalse(phys.isFinishing());
	}

	// ---------------------------------------------------------------- helpers

	private PhysicalActivity openFromBodyTile(Activity day) throws Exception {
		// Waits until the tile's BMI text is filled, so the day's data has arrived before the tile
		// is tapped.
		waitFor(() -> ((TextView) day.findViewById(R.id.today_bmi_bmi)).length() > 0);
		day.findViewById(R.id.today_bmi_wrapper).performClick();
		Intent intent = nextStarted(day);
		// The tap must start PhysicalActivity; the intent it carries, including any userid extra,
		// is what the test then opens.
		assertEquals(PhysicalActivity.class.getName(), intent.getComponent().getClassName());
		return open(PhysicalActivity.class, intent);
	}

	private static String text(Activity a, int id) {
		// Reads a field as a plain string, so an empty field compares equal to "".
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void set(Activity a, int id, String value) {
		((TextView) a.findViewById(id)).setText(value);
	}

	/**
	 * Sets all seven form fields at once; an empty string clears a field.
	 */
	private static void fill(Activity a, String height, String weight, String muscle, String fat, String sys, String dia, String glucose) {
		set(a, R.id.physical_height, height);
		set(a, R.id.physical_weight, weight);
		set(a, R.id.physical_muscle, muscle);
		set(a, R.id.physical_fat, fat);
		set(a, R.id.physical_bp_sys, sys);
		set(a, R.id.physical_bp_dia, dia);
		set(a, R.id.physical_glucose, glucose);
	}

	static void chooseActivity(Activity a, int index) {
		// The activity field opens a list dialog, and index is the position picked in it. The
		// method is package-visible so other tests can reuse it.
		a.findViewById(R.id.physical_activity).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(index);
	}

	private void save(PhysicalActivity phys) throws Exception {
		// Checking that Save is enabled first makes a disabled button fail here, instead of timing
		// out in the wait for the screen to finish.
		assertTrue(phys.findViewById(R.id.titlebar_right_text).isEnabled());
		phys.findViewById(R.id.titlebar_right_text).performClick();
		// Finishing is the signal that the save completed; the refusal tests show that a refused
		// save leaves the screen open.
		waitFor(phys::isFinishing);
	}

	private JSONObject physical(String userId) throws Exception {
		return physical(userId, today);
	}

	private JSONObject physical(String userId, Calendar day) throws Exception {
		Answer a = new Answer();
		// Calendar.MONTH counts from zero, so 1 is added to get the calendar month.
		api().retrievePhysical(userId, day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH), a);
		await(a);
		// A null code means success; on failure the message becomes the assert text.
		assertNull(a.msg, a.code);
		return a.data.getJSONObject("result").getJSONObject("data").getJSONObject("phy");
	}

	private void record(Calendar day, double weight, double sys, double dia) throws Exception {
		Answer a = new Answer();
		// Writes a day's record straight through the API. Only the weight and pressures vary; the
		// other values are fixed.
		api().createPhysical(null, new PhysicalData(175, weight, 0, 0, 0, sys, dia, 0, 1.2), day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1,
				day.get(Calendar.DAY_OF_MONTH), a);
		assertNull(await(a).msg, a.code);
	}

	private JSONObject profilePhy() throws Exception {
		Answer a = new Answer();
		api().retrieveUser(null, a);
		// The profile's "phy" object: the height, weight and activity that seed the form.
		return await(a).data.getJSONObject("result").getJSONObject("data").getJSONObject("user").getJSONObject("phy");
	}

	/** Signs in through the API, reads the account's id and signs out again. */
	private String idOf(String email) throws Exception {
		Answer in = new Answer();
		api().login(email, PASSWORD, false, in);
		await(in);
		Answer me = new Answer();
		api().retrieveUser(null, me);
		String id = await(me).data.getJSONObject("result").getJSONObject("data").getString("id");
		Answer out = new Answer();
		api().logout(out);
		await(out);
		// Clears the stored cookie so the next sign-in does not reuse this session.
		HttpLoadTask.clearCookie();
		return id;
	}

	/** The trainer invites the member (createPT) and the member accepts (acceptPT). */
	private String activePT(String memberId) throws Exception {
		Answer trainerIn = new Answer();
		api().login("trainer@example.com", PASSWORD, false, trainerIn);
		await(trainerIn);
		Answer created = new Answer();
		api().createPT(memberId, created);
		String ptId = await(created).data.getJSONObject("result").getJSONObject("data").getString("id");
		// The trainer's cookie is cleared before the member signs in, so the acceptance is made as
		// the member.
		HttpLoadTask.clearCookie();
		Answer memberIn = new Answer();
		api().login("member@example.com", PASSWORD, false, memberIn);
		await(memberIn);
		Answer accepted = new Answer();
		api().acceptPT(ptId, accepted);
		assertNull(await(accepted).code);
		Answer out = new Answer();
		api().logout(out);
		await(out);
		HttpLoadTask.clearCookie();
		// The stored session id is cleared too, so the app starts signed out and the caller's
		// later signInFromStart begins fresh.
		SettingPreference.clearSessionId();
		return ptId;
	}
}
