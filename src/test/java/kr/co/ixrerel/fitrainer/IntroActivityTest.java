/*
 * Tests where the launcher sends a user: to login when there is no session or the server rejects
 * the one stored, and to the member or trainer home after signing in. The push test also checks
 * that the launcher starts MMSService and registers the device token again. deleteDevice reports
 * whether a token was registered, so it is used both to clear the token and to prove that it came
 * back.
 */
package kr.co.ixrerel.fitrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import kr.co.ixrerel.fitrainer.util.Constant;
import kr.co.ixrerel.fitrainer.util.SettingPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest extends ServerTestBase {

	@Test
	public void withoutASessionTheLauncherOpensLogin() throws Exception {
		// setup() runs create, start and resume, so the routing decision has been made before the
		// assertion.
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		assertEquals(LoginActivity.class.getName(), nextStarted(intro).getComponent().getClassName());
	}

	@Test
	public void aMemberSignsInToTheMemberHome() throws Exception {
		makeAccount("member@example.com", "Member", false);
		Intent home = signInFromStart("member@example.com");
		assertEquals(MainUserActivity.class.getName(), home.getComponent().getClassName());
		open(MainUserActivity.class, home);
	}

	@Test
	public void aTrainerSignsInToTheTrainerHome() throws Exception {
		makeAccount("trainer@example.com", "Trainer", true);
		Intent home = signInFromStart("trainer@example.com");
		assertEquals(MainTrainerActivity.class.getName(), home.getComponent().getClassName());
		open(MainTrainerActivity.class, home);
	}

	private boolean deviceRemoved(String token) throws Exception {
		Answer a = new Answer();
		api().deleteDevice(token, a);
		// True only if the server held the token and removed it.
		return await(a).data.getJSONObject("result").getJSONObject("data").getBoolean("removed");
	}

	/** A push's intent: the launcher hands "screen" on and sends the push token again. */
	@Test
	public void aSignedInStartHandsOnTheScreenAndTheToken() throws Exception {
		makeAccount("member@example.com", "Member", false);
		signInFromStart("member@example.com");
		String token = SettingPreference.getPreference("token");
		// Removes the registration made at sign-in, polling until it succeeds, so the later check
		// can only see the launcher's own registration.
		waitFor(() -> deviceRemoved(token));

		Intent push = new Intent(RuntimeEnvironment.getApplication(), IntroActivity.class).putExtra("screen", Constant.SCREEN_FITNESS);
		IntroActivity intro = open(IntroActivity.class, push);
		assertEquals(MMSService.class.getName(), shadowOf(intro).getNextStartedService().getComponent().getClassName());
		Intent home = nextStarted(intro);
		assertEquals(MainUserActivity.class.getName(), home.getComponent().getClassName());
		// The screen extra is passed to the member home unchanged.
		assertEquals(Constant.SCREEN_FITNESS, home.getStringExtra("screen"));
		// The token can be removed again, which proves the launcher registered it anew.
		waitFor(() -> deviceRemoved(token));
	}

	@Test
	public void aSessionTheServerNoLongerKnowsStartsAtLogin() throws Exception {
		// A session id the server never issued.
		SettingPreference.setPreference("connect.sid", "expired");
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		assertEquals(LoginActivity.class.getName(), nextStarted(intro).getComponent().getClassName());
		// The rejected id is also cleared from preferences.
		assertNull(SettingPreference.getSessionId());
	}
}
