/*
 * Robolectric tests of the trainer side of a PT against the test server. A trainer sets up a
 * member's PT on MainTrainerUpdatePTActivity and later stops it. A trainer also views a member's
 * day on MainTrainerUserTodayActivity. PTs and members come from TrainerTestBase helpers, and each
 * screen is driven through its views and dialogs. The results are checked by reading the PT back
 * with retrievePT. programs() waits out the loading dialog before returning the program list, and
 * pickDate() sets a date through the date picker.
 */
package kr.co.ixrerel.fitrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** PT set-up and stopping a PT; a member's day with its tiles, comments and done sessions. */
@RunWith(RobolectricTestRunner.class)
public class PTSetUpTest extends TrainerTestBase {

	@Test
	public void setUpAPTWithANewProgramThenStopIt() throws Exception {
		makeAccount(TRAINER, "Coach", true);
		String id = pt("ann@example.com", "Ann", true);
		MainTrainerActivity home = home();
		// The intent from tapping the member is kept so that the same screen can be opened again
		// below.
		Intent toSetUp = tapMember(home, members(home, 2), 1);
		MainTrainerUpdatePTActivity setUp = open(MainTrainerUpdatePTActivity.class, toSetUp);
		View save = setUp.findViewById(R.id.titlebar_right_text);

		setUp.findViewById(R.id.main_trainer_update_pt_session).performClick();
		// picker2 is set to 10 and picker1 to 1, which the saved PT reads back as 10 total and 1
		// done.
		AlertDialog sessions = ShadowAlertDialog.getLatestAlertDialog();
		((NumberPicker) sessions.findViewById(R.id.picker_picker2)).setValue(10);
		((NumberPicker) sessions.findViewById(R.id.picker_picker1)).setValue(1);
		confirm();

		AlertDialog programs = programs(setUp);
		// The last item of the program list adds a new program, named in the dialog that follows.
		shadowOf(programs).clickOnItem(programs.getListView().getAdapter().getCount() - 1);
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.exercise_add_edit)).setText("Pilates");
		confirm();
		waitFor(() -> "Pilates".equals(text(setUp.findViewById(android.R.id.content), R.id.main_trainer_update_pt_program)));

		pickDate(setUp, R.id.main_trainer_update_pt_contract, 2025, 2, 1);
		// An expiration a month before the contract date is refused with a toast and keeps save
		// disabled.
		pickDate(setUp, R.id.main_trainer_update_pt_expiration, 2025, 1, 1);
		assertEquals(setUp.getString(R.string.error_expiration_date), ShadowToast.getTextOfLatestToast());
		assertFalse(save.isEnabled());
		// A valid expiration plus a goal is what enables save.
		pickDate(setUp, R.id.main_trainer_update_pt_expiration, 2025, 5, 30);
		((EditText) setUp.findViewById(R.id.main_trainer_update_pt_goal_edit)).setText("Lose 5 kg");
		assertTrue(save.isEnabled());
		save.performClick();
		waitFor(setUp::isFinishing);
		JSONObject saved = call(a -> api().retrievePT(id, a)).getJSONObject("pt");
		assertEquals("Pilates", saved.getJSONObject("cat").getString("name"));
		assertEquals(1, saved.getJSONObject("sessions").getInt("done"));
		assertEquals(10, saved.getJSONObject("sessions").getInt("total"));
		assertEquals("Lose 5 kg", saved.getString("goal"));

		// Opened again it shows what was saved and lists the new program; then the PT is stopped.
		MainTrainerUpdatePTActivity again = open(MainTrainerUpdatePTActivity.class, toSetUp);
		View form = again.findViewById(android.R.id.content);
		// The session field shows done/total.
		waitFor(() -> "1/10".equals(text(form, R.id.main_trainer_update_pt_session)));
		assertTrue(again.findViewById(R.id.titlebar_right_text).isEnabled());
		ListView listed = programs(again).getListView();
		ArrayList<View> found = new ArrayList<View>();
		for (int i = 0; i < listed.getAdapter().getCount(); i++)
			listed.getAdapter().getView(i, null, listed).findViewsWithText(found, "Pilates", View.FIND_VIEWS_WITH_TEXT);
		// Exactly one row shows Pilates, so the new program is listed once.
		assertEquals(1, found.size());
		// The program list is dismissed so the stop dialog becomes the latest dialog.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		found.clear();
		form.findViewsWithText(found, again.getString(R.string.stop_pt), View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		AlertDialog stop = ShadowAlertDialog.getLatestAlertDialog();
		EditText word = (EditText) stop.findViewById(R.id.cancel_contract_edit);
		word.setText("stop");
		// A word other than the one asked for keeps the positive button disabled.
		assertFalse(stop.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		word.setText("CONFIRM");
		confirm();
		waitFor(again::isFinishing);
		// The screen finishes with RESULT_OK, and the server now has the PT as EXPIRED.
		assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
		assertEquals("EXPIRED", call(a -> api().retrievePT(id, a)).getJSONObject("pt").getString("status"));
	}

	@Test
	public void aMembersDayShowsTheirTilesAndCommentsAndCountsDoneSessions() throws Exception {
		makeAccount(TRAINER, "Coach", true);
		// Bob's PT stands at 9 of 10 sessions, so one completion reaches the total.
		setUpPT(pt("bob@example.com", "Bob", true), "Diet", 9, 10);
		String bob = as("bob@example.com");
		call(a -> api().createDailyComment(bob, new Date(), "Ran 5 km", a));
		MainTrainerActivity home = home();
		// A controller is built rather than using open(), so that the activity can be recreated
		// below.
		ActivityController<MainTrainerUserTodayActivity> shown = Robolectric.buildActivity(MainTrainerUserTodayActivity.class, tapMember(home, members(home, 2), 1)).setup();
		waitFor(() -> "Diet 9/10".equals(text(shown.get().findViewById(android.R.id.content), R.id.today_program)));
		settle();
		// Turned, the page is still Bob's day and the screen acts on it.
		MainTrainerUserTodayActivity day = shown.recreate().get();
		View page = day.findViewById(android.R.id.content);
		ListView comments = (ListView) day.findViewById(R.id.comment_list);
		// The program and the comment count are both waited for, since both load again after
		// recreation.
		waitFor(() -> "Diet 9/10".equals(text(page, R.id.today_program)) && comments.getAdapter().getCount() == 2);
		assertEquals("Bob", text(page, R.id.today_username));

		((EditText) day.findViewById(R.id.comment_edit)).setText("Well done");
		day.findViewById(R.id.comment_send).performClick();
		waitFor(() -> comments.getAdapter().getCount() == 3);

		day.findViewById(R.id.today_weight_wrapper).performClick();
		Intent weight = nextStarted(day);
		opens(ExerciseWeightActivity.class, weight);
		// The weight screen opens for Bob, not for the trainer signed in.
		assertEquals(bob, weight.getStringExtra("userid"));

		day.findViewById(R.id.today_complete).performClick();
		confirm();
		waitFor(() -> "Diet 10/10".equals(text(page, R.id.today_program)));
		// After the reset, any dialog seen is new: the second tap at 10/10 shows only the toast
		// and no dialog.
		ShadowDialog.reset();
		day.findViewById(R.id.today_complete).performClick();
		assertEquals(day.getString(R.string.no_more_session), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
	}

	/** Taps the program field and waits for the program list. */
	AlertDialog programs(Activity setUp) throws Exception {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		setUp.findViewById(R.id.main_trainer_update_pt_program).performClick();
		// The dialog must be new and not the progress dialog shown while programs load; comparing
		// against before skips a list still open from earlier.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void pickDate(Activity a, int field, int year, int month, int day) {
		a.findViewById(field).performClick();
		// updateDate takes zero-based months, as DatePicker does.
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.updateDate(year, month, day);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the date callback and the form's check of the date.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
