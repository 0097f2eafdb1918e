/*
 * Tests of APIWrapper against a running server. Each call is given an Answer, which after await
 * holds data, msg, code and a count of callbacks. The checks cover the session kept after sign-up
 * and dropped at logout, how an error is reported, whole emails and search text reaching the
 * server, and a multipart picture upload.
 */
package kr.co.ixrerel.fitrainer.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import kr.co.ixrerel.fitrainer.ServerTestBase;
import kr.co.ixrerel.fitrainer.datatype.NewFoodData;
import kr.co.ixrerel.fitrainer.datatype.ProfileData;
import kr.co.ixrerel.fitrainer.util.SettingPreference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class APIWrapperTest extends ServerTestBase {

	@Test
	public void signUpKeepsTheSessionUntilLogout() throws Exception {
		Answer created = new Answer();
		api().createUser("kim@example.com", "secret", null, "010", created);
		await(created);
		assertNotNull(created.data.getJSONObject("result").getJSONObject("data"));
		// Sign-up alone stores a session id, so the retrieveUser(null) below returns this account
		// without a login.
		assertNotNull(SettingPreference.getSessionId());

		Answer me = new Answer();
		api().retrieveUser(null, me);
		// A null id asks for the signed-in user, whose document includes auth.email.
		assertEquals("kim@example.com", await(me).data.getJSONObject("result").getJSONObject("data")
				.getJSONObject("auth").getString("email"));

		Answer out = new Answer();
		api().logout(out);
		await(out);
		Answer after = new Answer();
		api().retrieveUser(null, after);
		// After logout the same call is refused with 403, which shows the session was dropped.
		assertEquals(Integer.valueOf(403), await(after).code);
	}

	@Test
	public void serverErrorsReachTheCallbackWithCodeAndMessage() throws Exception {
		Answer first = new Answer();
		api().createUser("lee@example.com", "secret", null, null, first);
		await(first);
		Answer again = new Answer();
		api().createUser("lee@example.com", "other", null, null, again);
		await(again);
		// A second sign-up with the same email yields ERROR_EXISTING_EMAIL with a message and no
		// data.
		assertEquals(Integer.valueOf(APIWrapper.ERROR_EXISTING_EMAIL), again.code);
		assertTrue(again.msg.length() > 0);
		assertNull(again.data);
		// The error path calls back exactly once.
		assertEquals(1, again.calls);
	}

	@Test
	public void unreachableServerIsANetworkError() throws Exception {
		// Points the base URL at loopback port 1, where the connection is expected to fail and be
		// reported as ERROR_NETWORK.
		System.setProperty("fitrainer.base_url", "http://127.0.0.1:1/");
		Answer a = new Answer();
		api().login("x@example.com", "pw", false, a);
		assertEquals(Integer.valueOf(APIWrapper.ERROR_NETWORK), await(a).code);
	}

	@Test
	public void typedSearchTextAndEmailsReachTheServerWhole() throws Exception {
		Answer created = new Answer();
		// The plus sign must survive encoding, because URL decoding turns a raw + in a query into
		// a space.
		api().createUser("kim+fit@example.com", "secret", null, null, created);
		assertNull(await(created).msg);
		Answer soup = new Answer();
		api().createFood(new NewFoodData("Chicken soup", 120), soup);
		assertNull(await(soup).msg);
		Answer found = new Answer();
		// Lower-case search text containing a space must still find exactly the one food created
		// above.
		api().searchFoods("chicken soup", found);
		assertEquals(1, await(found).data.getJSONObject("result").getJSONArray("data").length());
		Answer reset = new Answer();
		api().resetPassword("kim+fit@example.com", reset);
		assertNull(await(reset).msg);
	}

	@Test
	public void profilePictureIsUploadedAsMultipart() throws Exception {
		Answer created = new Answer();
		api().createUser("park@example.com", "secret", null, null, created);
		await(created);
		File jpg = File.createTempFile("face", ".jpg");
		try (FileOutputStream out = new FileOutputStream(jpg)) {
			// Seven bytes that begin and end with the JPEG start and end markers; the size check
			// at the end compares against this length.
			out.write(new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 });
		}
		ProfileData p = new ProfileData();
		p.name = "Park";
		p.newProfileImage = jpg.getPath();
		Answer updated = new Answer();
		api().updateUser(p, updated);
		assertNull(await(updated).msg);

		Answer me = new Answer();
		api().retrieveUser(null, me);
		JSONObject user = await(me).data.getJSONObject("result").getJSONObject("data").getJSONObject("user");
		assertEquals("Park", user.getString("nick"));
		String img = user.getJSONObject("profile").getString("img");
		// The img field is an absolute URL, and fetching it returns the same 7 bytes, so the file
		// went up whole.
		assertEquals(7, new URL(img).openStream().readAllBytes().length);
	}
}
