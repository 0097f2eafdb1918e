/*
 * Helpers for member-side tests, built on ServerTestBase. Accounts are made through the API, and
 * the member signs in from the launcher. Other accounts act through as(), which swaps the stored
 * session and then puts it back. call() runs a request into an Answer, waits for it and returns
 * result.data. The view helpers read the shared home field, and press() and later() advance
 * Robolectric's main looper.
 */
package kr.co.ixrerel.fitrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kr.co.ixrerel.fitrainer.api.HttpLoadTask;
import kr.co.ixrerel.fitrainer.datatype.ProfData;
import kr.co.ixrerel.fitrainer.datatype.ProfileData;
import kr.co.ixrerel.fitrainer.util.SettingPreference;

import org.json.JSONArray;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Member-side fixtures: accounts, the member signed in from the launcher, requests as others. */
public abstract class MemberTestBase extends ServerTestBase {
	static final String MEMBER = "member@example.com";
	MainUserActivity home;
	String uid;

	interface Calls {
		void run() throws Exception;
	}

	@Before
	public void clearStatics() {
		// The instance is discarded, so the constructor runs only for its effect on shared state
		// before each test.
		new MyLocationManager(RuntimeEnvironment.getApplication());
	}

	/** An account as sign-up makes it: 30 years old, with the gender and an interest (or none). */
	void account(String email, String nick, boolean trainer, boolean man, String prof) throws Exception {
		// The caller's session is saved first and restored at the end, so whatever session the
		// sign-up calls leave stored is replaced.
		String own = SettingPreference.getSessionId();
		call(a -> api().createUser(email, PASSWORD, null, null, a));
		ProfileData p = profile(nick, trainer, yearsAgo(30));
		p.isMan = man;
		if (prof != null)
			p.prof1 = new ProfData(prof, null);
		call(a -> api().updateUser(p, a));
		restore(own);
	}

	/** Makes the member (interest prof1), signs in from the launcher and returns the home's intent. */
	Intent signIn() throws Exception {
		account(MEMBER, "Member", false, true, "prof1");
		Intent main = signInFromStart(MEMBER);
		// invite() reads uid, so it works only after signIn() has run.
		uid = SettingPreference.getPreference("uid");
		return main;
	}

	void invite(String trainer) throws Exception {
		as(trainer, () -> call(a -> api().createPT(uid, a)));
	}

	/** Id of the first PT of the account signed in. */
	String ptId() throws Exception {
		JSONArray pts = call(a -> api().searchPT(null, a));
		return pts.getJSONObject(0).getString("id");
	}

	/** Runs requests as another account, then gives the app its own session back. */
	void as(String email, Calls calls) throws Exception {
		String own = SettingPreference.getSessionId();
		// Clearing first makes the login go out with no app cookie or session, so the calls that
		// follow run as the other account.
		restore(null);
		call(a -> api().login(email, PASSWORD, false, a));
		calls.run();
		restore(own);
	}

	private static void restore(String session) {
		// Both the HTTP cookie and the stored session are reset; a null session clears the stored
		// id instead of writing one.
		HttpLoadTask.clearCookie();
		if (session == null)
			SettingPreference.clearSessionId();
		else
			SettingPreference.setPreference("connect.sid", session);
	}

	/** result.data of a request that must succeed. */
	@SuppressWarnings("unchecked")
	<T> T call(Consumer<Answer> request) throws Exception {
		Answer a = new Answer();
		request.accept(a);
		// The error code must be null; the server's msg becomes the failure message.
		assertNull(await(a).msg, a.code);
		// Unchecked: T is whatever the caller assigns to, such as JSONArray for searchPT, so a
		// wrong type fails with ClassCastException at the caller.
		return (T) a.data.getJSONObject("result").opt("data");
	}

	static void opens(Class<?> screen, Intent started) {
		assertEquals(screen.getName(), started.getComponent().getClassName());
	}

	String text(int id) {
		return ((TextView) home.findViewById(id)).getText().toString();
	}

	/**
	 * Depth-first walk that collects every view with the id, root included; a null root gives an
	 * empty list, so callers can pass a view that isn't there yet.
	 */
	static List<View> views(View root, int id) {
		List<View> found = new ArrayList<View>();
		if (root == null)
			return found;
		if (root.getId() == id)
			found.add(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				found.addAll(views(((ViewGroup) root).getChildAt(i), id));
		return found;
	}

	static void press(int which) {
		// Idling the main looper after the click runs the tasks the click posted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void later(long millis) {
		// Moves the main looper's clock forward and runs posts delayed up to millis.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
