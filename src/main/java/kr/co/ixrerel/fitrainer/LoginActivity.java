/*
 * Handles the sign-in screen's buttons, and each button makes one APIWrapper request whose
 * callback runs on the UI thread. Both login paths record how the user signed in, in prefs
 * "login_type" and "login_name". They then share goToMain, which stores the parsed profile, sends
 * the push token and replaces the task with the right main screen. The loading indicator shown
 * before a login request is hidden first in both callback branches, so it never stays up after an
 * answer. Sign-up only opens SignupActivity, and password reset only sends one request.
 */
package kr.co.ixrerel.fitrainer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import kr.co.ixrerel.fitrainer.api.APIWrapper;
import kr.co.ixrerel.fitrainer.api.ResponseCallback;
import kr.co.ixrerel.fitrainer.datatype.ProfileData;
import kr.co.ixrerel.fitrainer.util.Constant;
import kr.co.ixrerel.fitrainer.util.SettingPreference;
import kr.co.ixrerel.fitrainer.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in screen: email login, Facebook login, sign-up and password reset. A login opens the main
 * screen of the user's grade in a fresh task.
 */
public class LoginActivity extends BaseActivity {

	private EditText editEmail;
	private EditText editPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		editEmail = (EditText) findViewById(R.id.login_email);
		editPassword = (EditText) findViewById(R.id.login_password);
	}

	public void onClickLogin(View view) {
		// The email is captured before the request, so the "login_name" saved later is the value
		// that was sent, even if the field is edited while waiting.
		final String email = editEmail.getText().toString();
		Util.showLoading(this);
		APIWrapper api = APIWrapper.getInstance(this);
		api.login(email, editPassword.getText().toString(), true, new ResponseCallback() {
			public void onError(int errorCode, String errorMsg) {
				Util.hideLoading(LoginActivity.this);
				showError(errorCode, errorMsg);
			}

			public void onDataReceived(JSONObject jsonResponse) {
				Util.hideLoading(LoginActivity.this);
				SettingPreference.setPreference("login_type", "email");
				SettingPreference.setPreference("login_name", email);
				goToMain(jsonResponse);
			}
		});
	}

	/**
	 * The token, the account's email and the Facebook user id are read from extras of this
	 * screen's intent ("fb_token", "email", "fb_user_id"). An unknown token (error 100) goes on
	 * to sign-up with the token and email.
	 */
	public void onClickFacebook(View view) {
		final Intent intent = getIntent();
		final String fbToken = intent.getStringExtra(Constant.EXTRA_FACEBOOK_TOKEN);
		Util.showLoading(this);
		APIWrapper api = APIWrapper.getInstance(this);
		// Only the token is sent. The email and Facebook user id are read from the intent again
		// when the callback runs.
		api.login(fbToken, new ResponseCallback() {
			public void onError(int errorCode, String errorMsg) {
				Util.hideLoading(LoginActivity.this);
				// SignupActivity opens on top of this screen, which stays beneath it, and no error
				// is shown.
				if (errorCode == Constant.ERROR_NOT_SIGNED_UP) {
					Intent signup = new Intent(LoginActivity.this, SignupActivity.class);
					signup.putExtra(Constant.EXTRA_EMAIL, intent.getStringExtra(Constant.EXTRA_EMAIL));
					signup.putExtra(Constant.EXTRA_FACEBOOK_TOKEN, fbToken);
					startActivity(signup);
				} else {
					showError(errorCode, errorMsg);
				}
			}

			public void onDataReceived(JSONObject jsonResponse) {
				Util.hideLoading(LoginActivity.this);
				SettingPreference.setPreference("login_type", "facebook");
				SettingPreference.setPreference("login_name", intent.getStringExtra(Constant.EXTRA_EMAIL));
				SettingPreference.setPreference(Util.KEY_FB_USER_ID, intent.getStringExtra(Util.KEY_FB_USER_ID));
				goToMain(jsonResponse);
			}
		});
	}

	public void onClickSignup(View view) {
		startActivity(new Intent(this, SignupActivity.class));
	}

	public void onClickForgotPassword(View view) {
		APIWrapper api = APIWrapper.getInstance(this);
		// The field's text is sent as typed, with no loading indicator. Whatever the server
		// rejects comes back through showError.
		api.resetPassword(editEmail.getText().toString(), new ResponseCallback() {
			public void onError(int errorCode, String errorMsg) {
				showError(errorCode, errorMsg);
			}

			public void onDataReceived(JSONObject jsonResponse) {
				Util.makeToast(LoginActivity.this, R.string.login_reset_password_sent, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Keeps the signed-in profile (prefs "profile", "uid", "is_trainer"), registers the push token
	 * as SignupActivity does, then opens the main screen of the user's grade.
	 */
	private void goToMain(JSONObject jsonResponse) {
		ProfileData profileData = ProfileData.createInstance();
		try {
			// If parsing fails, only the stack trace is printed, and the profile is still written
			// with whatever fields were filled.
			profileData.parseJson(jsonResponse.getJSONObject("result").getJSONObject("data"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		profileData.writeToPreference(this);
		SettingPreference.setPreference("uid", profileData.id);
		SettingPreference.setPreference("is_trainer", profileData.isTrainer);

		APIWrapper api = APIWrapper.getInstance(this);
		// Both results are ignored. If push registration in IntroActivity finishes later, it sends
		// the token itself, because a session then exists.
		api.createDevice(SettingPreference.getPreference("token"), SettingPreference.getPreferenceBoolean("use_push"), new ResponseCallback() {
			public void onError(int errorCode, String errorMsg) {
			}

			public void onDataReceived(JSONObject jsonResponse) {
			}
		});

		// Unlike IntroActivity.goToMain, no extras are passed on, so the main screen opens in its
		// default state.
		Intent intent = new Intent(this, profileData.isTrainer ? MainTrainerActivity.class : MainUserActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}
}
