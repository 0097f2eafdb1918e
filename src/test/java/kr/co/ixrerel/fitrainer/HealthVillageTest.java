/*
 * Robolectric tests of the health village, run against the server replacement. They cover the
 * nearby-user grid ordered by distance, the filter dialog, location turned off, recreation before
 * the first fix, and the write screen with its photo and video checks. Accounts are given
 * positions with placeAccount before ME opens the village, and fix() then feeds a GPS point so the
 * screen searches. Attachments are files made by file() and video() and are delivered with
 * receiveResult, as if the camera or gallery had answered.
 */
package kr.co.ixrerel.fitrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import kr.co.ixrerel.fitrainer.datatype.ContentData;
import kr.co.ixrerel.fitrainer.datatype.ProfileData;
import kr.co.ixrerel.fitrainer.datatype.SearchOptionData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Nearby users, the health-life tab and writing a post. */
@RunWith(RobolectricTestRunner.class)
public class HealthVillageTest extends HealthVillageTestBase {

	@Test
	public void nearbyUsersNearestFirstAndACellOpensTheProfile() throws Exception {
		// 0.1° of latitude is roughly 11 km and 0.0005° roughly 55 m (shown as 50m below). Far is
		// created first, so Near coming first in the grid can only come from distance.
		placeAccount("far@example.com", "Far", true, 37.60, 127.0);
		placeAccount("near@example.com", "Near", false, 37.5005, 127.0);
		HealthVillageActivity village = openVillage();
		// The nearby search waits on a location; this fix puts ME at the same longitude, directly
		// south of both accounts.
		fix(village, 37.5, 127.0);
		GridView grid = (GridView) village.findViewById(R.id.hv_near_grid);
		waitFor(() -> grid.getAdapter().getCount() == 2);
		assertEquals("Near", ((ProfileData) grid.getAdapter().getItem(0)).name);
		assertEquals("50m", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.grid_distance)).getText());

		// Tapping the first cell must start ProfileActivity with that user's id as the userid
		// extra.
		grid.performItemClick(null, 0, 0);
		Intent profile = nextStarted(village);
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(((ProfileData) grid.getAdapter().getItem(0)).id, profile.getStringExtra("userid"));
		// Opening the started intent checks that the profile screen can be built from it.
		open(ProfileActivity.class, profile);
	}

	@Test
	public void theFilterSearchesAgainWithItsRoleAndRadius() throws Exception {
		placeAccount("near@example.com", "Near", false, 37.5005, 127.0);
		// Coach, at 0.004° (about 450 m), is the only trainer close by; Near is a member and Far
		// is 0.1° away.
		placeAccount("coach@example.com", "Coach", true, 37.504, 127.0);
		placeAccount("far@example.com", "Far", true, 37.60, 127.0);
		HealthVillageActivity village = openVillage();
		fix(village, 37.5, 127.0);
		GridView grid = (GridView) village.findViewById(R.id.hv_near_grid);
		waitFor(() -> grid.getAdapter().getCount() == 3);

		// The title-bar icon opens the filter. The user button flips the role so that trainers are
		// sought (isUser ends false), radius 1 is chosen, and search is pressed.
		village.findViewById(R.id.titlebar_right_image).performClick();
		village.findViewById(R.id.base_search_user).performClick();
		village.findViewById(R.id.base_search_radius_1).performClick();
		village.findViewById(R.id.base_search_button).performClick();
		// The repeated search waits for a location again, so another fix is fed.
		fix(village, 37.5, 127.0);
		waitFor(() -> grid.getAdapter().getCount() == 1);
		assertEquals("Coach", ((ProfileData) grid.getAdapter().getItem(0)).name);
		// The choice is also stored in preferences, not only applied to this one search.
		SearchOptionData saved = SearchOptionData.getFromPreference(village);
		assertFalse(saved.isUser);
		assertEquals(1, saved.radius);
	}

	@Test
	public void withLocationOffTheNearbyTabSaysSo() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// LocationManager reports location as disabled before the village opens.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
		HealthVillageActivity village = openVillage();
		assertEquals(app.getString(R.string.error_no_gps), ShadowToast.getTextOfLatestToast());
		village.findViewById(R.id.titlebar_right_image).performClick();
		// Pressing search with no location closes the filter dialog instead of leaving it up.
		village.findViewById(R.id.base_search_button).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Recreated (a rotation) before the first fix: the restored tabs serve, the old request ends. */
	@Test
	public void aRecreatedVillageUsesTheTabsItRestored() throws Exception {
		placeAccount("near@example.com", "Near", false, 37.5005, 127.0);
		// The village is opened by hand rather than through openVillage, so that an
		// ActivityController is at hand for recreate().
		MainUserActivity home = open(MainUserActivity.class, signInFromStart(ME));
		home.findViewById(R.id.titlebar_menu).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ActivityController<HealthVillageActivity> c = Robolectric.buildActivity(HealthVillageActivity.class, nextStarted(home)).setup();
		// The health-life tab is loaded and then tab1 is shown again; no fix has arrived yet when
		// the activity is recreated.
		feed(c.get());
		c.get().findViewById(R.id.tab1).performClick();
		// recreate() destroys the activity and rebuilds it from its saved state, as a rotation
		// does.
		HealthVillageActivity village = c.recreate().get();
		LocationManager lm = (LocationManager) village.getSystemService(Context.LOCATION_SERVICE);
		// Exactly one location listener is left, so the old instance's request ended instead of
		// adding to the new one.
		assertEquals(1, shadowOf(lm).getRequestLocationUpdateListeners().size());

		village.findViewById(R.id.titlebar_right_image).performClick();
		village.findViewById(R.id.base_search_button).performClick();
		// Searching again from the filter does not register a second listener.
		assertEquals(1, shadowOf(lm).getRequestLocationUpdateListeners().size());
		fix(village, 37.5, 127.0);
		GridView grid = (GridView) village.findViewById(R.id.hv_near_grid);
		waitFor(() -> grid.getAdapter().getCount() == 1);
		feed(village);
		// Only the restored nearby and health-life views are in the container; opening the feed
		// tab again added none.
		assertEquals(2, ((ViewGroup) village.findViewById(R.id.container)).getChildCount());
	}

	HealthVillageWriteActivity openWrite(HealthVillageActivity village) throws Exception {
		village.findViewById(R.id.titlebar_write).performClick();
		Intent write = nextStarted(village);
		// The write screen is started for a result with request code 0, the code under which its
		// result is replayed to the village later.
		assertEquals(0, shadowOf(village).getNextStartedActivityForResult().requestCode);
		return open(HealthVillageWriteActivity.class, write);
	}

	@Test
	public void aPublicPostWithSixPhotosShowsInTheFeedWithTheLastFix() throws Exception {
		// A second account that reads the feed back through the API after ME has posted.
		makeAccount("other@example.com", "Other", false);
		HealthVillageActivity village = openVillage();
		fix(village, 37.5, 127.0);
		// BaseActivity keeps the last fix in a static field; the post must carry it, as the
		// latitude assertion later checks.
		waitFor(() -> BaseActivity.getLocation().getLatitude() == 37.5);
		ListView list = feed(village);
		// Nothing has been posted yet, so feed() returned on the empty view.
		assertEquals(0, posts(list));
		assertEquals(View.VISIBLE, village.findViewById(R.id.titlebar_write).getVisibility());

		HealthVillageWriteActivity write = openWrite(village);
		((TextView) write.findViewById(R.id.edit)).setText("Morning run");
		write.findViewById(R.id.button_public).performClick();
		write.findViewById(R.id.button_camera).performClick();
		Intent camera = nextStarted(write);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// the MediaStore row made for the shot names the file the camera writes
		File photo = file("camera.png", 0);
		// The content resolver answers any query with this one-row cursor, whose DATA column is
		// the path of the shot.
		RoboCursor row = new RoboCursor();
		row.setColumnNames(Arrays.asList(MediaStore.MediaColumns.DATA));
		row.setResults(new Object[][] { { photo.getPath() } });
		shadowOf(write.getContentResolver()).setCursor(row);
		// The camera's result carries no data; the screen finds the file through the row.
		shadowOf(write).receiveResult(camera, Activity.RESULT_OK, new Intent());
		write.findViewById(R.id.button_gallery).performClick();
		Intent gallery = nextStarted(write);
		// A multi-select answer: the first item is built with newRawUri and five more are
		// appended, all small PNGs made by file().
		ClipData six = ClipData.newRawUri("", Uri.fromFile(file("a.png", 0)));
		for (String name : new String[] { "b", "c", "d", "e", "f" })
			six.addItem(new ClipData.Item(Uri.fromFile(file(name + ".png", 0))));
		Intent picked = new Intent();
		picked.setClipData(six);
		shadowOf(write).receiveResult(gallery, Activity.RESULT_OK, picked);
		ViewGroup basket = (ViewGroup) write.findViewById(R.id.basket_wrapper);
		// The basket fills in the background, hence the wait; once it holds six, both add buttons
		// are disabled.
		waitFor(() -> basket.getChildCount() == 6);
		assertFalse(write.findViewById(R.id.button_gallery).isEnabled());
		assertFalse(write.findViewById(R.id.button_camera).isEnabled());

		// The title-bar text posts, and the screen finishes itself when the upload succeeds.
		write.findViewById(R.id.titlebar_right_text).performClick();
		waitFor(write::isFinishing);
		assertEquals(BaseActivity.RESULT_HEALTHLIFE_REFRESH_REQUIRED, shadowOf(write).getResultCode());
		// Replays the write screen's result to the village under the intent the village started it
		// with.
		shadowOf(village).receiveResult(write.getIntent(), shadowOf(write).getResultCode(), shadowOf(write).getResultIntent());
		waitFor(() -> posts(list) == 1);
		// The newest post is the first row after the headers.
		ContentData shown = (ContentData) list.getAdapter().getItem(list.getHeaderViewsCount());
		assertEquals("Morning run", shown.text);
		assertEquals(6, shown.images.size());
		assertEquals(37.5, shown.latitude, 1e-9);
		// Fetches the first uploaded image back from its URL. Every picture here is the same 8x8
		// PNG, so its size must equal the camera file's length.
		HttpURLConnection c = (HttpURLConnection) new URL(shown.images.get(0).imgUrl).openConnection();
		assertEquals(200, c.getResponseCode());
		assertEquals(photo.length(), c.getInputStream().readAllBytes().length);

		signIn("other@example.com");
		// The other account sees the public post through a searchContents call with default
		// options.
		Answer seen = call(a -> api().searchContents(null, new SearchOptionData(), 0, 20, a));
		assertEquals(1, seen.data.getJSONObject("result").getJSONArray("data").length());
	}

	@Test
	public void theWriteScreenRefusesWhatItCannotSend() throws Exception {
		HealthVillageActivity village = openVillage();
		feed(village);
		HealthVillageWriteActivity write = openWrite(village);
		// The post button stays disabled while there is nothing to send.
		assertFalse(write.findViewById(R.id.titlebar_right_text).isEnabled());

		// a picked or filmed item whose file the media store cannot name
		for (int button : new int[] { R.id.button_gallery, R.id.button_video }) {
			ShadowToast.reset();
			write.findViewById(button).performClick();
			// nextStarted gives back the gallery or video intent just started; its result carries
			// only the unreadable URI.
			shadowOf(write).receiveResult(nextStarted(write), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/9")));
			assertEquals(write.getString(R.string.error_upload), ShadowToast.getTextOfLatestToast());
		}
		// One byte over 200 MiB, the same 200 that is passed to the error strings' format; the
		// file is written sparse, so no real data is filled in.
		File big = file("big.mp4", 200L * 1024 * 1024 + 1);
		// The picks in order, each with the toast it must raise (null for none): a missing file,
		// the oversize video, an accepted clip, a second video, then an image next to the video.
		// Every string is formatted with 200, even one without a placeholder.
		Object[][] picks = { { new File(big.getParent(), "gone.png"), R.string.error_load_image }, { big, R.string.error_exceed_video_size },
				{ video("clip.mp4"), null }, { video("other.mp4"), R.string.error_no_more_video }, { file("a.png", 0), R.string.error_video_image } };
		for (Object[] pick : picks) {
			ShadowToast.reset();
			write.findViewById(R.id.button_gallery).performClick();
			shadowOf(write).receiveResult(nextStarted(write), Activity.RESULT_OK, new Intent().setData(Uri.fromFile((File) pick[0])));
			String toast = pick[1] == null ? null : String.format(write.getString((Integer) pick[1]), 200L);
			// The file path is the assertion message, so a failure names the pick.
			assertEquals(pick[0].toString(), toast, ShadowToast.getTextOfLatestToast());
		}
		// Only clip.mp4 was accepted, and with a video in the basket the video button is off.
		assertEquals(1, ((ViewGroup) write.findViewById(R.id.basket_wrapper)).getChildCount());
		assertFalse(write.findViewById(R.id.button_video).isEnabled());

		write.findViewById(R.id.button_gallery).performClick();
		Intent picked = new Intent();
		// The same unreadable URI comes in through the multi-select route, where the toast is
		// waited for rather than read at once.
		picked.setClipData(ClipData.newRawUri("pictures", Uri.parse("content://media/external/images/media/9")));
		shadowOf(write).receiveResult(nextStarted(write), Activity.RESULT_OK, picked);
		waitFor(() -> write.getString(R.string.error_upload).equals(ShadowToast.getTextOfLatestToast()));

		// signOut here is the API logout, so the server drops the session the write screen still
		// uses.
		signOut();
		write.findViewById(R.id.titlebar_right_text).performClick();
		// The failed upload must show a toast about the session and leave the screen open.
		waitFor(() -> ShadowToast.getTextOfLatestToast().contains("session"));
		assertFalse(write.isFinishing());
	}

	/** A shot whose media-store row cannot be read brings back no earlier, removed pick. */
	@Test
	public void anUnreadableShotAttachesNothing() throws Exception {
		HealthVillageActivity village = openVillage();
		feed(village);
		HealthVillageWriteActivity write = openWrite(village);
		write.findViewById(R.id.button_gallery).performClick();
		// A clip is picked and then deleted before the camera is used.
		shadowOf(write).receiveResult(nextStarted(write), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video("clip.mp4"))));
		ViewGroup basket = (ViewGroup) write.findViewById(R.id.basket_wrapper);
		basket.getChildAt(0).findViewById(R.id.image_delete).performClick();
		write.findViewById(R.id.button_camera).performClick();
		Intent camera = nextStarted(write);
		// the camera app dropped the row it was given for the shot
		write.getContentResolver().delete((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), null, null);
		shadowOf(write).receiveResult(camera, Activity.RESULT_OK, new Intent());
		// Nothing reappears in the basket, and error_load_image is the toast shown.
		assertEquals(0, basket.getChildCount());
		assertEquals(write.getString(R.string.error_load_image), ShadowToast.getTextOfLatestToast());
	}
}
