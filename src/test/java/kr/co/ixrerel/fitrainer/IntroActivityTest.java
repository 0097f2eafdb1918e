package kr.co.ixrerel.fitrainer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest extends ServerTestBase {

	@Test
	public void withoutASessionTheLauncherOpensLogin() throws Exception {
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
}
