/*
 * Test steps build a coach through the API and then reach profile screens the way a member does,
 * from the main menu or from the coach's post in the health-life feed. coach() must run before
 * coachFromFeed(), because it records coachId, which the feed path checks against the intent it
 * opens. signedIn() must also run first, because it sets home, which coachFromFeed starts from.
 * Both ways end in loaded(), which waits until the profile shows the expected nick.
 */
package kr.co.ixrerel.fitrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ListView;
import android.widget.TextView;


import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import kr.co.ixrerel.fitrainer.datatype.ProfData;
import kr.co.ixrerel.fitrainer.datatype.ProfileData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Steps shared by the profile and contact tests: the coach's account and the ways to the profiles. */
public abstract class ProfileTestBase extends MemberTestBase {
	static final String COACH = "coach@example.com";
	/**
	 * Null until coach() has run; coachFromFeed asserts that the opened profile asks for this id.
	 */
	String coachId;
	/**
	 * Set only by ownProfile; coachFromFeed opens its screen without keeping a controller.
	 */
	ActivityController<ProfileActivity> screen;

	/** A small picture file. */
	static File picture(String name) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			// A blank 600 by 400 ARGB bitmap, written as PNG into the cache directory; the same
			// name overwrites the earlier file.
			Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/** A trainer with three majors, a place, an intro, a picture and a public post. */
	void coach() throws Exception {
		account(COACH, "Coach", true, true, "prof1");
		as(COACH, () -> {
			ProfileData p = new ProfileData();
			// The current profile is read first so that the update keeps what sign-up set and so
			// that the coach's id is known.
			p.parseJson(call(a -> api().retrieveUser(null, a)));
			coachId = p.id;
			p.prof2 = new ProfData("prof2", null);
			p.prof3 = new ProfData("prof3", null);
			p.fitplace = "Coach Gym";
			p.intro = "Ten years of coaching";
			// Only the path is set here; updateUser then sends the file with the rest of the
			// profile.
			p.newProfileImage = picture("coach.png").getPath();
			call(a -> api().updateUser(p, a));
			// This is the post whose thumbnail coachFromFeed taps later.
			call(a -> api().createContent(BaseActivity.getLocation(), true, "Coach post", null, new ArrayList<String>(), a));
		});
	}

	/** The member signs in from the launcher. */
	void signedIn() throws Exception {
		home = open(MainUserActivity.class, signIn());
	}

	/**
	 * Taps a row of the newest alert dialog, the menu that the title bar opens; index 1 leads to
	 * the own profile and index 0 to the health village.
	 */
	static void item(int index) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
	}

	/** The own profile, opened from the menu of the main screen; its controller is kept in screen. */
	ProfileActivity ownProfile(Activity main, String nick) throws Exception {
		main.findViewById(R.id.titlebar_menu).performClick();
		item(1);
		Intent own = nextStarted(main);
		assertEquals(ProfileActivity.class.getName(), own.getComponent().getClassName());
		// The own profile carries no userid extra, while the coach's profile carries the coach's
		// id.
		assertFalse(own.hasExtra("userid"));
		// Built from the checked intent and kept in screen, so the caller can use the controller
		// afterwards.
		screen = Robolectric.buildActivity(ProfileActivity.class, own).setup();
		return loaded(screen.get(), nick);
	}

	/** The coach's profile, opened from the picture beside the coach's post in the health-life feed. */
	ProfileActivity coachFromFeed() throws Exception {
		home.findViewById(R.id.titlebar_menu).performClick();
		item(0);
		HealthVillageActivity village = open(HealthVillageActivity.class, nextStarted(home));
		village.findViewById(R.id.tab2).performClick();
		// The tab fills its content after the click, so the list may not exist yet.
		waitFor(() -> village.findViewById(R.id.hl_feed_list) != null);
		ListView feed = (ListView) village.findViewById(R.id.hl_feed_list);
		// The adapter's count includes the header rows, so the first post sits at position
		// getHeaderViewsCount(); with one header, the count must reach 2.
		waitFor(() -> feed.getAdapter().getCount() > feed.getHeaderViewsCount());
		// A fresh view for the first post; the click on its thumbnail starts the profile of the
		// post's author.
		feed.getAdapter().getView(feed.getHeaderViewsCount(), null, feed).findViewById(R.id.hl_feed_thumb).performClick();
		Intent profile = nextStarted(village);
		assertEquals(coachId, profile.getStringExtra("userid"));
		return loaded(open(ProfileActivity.class, profile), "Coach");
	}

	ProfileActivity loaded(ProfileActivity profile, String nick) throws Exception {
		// The profile loads from the server, so the name field holds nick only once the answer has
		// arrived.
		waitFor(() -> shown(profile, R.id.profile_name).equals(nick));
		return profile;
	}

	/**
	 * The view with this id must be a TextView, or the cast fails.
	 */
	static String shown(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
