/*
 * Tests the profile screen and the profile edit form using ProfileTestBase helpers. signedIn,
 * ownProfile, coachFromFeed and loaded open screens; shown reads a field; item picks a dialog
 * entry; home and screen are the signed-in home and its controller. Viewing tests compare shown
 * fields with the accounts' values and check the intents that taps on the picture, contact and
 * like controls start. Editing tests fill the form, play the camera, gallery and crop screens by
 * handing their results back, save, and then read the stored user back through the API with me().
 */
package kr.co.ixrerel.fitrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import kr.co.ixrerel.fitrainer.api.HttpLoadTask;
import kr.co.ixrerel.fitrainer.datatype.ContentData;
import kr.co.ixrerel.fitrainer.datatype.OwnerType;
import kr.co.ixrerel.fitrainer.datatype.ProfileData;
import kr.co.ixrerel.fitrainer.util.SettingPreference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Viewing profiles, likes on users and editing one's own profile. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends ProfileTestBase {

	@Test
	public void theOwnProfileShowsTheValuesAndTheOwnPosts() throws Exception {
		signedIn();
		// The post is created as the signed-in member, so the profile's posts tab lists it.
		call(a -> api().createContent(BaseActivity.getLocation(), true, "My post", null, new ArrayList<String>(), a));
		ProfileActivity profile = ownProfile(home, "Member");
		assertEquals("30", shown(profile, R.id.profile_age));
		assertEquals(profile.getString(R.string.user), shown(profile, R.id.profile_type));
		assertEquals(profile.getString(R.string.male), shown(profile, R.id.profile_gender));
		assertEquals("Weight loss", shown(profile, R.id.profile_goal));
		// A member's profile shows a goal and hides the majors; the trainer's profile in the next
		// test does the opposite.
		assertEquals(View.GONE, profile.findViewById(R.id.profile_major_wrapper).getVisibility());
		profile.findViewById(R.id.tab2).performClick();
		ListView posts = (ListView) profile.findViewById(R.id.hl_feed_list);
		waitFor(() -> posts.getAdapter().getCount() == 1);
		assertEquals("My post", ((ContentData) posts.getAdapter().getItem(0)).text);
	}

	@Test
	public void anotherUsersProfileShowsTheirValuesPictureAndTheContactButton() throws Exception {
		coach();
		signedIn();
		ProfileActivity profile = coachFromFeed();
		assertEquals("Coach", shown(profile, R.id.titlebar_title));
		assertEquals(profile.getString(R.string.trainer), shown(profile, R.id.profile_type));
		assertEquals("Coach Gym", shown(profile, R.id.profile_fitplace));
		assertEquals("Ten years of coaching", shown(profile, R.id.profile_intro));
		// Each major is shown with its ordinal string, then a space, then the major's name.
		assertEquals(profile.getString(R.string.first) + " Weight loss", shown(profile, R.id.profile_major1));
		assertEquals(profile.getString(R.string.second) + " Muscle gain", shown(profile, R.id.profile_major2));
		assertEquals(profile.getString(R.string.third) + " Body shape", shown(profile, R.id.profile_major3));
		assertEquals(View.GONE, profile.findViewById(R.id.profile_goal_wrapper).getVisibility());
		// On another user's profile, the title-bar edit button is hidden.
		assertEquals(View.GONE, profile.findViewById(R.id.titlebar_right_text).getVisibility());

		profile.findViewById(R.id.profile_picture).performClick();
		Intent zoom = nextStarted(profile);
		ArrayList<String> urls = zoom.getStringArrayListExtra("url_array");
		// A single URL, pointing under the server's "files/" path.
		assertTrue(urls.size() == 1 && urls.get(0).startsWith(baseUrl + "files/"));
		assertEquals(1, ((ViewPager) open(ZoomActivity.class, zoom).findViewById(R.id.zoom_pager)).getAdapter().getCount());

		profile.findViewById(R.id.contact_wrapper).performClick();
		Intent talk = nextStarted(profile);
		assertEquals(ProfileContactTalkActivity.class.getName(), talk.getComponent().getClassName());
		assertEquals(coachId, talk.getStringExtra("userid"));
		assertEquals("Coach", talk.getStringExtra("username"));
		// The contact intent carries the coach's id and name, and the viewer's own id from the
		// preferences.
		assertEquals(SettingPreference.getPreference("uid"), talk.getStringExtra("myid"));
	}

	/** The coach's like count as the server has it. */
	int likes() throws Exception {
		// Reads the "like" count under "cnt" of the coach's user record.
		return ((JSONObject) call(a -> api().retrieveUser(coachId, a))).getJSONObject("cnt").getInt("like");
	}

	@Test
	public void aLikeOnAUserCountsIsListedForThatUserAndCanBeTakenBack() throws Exception {
		coach();
		signedIn();
		ProfileActivity profile = coachFromFeed();
		assertEquals("0", shown(profile, R.id.profile_sns_like));
		profile.findViewById(R.id.like_wrapper).performClick();
		// Count and title change as soon as the like is tapped; the wait below polls the server
		// for the stored count.
		assertEquals("1", shown(profile, R.id.profile_sns_like));
		assertEquals(profile.getString(R.string.unlike), shown(profile, R.id.profile_sns_like_title));
		waitFor(() -> likes() == 1);
		// Reopened with the same intent, the profile shows the server's count and the selected
		// state.
		ProfileActivity again = loaded(open(ProfileActivity.class, profile.getIntent()), "Coach");
		assertEquals("1", shown(again, R.id.profile_sns_like));
		assertTrue(again.findViewById(R.id.like_wrapper).isSelected());

		again.findViewById(R.id.like_wrapper).performClick();
		assertEquals("0", shown(again, R.id.profile_sns_like));
		assertEquals(again.getString(R.string.like), shown(again, R.id.profile_sns_like_title));
		waitFor(() -> likes() == 0);
		// Liked again, so the coach has exactly one like for the second part.
		again.findViewById(R.id.like_wrapper).performClick();
		waitFor(() -> likes() == 1);

		// The coach looks at who liked them.
		String member = SettingPreference.getPreference("uid");
		ProfileActivity own = ownProfile(open(MainTrainerActivity.class, signInFromStart(COACH)), "Coach");
		assertEquals("1", shown(own, R.id.profile_sns_like));
		own.findViewById(R.id.like_wrapper).performClick();
		HealthVillageLikeActivity list = open(HealthVillageLikeActivity.class, nextStarted(own));
		ListView users = (ListView) list.findViewById(R.id.listLikes);
		waitFor(() -> users.getAdapter().getCount() == 1);
		assertEquals("Member", ((OwnerType) users.getAdapter().getItem(0)).nick);
		users.getAdapter().getView(0, null, users).findViewById(R.id.image).performClick();
		// Tapping the liker's picture starts an intent carrying the liker's user id.
		assertEquals(member, nextStarted(list).getStringExtra("userid"));
	}

	@Test
	public void withoutABirthdayTheAgeIsEmptyAndAnUnknownUserShowsTheServersMessage() throws Exception {
		// An account that never gave its birthday.
		call(a -> api().createUser("nobirth@example.com", PASSWORD, null, null, a));
		// The account is then named through the API without giving a birthday.
		ProfileData p = new ProfileData();
		p.name = "Nobirth";
		String id = ((JSONObject) call(a -> api().updateUser(p, a))).getString("id");
		// Clears the cookie and stored session id, so signedIn starts from a signed-out app.
		HttpLoadTask.clearCookie();
		SettingPreference.clearSessionId();

		signedIn();
		ProfileActivity profile = loaded(open(ProfileActivity.class, new Intent().putExtra("userid", id)), "Nobirth");
		// With no birthday, the age field is left empty.
		assertEquals("", shown(profile, R.id.profile_age));

		open(ProfileActivity.class, new Intent().putExtra("userid", "nobody"));
		// An unknown id makes the screen show the server's message as a toast.
		waitFor(() -> "No such user.".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Crops the picture the edit screen sends to the crop screen and hands the crop back. */
	void crop(ProfileEditActivity edit) throws Exception {
		Intent toCrop = nextStarted(edit);
		SignupProfileImageActivity crop = open(SignupProfileImageActivity.class, toCrop);
		((ViewGroup) ((ViewGroup) crop.findViewById(R.id.container).getParent()).getChildAt(2)).getChildAt(1).performClick();
		shadowOf(edit).receiveResult(toCrop, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
	}

	/** The own profile's Edit button, and the form once it is filled. */
	ProfileEditActivity edit(ProfileActivity profile) throws Exception {
		profile.findViewById(R.id.titlebar_right_text).performClick();
		ProfileEditActivity edit = open(ProfileEditActivity.class, nextStarted(profile));
		// Waits until the loaded name appears, so later edits are not overwritten by the form's
		// load.
		waitFor(() -> ((EditText) edit.findViewById(R.id.profile_name)).getText().length() > 0);
		return edit;
	}

	/** The signed-in user as the server has it. */
	JSONObject me() throws Exception {
		// Reads the "user" object of the signed-in user's record.
		return ((JSONObject) call(a -> api().retrieveUser(null, a))).getJSONObject("user");
	}

	void save(ProfileEditActivity edit) throws Exception {
		edit.findViewById(R.id.titlebar_right_text).performClick();
		waitFor(() -> edit.isFinishing());
		// A finished form with the success toast means the save went through.
		assertEquals(edit.getString(R.string.success_save), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theEditedValuesAndAGalleryPictureAreSavedAndTheProfileShowsThem() throws Exception {
		signedIn();
		ProfileActivity profile = ownProfile(home, "Member");
		ProfileEditActivity edit = edit(profile);
		// The home controller is paused here and resumed after the save; the waits on the profile
		// then see it show the new values.
		screen.pause();
		((EditText) edit.findViewById(R.id.profile_name)).setText("Minsu");
		((EditText) edit.findViewById(R.id.profile_fitplace)).setText("River Gym");
		((EditText) edit.findViewById(R.id.profile_iam)).setText("Running every day");
		// Keeps the current dialog so the wait below can pick out the goal list. A progress dialog
		// shown while the goals load is skipped.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		edit.findViewById(R.id.profile_goal).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != menu && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		item(1);
		// The edit form shows the goal with a leading space; the profile later shows it without.
		assertEquals(" Muscle gain", shown(edit, R.id.profile_goal));

		edit.findViewById(R.id.profile_picture).performClick();
		// In the picture menu, item 0 starts the camera, item 1 the picker this test feeds a
		// gallery file, and item 2 removes the picture.
		item(1);
		shadowOf(edit).receiveResult(nextStarted(edit), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("gallery.png"))));
		crop(edit);
		save(edit);

		screen.resume();
		waitFor(() -> shown(profile, R.id.profile_name).equals("Minsu"));
		assertEquals("River Gym", shown(profile, R.id.profile_fitplace));
		assertEquals("Running every day", shown(profile, R.id.profile_intro));
		assertEquals("Muscle gain", shown(profile, R.id.profile_goal));
		profile.findViewById(R.id.profile_picture).performClick();
		assertEquals(ZoomActivity.class.getName(), nextStarted(profile).getComponent().getClassName());
		// Saving the profile keeps the stored activity level, 1.2.
		assertEquals(1.2, me().getJSONObject("phy").getDouble("activity"), 0.001);
	}

	@Test
	public void aCameraPictureIsCroppedAndSavedAndARemovedOneIsDeleted() throws Exception {
		signedIn();
		ProfileEditActivity edit = edit(ownProfile(home, "Member"));
		edit.findViewById(R.id.profile_picture).performClick();
		item(0);
		Intent camera = nextStarted(edit);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// the camera writes the shot to the file of the MediaStore row it was given
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Reads the file path from the DATA column of the row the camera was given.
		Cursor row = edit.getContentResolver().query(output, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		row.moveToFirst();
		File shot = new File(row.getString(0));
		shot.getParentFile().mkdirs();
		Files.copy(picture("camera.png").toPath(), shot.toPath());
		// The camera's result intent is empty; the form reads the file it handed the camera.
		shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, new Intent());
		crop(edit);
		save(edit);
		assertTrue(me().getJSONObject("profile").has("img"));

		edit = edit(ownProfile(home, "Member"));
		edit.findViewById(R.id.profile_picture).performClick();
		item(2);
		save(edit);
		// Removing the picture stores an empty "img".
		waitFor(() -> me().getJSONObject("profile").getString("img").isEmpty());
		ProfileActivity profile = ownProfile(home, "Member");
		// Without a picture, the placeholder drawable is shown and tapping it starts nothing.
		assertEquals(R.drawable.area_profilephoto_cc, shadowOf(((ImageView) profile.findViewById(R.id.profile_picture)).getDrawable()).getCreatedFromResId());
		profile.findViewById(R.id.profile_picture).performClick();
		assertNull(shadowOf(profile).getNextStartedActivity());
	}

	@Test
	public void theFormComesBackWhenTurnedAndACancelledCropUploadsNoPicture() throws Exception {
		signedIn();
		ownProfile(home, "Member").findViewById(R.id.titlebar_right_text).performClick();
		// recreate() rebuilds the form as a configuration change would; edit is the recreated
		// instance.
		ProfileEditActivity edit = Robolectric.buildActivity(ProfileEditActivity.class, nextStarted(screen.get())).setup().recreate().get();
		// Both the first and the recreated form load the profile; the later answer refills the name.
		settle();
		((EditText) edit.findViewById(R.id.profile_name)).setText("Minsu");
		edit.findViewById(R.id.profile_picture).performClick();
		item(1);
		shadowOf(edit).receiveResult(nextStarted(edit), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("gallery.png"))));
		// The crop screen is cancelled, so no picture is uploaded and "img" stays empty.
		shadowOf(edit).receiveResult(nextStarted(edit), Activity.RESULT_CANCELED, null);
		save(edit);
		// The name typed into the form is stored as the user's "nick".
		assertEquals("Minsu", me().getString("nick"));
		assertEquals("", me().getJSONObject("profile").getString("img"));
	}

	@Test
	public void theFormRefusesAnEmptyNameAndAPictureThatCannotBeRead() throws Exception {
		signedIn();
		ProfileEditActivity edit = edit(ownProfile(home, "Member"));
		edit.findViewById(R.id.profile_picture).performClick();
		item(1);
		// The file is never created, so loading it fails: an error toast appears and no crop
		// screen starts.
		Uri gone = Uri.fromFile(new File(edit.getCacheDir(), "gone.png"));
		shadowOf(edit).receiveResult(nextStarted(edit), Activity.RESULT_OK, new Intent().setData(gone));
		assertEquals(edit.getString(R.string.error_load_image), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(edit).getNextStartedActivity());

		((EditText) edit.findViewById(R.id.profile_name)).setText("");
		// An empty name blocks the save with error_name, and the form stays open.
		edit.findViewById(R.id.titlebar_right_text).performClick();
		assertEquals(edit.getString(R.string.error_name), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
	}
}
