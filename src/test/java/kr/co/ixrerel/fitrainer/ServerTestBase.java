/*
 * Base for tests that run the app against an in-process Backend. Each test gets a fresh server on
 * a free port, the app is pointed at it through a system property, and static singletons and flags
 * are reset so that no state carries over between tests. Answers reach the app through the main
 * looper, which runs only when idled, so every waiting helper goes through waitFor, which idles it
 * in a loop. makeAccount prepares accounts through the API and then signs out, so a test can sign
 * in through the screens with signInFromStart.
 */
package kr.co.ixrerel.fitrainer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalTime;
import java.util.Set;
import java.util.concurrent.Callable;

import android.support.v4.content.LocalBroadcastManager;

import com.nostra13.universalimageloader.core.ImageLoader;

import backend.Backend;
import kr.co.ixrerel.fitrainer.api.APIWrapper;
import kr.co.ixrerel.fitrainer.api.HttpLoadTask;
import kr.co.ixrerel.fitrainer.api.ResponseCallback;
import kr.co.ixrerel.fitrainer.datatype.ProfileData;
import kr.co.ixrerel.fitrainer.datatype.WeightCategories;
import kr.co.ixrerel.fitrainer.util.SettingPreference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the server replacement on a free loopback port for each test, points the app at it,
 * and clears what the app keeps in static fields between tests.
 */
public abstract class ServerTestBase {
	protected Backend server;
	protected String baseUrl;

	/**
	 * Tests compare the day that the test, the app and the server each take from the clock, so none
	 * starts in the last minute of a day: it waits for the next day instead.
	 */
	protected ServerTestBase() {
		// Milliseconds left until the end of the day; at 23:59:30 this is about 30000, so the
		// constructor sleeps about 31000 ms and starts after midnight.
		long left = Duration.between(LocalTime.now(), LocalTime.MAX).toMillis();
		if (left < 60000) {
			try {
				Thread.sleep(left + 1000);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the server choose a free port; start() returns the one it took.
		server = new Backend(0);
		baseUrl = "http://127.0.0.1:" + server.start() + "/";
		// Tests read baseUrl; the app is pointed at the same address through this property.
		System.setProperty("fitrainer.base_url", baseUrl);
		Field f = APIWrapper.class.getDeclaredField("mInstance");
		f.setAccessible(true);
		// Clearing the APIWrapper singleton makes the next api() call build a new one instead of
		// reusing the previous test's.
		f.set(null, null);
		HttpLoadTask.clearCookie();
		// The settings instance is made again for the application of this test.
		SettingPreference.createInstance(RuntimeEnvironment.getApplication());
		// what a new process of the app starts without
		f = LocalBroadcastManager.class.getDeclaredField("mInstance");
		f.setAccessible(true);
		f.set(null, null);
		// The image loader is torn down if an earlier test set it up, so the app initializes it
		// again.
		if (ImageLoader.getInstance().isInited())
			ImageLoader.getInstance().destroy();
		// The cached profile and weight categories would otherwise carry over from the last test.
		ProfileData.instance = null;
		WeightCategories.destroyInstance();
		MainUserActivity.isRefreshRequired = false;
		MainTrainerActivity.isRefreshRequired = false;
	}

	@After
	public void stopServer() {
		// requests of this test's screens must not answer into the next test
		HttpLoadTask.cancelAllRequests();
		// Stopped after the cancel, so cancelled requests do not meet a missing server first.
		server.stop();
		System.clearProperty("fitrainer.base_url");
	}

	protected APIWrapper api() {
		return APIWrapper.getInstance(RuntimeEnvironment.getApplication());
	}

	/** Runs the main looper until the condition holds, for at most 15 seconds. */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		// The limit is 15 seconds of real time; past it the assertion fails with "timed out".
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			// The short sleep gives the server's and the app's background threads time to answer.
			Thread.sleep(5);
		}
		// One more idle runs work that was posted just as the condition came true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until no request of the app is left running. */
	protected void settle() throws Exception {
		// HttpLoadTask keeps its running requests in a private static set, read here under the
		// set's own lock.
		Field f = HttpLoadTask.class.getDeclaredField("runningTasks");
		f.setAccessible(true);
		Set<?> tasks = (Set<?>) f.get(null);
		// Runs pending work first, so requests it starts are in the set before the check.
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> {
			synchronized (tasks) {
				return tasks.isEmpty();
			}
		});
	}

