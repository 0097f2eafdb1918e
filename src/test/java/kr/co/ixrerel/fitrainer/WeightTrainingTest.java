/*
 * End-to-end Robolectric tests of the weight-training day screen. Records are set up through the
 * API, then the screen is opened from a Today page and driven by clicks. Titles such as Chest(1)
 * and rows such as 15.0/10/1 are read back through the base class's readers. The tests cover a
 * member's own logging and editing, a trainer looking at a member's day, and what the screen shows
 * when a record, a PT or the session is missing. Child screens are built from the intents their
 * parents started, and their results are handed back innermost first.
 */
package kr.co.ixrerel.fitrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kr.co.ixrerel.fitrainer.datatype.AerobicsData;
import kr.co.ixrerel.fitrainer.datatype.WeightCategories;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class WeightTrainingTest extends WeightTestBase {
	/**
	 * Kept from choose() so that pickAndSave can hand the choose screen's result back to the day
	 * screen that started it.
	 */
	Intent toChoose;

	ExerciseWeightChooseActivity choose(ExerciseWeightActivity day, String code) throws Exception {
		// The card's add button starts the choose screen for that part.
		part(day, code).findViewById(R.id.category_add).performClick();
		toChoose = nextStarted(day);
		return open(ExerciseWeightChooseActivity.class, toChoose);
	}

	/** Picks the exercise at position and saves sets given as (weight picker index, count) pairs. */
	void pickAndSave(ExerciseWeightActivity day, ExerciseWeightChooseActivity choose, int position, int... sets) throws Exception {
		ListView list = (ListView) choose.findViewById(R.id.list);
		// performItemClick needs a row view, so one is built from the adapter for that position.
		// The click starts the input screen.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		Intent toInput = nextStarted(choose);
		ExerciseWeightInputActivity input = open(ExerciseWeightInputActivity.class, toInput);
		// sets is read in pairs, so an odd length throws ArrayIndexOutOfBoundsException on sets[i
		// + 1]. The first value is a picker index, not kilograms: in the first test, index 30
		// shows as 15.0 and index 32 as 20.0.
		for (int i = 0; i < sets.length; i += 2) {
			((NumberPicker) input.findViewById(R.id.picker_picker1)).setValue(sets[i]);
			((NumberPicker) input.findViewById(R.id.picker_picker2)).setValue(sets[i + 1]);
			// Each add appends one set with the current picker values, and save sends them all at
			// once.
			input.findViewById(R.id.button_add).performClick();
		}
		input.findViewById(R.id.button_save).performClick();
		settle();
		// back() asserts that each child is finishing. Going innermost first therefore also checks
		// that the choose screen closes once the input screen's result reaches it.
		back(choose, toInput, input);
		back(day, toChoose, choose);
		// Lets the day screen finish reloading after the result arrives, before the caller reads
		// its cards.
		settle();
	}

	@Test
	public void aMemberLogsSetsForTheirDay() throws Exception {
		makeAccount(MEMBER, "Member", false);
		MainUserActivity home = memberHome();
		ExerciseWeightActivity day = tile(home);
		// A fresh account has no exercises, so the Chest card counts zero.
		assertEquals("Chest(0)", title(day, "C"));
		// 15 kg x 10, then 20 kg x 8
		pickAndSave(day, choose(day, "C"), 0, 30, 10, 32, 8);
		assertEquals("Chest(1)", title(day, "C"));
		// Set numbers count up from 1 in the order the sets were added.
		assertEquals(List.of("15.0/10/1", "20.0/8/2"), rows(day, "C"));
		// the Today page behind reloaded its calendar dots
		assertTrue(home.mapDots.get(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date())).hasWeight);
	}

	@Test
	public void aMemberEditsThenDeletesALoggedExercise() throws Exception {
		makeAccount(MEMBER, "Member", false);
		MainUserActivity home = memberHome();
		logSet(null, "wt1", "C", 15, 10, 1);
		logSet(null, "wt1", "C", 15, 10, 2);
		ExerciseWeightActivity day = tile(home);
		// Two logged sets with the same weight and count show as one row carrying the last set
		// number, 2. After the edit below they differ and show as two rows.
		assertEquals(List.of("15.0/10/2"), rows(day, "C"));

		details(day, "C").getChildAt(0).performClick();
		ExerciseWeightInputActivity input = open(ExerciseWeightInputActivity.class, nextStarted(day));
		ListView sets = (ListView) input.findViewById(R.id.list);
		// Selecting item 1 of the input screen's set list makes the following add change that set.
		// Picker index 33 turns it into 22.5, as the row check below shows.
		sets.performItemClick(sets.getAdapter().getView(1, null, sets), 1, 0);
		((NumberPicker) input.findViewById(R.id.picker_picker1)).setValue(33);
		input.findViewById(R.id.button_add).performClick();
		input.findViewById(R.id.button_save).performClick();
		settle();
		// No result is handed back here, yet the rows below have already changed, so the day
		// screen's refresh does not wait for onActivityResult.
		assertTrue(input.isFinishing());
		assertEquals(List.of("15.0/10/1", "22.5/10/2"), rows(day, "C"));

		details(day, "C").getChildAt(0).performClick();
		input = open(ExerciseWeightInputActivity.class, nextStarted(day));
		// Delete removes the whole exercise with both its sets, which leaves Chest(0).
		input.findViewById(R.id.button_delete).performClick();
		settle();
		assertEquals("Chest(0)", title(day, "C"));
	}

	@Test
	public void aCustomExerciseIsUsableLikeTheGivenOnes() throws Exception {
		makeAccount(MEMBER, "Member", false);
		ExerciseWeightActivity day = tile(memberHome());
		ExerciseWeightChooseActivity choose = choose(day, "A");
		ListView list = (ListView) choose.findViewById(R.id.list);
		((EditText) choose.findViewById(R.id.search_edit)).setText("Cable curl");
		// The typed name matches nothing yet, so the list is empty before the manual add.
		assertEquals(0, list.getAdapter().getCount());
		clickText(choose, R.string.add_manually);
		// the dialog takes the search text a moment later
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// Confirms the dialog that now holds the typed name.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		// The new exercise is now the only match for the search text, at position 0, which is the
		// one pickAndSave picks.
		assertEquals(1, list.getAdapter().getCount());
		// Picker index 20 with 12 reps appears below as 10.0/12/1.
		pickAndSave(day, choose, 0, 20, 12);
		assertEquals("Arms(1)", title(day, "A"));
		assertEquals("Cable curl", text(details(day, "A").getChildAt(0), R.id.detail_title));
		assertEquals(List.of("10.0/12/1"), rows(day, "A"));
	}

	@Test
	public void quickEntryLogsAPartAndStrengthAndKeepsTheSwitch() throws Exception {
		makeAccount(MEMBER, "Member", false);
		ExerciseWeightActivity day = tile(memberHome());
		// With quick entry ticked, a part's add button opens a choice dialog instead of the choose
		// screen.
		day.findViewById(R.id.slacktivism_check).performClick();
		part(day, "B").findViewById(R.id.category_add).performClick();
		// Choice 2 is logged as Intensity(Hard); choice 0 below gives Intensity(Light).
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		settle();
		assertEquals("Back(1)", title(day, "B"));
		assertEquals("Intensity(Hard)", text(details(day, "B").getChildAt(0), R.id.detail_title));
		// tapping the entry changes its strength
		details(day, "B").getChildAt(0).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		settle();
		assertEquals("Intensity(Light)", text(details(day, "B").getChildAt(0), R.id.detail_title));
		// the next weight screen starts in quick entry
		ExerciseWeightActivity again = open(ExerciseWeightActivity.class, day.getIntent());
		assertTrue(((CheckBox) again.findViewById(R.id.slacktivism_check)).isChecked());
	}

	@Test
	public void theMonthlySummaryJoinsWeightAndAerobicDays() throws Exception {
		makeAccount(MEMBER, "Member", false);
		MainUserActivity home = memberHome();
		logSet(null, "wt1", "C", 15, 10, 1);
		logSet(null, "wt3", "L", 60, 5, 1);
		// An aerobic record of 30 minutes and 200 kcal, on the same day as the two weight sets.
		AerobicsData run = new AerobicsData();
		run.id = "ae1";
		run.amount = 30;
		run.kcal = 200;
		Answer a = new Answer();
		api().createAerobics(null, new Date(), run, a);
		assertNull(await(a).msg);
		ExerciseWeightActivity day = tile(home);
		// The title bar's right text opens the monthly summary.
		day.findViewById(R.id.titlebar_right_text).performClick();
		ExerciseSummaryActivity summary = open(ExerciseSummaryActivity.class, nextStarted(day));
		settle();
		StickyListHeadersListView list = (StickyListHeadersListView) summary.findViewById(R.id.summary_list);
		// The weight sets of parts C and L and the aerobic record all fall on today, so they make
		// one row.
		assertEquals(1, list.getAdapter().getCount());
		// The sticky-header list wraps a plain ListView, and that inner list is the parent passed
		// to getView. The 30 minutes are shown as 0h 30m.
		assertEquals("Chest, Legs\n200 kcal / 0h 30m", text(list.getAdapter().getView(0, null, list.getWrappedList()), R.id.text));
	}

	@Test
	public void aTrainerCommentsOnAMembersDay() throws Exception {
		activePT();
		// The member logs the set under its own session before the trainer signs in through the
		// UI.
		as(MEMBER);
		logSet(null, "wt1", "C", 15, 10, 1);
		ExerciseWeightActivity day = trainerOnMemberDay();
		ListView comments = (ListView) day.findViewById(R.id.comment_list);
		EditText edit = (EditText) day.findViewById(R.id.comment_edit);
		edit.setText("Good form");
		// Sending the IME action posts the comment, as the keyboard's send key would.
		edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
		settle();
		// the categories are the list's header row
		assertEquals(2, comments.getAdapter().getCount());
		assertEquals("Good form", text(comments.getAdapter().getView(1, null, comments), R.id.text));
		// The author's display name is the one given when the trainer's account was made.
		assertEquals("Trainer", text(comments.getAdapter().getView(1, null, comments), R.id.name));
		// the trainer deletes the own comment from its row
		View row = comments.getAdapter().getView(1, null, comments);
		assertEquals(View.VISIBLE, row.findViewById(R.id.delete).getVisibility());
		row.findViewById(R.id.delete).performClick();
		settle();
		// Only the header row remains.
		assertEquals(1, comments.getAdapter().getCount());
	}

	@Test
	public void aDayWithNoRecordIsEmptiedWithoutAnError() throws Exception {
		makeAccount(MEMBER, "Member", false);
		MainUserActivity home = memberHome();
		logSet(null, "wt1", "C", 15, 10, 1);
		ExerciseWeightActivity day = tile(home);
		assertEquals("Chest(1)", title(day, "C"));
		// The screen moves to a day without a record. It shows Chest(0), and the check below
		// confirms no error toast appeared.
		day.findViewById(R.id.base_week_prev).performClick();
		settle();
		assertEquals("Chest(0)", title(day, "C"));
		assertNull(ShadowToast.getTextOfLatestToast());
		// a comment there has no record to go to, and the other day's record gets none
		EditText edit = (EditText) day.findViewById(R.id.comment_edit);
		edit.setText("Nice");
		// Sending from the empty day is refused with the not-found message, as asserted below.
		edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
		settle();
		assertEquals("The item was not found.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anEndedPTKeepsTheDayAndSaysWhy() throws Exception {
		activePT();
		as(MEMBER);
		logSet(null, "wt1", "C", 15, 10, 1);
		ExerciseWeightActivity day = trainerOnMemberDay();
		Answer end = new Answer();
		// The PT is ended through the API while the screen stays open, so the screen still shows
		// the day it loaded before.
		api().expirePT(ptId, end);
		assertNull(await(end).msg);
		// a save the server refuses leaves the screen open, without its loading view, for another try
		details(day, "C").getChildAt(0).performClick();
		ExerciseWeightInputActivity input = open(ExerciseWeightInputActivity.class, nextStarted(day));
		// The save is refused because the PT is no longer active.
		input.findViewById(R.id.button_save).performClick();
		settle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(input.isFinishing());
		// Loading another day now fails with the PT message, while the previous day's Chest(1)
		// stays on screen.
		day.findViewById(R.id.base_week_prev).performClick();
		settle();
		assertEquals("You can see this member's records only during an active PT.", ShadowToast.getTextOfLatestToast());
		assertEquals("Chest(1)", title(day, "C"));
	}

	@Test
	public void anExpiredSessionClosesTheScreen() throws Exception {
		makeAccount(MEMBER, "Member", false);
		MainUserActivity home = memberHome();
		settle();
		Answer out = new Answer();
		// Ends through the API the session the signed-in screens use, so the tile's loads below
		// fail.
		api().logout(out);
		await(out);
		ExerciseWeightActivity day = tile(home);
		// The weight screen closes itself and shows the network error text.
		assertTrue(day.isFinishing());
		assertEquals(day.getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
		// the next opening asks for the exercises again
		assertNull(WeightCategories.getInstance());
	}
}
