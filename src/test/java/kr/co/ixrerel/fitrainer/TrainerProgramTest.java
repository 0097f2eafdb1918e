/*
 * Tests the trainer-program part of the weight-exercise day. A trainer builds a named program from
 * chosen exercises, logs it with weights and sets for a member's day, then edits it; the program
 * button's enabled state is checked for members with and without a PT. Screens are opened from
 * started intents, settle() lets server answers arrive, and back() returns each child to its
 * parent before the day is read. The helpers fill and read the rows of the part keyed "T".
 */
package kr.co.ixrerel.fitrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import kr.co.ixrerel.fitrainer.datatype.TrainerProgramData;
import kr.co.ixrerel.fitrainer.datatype.TrainerProgramItemData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrainerProgramTest extends WeightTestBase {

	/**
	 * The add button of the part the day keys as "T"; it opens the program list.
	 */
	static View addButton(ExerciseWeightActivity day) {
		return part(day, "T").findViewById(R.id.category_add);
	}

	/** Types weight and times into every exercise row of the program input screen. */
	static void fill(ExerciseWeightTrainerProgramInputActivity input, String weight, String times) {
		ViewGroup rows = (ViewGroup) input.findViewById(R.id.list);
		// Every row gets the same values, so every set afterwards shows identical weight and
		// times.
		for (int i = 0; i < rows.getChildCount(); i++) {
			((EditText) rows.getChildAt(i).findViewById(R.id.edit_weight)).setText(weight);
			((EditText) rows.getChildAt(i).findViewById(R.id.edit_times)).setText(times);
		}
	}

	/** The trainer-program rows of the day as "name: weight x times, ...". */
	static String program(ExerciseWeightActivity day) {
		// Only the first logged program is read; its title carries the set count and the sets
		// label, as the assertions in the first test spell out.
		View row = details(day, "T").getChildAt(0);
		String s = text(row, R.id.title_tp) + ":";
		ViewGroup items = (ViewGroup) row.findViewById(R.id.detail_linearlayout);
		for (int i = 0; i < items.getChildCount(); i++)
			s += " " + text(items.getChildAt(i), R.id.detail_weight) + "x" + text(items.getChildAt(i), R.id.detail_amount);
		return s;
	}

	@Test
	public void aTrainerBuildsAProgramAndLogsItForAMembersDay() throws Exception {
		activePT();
		ExerciseWeightActivity day = trainerOnMemberDay();
		addButton(day).performClick();
		Intent toList = nextStarted(day);
		ExerciseWeightTrainerProgramActivity list = open(ExerciseWeightTrainerProgramActivity.class, toList);
		// settle lets the empty program list come back from the server before the empty view is
		// checked.
		settle();
		// none yet: the empty view, and no error
		assertEquals(View.VISIBLE, list.findViewById(R.id.add_program_wrapper).getVisibility());
		assertNull(ShadowToast.getTextOfLatestToast());

		ListView programs = (ListView) list.findViewById(R.id.listview);
		// Position 0 is the header row, whose click opens the add screen.
		programs.getAdapter().getView(0, null, programs).performClick();
		Intent toAdd = nextStarted(list);
		ExerciseWeightTrainerProgramAddActivity add = open(ExerciseWeightTrainerProgramAddActivity.class, toAdd);
		ListView exercises = (ListView) add.findViewById(R.id.list);
		// Two exercises are ticked by item clicks before the title bar saves.
		exercises.performItemClick(exercises.getAdapter().getView(0, null, exercises), 0, 0);
		exercises.performItemClick(exercises.getAdapter().getView(1, null, exercises), 1, 0);
		add.findViewById(R.id.titlebar_right_text).performClick();
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) name.findViewById(R.id.exercise_add_edit)).setText("Upper A");
		// Confirming the name creates the program; settle waits for the server before returning to
		// the list.
		name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		back(list, toAdd, add);
		settle();
		assertEquals(View.GONE, list.findViewById(R.id.add_program_wrapper).getVisibility());

		// the header row comes first
		TrainerProgramData upper = (TrainerProgramData) programs.getItemAtPosition(1);
		assertEquals("Upper A", upper.name);
		// Tapping the program opens the input screen that logs it on the member's day.
		programs.performItemClick(programs.getAdapter().getView(1, null, programs), 1, 0);
		Intent toInput = nextStarted(list);
		ExerciseWeightTrainerProgramInputActivity input = open(ExerciseWeightTrainerProgramInputActivity.class, toInput);
		fill(input, "40", "12");
		// The plus label adds a set; the day then lists two rows of 40.0x12.
		clickText(input, R.string.lbl_plus);
		input.findViewById(R.id.button_save).performClick();
		settle();
		back(list, toInput, input);
		// The input closes into the list and the list into the day, each result handed back in the
		// order the screens were opened.
		back(day, toList, list);
		settle();
		TrainerProgramItemData first = upper.allItems.get(0);
		String sets = day.getString(R.string.sets);
		// Weights read back with one decimal place, so "40" shows as 40.0.
		assertEquals("Upper A (2" + sets + "): 40.0x12 40.0x12", program(day));
		// The first detail row is titled with the name of the program's first item.
		assertEquals(first.name, text(((ViewGroup) details(day, "T").getChildAt(0).findViewById(R.id.detail_linearlayout)).getChildAt(0), R.id.detail_title));

		// edit the logged program: a blank weight is refused, then a real one saved
		details(day, "T").getChildAt(0).performClick();
		input = open(ExerciseWeightTrainerProgramInputActivity.class, nextStarted(day));
		assertEquals("2", ((EditText) input.findViewById(R.id.edit_sets)).getText().toString());
		fill(input, "", "10");
		// the set count still changes with a field left blank
		clickText(input, R.string.lbl_plus);
		assertEquals("3", ((EditText) input.findViewById(R.id.edit_sets)).getText().toString());
		// Minus brings the count back to two, so the later save keeps two sets.
		clickText(input, R.string.lbl_minus);
		// A blank weight makes save refuse with a toast and leaves the screen open.
		input.findViewById(R.id.button_save).performClick();
		assertEquals(input.getString(R.string.error_enter_valid_value), ShadowToast.getTextOfLatestToast());
		assertFalse(input.isFinishing());
		fill(input, "45", "10");
		input.findViewById(R.id.button_save).performClick();
		settle();
		// A valid save finishes the input, and after settle the day shows the new values without
		// being reopened.
		assertTrue(input.isFinishing());
		assertEquals("Upper A (2" + sets + "): 45.0x10 45.0x10", program(day));
	}

	@Test
	public void theProgramButtonNeedsAnActivePTAndNoQuickEntry() throws Exception {
		makeAccount(MEMBER, "Member", false);
		// A member with no PT sees the button disabled.
		ExerciseWeightActivity day = tile(memberHome());
		assertFalse(addButton(day).isEnabled());

		// in PT, the member sees the trainer's programs
		signOut();
		makeAccount(TRAINER, "Trainer", true);
		as(TRAINER);
		TrainerProgramData tp = new TrainerProgramData();
		tp.name = "Legs day";
		Answer made = new Answer();
		api().createTrainerProgram(tp, made);
		// A null msg means the server accepted the program.
		assertNull(await(made).msg);
		// pt() must join the member to the trainer's PT, as the enabled button below shows.
		pt();
		day = tile(memberHome());
		assertTrue(addButton(day).isEnabled());
		// Ticking the slacktivism check disables the program button, and unticking it enables the
		// button again.
		day.findViewById(R.id.slacktivism_check).performClick();
		assertFalse(addButton(day).isEnabled());
		day.findViewById(R.id.slacktivism_check).performClick();
		assertTrue(addButton(day).isEnabled());
		addButton(day).performClick();
		ExerciseWeightTrainerProgramActivity list = open(ExerciseWeightTrainerProgramActivity.class, nextStarted(day));
		settle();
		ListView programs = (ListView) list.findViewById(R.id.listview);
		// The member's list holds only the trainer's program, at position 0, with no header row in
		// front as in the trainer's list.
		assertEquals(1, programs.getCount());
		assertEquals("Legs day", ((TrainerProgramData) programs.getItemAtPosition(0)).name);
	}
}