	/** Runs the main looper for ms milliseconds of real time, for answers that come late. */
	protected void idleFor(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		// The condition only watches the clock, so the looper keeps idling until the time has
		// passed.
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/** Callback that keeps the one answer it gets. */
	public static class Answer extends ResponseCallback {
		/**
		 * Success fills data, an error fills code and msg; code stays null on success, and calls
		 * counts both kinds of answer.
		 */
		public JSONObject data;
		public Integer code;
		public String msg;
		public int calls;

		@Override
		public void onDataReceived(JSONObject response) {
			data = response;
			calls++;
		}

		@Override
		public void onError(int errorCode, String errorMsg) {
			code = errorCode;
			msg = errorMsg;
			calls++;
		}
	}

	protected Answer await(Answer a) throws Exception {
		// Returns once either callback has run at least once.
		waitFor(() -> a.calls > 0);
		return a;
	}

	public static final String PASSWORD = "secret";

	/** A profile as sign-up fills it: a man of 175 cm and 70 kg, little active. */
	protected static ProfileData profile(String nick, boolean trainer, java.util.Date birthday) {
		ProfileData p = new ProfileData();
		p.name = nick;
		p.isTrainer = trainer;
		p.isMan = true;
		p.height = 175;
		p.weight = 70;
		// Activity factor 1.2, the low-activity level that the profile's doc comment names.
		p.activity = 1.2f;
		p.birthday = birthday;
		return p;
	}

	/** The date n years before now. */
	protected static java.util.Date yearsAgo(int n) {
		java.util.Calendar c = java.util.Calendar.getInstance();
		// Moves back n years from the current moment, keeping the time of day.
		c.add(java.util.Calendar.YEAR, -n);
		return c.getTime();
	}

	/** Makes an account on the server, a trainer or a member named nick, and signs out again. */
	protected void makeAccount(String email, String nick, boolean trainer) throws Exception {
		Answer created = new Answer();
		api().createUser(email, PASSWORD, null, null, created);
		assertTrue(await(created).code == null);
		// Born on 1 January 1990; GregorianCalendar counts months from 0.
		ProfileData p = profile(nick, trainer, new java.util.GregorianCalendar(1990, 0, 1).getTime());
		Answer updated = new Answer();
		api().updateUser(p, updated);
		assertTrue(await(updated).code == null);
		Answer out = new Answer();
		api().logout(out);
		await(out);
		// Both the cookie and the stored session are cleared, so the app starts signed out.
		HttpLoadTask.clearCookie();
		SettingPreference.clearSessionId();
	}

	/**
	 * Starts the launcher, signs in on the login screen as a user does, and returns the intent of
	 * the main screen that the app opens.
	 */
	protected Intent signInFromStart(String email) throws Exception {
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		// With no session, the launcher starts the login screen.
		Intent toLogin = nextStarted(intro);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		((EditText) login.findViewById(R.id.login_email)).setText(email);
		((EditText) login.findViewById(R.id.login_password)).setText(PASSWORD);
		login.findViewById(R.id.login_button).performClick();
		// Waits for the main screen that a successful sign-in starts; a failed sign-in times out
		// here.
		return nextStarted(login);
	}

	/** Waits for the next activity that a screen starts and returns its intent. */
	protected Intent nextStarted(Activity from) throws Exception {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		return shadowOf(from).getNextStartedActivity();
	}

	protected <T extends Activity> T open(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start and resume and makes it visible.
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
