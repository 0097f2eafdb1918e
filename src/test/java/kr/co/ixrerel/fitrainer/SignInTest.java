/*
 * Sign-in tests start from IntroActivity, which sends a signed-out user to LoginActivity, then
 * press the login screen's buttons and check the toast, the next started screen and the stored
 * session. toast() waits for any toast, so a test that expects two resets ShadowToast between
 * them. The Facebook login is driven only through the extras that the login screen reads.
 */
package kr.co.ixrerel.fitrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import kr.co.ixrerel.fitrainer.api.HttpLoadTask;
import kr.co.ixrerel.fitrainer.util.Constant;
import kr.co.ixrerel.fitrainer.util.SettingPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends ServerTestBase {

	private LoginActivity loginFromStart() throws Exception {
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		// The launcher starts the login screen because no session is stored.
		return open(LoginActivity.class, nextStarted(intro));
	}

	private String toast() throws Exception {
		// The toast follows the server's answer, so it is waited for.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void aWrongPasswordShowsTheServersMessageAndStaysOnLogin() throws Exception {
		makeAccount("member@example.com", "Member", false);
		LoginActivity login = loginFromStart();
		((EditText) login.findViewById(R.id.login_email)).setText("member@example.com");
		((EditText) login.findViewById(R.id.login_password)).setText("wrong");
		login.findViewById(R.id.login_button).performClick();
		// The toast shows the server's own error text.
		assertEquals("The password is wrong.", toast());
		assertNull(shadowOf(login).getNextStartedActivity());
		// A failed sign-in stores no session.
		assertNull(SettingPreference.getSessionId());
	}

	/**
	 * Facebook's SDK stands outside: its login result (token, email, user id) comes in the login
	 * screen's extras. An unknown token signs up with both; the same token then signs in.
	 */
	@Test
	public void anUnknownFacebookTokenSignsUpAndThenSignsIn() throws Exception {
		// The same intent, with the token and email added, serves both the first and the second
		// Facebook login.
		Intent fb = nextStarted(Robolectric.buildActivity(IntroActivity.class).setup().get());
		fb.putExtra(Constant.EXTRA_FACEBOOK_TOKEN, "fb-token-1").putExtra(Constant.EXTRA_EMAIL, "fb@example.com");
		LoginActivity login = open(LoginActivity.class, fb);
		login.findViewById(R.id.login_facebook).performClick();
		// The server does not know the token, so the app goes on to sign-up with the email and the
		// token passed along.
		Intent toSignup = nextStarted(login);
		assertEquals(SignupActivity.class.getName(), toSignup.getComponent().getClassName());
		assertEquals("fb@example.com", toSignup.getStringExtra(Constant.EXTRA_EMAIL));
		assertEquals("fb-token-1", toSignup.getStringExtra(Constant.EXTRA_FACEBOOK_TOKEN));

		SignupActivity signup = open(SignupActivity.class, toSignup);
		assertEquals("fb@example.com", ((EditText) signup.findViewById(R.id.signup_email)).getText().toString());
		((EditText) signup.findViewById(R.id.signup_password)).setText("secret1");
		// Saving the sign-up form leads on to the profile step.
		signup.findViewById(R.id.titlebar_right_text).performClick();
		assertEquals(SignupProfileActivity.class.getName(), nextStarted(signup).getComponent().getClassName());

		HttpLoadTask.clearCookie();
		// Signing out makes the second press a fresh sign-in with the now known token.
		SettingPreference.clearSessionId();
		login = open(LoginActivity.class, fb);
		login.findViewById(R.id.login_facebook).performClick();
		assertEquals(MainUserActivity.class.getName(), nextStarted(login).getComponent().getClassName());
		// A Facebook sign-in is recorded as the login type.
		assertEquals("facebook", SettingPreference.getPreference("login_type"));
	}

	@Test
	public void signUpAndForgotPasswordButtons() throws Exception {
		makeAccount("member@example.com", "Member", false);
		LoginActivity login = loginFromStart();
		login.findViewById(R.id.login_signup).performClick();
		// The sign-up button starts its screen at once, so no wait is needed.
		assertEquals(SignupActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

		((EditText) login.findViewById(R.id.login_email)).setText("member@example.com");
		login.findViewById(R.id.login_forgot_password).performClick();
		assertEquals(login.getString(R.string.login_reset_password_sent), toast());
		// Without the reset, toast() would return the first message again.
		ShadowToast.reset();
		((EditText) login.findViewById(R.id.login_email)).setText("nobody@example.com");
		login.findViewById(R.id.login_forgot_password).performClick();
		// An unknown email gets the server's message.
		assertEquals("No account uses this email.", toast());
	}

	@Test
	public void anExpiredSessionOnTheMemberHomeGoesBackToLogin() throws Exception {
		makeAccount("member@example.com", "Member", false);
		Intent home = signInFromStart("member@example.com");
		// The server no longer knows the session the app keeps.
		SettingPreference.setPreference("connect.sid", "expired");
		// With the cookie cleared, the app can only send the stale stored value.
		HttpLoadTask.clearCookie();
		MainUserActivity main = open(MainUserActivity.class, home);
		assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
		// The expired answer clears the stored session before the screen returns to login.
		assertNull(SettingPreference.getSessionId());
		assertEquals(main.getString(R.string.error_expired), toast());
	}
}
