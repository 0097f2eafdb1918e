/*
 * Robolectric tests of importing an InBody MMS into the physical-record form. A test provider
 * under the mms authority serves the message's tables. After MMSService is created, a WAP push
 * broadcast is sent. The expected path runs from IntroActivity to the user home, then to
 * PhysicalActivity, which reads the message and fills the form. The first test saves the form and
 * reads the record back from the server. The second covers the broadcast while signed out and
 * messages without usable text.
 */
package kr.co.ixrerel.fitrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import java.util.GregorianCalendar;

import kr.co.ixrerel.fitrainer.util.Constant;
import kr.co.ixrerel.fitrainer.util.Util;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MmsImportTest extends ServerTestBase {
	/**
	 * PhysicalActivity parses this text; its weight, muscle and fat figures set the form values
	 * expected below.
	 */
	static final String INBODY = "[인바디]\n인바디결과(2014.06.24 17:11)\n체중 : 61kg / 근육 : 26.1kg / 체지방 : 6.0%";

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void registerMmsStore() {
		// text is reset before each test, since the static field keeps its value from the last
		// test.
		Robolectric.setupContentProvider(MmsStore.class, "mms");
		MmsStore.text = INBODY;
	}

	@Test
	public void anInBodyMmsFillsTheFormAndIsSavedForItsDay() throws Exception {
		makeAccount("member@example.com", "Member", false);
		signInFromStart("member@example.com");
		// IntroActivity started the service; the MMS arrives as the platform sends it.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(MMSService.class.getName(), service.getComponent().getClassName());
		// The service is built from the intent sign-in queued, so it runs as the app started it.
		Robolectric.buildService(MMSService.class, service).create();
		// Activities that sign-in started are drained, so the next one read is the one the
		// broadcast starts.
		drainStarted();
		app.sendBroadcast(wapPush());
		shadowOf(Looper.getMainLooper()).idle();
		Intent toIntro = shadowOf(app).getNextStartedActivity();
		assertEquals(IntroActivity.class.getName(), toIntro.getComponent().getClassName());
		// The broadcast routes through IntroActivity, which names the physical screen in its
		// extra.
		assertEquals(Constant.SCREEN_PHYSICAL, toIntro.getStringExtra("screen"));

		Intent home = nextStarted(open(IntroActivity.class, toIntro));
		MainUserActivity main = open(MainUserActivity.class, home);
		Intent toPhysical = nextStarted(main);
		assertEquals("MMS", toPhysical.getStringExtra("from"));
		PhysicalActivity phys = open(PhysicalActivity.class, toPhysical);
		// GregorianCalendar months start at zero, so month 5 is the message's month, in the app's
		// full date format.
		assertEquals(Util.getDateStringFull(new GregorianCalendar(2014, 5, 24).getTime()), text(phys, R.id.date));
		assertEquals("61.0", text(phys, R.id.physical_weight));
		assertEquals("26.1", text(phys, R.id.physical_muscle));
		// 6.0% of 61 kg is 3.66, expected as 3.6; the percentage is then recomputed as 3.6 / 61 =
		// 5.90 rather than the message's 6.0.
		assertEquals("3.6", text(phys, R.id.physical_fat));
		assertEquals("5.90", text(phys, R.id.physical_fat_percentage));

		((TextView) phys.findViewById(R.id.physical_height)).setText("175");
		PhysicalTest.chooseActivity(phys, 1);
		phys.findViewById(R.id.titlebar_right_text).performClick();
		waitFor(phys::isFinishing);
		Answer a = new Answer();
		// The month here is one-based, unlike the calendar above.
		api().retrievePhysical(null, 2014, 6, 24, a);
		assertNull(await(a).code);
		JSONObject phy = a.data.getJSONObject("result").getJSONObject("data").getJSONObject("phy");
		// Delta 0: the server must hold exactly what the form showed.
		assertEquals(61, phy.getDouble("weight"), 0);
		assertEquals(26.1, phy.getDouble("muscle"), 0);
		assertEquals(3.6, phy.getDouble("fat"), 0);
	}

	@Test
	public void signedOutTheMmsIsIgnoredAndAnUnreadableMmsLeavesTheFormEmpty() throws Exception {
		// Nobody signs in here, and the service is built without the launch intent.
		Robolectric.buildService(MMSService.class).create();
		drainStarted();
		app.sendBroadcast(wapPush());
		shadowOf(Looper.getMainLooper()).idle();
		// While signed out, the broadcast starts no activity.
		assertNull(shadowOf(app).getNextStartedActivity());

		Intent fromMms = new Intent(app, PhysicalActivity.class).putExtra("from", "MMS");
		// A text without the InBody form leaves the weight empty; a null text leaves the provider
		// with no message at all.
		MmsStore.text = "[Web] See you at 7";
		PhysicalActivity phys = open(PhysicalActivity.class, fromMms);
		assertEquals("", text(phys, R.id.physical_weight));
		MmsStore.text = null;
		phys = open(PhysicalActivity.class, fromMms);
		assertEquals("", text(phys, R.id.physical_weight));
	}

	private static Intent wapPush() {
		return new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED").setType("application/vnd.wap.mms-message");
	}

	private void drainStarted() {
		// Reads and drops started activities until none is left.
		ShadowApplication shadow = shadowOf(app);
		while (shadow.getNextStartedActivity() != null);
	}

	private static String text(PhysicalActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * The telephony provider's MMS tables as PhysicalActivity reads them: the message list, the
	 * sender (type 137) and the parts, one of them text/plain. Holds one MMS, or none when text is
	 * null.
	 */
	public static class MmsStore extends ContentProvider {
		static String text;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// A null path, as for a bare authority, falls to the message list.
			String path = uri.getPath() == null ? "" : uri.getPath();
			MatrixCursor c;
			if (path.equals("/part")) {
				c = new MatrixCursor(new String[] { "mid", "_id", "ct", "_data", "text" });
				if (text != null) {
					// A SMIL part comes first, so the text part is neither the only row nor the
					// first.
					c.addRow(new Object[] { "7", "20", "application/smil", null, "<smil/>" });
					c.addRow(new Object[] { "7", "21", "text/plain", null, text });
				}
			} else if (path.endsWith("/addr")) {
				c = new MatrixCursor(new String[] { "address" });
				// The sender row is returned even when there is no message.
				c.addRow(new Object[] { "15880000" });
			} else {
				c = new MatrixCursor(new String[] { "_id" });
				// Message id 7 matches the mid of both parts.
				if (text != null)
					c.addRow(new Object[] { "7" });
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
