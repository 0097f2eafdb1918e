/*
 * Builds trainer-side server state through the API before any screen is reached through the
 * launcher. as() and signOut() switch the API session between accounts, call() runs one request
 * and requires it to succeed, and pt() and setUpPT() create and configure PTs. These leave the
 * session on whichever account signed in last, so callers sign in as the trainer again before
 * trainer-only calls. The remaining helpers tap list rows, answer dialogs and check which screen
 * an intent targets.
 */
package kr.co.ixrerel.fitrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;
import java.util.function.Consumer;

import kr.co.ixrerel.fitrainer.api.HttpLoadTask;
import kr.co.ixrerel.fitrainer.datatype.PTInfoData;
import kr.co.ixrerel.fitrainer.util.SettingPreference;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Trainer-side fixtures: a trainer and members in PTs set up through the API, then the trainer
 * signed in from the launcher.
 */
public abstract class TrainerTestBase extends ServerTestBase {
	static final String TRAINER = "t@example.com";

	/** Signs in through the API only (no screen) and returns the user's id. */
	String as(String email) throws Exception {
		// Cookie and stored session are cleared first, so the login does not reuse the previous
		// account's session.
		signOut();
		Answer in = new Answer();
		api().login(email, PASSWORD, true, in);
		// The response code serves as the assertion message, so a refused login reports it.
		assertNull(await(in).msg, in.code);
		// The id comes from reading the now signed-in user back.
		return call(a -> api().retrieveUser(null, a)).getString("id");
	}

	void signOut() {
		HttpLoadTask.clearCookie();
		SettingPreference.clearSessionId();
	}

	/** result.data of a call that must succeed. */
	JSONObject call(Consumer<Answer> request) throws Exception {
		Answer a = new Answer();
		request.accept(a);
		assertNull(await(a).msg, a.code);
		// optJSONObject gives null when the result has no data object, so callers that only need
		// success can ignore the return.
		return a.data.getJSONObject("result").optJSONObject("data");
	}

	/** A PT of the trainer with a new member: PENDING, or ACTIVE once accepted. Returns its id. */
	String pt(String email, String nick, boolean accept) throws Exception {
		makeAccount(email, nick, false);
		// Signing in as the member yields the member's id for createPT.
		String member = as(email);
		as(TRAINER);
		String id = call(a -> api().createPT(member, a)).getString("id");
		if (accept) {
			// Acceptance must come from the member, so the session ends on the member when accept
			// is true and on the trainer otherwise.
			as(email);
			call(a -> api().acceptPT(id, a));
		}
		return id;
	}

	/** Gives a PT its program, sessions, dates and goal, as the trainer. */
	void setUpPT(String id, String category, int done, int total) throws Exception {
		as(TRAINER);
		PTInfoData p = new PTInfoData();
		p.id = id;
		// The category is created first, and the PT refers to it by the returned id.
		p.category = call(a -> api().createPTCategory(category, a)).getString("id");
		p.goal = "Strength";
		p.contractDate = new Date();
		// Expiry is 30 days after now; 30 times 86400000 is 2592000000, which exceeds the int
		// maximum of 2147483647, so the L keeps the product in long arithmetic.
		p.expirationDate = new Date(System.currentTimeMillis() + 30L * 86400000);
		p.sessionDone = done;
		p.sessionTotal = total;
		call(a -> api().updatePT(p, a));
	}

	/** Leaves the fixture session and opens the trainer home from the launcher. */
	MainTrainerActivity home() throws Exception {
		// The fixture helpers leave an API session, which is dropped so that the launcher sign-in
		// starts fresh.
		signOut();
		return open(MainTrainerActivity.class, signInFromStart(TRAINER));
	}

	/** The members tab's list once it holds count rows. */
	StickyListHeadersListView members(MainTrainerActivity home, int count) throws Exception {
		StickyListHeadersListView list = (StickyListHeadersListView) home.findViewById(R.id.main_trainer_list);
		waitFor(() -> list.getAdapter().getCount() == count);
		return list;
	}

	/** Taps a member row as the list reports it (after the recommend header); returns what opens. */
	Intent tapMember(MainTrainerActivity home, StickyListHeadersListView list, int position) throws Exception {
		ListView inner = list.getWrappedList();
		// Positions count from the first member row, so the wrapped list's header views are added
		// to reach the adapter position.
		int p = position + inner.getHeaderViewsCount();
		// Selecting and idling scrolls the row into view and lays it out, so it exists as a child
		// of the list.
		inner.setSelection(p);
		shadowOf(Looper.getMainLooper()).idle();
		// The child index is the position minus the first visible one, e.g. position 5 with first
		// visible 3 is child 2.
		inner.performItemClick(inner.getChildAt(p - inner.getFirstVisiblePosition()), p, inner.getItemIdAtPosition(p));
		return nextStarted(home);
	}

	/** Hands a child's result back to the activity that started it, as Android does. */
	void reply(Activity parent, Intent started, Activity child) {
		// The result code and intent are those the child set before finishing.
		shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** Answers OK in the dialog on screen. */
	static void confirm() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Fails if no dialog is showing, rather than clicking a dismissed one.
		assertTrue(d.isShowing());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	static void opens(Class<?> screen, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
