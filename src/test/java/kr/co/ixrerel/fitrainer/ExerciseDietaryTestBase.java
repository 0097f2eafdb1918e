/*
 * Test helpers for the aerobics and dietary search tests, built on the account, sign-in, open and
 * await steps they inherit. A test either calls home() to reach the member's home once the daily
 * kcal is known, or calls invite() and then accept() to set up a trainer–member PT before opening
 * memberToday(). The member field is set only by invite(), so memberToday() must run after it.
 * pick(), tapFooter() and reply() drive a search screen's list and pass a child screen's result
 * back to the screen that started it.
 */
package kr.co.ixrerel.fitrainer;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import kr.co.ixrerel.fitrainer.api.HttpLoadTask;
import kr.co.ixrerel.fitrainer.datatype.UserData;
import kr.co.ixrerel.fitrainer.util.SQLHelper;
import kr.co.ixrerel.fitrainer.util.SettingPreference;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Members and trainers for AerobicsTest and DietaryTest, and the steps both search screens share. */
public abstract class ExerciseDietaryTestBase extends ServerTestBase {
	static final String MEMBER = "m@example.com";
	static final String TRAINER = "t@example.com";

	/**
	 * The member's server id, set by invite() and sent by memberToday() as the userid extra; it
	 * stays null until invite() runs.
	 */
	String member;

	/**
	 * UserData keeps weight and recommended kcal in static fields that outlive a test, so they go
	 * back to 0 here; otherwise home()'s wait could pass on a value left by an earlier test.
	 * SQLHelper is rebuilt against this test's application.
	 */
	@Before
	public void clearStatics() {
		UserData.weight = 0;
		UserData.recommendedCalorie = 0;
		SQLHelper.createInstance(RuntimeEnvironment.getApplication());
	}

	/**
	 * The member (70 kg, born 30 years ago) signs in from the launcher and waits for today's page
	 * to work out their weight and daily kcal.
	 */
	MainUserActivity home() throws Exception {
		makeAccount(MEMBER, "Member", false);
		Intent main = signInFromStart(MEMBER);
		Answer a = new Answer();
		api().updateUser(profile("Member", false, yearsAgo(30)), a);
		// A null msg is taken as success here and in every API step below.
		assertNull(await(a).msg);
		MainUserActivity home = open(MainUserActivity.class, main);
		// Blocks until the page has written a positive kcal into UserData; after the reset in
		// clearStatics this can only be a fresh value.
		waitFor(() -> UserData.recommendedCalorie > 0);
		return home;
	}

	/** The trainer invites a new member through the API; the PT stays PENDING. Returns its id. */
	String invite() throws Exception {
		makeAccount(MEMBER, "Member", false);
		makeAccount(TRAINER, "Trainer", true);
		member = signInByApi(MEMBER);
		// The trainer signs in second, so the session cookie is the trainer's when createPT runs.
		signInByApi(TRAINER);
		Answer pt = new Answer();
		api().createPT(member, pt);
		// The PT id is read from result.data.id of the JSON answer.
		return await(pt).data.getJSONObject("result").getJSONObject("data").getString("id");
	}

	void accept(String ptId) throws Exception {
		// Switches the session back to the member, who accepts the PT the trainer created.
		signInByApi(MEMBER);
		Answer a = new Answer();
		api().acceptPT(ptId, a);
		assertNull(await(a).msg);
	}

	/** The trainer's page of a member's day, opened as the member list opens it. */
	Activity memberToday(String ptId) {
		return open(MainTrainerUserTodayActivity.class, new Intent().putExtra("id", ptId).putExtra("userid", member).putExtra("username", "Member"));
	}

	void signOut() {
		// Both the HTTP cookie and the stored session id are dropped, so later requests carry no
		// session.
		HttpLoadTask.clearCookie();
		SettingPreference.clearSessionId();
	}

	String signInByApi(String email) throws Exception {
		// The old cookie is cleared first, so the login answer sets this user's session and not
		// the session of whoever signed in before.
		HttpLoadTask.clearCookie();
		Answer in = new Answer();
		api().login(email, PASSWORD, false, in);
		assertNull(await(in).msg);
		return in.data.getJSONObject("result").getJSONObject("data").getString("id");
	}

	/** Types q into a search screen, waits for the one result and taps it. */
	Intent pick(Activity search, String q) throws Exception {
		ListView list = (ListView) search.findViewById(R.id.list);
		((EditText) search.findViewById(R.id.search_edit)).setText(q);
		// A count of 2 is the one result plus the footer row that tapFooter relies on. The title
		// check keeps a stale answer from passing the wait, and because the title is lowercased
		// before contains(), q must be given in lower case.
		waitFor(() -> list.getAdapter().getCount() == 2 && ((TextView) list.getAdapter().getView(0, null, list)
				.findViewById(R.id.detail_title)).getText().toString().toLowerCase().contains(q));
		// Position 0 is the single result; the view and id are passed as null and 0.
		list.performItemClick(null, 0, 0);
		return nextStarted(search);
	}

	/** Taps the add-manually button below the results of a search screen. */
	Intent tapFooter(Activity search) throws Exception {
		ListView list = (ListView) search.findViewById(R.id.list);
		// The footer is added once the list is ready, so its presence is awaited before the last
		// adapter row is used.
		waitFor(() -> list.getFooterViewsCount() == 1);
		((ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)).getChildAt(0).performClick();
		return nextStarted(search);
	}

	/** Hands a child's result back to the activity that started it, as Android does. */
	void reply(Activity parent, Intent started, Activity child) {
		// started must be the intent the parent launched, because that intent is how the parent's
		// pending request, and so its request code, is matched.
		shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}
}
