/*
 * Tests drive the app's GCM receiver by broadcasting RECEIVE intents that carry a JSON msg extra,
 * then read the posted notifications from the shadow NotificationManager. Each test first makes a
 * member and signs in, since a signed-out app shows nothing. The settings use_push and use_contact
 * decide which messages notify, and a tapped notification is followed through the launcher to the
 * screen named in the payload. The last test reads the server's private devices map to see the
 * launcher's token registered and then removed.
 */
package kr.co.ixrerel.fitrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import kr.co.ixrerel.fitrainer.api.HttpLoadTask;
import kr.co.ixrerel.fitrainer.util.SettingPreference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * GCM messages arriving as the system broadcasts them, the notification they post and the screen
 * it opens; and the push token the launcher keeps, registered on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends ServerTestBase {
	static final String MEMBER = "pushed@example.com";
	/**
	 * CONTACT names the CONTACT screen in its payload, which use_contact governs; NEWS has only an
	 * alert and no payload.
	 */
	static final String CONTACT = "{\"alert\":\"New message\",\"payload\":{\"screen\":\"CONTACT\"}}", NEWS = "{\"alert\":\"News\"}";
	/**
	 * Set anew before each test by takeApp.
	 */
	Application app;

	@Before
	public void takeApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
	}

	List<Notification> notifications() {
		// Everything posted since the test began, so the count only grows.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** Broadcasts a GCM message; returns how many notifications are posted so far. */
	int deliver(Intent message) {
		app.sendBroadcast(message);
		// a second passes: each notification's id is the time it was posted
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The returned count is cumulative: a second shown message returns 2, and a dropped one
		// returns the same number as before.
		return notifications().size();
	}

	static Intent message(String msg) {
		// The GCM receive action; the JSON travels in the msg extra.
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", msg);
	}

	@Test
	public void aPushOpensTheScreenItNames() throws Exception {
		makeAccount(MEMBER, "Member", false);
		signInFromStart(MEMBER);
		SettingPreference.setPreference("use_push", true);
		SettingPreference.setPreference("use_sound", true);
		// With use_push on, a message with an alert and a PHYSICAL screen posts one notification
		// whose text is the alert.
		assertEquals(1, deliver(message("{\"alert\":\"Time to weigh in\",\"payload\":{\"screen\":\"PHYSICAL\"}}")));
		Notification n = notifications().get(0);
		assertEquals("Time to weigh in", n.extras.getString(Notification.EXTRA_TEXT));
		// A shown push marks both home screens for a refresh.
		assertTrue(MainUserActivity.isRefreshRequired);
		assertTrue(MainTrainerActivity.isRefreshRequired);

		// The tap first opens IntroActivity, which passes the screen name to MainUserActivity,
		// which then opens PhysicalActivity with from set to MMS.
		n.contentIntent.send();
		Intent tapped = shadowOf(app).getNextStartedActivity();
		assertEquals(IntroActivity.class.getName(), tapped.getComponent().getClassName());
		Intent main = nextStarted(open(IntroActivity.class, tapped));
		assertEquals(MainUserActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("PHYSICAL", main.getStringExtra("screen"));
		Intent body = nextStarted(open(MainUserActivity.class, main));
		assertEquals(PhysicalActivity.class.getName(), body.getComponent().getClassName());
		assertEquals("MMS", body.getStringExtra("from"));
	}

	@Test
	public void theSwitchesAndTheSessionDecideWhetherAPushShows() throws Exception {
		makeAccount(MEMBER, "Member", false);
		signInFromStart(MEMBER);
		// messages to the member go by use_contact, all others by use_push
		SettingPreference.setPreference("use_push", true);
		// use_contact is not switched on yet, so the CONTACT message posts nothing and the count
		// stays 0.
		assertEquals(0, deliver(message(CONTACT)));
		// a push not shown asks for no refresh either
		assertFalse(MainUserActivity.isRefreshRequired);
		assertEquals(1, deliver(message(NEWS)));
		// NEWS has no payload, so the intent behind the notification carries no screen extra.
		assertFalse(shadowOf(notifications().get(0).contentIntent).getSavedIntent().hasExtra("screen"));
		SettingPreference.setPreference("use_push", false);
		SettingPreference.setPreference("use_contact", true);
		// With use_push off, NEWS is dropped and the count stays 1; with use_contact on, CONTACT
		// then brings it to 2.
		assertEquals(1, deliver(message(NEWS)));
		assertEquals(2, deliver(message(CONTACT)));

		// no alert, not a message, signed out: nothing
		SettingPreference.setPreference("use_push", true);
		// A payload without an alert posts nothing.
		assertEquals(2, deliver(message("{\"payload\":{\"screen\":\"FITNESS\"}}")));
		// A deleted_messages type is not an ordinary message, so it posts nothing even though it
		// has an alert.
		assertEquals(2, deliver(message(NEWS).putExtra("message_type", "deleted_messages")));
		HttpLoadTask.clearCookie();
		SettingPreference.clearSessionId();
		// Once the cookie and the stored session are gone, even a NEWS message with use_push on is
		// dropped.
		assertEquals(2, deliver(message(NEWS)));
	}

	@SuppressWarnings("unchecked")
	Map<String, JSONObject> devices() throws Exception {
		// Backend keeps its registered devices in a private field, a map from push token to the
		// JSON the app sent.
		Field f = server.getClass().getDeclaredField("devices");
		f.setAccessible(true);
		return (Map<String, JSONObject>) f.get(server);
	}

	@Test
	public void theLauncherTokenReachesTheServerAndDeleteDeviceRemovesIt() throws Exception {
		makeAccount(MEMBER, "Member", false);
		signInFromStart(MEMBER);
		String token = SettingPreference.getPreference("token");
		assertNotNull(token);
		// launched again, signed in, with pushes now wanted
		SettingPreference.setPreference("use_push", true);
		// A new launch, while signed in, registers the stored token again, now with use_push on.
		open(IntroActivity.class, new Intent());
		// The registration is asynchronous; notice turns true because use_push is now on.
		waitFor(() -> devices().containsKey(token) && devices().get(token).optBoolean("notice"));
		assertEquals(SettingPreference.getPreference("uid"), devices().get(token).getString("uid"));

		Answer gone = new Answer();
		api().deleteDevice(token, gone);
		// A null error code means the server accepted the delete.
		assertEquals(null, await(gone).code);
		assertFalse(devices().containsKey(token));
	}
}
