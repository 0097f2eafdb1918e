/*
 * Robolectric tests of the member contact list and one-to-one talks, driven through the real
 * screens. Messages from other accounts are seeded through the API while acting as those accounts.
 * Each screen is then opened from the intent its predecessor started, so a test follows the user's
 * path from profile to contact list to talk and back with a result. Rows are read by asking the
 * adapter for fresh views, pull-to-refresh is simulated with touch events, and confirmation
 * prompts are read from the latest alert dialog. waitFor polls until the asynchronous loads land.
 */
package kr.co.ixrerel.fitrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;

import kr.co.ixrerel.fitrainer.util.SettingPreference;
import kr.co.ixrerel.fitrainer.util.Util;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The contact list and 1:1 talks. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest extends ProfileTestBase {

	/** A message from the account with that email to the member, in their talk. */
	void message(String email, String text) throws Exception {
		// Captured while still signed in as the member, so the lambda below can address the
		// contact to them while acting as the other account.
		String member = SettingPreference.getPreference("uid");
		as(email, () -> {
			// The contact's JSON "id" names the talk, and the comment is posted into it with the
			// type "CONTACT".
			String contact = ((JSONObject) call(a -> api().createContact(member, a))).getString("id");
			call(a -> api().createComment(contact, "CONTACT", text, a));
		});
	}

	/**
	 * The text of the most recent alert dialog, used to check the wording of delete confirmations.
	 */
	static CharSequence message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Builds a new row view from the adapter instead of reading an on-screen child, so it works
	 * before layout and always reflects the adapter's current data.
	 */
	static View row(ListView list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	/**
	 * Simulates the pull gesture by dispatching down, move, move and up events at the horizontal
	 * centre, all with the same timestamp; for a view 800 px high the y values are 10, 40, 800 and
	 * 800, a drag over the whole height.
	 */
	void pull(View ptr) {
		long t = SystemClock.uptimeMillis();
		float x = ptr.getWidth() / 2f;
		for (float[] e : new float[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 40 }, { MotionEvent.ACTION_MOVE, ptr.getHeight() },
				{ MotionEvent.ACTION_UP, ptr.getHeight() } })
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, (int) e[0], x, e[1], 0));
	}

	@Test
	public void theListShowsTalksNewestFirstWithUnreadMarksRefreshesAndDeletes() throws Exception {
		account("one@example.com", "One", true, true, "prof1");
		account("two@example.com", "Two", false, false, "prof1");
		signedIn();
		// Two sends second, so its talk is the newest and must sort to the top.
		message("one@example.com", "Hello from One");
		message("two@example.com", "Hi from Two");
		ProfileActivity profile = ownProfile(home, "Member");
		// The new-message marker on the profile shows that both messages have arrived before the
		// list is opened.
		waitFor(() -> profile.findViewById(R.id.profile_contact_new).getVisibility() == View.VISIBLE);
		profile.findViewById(R.id.contact_wrapper).performClick();
		ProfileContactActivity screen = open(ProfileContactActivity.class, nextStarted(profile));
		ListView list = (ListView) screen.findViewById(R.id.contact_list);
		waitFor(() -> list.getAdapter().getCount() == 2);
		View top = row(list, 0);
		assertEquals("Two", text(top, R.id.name));
		assertEquals("Hi from Two", text(top, R.id.text));
		// The time column shows today's date string because the message was just sent.
		assertEquals(Util.getDateString(new Date()), text(top, R.id.time));
		assertEquals(View.VISIBLE, top.findViewById(R.id.icon_new).getVisibility());

		// One writes again; after the pull refresh, One's talk must move up to the top.
		message("one@example.com", "One again");
		pull(screen.findViewById(R.id.ptr_layout));
		waitFor(() -> text(row(list, 0), R.id.text).equals("One again"));

		// The title button switches to edit mode, which shows a delete button on each row; row 1
		// is now Two's talk.
		screen.findViewById(R.id.titlebar_right_text).performClick();
		View delete = row(list, 1).findViewById(R.id.delete2);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		// The contact's name is formatted into the confirmation text.
		assertEquals(String.format(screen.getString(R.string.delete_contact_confirm), "Two"), message());
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("One", text(row(list, 0), R.id.name));

		// Deleting all removes the last row; the title button reverting to its edit label shows
		// that edit mode was left.
		screen.findViewById(R.id.delete_all).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> list.getAdapter().getCount() == 0);
		assertEquals(screen.getString(R.string.edit), text(screen.getWindow().getDecorView(), R.id.titlebar_right_text));
		// On the empty list, delete all sends nothing and leaves no loading indicator up.
		screen.findViewById(R.id.titlebar_right_text).performClick();
		screen.findViewById(R.id.delete_all).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aTalkStartsFromAProfileContinuesFromThePushAndIsDeleted() throws Exception {
		// The coach account exists but has no talk with the member yet, so the talk screen starts
		// empty.
		coach();
		signedIn();
		ProfileActivity coach = coachFromFeed();
		coach.findViewById(R.id.contact_wrapper).performClick();
		ProfileContactTalkActivity talk = open(ProfileContactTalkActivity.class, nextStarted(coach));
		waitFor(() -> talk.findViewById(R.id.no_result_text).getVisibility() == View.VISIBLE);
		View send = talk.findViewById(R.id.comment_send);
		// Send stays disabled while the box is empty, and it is disabled again right after
		// sending, so one tap sends one message.
		assertFalse(send.isEnabled());
		((EditText) talk.findViewById(R.id.comment_edit)).setText("Hello coach");
		assertTrue(send.isEnabled());
		send.performClick();
		assertFalse(send.isEnabled());
		StickyListHeadersListView messages = (StickyListHeadersListView) talk.findViewById(R.id.talk_list);
		waitFor(() -> messages.getAdapter().getCount() == 1);
		assertEquals(View.GONE, talk.findViewById(R.id.no_result_text).getVisibility());

		// The coach answers; the member opens the push, which leads to the contact list.
		message(COACH, "Hi member");
		// A push carrying "screen" = "CONTACT" goes through the intro, the member home and the
		// member's own profile; each step is followed through the intent it starts, ending at the
		// contact list.
		Intent push = new Intent(RuntimeEnvironment.getApplication(), IntroActivity.class).putExtra("screen", "CONTACT");
		home = open(MainUserActivity.class, nextStarted(open(IntroActivity.class, push)));
		ProfileActivity own = open(ProfileActivity.class, nextStarted(home));
		ProfileContactActivity list = open(ProfileContactActivity.class, nextStarted(own));
		ListView rows = (ListView) list.findViewById(R.id.contact_list);
		waitFor(() -> rows.getAdapter().getCount() == 1);
		assertEquals("Hi member", text(row(rows, 0), R.id.text));
		assertEquals(View.VISIBLE, row(rows, 0).findViewById(R.id.icon_new).getVisibility());

		rows.performItemClick(row(rows, 0), 0, 0);
		// The talk is started for a result, and its intent is kept so that the result can be
		// delivered back to the list later.
		IntentForResult again = shadowOf(list).getNextStartedActivityForResult();
		ProfileContactTalkActivity continued = open(ProfileContactTalkActivity.class, again.intent);
		StickyListHeadersListView both = (StickyListHeadersListView) continued.findViewById(R.id.talk_list);
		waitFor(() -> both.getAdapter().getCount() == 2);
		// The member's own message at position 0 uses view type 1, and the coach's answer uses a
		// layout that shows the sender's name.
		assertEquals(1, both.getAdapter().getItemViewType(0));
		assertEquals("Hello coach", text(both.getAdapter().getView(0, null, both), R.id.text));
		View answer = both.getAdapter().getView(1, null, both);
		assertEquals("Coach", text(answer, R.id.name));
		assertEquals("Hi member", text(answer, R.id.text));
		// The talk's refresh broadcast reloads the list: read now.
		waitFor(() -> row(rows, 0).findViewById(R.id.icon_new).getVisibility() == View.GONE);

		continued.findViewById(R.id.titlebar_right_text).performClick();
		assertEquals(String.format(continued.getString(R.string.delete_contact_confirm), "Coach"), message());
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> continued.isFinishing());
		// Robolectric does not deliver activity results on its own, so the talk's result code and
		// intent are handed to the list, which then reloads and ends up empty.
		shadowOf(list).receiveResult(again.intent, shadowOf(continued).getResultCode(), shadowOf(continued).getResultIntent());
		waitFor(() -> rows.getAdapter().getCount() == 0);
	}

	@Test
	public void aTalkTheServerRefusesShowsWhy() throws Exception {
		signedIn();
		String me = SettingPreference.getPreference("uid");
		// The same id for "myid" and "userid" asks for a talk with oneself, which is refused, and
		// the screen must show the error toast.
		open(ProfileContactTalkActivity.class, new Intent().putExtra("myid", me).putExtra("userid", me).putExtra("username", "Member"));
		waitFor(() -> RuntimeEnvironment.getApplication().getString(R.string.error_cannot_make_contact).equals(ShadowToast.getTextOfLatestToast()));
	}
}
