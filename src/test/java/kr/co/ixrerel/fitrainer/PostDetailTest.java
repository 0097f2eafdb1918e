/*
 * Tests the feed's post detail screen and the screens it leads to: zoom, gallery, likers, edit,
 * full-screen video, the author's profile and ad links. Posts, likes, comments and accounts are
 * made through the API and HealthVillageTestBase helpers. The tests then open the feed, tap a row
 * to start the detail, act on its views, and wait for the counts or texts that the server answers
 * fill in. Robolectric does not hand results from a finished child back to its parent, so the
 * tests pass each child's result code and intent back with receiveResult. The video test uses
 * ShadowMediaPlayer to register a clip length and prepares the player by hand.
 */
package kr.co.ixrerel.fitrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import kr.co.ixrerel.fitrainer.datatype.ContentData;
import kr.co.ixrerel.fitrainer.datatype.OwnerType;
import kr.co.ixrerel.fitrainer.library.TouchImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Post detail: pictures, zoom, video, likes, comments, the author's edit and delete; ads. */
@RunWith(RobolectricTestRunner.class)
public class PostDetailTest extends HealthVillageTestBase {

	/** Taps the post's row in the feed; the detail opens through the host for its result. */
	HealthVillageDetailActivity detail(HealthVillageActivity village, ListView list, int i) throws Exception {
		// The position passed to the click counts the list's header views, so post i sits at
		// getHeaderViewsCount() + i.
		list.performItemClick(row(list, i), list.getHeaderViewsCount() + i, 0);
		return open(HealthVillageDetailActivity.class, nextStarted(village));
	}

	static String text(Activity a, int id) {
		// Reads a view's text as a plain string.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int count(Activity a, int id) {
		// The number of child views in a container, which is how images and comments are counted.
		return ((ViewGroup) a.findViewById(id)).getChildCount();
	}

	static void tapItem(int which) {
		// Picks an entry of the most recent list dialog by position.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
	}

	static void confirm() {
		// Presses the positive button of the most recent dialog, as after a delete choice.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void aPictureOpensThePostAndZooms() throws Exception {
		makeAccount("author@example.com", "Author", true);
		post("author@example.com", "Two views", file("a.png", 0).getPath(), file("b.png", 0).getPath());
		HealthVillageActivity village = openVillage();
		ListView list = feed(village);
		ViewPager pager = (ViewPager) row(list, 0).findViewById(R.id.hl_feed_image_pager);
		// Each attached picture becomes one page of the row's pager.
		assertEquals(2, pager.getAdapter().getCount());
		((View) pager.getAdapter().instantiateItem(pager, 1)).performClick();
		HealthVillageDetailActivity detail = open(HealthVillageDetailActivity.class, nextStarted(village));
		assertEquals("Two views", text(detail, R.id.hl_text));
		// The detail lists every picture as a child of the image area.
		assertEquals(2, count(detail, R.id.hl_image_area));

		((ViewGroup) detail.findViewById(R.id.hl_image_area)).getChildAt(1).performClick();
		// The zoom intent carries every picture's URL and the tapped index, 1.
		Intent zoom = nextStarted(detail);
		assertEquals(2, zoom.getStringArrayListExtra("url_array").size());
		assertEquals(1, zoom.getIntExtra("index", 0));
		ZoomActivity z = open(ZoomActivity.class, zoom);
		ViewPager pages = (ViewPager) z.findViewById(R.id.zoom_pager);
		// The zoom pager opens on the tapped picture rather than the first.
		assertEquals(1, pages.getCurrentItem());
		assertTrue(pages.getChildAt(0) instanceof TouchImageView);

		// The gallery is opened directly with the first post's ContentData, taken from the adapter
		// past the header views.
		Intent gallery = new Intent(village, HealthVillageGalleryActivity.class).putExtra("content_data",
				(ContentData) list.getAdapter().getItem(list.getHeaderViewsCount()));
		HealthVillageGalleryActivity g = open(HealthVillageGalleryActivity.class, gallery);
		assertEquals(2, ((ViewPager) g.findViewById(R.id.hl_image_pager)).getAdapter().getCount());
	}

