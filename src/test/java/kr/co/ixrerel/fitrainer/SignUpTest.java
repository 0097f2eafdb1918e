/*
 * Drives the sign-up flow end to end under Robolectric against a test server: from the launcher
 * through login to the email step, then the profile step, the picture crop and the body step,
 * ending on the trainer home. Each screen is opened from the intent the previous one started, so
 * every test must run the steps in the order the app chains them. Results from child screens are
 * handed back by hand with receiveResult. The first test reads the user back through the API to
 * check what the server stored, down to the uploaded picture bytes; the others check validation,
 * recreation, the cancelled crop and the terms links.
 */
package kr.co.ixrerel.fitrainer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;

import javax.imageio.ImageIO;

import kr.co.ixrerel.fitrainer.datatype.ProfileData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest extends ServerTestBase {

	/** The launcher, then the sign-up button of the login screen: the email step. */
	private SignupActivity signupFromStart() throws Exception {
		// setup() runs the launcher through its lifecycle up to resume; the login screen is then
		// opened from the intent it started.
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		LoginActivity login = open(LoginActivity.class, nextStarted(intro));
		login.findViewById(R.id.login_signup).performClick();
		Intent toSignup = nextStarted(login);
		// Checked here so that a wrong target fails at this step rather than inside open.
		assertEquals(SignupActivity.class.getName(), toSignup.getComponent().getClassName());
		return open(SignupActivity.class, toSignup);
	}

	/**
	 * Fills both fields and presses the title bar's right text, which acts as this step's submit
	 * button; the outcome shows either as a toast or as a started activity.
	 */
	private void enterAccount(SignupActivity signup, String email, String password) {
		((EditText) signup.findViewById(R.id.signup_email)).setText(email);
		((EditText) signup.findViewById(R.id.signup_password)).setText(password);
		signup.findViewById(R.id.titlebar_right_text).performClick();
	}

	/** Picks in the birthday dialog today's date, yearsAgo years back. */
	private void pickBirthday(SignupProfileActivity profile, int yearsAgo) {
		// The tappable birthday field is found by position, as the second child of the parent
		// holding the birthday icon, so a change in that row's layout order breaks this lookup.
		View birthday = ((ViewGroup) profile.findViewById(R.id.signup_birthday_icon).getParent()).getChildAt(1);
		birthday.performClick();
		// The click must show a DatePickerDialog; the cast fails if the latest dialog is of any
		// other kind.
		DatePickerDialog dlg = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.YEAR, -yearsAgo); // on 29 February, 28 February of a common year
		// The month goes in zero-based straight from Calendar, as DatePickerDialog takes it. With
		// yearsAgo of -1 the date lies one year ahead.
		dlg.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the positive button, so the field and the
		// next button reflect the date before the caller checks them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Clicks the item at this index of the newest list dialog; it is used for the picture-source
	 * and activity-level choices.
	 */
	private void clickItem(int index) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
	}

	/** Picks a picture in the gallery; returns the intent of the crop screen that opens. */
	private Intent pickFromGallery(SignupProfileActivity profile) throws Exception {
		// A real 600 by 400 JPEG is written to a temp file, so the crop screen gets a decodable
		// image rather than an empty file.
		File jpg = File.createTempFile("gallery", ".jpg");
		ImageIO.write(new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
		profile.findViewById(R.id.signup_profile).performClick();
		// Index 1 is the choice this helper treats as the gallery; the chooser it starts is then
		// answered with the file's URI.
		clickItem(1);
		Intent chooser = shadowOf(profile).getNextStartedActivity();
		// The reply goes through the chooser intent so it reaches the request that started it, and
		// the profile screen answers by starting the crop screen.
		shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));
		return shadowOf(profile).getNextStartedActivity();
	}

	@Test
	public void aTrainerSignsUpFromTheLauncherAndThePictureReachesTheServer() throws Exception {
		SignupActivity signup = signupFromStart();
		enterAccount(signup, "new@example.com", "secret1");
		Intent toProfile = nextStarted(signup);
		SignupProfileActivity profile = open(SignupProfileActivity.class, toProfile);

		((EditText) profile.findViewById(R.id.signup_name)).setText("Newbie");
		// Thirty years back; the server's birth year is checked against the same count at the end.
		pickBirthday(profile, 30);
		profile.findViewById(R.id.signup_gender_woman).performClick();
		profile.findViewById(R.id.signup_type_trainer).performClick();

		// The picture: gallery, then the crop screen.
		Intent toCrop = pickFromGallery(profile);
		assertEquals(SignupProfileImageActivity.class.getName(), toCrop.getComponent().getClassName());
		SignupProfileImageActivity crop = open(SignupProfileImageActivity.class, toCrop);
		// The crop screen's buttons sit in the third child of the container's parent; the second
		// of them confirms, as the RESULT_OK asserted next shows.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) crop.findViewById(R.id.container).getParent()).getChildAt(2);
		buttons.getChildAt(1).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		Intent cropped = shadowOf(crop).getResultIntent();
		// Robolectric does not run the started crop screen's result back into the profile screen,
		// so the result is fed in through the same intent that started the crop.
		shadowOf(profile).receiveResult(toCrop, Activity.RESULT_OK, cropped);

		// Next must be enabled once name, birthday, gender, type and picture are all set.
		assertTrue(profile.findViewById(R.id.titlebar_right_text).isEnabled());
		profile.findViewById(R.id.titlebar_right_text).performClick();
		SignupBodyActivity body = open(SignupBodyActivity.class, shadowOf(profile).getNextStartedActivity());
		((EditText) body.findViewById(R.id.signup_body_height)).setText("165");
		((EditText) body.findViewById(R.id.signup_body_weight)).setText("55.5");
		// onClickActivity is called directly with the view instead of through a click; it opens
		// the list dialog whose third item is picked next.
		body.onClickActivity(body.findViewById(R.id.signup_body_activity));
		clickItem(2);
		((EditText) body.findViewById(R.id.signup_body_height)).setText(".");
		assertFalse(body.findViewById(R.id.titlebar_right_text).isEnabled());
		((EditText) body.findViewById(R.id.signup_body_height)).setText("165");
		body.findViewById(R.id.titlebar_right_text).performClick();
		Intent home = nextStarted(body);
		assertEquals(MainTrainerActivity.class.getName(), home.getComponent().getClassName());
		open(MainTrainerActivity.class, home);

		// With a null id the call returns the account just signed up, as the nick check below
		// shows.
		Answer me = new Answer();
		api().retrieveUser(null, me);
		JSONObject user = await(me).data.getJSONObject("result").getJSONObject("data").getJSONObject("user");
		assertEquals("Newbie", user.getString("nick"));
		assertEquals("FEMALE", user.getString("gender"));
		// Only the year is compared, so the 29 February shift in pickBirthday cannot break it.
		assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 30, user.getJSONObject("dob").getInt("year"));
		assertEquals(55.5, user.getJSONObject("phy").getDouble("weight"), 0.001);
		// Downloads the stored picture from its URL and compares it byte for byte with the file
		// the crop screen named in its "filename" extra, so any change to the bytes between crop
		// and server fails the test.
		byte[] uploaded = new URL(user.getJSONObject("profile").getString("img")).openStream().readAllBytes();
		assertArrayEquals(Files.readAllBytes(new File(cropped.getStringExtra("filename")).toPath()), uploaded);
	}

	@Test
	public void theProfileStepKeepsItsFormWhenTurnedAndACancelledCropSendsNoPicture() throws Exception {
		SignupActivity signup = signupFromStart();
		enterAccount(signup, "turned@example.com", "secret1");
		// recreate() right after setup rebuilds the profile screen as a configuration change
		// would, before any input, so the form below runs on the recreated instance.
		SignupProfileActivity profile = Robolectric.buildActivity(SignupProfileActivity.class, nextStarted(signup)).setup().recreate().get();
		((EditText) profile.findViewById(R.id.signup_name)).setText("Turned");
		pickBirthday(profile, 30);
		profile.findViewById(R.id.signup_gender_man).performClick();
		profile.findViewById(R.id.signup_type_user).performClick();
		// The crop screen's intent is answered with RESULT_CANCELED and no data.
		shadowOf(profile).receiveResult(pickFromGallery(profile), Activity.RESULT_CANCELED, null);
		profile.findViewById(R.id.titlebar_right_text).performClick();
		// Without a crop result the profile screen still goes on, and the ProfileData it passes
		// carries a null profileImage.
		ProfileData sent = shadowOf(profile).getNextStartedActivity().getParcelableExtra("profile");
		assertEquals("Turned", sent.name);
		assertNull(sent.profileImage);
	}

	@Test
	public void theEmailStepChecksTheFormatThePasswordAndATakenEmail() throws Exception {
		// The taken account is made through the API first so that the email step's server check
		// finds it.
		makeAccount("taken@example.com", "Taken", false);
		SignupActivity signup = signupFromStart();
		// Format and password length give their toasts without waiting, so they are read at once;
		// "12345" is five characters and is rejected.
		enterAccount(signup, "not-an-email", "secret1");
		assertEquals(signup.getString(R.string.signup_invalid_email), ShadowToast.getTextOfLatestToast());
		enterAccount(signup, "ok@example.com", "12345");
		assertEquals(signup.getString(R.string.signup_invalid_password_min), ShadowToast.getTextOfLatestToast());
		enterAccount(signup, "taken@example.com", "secret1");
		// The taken-email answer comes back from the server, so the test waits for the toast
		// instead of reading it at once, then checks that no next screen started.
		waitFor(() -> signup.getString(R.string.signup_alert_existing_email).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(signup).getNextStartedActivity());
	}

	@Test
	public void nextNeedsATwoLetterNameAndAnAgeOfFourteen() throws Exception {
		SignupActivity signup = signupFromStart();
		enterAccount(signup, "young@example.com", "secret1");
		SignupProfileActivity profile = open(SignupProfileActivity.class, nextStarted(signup));
		View next = profile.findViewById(R.id.titlebar_right_text);
		((EditText) profile.findViewById(R.id.signup_name)).setText("Yo");
		profile.findViewById(R.id.signup_gender_man).performClick();
		profile.findViewById(R.id.signup_type_user).performClick();
		// Thirteen years back keeps next disabled and fourteen enables it, so a birthday exactly
		// fourteen years before today already passes.
		pickBirthday(profile, 13);
		assertFalse(next.isEnabled());
		pickBirthday(profile, 14);
		assertTrue(next.isEnabled());
		((EditText) profile.findViewById(R.id.signup_name)).setText("Y");
		assertFalse(next.isEnabled());
		// Minus one puts the birthday a year in the future, which is refused with a toast.
		pickBirthday(profile, -1);
		assertEquals(profile.getString(R.string.error_invalid_dob_earlier), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theTermsLinksOpenTheirPagesUnderTheirTitles() throws Exception {
		SignupActivity signup = signupFromStart();
		String[] titles = { signup.getString(R.string.signup_eula), signup.getString(R.string.signup_tos) };
		for (String title : titles) {
			ArrayList<View> links = new ArrayList<View>();
			// Links are found by their visible text inside the container; the first match is the
			// one clicked.
			signup.findViewById(R.id.container).findViewsWithText(links, title, View.FIND_VIEWS_WITH_TEXT);
			links.get(0).performClick();
			Intent toEula = shadowOf(signup).getNextStartedActivity();
			SettingsEulaActivity eula = open(SettingsEulaActivity.class, toEula);
			assertEquals(title, ((TextView) eula.findViewById(R.id.titlebar_title)).getText().toString());
			// The web view must have loaded exactly the url extra the link passed, while the title
			// bar shows the link's own text.
			assertEquals(toEula.getStringExtra("url"),
					shadowOf((WebView) eula.findViewById(R.id.settings_eula_webview)).getLastLoadedUrl());
		}
	}
}
