package kr.co.ixrerel.fitrainer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import backend.Backend;
import kr.co.ixrerel.fitrainer.api.APIWrapper;
import kr.co.ixrerel.fitrainer.api.HttpLoadTask;
import kr.co.ixrerel.fitrainer.api.ResponseCallback;
import kr.co.ixrerel.fitrainer.util.SettingPreference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the server replacement on a free loopback port for each test, points the app at it,
 * and clears what the app keeps in static fields between tests.
 */
public abstract class ServerTestBase {
	protected Backend server;
	protected String baseUrl;

	@Before
	public void startServer() throws Exception {
		server = new Backend(0);
		baseUrl = "http://127.0.0.1:" + server.start() + "/";
		System.setProperty("fitrainer.base_url", baseUrl);
		Field f = APIWrapper.class.getDeclaredField("mInstance");
		f.setAccessible(true);
		f.set(null, null);
		HttpLoadTask.clearCookie();
		SettingPreference.createInstance(RuntimeEnvironment.getApplication());
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("fitrainer.base_url");
	}

	protected APIWrapper api() {
		return APIWrapper.getInstance(RuntimeEnvironment.getApplication());
	}

	/** Runs the main looper until the condition holds, for at most 15 seconds. */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Callback that keeps the one answer it gets. */
	public static class Answer extends ResponseCallback {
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
		waitFor(() -> a.calls > 0);
		return a;
	}
}