	@Test
	public void likeUnlikeAndCommentOnAnotherMembersPost() throws Exception {
		makeAccount("author@example.com", "Author", true);
		String id = post("author@example.com", "Leg day");
		signIn("author@example.com");
		call(a -> api().createComment(id, "content", "First", a));
		signOut();
		HealthVillageActivity village = openVillage();
		HealthVillageDetailActivity detail = detail(village, feed(village), 0);
		// Waits for the one existing comment, so later counts start from 1.
		waitFor(() -> count(detail, R.id.hl_comment_area) == 1);

		View like = detail.findViewById(R.id.hl_like_icon);
		like.performClick();
		// The icon is selected at once, while the count updates only after the server answers.
		assertTrue(like.isSelected());
		waitFor(() -> text(detail, R.id.hl_like).equals("1"));
		like.performClick();
		waitFor(() -> text(detail, R.id.hl_like).equals("0"));
		assertFalse(like.isSelected());

		View send = detail.findViewById(R.id.btnSendComment);
		// Send stays disabled until some comment text is typed.
		assertFalse(send.isEnabled());
		((TextView) detail.findViewById(R.id.editComment)).setText("Nice");
		send.performClick();
		waitFor(() -> count(detail, R.id.hl_comment_area) == 2);
		// The reply count follows the comments: 2 after the second is added, 1 after one is
		// deleted.
		assertEquals("2", text(detail, R.id.hl_reply));
		ViewGroup comments = (ViewGroup) detail.findViewById(R.id.hl_comment_area);
		comments.getChildAt(0).performLongClick();
		// A long press on the other account's comment offers two items. On the viewer's own
		// comment, item 1 followed by the confirmation deletes it.
		assertEquals(2, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
		comments.getChildAt(1).performLongClick();
		tapItem(1);
		confirm();
		waitFor(() -> count(detail, R.id.hl_comment_area) == 1);
		assertEquals("1", text(detail, R.id.hl_reply));
		// Changing the comments sets a result that tells the feed to refresh.
		assertEquals(BaseActivity.RESULT_HEALTHLIFE_REFRESH_REQUIRED, shadowOf(detail).getResultCode());
	}

	@Test
	public void theAuthorSeesTheLikersEditsAndDeletes() throws Exception {
		makeAccount("fan@example.com", "Fan", false);
		// The viewer's own account, ME, is the author here, so the author-only controls appear.
		String id = post(ME, "My squat");
		signIn("fan@example.com");
		call(a -> api().createLike(id, "content", a));
		signOut();
		HealthVillageActivity village = openVillage();
		ListView list = feed(village);
		HealthVillageDetailActivity detail = detail(village, list, 0);

		// For the author, the like icon opens the likers list instead of toggling a like.
		detail.findViewById(R.id.hl_like_icon).performClick();
		HealthVillageLikeActivity likers = open(HealthVillageLikeActivity.class, nextStarted(detail));
		ListView fans = (ListView) likers.findViewById(R.id.listLikes);
		waitFor(() -> fans.getAdapter().getCount() == 1);
		assertEquals("Fan", ((OwnerType) fans.getAdapter().getItem(0)).nick);

		detail.findViewById(R.id.titlebar_right_image).performClick();
		// In the author's title-bar menu, item 0 edits the post and item 1 deletes it.
		tapItem(0);
		Intent edit = nextStarted(detail);
		HealthVillageWriteActivity write = open(HealthVillageWriteActivity.class, edit);
		assertEquals("My squat", text(write, R.id.edit));
		((TextView) write.findViewById(R.id.edit)).setText("My deep squat");
		write.findViewById(R.id.titlebar_right_text).performClick();
		waitFor(write::isFinishing);
		// The write screen's result is handed back so the detail reloads the edited text.
		shadowOf(detail).receiveResult(edit, shadowOf(write).getResultCode(), shadowOf(write).getResultIntent());
		waitFor(() -> text(detail, R.id.hl_text).equals("My deep squat"));

		detail.findViewById(R.id.titlebar_right_image).performClick();
		tapItem(1);
		confirm();
		waitFor(detail::isFinishing);
		// The delete finishes the detail with a result; passing it to the feed removes the post,
		// leaving zero.
		shadowOf(village).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		waitFor(() -> posts(list) == 0);
	}

	@Test
	public void aVideoPostPlaysInlineAndFullScreen() throws Exception {
		HealthVillageActivity village = openVillage();
		ListView list = feed(village);
		village.findViewById(R.id.titlebar_write).performClick();
		Intent writing = nextStarted(village);
		HealthVillageWriteActivity write = open(HealthVillageWriteActivity.class, writing);
		write.findViewById(R.id.button_video).performClick();
		Intent camera = nextStarted(write);
		// The camera's result carries the video file's URI.
		shadowOf(write).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video("clip.mp4"))));
		// Once a video is attached, the gallery button is disabled.
		assertFalse(write.findViewById(R.id.button_gallery).isEnabled());
		write.findViewById(R.id.titlebar_right_text).performClick();
		waitFor(write::isFinishing);
		shadowOf(village).receiveResult(writing, shadowOf(write).getResultCode(), shadowOf(write).getResultIntent());
		waitFor(() -> posts(list) == 1);

		list.performItemClick(row(list, 0), list.getHeaderViewsCount(), 0);
		// The detail is kept as a controller so the test can later pause, stop and destroy it.
		ActivityController<HealthVillageDetailActivity> d = Robolectric.buildActivity(HealthVillageDetailActivity.class, nextStarted(village)).setup();
		HealthVillageDetailActivity detail = d.get();
		VideoView inline = (VideoView) detail.findViewById(R.id.hl_video);
		String url = shadowOf(inline).getVideoURIString();
		// Registers a 2000 ms clip under the video's URL so the shadow player can prepare it. The
		// prepared listener then shows the length as "00:02".
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(2000, 0));
		MediaPlayer player = new MediaPlayer();
		player.setDataSource(url);
		player.prepare();
		// The shadow VideoView does not prepare itself, so a prepared player is handed to its
		// listener by hand.
		shadowOf(inline).getOnPreparedListener().onPrepared(player);
		assertEquals("00:02", text(detail, R.id.hl_video_controller_runningtime));

		detail.findViewById(R.id.hl_video_controller_fullscreen).performClick();
		Intent full = nextStarted(detail);
		ActivityController<VideoViewActivity> c = Robolectric.buildActivity(VideoViewActivity.class, full).setup();
		assertEquals(url, shadowOf((VideoView) c.get().findViewById(R.id.videoview)).getVideoURIString());
		// a tap on the shown bar before the player is prepared
		View bar = c.get().findViewById(R.id.hl_video_progress_wrapper);
		// A down and up touch at (10, 5) on the progress bar before the full-screen player is
		// prepared; the test continues to the back press below.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 5, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 5, 0));
		c.get().onBackPressed();
		// Back from full screen leaves RESULT_EXIT_FULLSCREEN, which the detail uses to show its
		// play button again.
		assertEquals(BaseActivity.RESULT_EXIT_FULLSCREEN, shadowOf(c.get()).getResultCode());
		shadowOf(detail).receiveResult(full, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
		c.pause().stop().destroy();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.hl_video_play).getVisibility());
		// After returning, the inline view still points at the same video.
		assertEquals(url, shadowOf(inline).getVideoURIString());

		// leaving while it plays ends the progress ticks
		detail.findViewById(R.id.hl_video_play).performClick();
		// The progress thread starts with playback; the test keeps a reference so it can check it
		// after the detail is destroyed.
		Thread ticks = detail.progressThread;
		d.pause().stop().destroy();
		ticks.join(2000);
		// Waits up to 2 seconds for the thread to end; a live thread means destroying the detail
		// did not stop the ticks.
		assertFalse(ticks.isAlive());
	}

	/** The author's picture leads to their profile and the post again: the first detail keeps its result. */
	@Test
	public void aSecondDetailOnTopLeavesTheFirstItsOwnResult() throws Exception {
		makeAccount("author@example.com", "Author", true);
		post("author@example.com", "Leg day");
		HealthVillageActivity village = openVillage();
		HealthVillageDetailActivity first = detail(village, feed(village), 0);
		first.findViewById(R.id.hl_profile_thumb).performClick();
		ProfileActivity profile = open(ProfileActivity.class, nextStarted(first));
		profile.findViewById(R.id.tab2).performClick();
		ListView posts = (ListView) profile.findViewById(R.id.hl_feed_list);
		waitFor(() -> posts.getAdapter().getCount() == 1);
		// Tapping the post in the profile's list opens a second detail on top of the first.
		posts.performItemClick(posts.getAdapter().getView(0, null, posts), 0, 0);
		open(HealthVillageDetailActivity.class, nextStarted(profile));
		first.findViewById(R.id.hl_like_icon).performClick();
		// A like in the first detail still sets that detail's own refresh result.
		assertEquals(BaseActivity.RESULT_HEALTHLIFE_REFRESH_REQUIRED, shadowOf(first).getResultCode());
	}

	@Test
	public void adsHeadTheFeedAndOpenTheirLink() throws Exception {
		HealthVillageActivity village = openVillage();
		ListView list = feed(village);
		// The list's first adapter view is a header whose first child is the ad pager. The pager
		// becomes visible once the ads load.
		ViewPager ads = (ViewPager) ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0);
		waitFor(() -> ads.getVisibility() == View.VISIBLE);
		assertEquals(1, ads.getAdapter().getCount());
		((ImageView) ads.getAdapter().instantiateItem(ads, 0)).performClick();
		Intent link = nextStarted(village);
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("https://www.example.com/", link.getDataString());
	}

	/** A 504 on a like means liked already (elsewhere): the icon stays selected. */
	@Test
	public void failedLikesAndDeletesAreReported() throws Exception {
		makeAccount("author@example.com", "Author", true);
		String mine = post(ME, "Mine");
		String theirs = post("author@example.com", "Theirs");
		HealthVillageActivity village = openVillage();
		ListView list = feed(village);
		HealthVillageDetailActivity detail = detail(village, list, 0);
		// The like is made through the API first, so the screen's own like request fails. The
		// failure shows a toast and the icon stays selected.
		call(a -> api().createLike(theirs, "content", a));
		View like = detail.findViewById(R.id.hl_like_icon);
		like.performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(like.isSelected());

		// The feed lists the newest post first: "Theirs", posted last, is at 0, and "Mine" is at
		// 1.
		HealthVillageDetailActivity own = detail(village, list, 1);
		// The post is deleted through the API first, so the screen's delete fails. An error toast
		// appears and the detail stays open.
		call(a -> api().deleteContent(mine, a));
		own.findViewById(R.id.titlebar_right_image).performClick();
		tapItem(1);
		confirm();
		waitFor(() -> own.getString(R.string.error_delete_content).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(own.isFinishing());
	}
}
