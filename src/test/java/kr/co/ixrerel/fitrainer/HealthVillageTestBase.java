/*
 * Helpers for the health-village tests, built on ServerTestBase. Before each test, the ME account
 * is created and the PNG and MP4 MIME mappings are added. Other accounts are then given positions
 * with placeAccount, posts are made through the API with post(), and the village is opened from
 * the member menu. placeAccount and post both sign in as the given account and log out again
 * through the API. file() and video() write media into the cache directory, fix() feeds a
 * location, and feed(), posts() and row() read the health-life list past its header rows.
 */
package kr.co.ixrerel.fitrainer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Consumer;

import kr.co.ixrerel.fitrainer.datatype.SearchOptionData;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Steps shared by the health-village tests: accounts with a position, posts, the way in. */
public abstract class HealthVillageTestBase extends ServerTestBase {

	static final String ME = "me@example.com";

	/** Every test signs in as ME. */
	@Before
	public void meAndMimeTypes() throws Exception {
		makeAccount(ME, "Me", false);
		// the device's table of extensions, empty under Robolectric
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
	}

	/**
	 * A GPS-provider Location with only latitude and longitude set, used both for API calls and
	 * for simulated fixes.
	 */
	static Location at(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		return l;
	}

	/** Makes one API call and waits for its answer. */
	Answer call(Consumer<Answer> request) throws Exception {
		// The Answer is handed to the request, and await blocks until the call has answered.
		Answer a = new Answer();
		request.accept(a);
		return await(a);
	}

	void signIn(String email) throws Exception {
		call(a -> api().login(email, PASSWORD, false, a));
	}

	void signOut() throws Exception {
		call(a -> api().logout(a));
	}

	/** An account that stands at (lat, lon): users/near records where its requester is. */
	void placeAccount(String email, String nick, boolean trainer, double lat, double lon) throws Exception {
		makeAccount(email, nick, trainer);
		signIn(email);
		// The answer is ignored; the call is made only so that the server keeps this point for the
		// account.
		call(a -> api().searchUsersNear(at(lat, lon), new SearchOptionData(), a));
		signOut();
	}

	/** A post by email, made through the app's API; returns its id. */
	String post(String email, String text, String... images) throws Exception {
		signIn(email);
		// Posts at the fixed point 37.5, 127.0 with true as the public flag; the image names are
		// copied into the ArrayList the API takes.
		Answer a = call(x -> api().createContent(at(37.5, 127.0), true, text, null, new ArrayList<String>(Arrays.asList(images)), x));
		String id = a.data.getJSONObject("result").getJSONObject("data").getString("id");
		signOut();
		return id;
	}

	/** A small picture when bytes is 0, else a file of that size (sparse). */
	static File file(String name, long bytes) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			// With bytes 0, an 8x8 PNG is written that decodes as an image. Otherwise one zero
			// byte is written at offset bytes-1, so the file is exactly bytes long; for example,
			// 64 gives a 64-byte file holding no real media.
			if (bytes == 0)
				Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			else
				out.getChannel().write(ByteBuffer.allocate(1), bytes - 1);
		}
		return f;
	}

	/** A short clip whose frame the media framework can read. */
	static File video(String name) throws Exception {
		// The file is 64 raw bytes; only the metadata and frame registered for its path make the
		// framework read it as a 64x48 clip of 2000 ms with a frame at 1 s.
		File f = file(name, 64);
		ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
		ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
		ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		ShadowMediaMetadataRetriever.addFrame(f.getPath(), 1000000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		return f;
	}

	/** Signs in from the launcher and opens the health village from the menu, as a user does. */
	HealthVillageActivity openVillage() throws Exception {
		MainUserActivity home = open(MainUserActivity.class, signInFromStart(ME));
		home.findViewById(R.id.titlebar_menu).performClick();
		// Item 0 of the title-bar menu is the health village.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent village = nextStarted(home);
		assertEquals(HealthVillageActivity.class.getName(), village.getComponent().getClassName());
		return open(HealthVillageActivity.class, village);
	}

	static void fix(Context screen, double lat, double lon) {
		// simulateLocation delivers the point to the location listeners the screen registered.
		shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(at(lat, lon));
	}

	/** Opens the health-life tab and waits until its first page is shown. */
	ListView feed(HealthVillageActivity village) throws Exception {
		village.findViewById(R.id.tab2).performClick();
		// The tab's view is built after the click, so the list is looked up only once it exists.
		waitFor(() -> village.findViewById(R.id.hl_feed_list) != null);
		ListView list = (ListView) village.findViewById(R.id.hl_feed_list);
		View empty = village.findViewById(R.id.hl_feed_no_result);
		// Either a first page of posts or the empty view ends the wait.
		waitFor(() -> posts(list) > 0 || empty.getVisibility() == View.VISIBLE);
		return list;
	}

	static int posts(ListView list) {
		// The adapter counts header rows too, so they are subtracted; 2 headers and 5 rows give 3
		// posts.
		return list.getAdapter().getCount() - list.getHeaderViewsCount();
	}

	static View row(ListView list, int i) {
		// i counts posts from 0 and is shifted past the headers.
		return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
	}
}
