/*
 * Picks the screen the app opens on. It first starts the MMS service and begins push registration
 * in the background. Without a saved session it sends the user to sign in. With a session it
 * reloads the profile and opens the main screen for the user's grade. The profile request and push
 * registration run at the same time, and each reads the session from SettingPreference on its own.
 * Every path ends with this activity finishing, so Back never returns to it.
 */
package kr.co.ixrerel.fitrainer;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.net.HttpURLConnection;

import kr.co.ixrerel.fitrainer.api.APIWrapper;
import kr.co.ixrerel.fitrainer.api.HttpLoadTask;
import kr.co.ixrerel.fitrainer.api.ResponseCallback;
import kr.co.ixrerel.fitrainer.datatype.ProfileData;
import kr.co.ixrerel.fitrainer.util.SettingPreference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher, and the screen a push notification opens. It starts the MMS service and registers for
 * push, then opens LoginActivity without a session, or the main screen of the user's grade with
 * one. The main screen gets this intent's extras ("screen" from a push, "dietray_alarm", "date").
 */
public class IntroActivity extends BaseActivity {

	/**
	 * GCM sender id (the server project's number).
	 */
	private static final String SENDER_ID = "000000000000";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro);

		// BaseActivity.onCreate has already set up SettingPreference, SQLHelper and the image
		// loader.
		startService(new Intent(this, MMSService.class));
		// Registration runs even without a session, so the "token" pref is ready for
		// LoginActivity.goToMain to send after sign-in.
		registerPush();

		if (SettingPreference.getSessionId() == null) {
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			// This return stops the profile request below from being sent when there is no
			// session.
			return;
		}

		// APIWrapper keeps the context of its first caller, which is usually this screen, so it
		// gets the application context rather than this short-lived activity.
		APIWrapper api = APIWrapper.getInstance(getApplicationContext());
		// The intro layout stays on screen until this answer arrives, because the answer decides
		// which main screen opens.
		api.retrieveUser(null, new ResponseCallback() {
			@Override
			public void onError(int errorCode, String errorMsg) {
				// 403: the session has expired, so it is dropped and the user signs in again.
				if (errorCode == HttpURLConnection.HTTP_FORBIDDEN) {
					HttpLoadTask.clearCookie();
					SettingPreference.clearSessionId();
					startActivity(new Intent(IntroActivity.this, LoginActivity.class));
					finish();
				} else {
					showError(errorCode, errorMsg);
					// For any other failure the user still gets in, using the grade cached in pref
					// "is_trainer" by the last successful load.
					goToMain(SettingPreference.getPreferenceBoolean("is_trainer"));
				}
			}

			@Override
			public void onDataReceived(JSONObject jsonResponse) {
				ProfileData profileData = ProfileData.createInstance();
				try {
					profileData.parseJson(jsonResponse.getJSONObject("result").getJSONObject("data"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				profileData.writeToPreference(IntroActivity.this);
				SettingPreference.setPreference("uid", profileData.id);
				SettingPreference.setPreference("is_trainer", profileData.isTrainer);
				goToMain(profileData.isTrainer);
			}
		});
	}

	private void goToMain(boolean isTrainer) {
		Intent intent = new Intent(this, isTrainer ? MainTrainerActivity.class : MainUserActivity.class);
		// Copies every extra of the launching intent, so a push's "screen" or MMSReceiver's
		// Constant.SCREEN_PHYSICAL reaches the main screen unchanged.
		intent.putExtras(getIntent());
		// CLEAR_TASK with NEW_TASK removes this screen and any older ones from the task, so Back
		// from the main screen leaves the app.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	/**
	 * register blocks on the network, so it runs off the UI thread. The id is kept in pref
	 * "token" and, with a session, sent to the server as SignupActivity does after its login.
	 */
	private void registerPush() {
		final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
		// Runs on the thread pool rather than the default serial executor, so this blocking call
		// cannot hold up other AsyncTasks queued behind it.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					return gcm.register(SENDER_ID);
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(String token) {
				if (token == null)
					return;
				SettingPreference.setPreference("token", token);
				// The session is checked again here because registration may finish after sign-in.
				// If there is still no session, LoginActivity sends the token after its login
				// instead.
				if (SettingPreference.getSessionId() != null) {
					APIWrapper api = APIWrapper.getInstance(getApplicationContext());
					// Both outcomes are ignored, because the next launch registers and sends the
					// token again.
					api.createDevice(token, SettingPreference.getPreferenceBoolean("use_push"), new ResponseCallback() {
						public void onError(int errorCode, String errorMsg) {
						}

						public void onDataReceived(JSONObject jsonResponse) {
						}
					});
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
