/*
 * A single test walks a trainer through the schedule tab of the home screen. Tapping a free hour
 * starts ScheduleAddActivity for a result, and the chosen member or free text is handed back to
 * the caller with reply(). The test books Bob at 10, checks how the member list recycles rows,
 * adds a free-text entry at 14 through ScheduleAddManuallyActivity, then changes the week and
 * cancels the booking. Hour rows are always read from a fresh adapter view, so they show current
 * data and never a recycled row.
 */
package kr.co.ixrerel.fitrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.Calendar;
import java.util.Locale;

import kr.co.ixrerel.fitrainer.datatype.ProfileData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The schedule tab of the trainer home: the day's hours, booking, free-text entries, cancelling. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest extends TrainerTestBase {

	@Test
	public void bookAMemberAndAFreeTextEntryOnTheDayThenCancelOne() throws Exception {
		makeAccount(TRAINER, "Coach", true);
		String bob = pt("bob@example.com", "Bob", true);
		ProfileData picture = profile("Bob", false, yearsAgo(30));
		picture.newProfileImage = ProfileTestBase.picture("bob.png").getPath();
		call(a -> api().updateUser(picture, a));
		// Gives Bob the program that the 10 o'clock row later shows as "Diet 2/10".
		setUpPT(bob, "Diet", 2, 10);
		// Ann gets neither a program nor a picture, so her row should stay empty.
		pt("ann@example.com", "Ann", true);
		MainTrainerActivity home = home();
		home.findViewById(R.id.main_trainer_tab2).performClick();
		ListView hours = (ListView) home.findViewById(R.id.schedule_list);
		// One row per hour of the day, 0 to 23, so a row's position equals its hour.
		assertEquals(24, hours.getAdapter().getCount());
		String free = home.getString(R.string.schedule_add_hint);

		Intent toAdd = tapHour(home, hours, 10);
		ScheduleAddActivity add = open(ScheduleAddActivity.class, toAdd);
		StickyListHeadersListView members = (StickyListHeadersListView) add.findViewById(R.id.schedule_add_list);
		// The two members, Bob first, load from the server.
		waitFor(() -> members.getAdapter().getCount() == 2);
		// Once the list shows Bob's picture, his row scrolled on to Ann, who has no program or
		// picture yet, shows neither, also after his picture has loaded for it again.
		ImageView listed = (ImageView) members.getWrappedList().getChildAt(0).findViewById(R.id.image);
		waitFor(() -> listed.getDrawable() instanceof BitmapDrawable);
		idleFor(1000);
		// Bob's row is built and then passed as the convertView for Ann, just as scrolling
		// recycles a row.
		View row = members.getAdapter().getView(0, null, members.getWrappedList());
		members.getAdapter().getView(1, row, members.getWrappedList());
		idleFor(1000);
		// The second text of a recycled row must be cleared, not left showing Bob's program.
		assertEquals("", text(row, R.id.text2));
		assertFalse(((ImageView) row.findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable);
		// Position 0 is Bob; picking him finishes the screen with its result.
		members.getWrappedList().performItemClick(members.getAdapter().getView(0, null, members.getWrappedList()), 0, 0);
		reply(home, toAdd, add);
		waitFor(() -> "Bob".equals(hourText(hours, 10, R.id.schedule_name)));
		assertEquals("Diet 2/10", hourText(hours, 10, R.id.schedule_info));
		Calendar c = Calendar.getInstance();
		// The key is a four-digit year, a two-digit month and a two-digit day; Calendar.MONTH
		// counts from 0, hence the +1, and Locale.US keeps the digits ASCII.
		String today = String.format(Locale.US, "%4d%02d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
		// The day's dot appears only after the booking has been reloaded.
		waitFor(() -> home.mapDots.containsKey(today));
		assertTrue(home.mapDots.get(today).hasSchedule);

		Intent toAdd2 = tapHour(home, hours, 14);
		ScheduleAddActivity add2 = open(ScheduleAddActivity.class, toAdd2);
		ListView inner = ((StickyListHeadersListView) add2.findViewById(R.id.schedule_add_list)).getWrappedList();
		// The last adapter position is the footer row used for free text.
		int last = inner.getAdapter().getCount() - 1;
		View footer = inner.getAdapter().getView(last, null, inner);
		// Enter on the selected footer row acts as a tap on it.
		inner.performItemClick(footer, last, 0);
		// The intent started by the item click is taken and checked here, so the footer click
		// below starts a new one.
		opens(ScheduleAddManuallyActivity.class, started(add2).intent);
		footer.performClick();
		// The second start is kept with its request code, for the reply to the add screen.
		IntentForResult toManual = started(add2);
		ScheduleAddManuallyActivity manual = open(ScheduleAddManuallyActivity.class, toManual.intent);
		((EditText) manual.findViewById(R.id.edit)).setText("Gym cleaning");
		manual.findViewById(R.id.titlebar_right_text).performClick();
		reply(add2, toManual.intent, manual);
		// The free text's result makes the add screen finish at once, with no member picked.
		assertTrue(add2.isFinishing());
		reply(home, toAdd2, add2);
		waitFor(() -> "Gym cleaning".equals(hourText(hours, 14, R.id.schedule_name)));

		// Another day has its own hours; back on this day, Bob's session is cancelled.
		home.findViewById(R.id.base_week_next).performClick();
		// The next week shows its own day, where the 14 o'clock row holds only the hint text.
		waitFor(() -> free.equals(hourText(hours, 14, R.id.schedule_name)));
		home.findViewById(R.id.base_week_prev).performClick();
		waitFor(() -> "Gym cleaning".equals(hourText(hours, 14, R.id.schedule_name)));
		row(hours, 10).findViewById(R.id.schedule_cancel).performClick();
		// Cancelling asks for confirmation first.
		confirm();
		waitFor(() -> free.equals(hourText(hours, 10, R.id.schedule_name)));
		// The cancel clears only the 10 o'clock row.
		assertEquals("Gym cleaning", hourText(hours, 14, R.id.schedule_name));
	}

	/** Taps a free hour; the home is asked to pick a member for it. */
	Intent tapHour(MainTrainerActivity home, ListView hours, int hour) throws Exception {
		// Both the position and the id of the click are the hour.
		hours.performItemClick(row(hours, hour), hour, hour);
		IntentForResult started = started(home);
		// The pick must come back with REQUEST_SELECT_MEMBER for the home to handle it.
		assertEquals(BaseActivity.REQUEST_SELECT_MEMBER, started.requestCode);
		opens(ScheduleAddActivity.class, started.intent);
		return started.intent;
	}

	IntentForResult started(Activity from) throws Exception {
		// The start can follow an asynchronous step, so this waits and does not just read once.
		waitFor(() -> shadowOf(from).peekNextStartedActivityForResult() != null);
		return shadowOf(from).getNextStartedActivityForResult();
	}

	static View row(ListView hours, int position) {
		// A null convertView makes the adapter inflate a new row from its current data.
		return hours.getAdapter().getView(position, null, hours);
	}

	static String hourText(ListView hours, int position, int id) {
		return text(row(hours, position), id);
	}
}
