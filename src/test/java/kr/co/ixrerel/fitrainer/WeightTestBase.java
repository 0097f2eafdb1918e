/*
 * Base for Robolectric tests of the weight screens. Accounts and PTs are set up through the API
 * under whichever user as() signed in last, and pt() leaves no session behind, so a test then
 * signs in through the UI. The screens are reached from a Today page's weight tile, and their
 * views are read back as plain strings. Each body-part card is found by its tag in the container,
 * and its title, rows and buttons are read from inside it. memberId and ptId are filled by pt()
 * and later read by trainerOnMemberDay.
 */
package kr.co.ixrerel.fitrainer;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kr.co.ixrerel.fitrainer.api.HttpLoadTask;
import kr.co.ixrerel.fitrainer.datatype.WeightData;
import kr.co.ixrerel.fitrainer.util.SettingPreference;

import org.robolectric.RuntimeEnvironment;

/** Weight screens opened as the app opens them: from a Today page's weight tile. */
public abstract class WeightTestBase extends ServerTestBase {
	static final String MEMBER = "member@example.com", TRAINER = "trainer@example.com";
	/**
	 * Stay null until pt() runs, so trainerOnMemberDay needs activePT or pt to have run first.
	 */
	String memberId, ptId;

	/** Signs in through the API only and returns the user's id. */
	String as(String email) throws Exception {
		// Cookie and stored session id are cleared first, so the login below does not go out under
		// the previous user's session.
		signOut();
		Answer in = new Answer();
		api().login(email, PASSWORD, false, in);
		// The id sits at result.data.id of the login answer. A failed login has no such object, so
		// the test fails on this line.
		return await(in).data.getJSONObject("result").getJSONObject("data").getString("id");
	}

	void signOut() {
		HttpLoadTask.clearCookie();
		SettingPreference.clearSessionId();
	}

	/** A trainer and a member in an ACTIVE PT. */
	void activePT() throws Exception {
		makeAccount(TRAINER, "Trainer", true);
		makeAccount(MEMBER, "Member", false);
		pt();
	}

	/** The trainer invites the member, the member accepts. Signed out afterwards. */
	void pt() throws Exception {
		// The member signs in here only to learn its id. createPT then runs as the trainer and
		// acceptPT as the member, because each API call is made under the last as().
		memberId = as(MEMBER);
		as(TRAINER);
		Answer pt = new Answer();
		api().createPT(memberId, pt);
		ptId = await(pt).data.getJSONObject("result").getJSONObject("data").getString("id");
		as(MEMBER);
		Answer ok = new Answer();
		api().acceptPT(ptId, ok);
		// A null msg is taken as success, as in logSet.
		assertNull(await(ok).msg);
		signOut();
	}

	/** Logs a set for today through the app's API, as the signed-in user (userId null = me). */
	void logSet(String userId, String exercise, String part, double weight, int count, int set) throws Exception {
		Answer a = new Answer();
		// The set is always dated now, so it lands on the day the weight screen first opens on.
		api().createWeightTraining(userId, new Date(), new WeightData(null, exercise, part, null, weight, count, set), a);
		assertNull(await(a).msg);
	}

	/** Taps the weight tile of a Today page and opens the screen it starts. */
	ExerciseWeightActivity tile(Activity today) throws Exception {
		// settle() runs on both sides of the tap: the tile is clicked only after the Today page's
		// pending work has run, and the screen is returned only after its own.
		settle();
		today.findViewById(R.id.today_weight_wrapper).performClick();
		// The weight screen is built from the intent the tap started, as Android would start it.
		ExerciseWeightActivity day = open(ExerciseWeightActivity.class, nextStarted(today));
		settle();
		return day;
	}

	MainUserActivity memberHome() throws Exception {
		return open(MainUserActivity.class, signInFromStart(MEMBER));
	}

	/** The trainer signs in and opens the member's Today page as the member list does. */
	ExerciseWeightActivity trainerOnMemberDay() throws Exception {
		signInFromStart(TRAINER);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MainTrainerUserTodayActivity.class);
		// The extras carry the PT id, the member's id and a display name; ptId and memberId come
		// from pt().
		i.putExtra("id", ptId).putExtra("userid", memberId).putExtra("username", "Member");
		return tile(open(MainTrainerUserTodayActivity.class, i));
	}

	static View part(Activity day, String code) {
		// findViewWithTag gives null for an unknown code, so callers then fail with a
		// NullPointerException.
		return day.findViewById(R.id.container).findViewWithTag(code);
	}

	static String title(Activity day, String code) {
		return ((TextView) part(day, code).findViewById(R.id.category_title)).getText().toString();
	}

	static ViewGroup details(Activity day, String code) {
		return (ViewGroup) part(day, code).findViewById(R.id.category_part_detail_wrapper);
	}

	/** The rows of a body part as weight/count/set. */
	static List<String> rows(Activity day, String code) {
		List<String> out = new ArrayList<String>();
		ViewGroup wrapper = details(day, code);
		// Rows are nested two deep. Each child of the detail wrapper is one exercise, and its
		// detail_item_wrapper holds one view per row, all flattened in display order. For example,
		// one exercise with two different sets gives [15.0/10/1, 20.0/8/2].
		for (int i = 0; i < wrapper.getChildCount(); i++) {
			ViewGroup items = (ViewGroup) wrapper.getChildAt(i).findViewById(R.id.detail_item_wrapper);
			for (int k = 0; k < items.getChildCount(); k++) {
				View v = items.getChildAt(k);
				out.add(text(v, R.id.detail_weight) + "/" + text(v, R.id.detail_amount) + "/" + text(v, R.id.detail_set));
			}
		}
		return out;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Clicks the view showing the given text, for buttons that have no id. */
	static void clickText(Activity a, int res) {
		ArrayList<View> found = new ArrayList<View>();
		// TextView matches text case-insensitively and as a substring, so a longer label that
		// contains the resource's string would also match.
		a.getWindow().getDecorView().findViewsWithText(found, a.getString(res), View.FIND_VIEWS_WITH_TEXT);
		// Only the first match is clicked. When there is none, get(0) throws
		// IndexOutOfBoundsException.
		found.get(0).performClick();
	}

	/** Hands a finished screen's result to the screen that started it, as Android does. */
	static void back(Activity parent, Intent started, Activity child) {
		// Asserting this first makes a screen that never finished fail here, instead of handing
		// back a stale result.
		assertTrue(child.isFinishing());
		// Robolectric finds the request code the parent used when it started that intent, then
		// calls the parent's onActivityResult with the child's result code and data.
		shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}
}
