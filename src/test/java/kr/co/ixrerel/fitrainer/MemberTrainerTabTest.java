/*
 * Robolectric tests of the member home's trainer and health-life tabs against the test server.
 * Trainers act through as(), while the member uses the list's buttons and the dialogs they open.
 * Each test waits on the adapter or the views for the result. trainerTab() sets home after a fresh
 * sign-in, before rows() and button() read it. pull() fakes a pull-to-refresh gesture, and
 * locate() gives the recommend panel a GPS fix.
 */
package kr.co.ixrerel.fitrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import kr.co.ixrerel.fitrainer.datatype.ContentData;
import kr.co.ixrerel.fitrainer.datatype.PTInfoData;
import kr.co.ixrerel.fitrainer.datatype.TrainerData;
import kr.co.ixrerel.fitrainer.util.SettingPreference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The member home's trainer tab (PTs, recommended trainers) and its health-life tab. */
@RunWith(RobolectricTestRunner.class)
public class MemberTrainerTabTest extends MemberTestBase {
	private void trainerTab() throws Exception {
		home = open(MainUserActivity.class, signIn());
		home.findViewById(R.id.main_tab2).performClick();
		// The list is looked up each time because it appears only after the tab's content is
		// shown.
		waitFor(() -> home.findViewById(R.id.main_trainer_list) != null);
	}

	private BaseAdapter rows() {
		return (BaseAdapter) ((StickyListHeadersListView) home.findViewById(R.id.main_trainer_list)).getAdapter();
	}

	private View button(int id, String nick) {
		// Each matching button carries its row's TrainerData as tag, so the nick picks the row;
		// null when no visible row matches, which the waitFor conditions rely on.
		for (View v : views(home.findViewById(R.id.main_trainer_list), id))
			if (((TrainerData) v.getTag()).trainerName.equals(nick))
				return v;
		return null;
	}

	private void pull() {
		View ptr = home.findViewById(R.id.ptr_layout);
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		// The drag runs from y 10 to the layout's full height; all four events share one timestamp
		// and the horizontal middle.
		float[] ys = { 10, 40, ptr.getHeight(), ptr.getHeight() };
		for (int i = 0; i < actions.length; i++)
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], ptr.getWidth() / 2f, ys[i], 0));
	}

	@Test
	public void theMemberAcceptsAnInvitationPullsForNewOnesAndIsToldOfAWithdrawnOne() throws Exception {
		account("one@example.com", "One", true, true, "prof1");
		account("two@example.com", "Two", true, true, "prof1");
		trainerTab();
		// The empty state shows before any invitation exists, so only the pull below can bring the
		// invitations in.
		waitFor(() -> home.findViewById(R.id.no_result).getVisibility() == View.VISIBLE);
		invite("one@example.com");
		invite("two@example.com");
		pull();
		// Waiting for One's accept button as well as the count makes sure the rows are bound
		// before the click.
		waitFor(() -> rows().getCount() == 2 && button(R.id.button_accept, "One") != null);

		button(R.id.button_accept, "One").performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		// Once accepted, One's PT is expected first in the list.
		waitFor(() -> "ACTIVE".equals(((TrainerData) rows().getItem(0)).status));
		// One counts the sessions without naming a category; the list still reads the PT.
		settle();
		as("one@example.com", () -> {
			PTInfoData pt = new PTInfoData();
			// As One, searchPT lists One's PTs, so the first is the one with the member.
			pt.id = ptId();
			pt.sessionTotal = 10;
			call(a -> api().updatePT(pt, a));
		});

		// Two withdraws the invitation before the member denies it.
		as("two@example.com", () -> {
			String id = ptId();
			call(a -> api().deletePT(id, a));
		});
		// Two's row is still on screen from before the delete, so the deny targets a PT the server
		// no longer has.
		button(R.id.button_deny, "Two").performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> home.getString(R.string.error_pt_already_canceled).equals(ShadowToast.getTextOfLatestToast()));
		// After the toast the list holds One's PT alone.
		waitFor(() -> rows().getCount() == 1);
	}

	@Test
	public void theMemberStopsAPTAndDeletesIt() throws Exception {
		account("one@example.com", "One", true, true, "prof1");
		trainerTab();
		invite("one@example.com");
		String id = ptId();
		// The member accepts through the API, so this test skips the list's accept button.
		call(a -> api().acceptPT(id, a));

		// The Today header names the trainer and opens the PT screen, where the member stops it.
		home.findViewById(R.id.main_tab1).performClick();
		waitFor(() -> home.findViewById(R.id.today_username) != null && text(R.id.today_username).startsWith("One"));
		// The trainer has no picture; the placeholder opens the trainer's profile.
		home.findViewById(R.id.today_user_image).performClick();
		Intent trainer = nextStarted(home);
		opens(ProfileActivity.class, trainer);
		JSONObject contract = ((JSONArray) call(a -> api().searchPT(null, a))).getJSONObject(0);
		// The profile opened must be this PT's trainer: the id under own.TRAINER of the member's
		// first PT.
		assertEquals(contract.getJSONObject("own").getJSONObject("TRAINER").getString("id"), trainer.getStringExtra("userid"));
		home.findViewById(R.id.today_user_name_wrapper).performClick();
		IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		// The name opens the PT screen for a result, with the PT id as extra.
		assertEquals(BaseActivity.REQUEST_UPDATE_PT_INFO, started.requestCode);
		assertEquals(id, started.intent.getStringExtra("id"));
		MainTrainerUpdatePTActivity pt = open(MainTrainerUpdatePTActivity.class, started.intent);
		pt.onClickCancelContract(null);
		View confirm = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		((EditText) confirm.findViewById(R.id.cancel_contract_edit)).setText(pt.getString(R.string.confirm));
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> pt.isFinishing());
		// Once the PT is stopped, the Today header shows the no-PT text.
		waitFor(() -> text(R.id.today_username).equals(home.getString(R.string.no_pt)));

		home.findViewById(R.id.main_tab2).performClick();
		waitFor(() -> button(R.id.button_delete, "One") != null);
		// A stopped PT stays listed as EXPIRED and now offers a delete button.
		assertEquals("EXPIRED", ((TrainerData) rows().getItem(0)).status);
		button(R.id.button_delete, "One").performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		// Deleting the only PT empties the list and brings back the empty state.
		waitFor(() -> home.findViewById(R.id.no_result).getVisibility() == View.VISIBLE && rows().getCount() == 0);
	}

	/** Gives the recommend panel a location fix after its one-second delay. */
	private void locate() {
		// A second of looper time passes first, so the fix comes after the panel's delay.
		later(1000);
		LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(37.5);
		loc.setLongitude(127.0);
		loc.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(loc);
	}

	@Test
	public void recommendedTrainersFollowTheFilterAndLoadPageByPage() throws Exception {
		// i > 0 makes T0 the only woman, which the gender filter below relies on.
		for (int i = 0; i < 46; i++)
			account("t" + i + "@example.com", "T" + i, true, i > 0, "prof1");
		trainerTab();
		locate();
		// 46 trainers come 45 at a time, 9 a page; the last page asks for more.
		waitFor(() -> text(R.id.page_indicator).equals("1/5"));
		home.findViewById(R.id.toggle).performClick();
		// A pull while the next batch is on its way starts again from the first batch alone.
		ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		// Page 5 is the last page of the first batch, the one that asks for more.
		pager.setCurrentItem(4);
		pull();
		settle();
		// The refresh restarted from the first batch alone, so the pager still reads 5 of 5.
		assertEquals("5/5", text(R.id.page_indicator));
		pager.setCurrentItem(3);
		// Leaving and re-entering the last page asks for the next batch; the 46th trainer needs a
		// sixth page, since 46 over 9 rounds up to 6.
		pager.setCurrentItem(4);
		waitFor(() -> text(R.id.page_indicator).equals("5/6"));

		// Only women: the one woman trainer.
		home.findViewById(R.id.settings).performClick();
		later(200);
		// Clicking gender_man turns the man option off, read back below as filter_man false.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.gender_man).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(SettingPreference.getPreferenceBoolean("filter_man", true));
		// Only T0 is a woman: one page with one grid image.
		waitFor(() -> text(R.id.page_indicator).equals("1/1") && views(home.findViewById(R.id.pager), R.id.grid_image).size() == 1);
	}

	@Test
	public void aMemberWithoutInterestsIsAskedForThem() throws Exception {
		// makeAccount gives the member no interest, unlike account() with prof1.
		makeAccount(MEMBER, "Member", false);
		home = open(MainUserActivity.class, signInFromStart(MEMBER));
		home.findViewById(R.id.main_tab2).performClick();
		waitFor(() -> home.findViewById(R.id.no_recommends) != null);
		locate();
		TextView prompt = (TextView) home.findViewById(R.id.no_recommends);
		// With no interest, the panel shows the enter-interest prompt instead of trainers.
		waitFor(() -> prompt.getText().toString().equals(home.getString(R.string.enter_interest)));
		prompt.performClick();
		Intent own = nextStarted(home);
		opens(ProfileActivity.class, own);
		// No userid extra, so the profile opened is the member's own.
		assertFalse(own.hasExtra("userid"));
	}

	private void post(String text) throws Exception {
		// A fresh Location with no coordinates set; the feed checks look only at the text.
		call(a -> api().createContent(new Location(LocationManager.GPS_PROVIDER), true, text, null, new ArrayList<String>(), a));
	}

	@Test
	public void theHealthLifeFeedShowsPostsAndAdsOpensAPostAndRefreshes() throws Exception {
		account("one@example.com", "One", true, true, "prof1");
		as("one@example.com", () -> {
			post("First");
			post("Second");
		});
		trainerTab();
		// The member's post is made last, so it is the newest.
		post("Mine");
		home.findViewById(R.id.main_tab3).performClick();
		waitFor(() -> home.findViewById(R.id.hl_feed_list) != null);
		ListView feed = (ListView) home.findViewById(R.id.hl_feed_list);
		// Row 0 is the ads header, so 4 means the three posts, with Mine, the newest, at 1.
		waitFor(() -> feed.getAdapter().getCount() == 4);
		assertEquals("Mine", ((ContentData) feed.getItemAtPosition(1)).text);
		// The ads pager heads the feed.
		waitFor(() -> ((ViewPager) ((ViewGroup) feed.getChildAt(0)).getChildAt(0)).getAdapter().getCount() == 1);

		// Row 2 is the post after Mine, which is Second.
		feed.performItemClick(feed.getChildAt(2), 2, 0);
		IntentForResult detail = shadowOf(home).getNextStartedActivityForResult();
		opens(HealthVillageDetailActivity.class, detail.intent);
		assertEquals("Second", ((ContentData) detail.intent.getSerializableExtra("content_data")).text);

		post("Third");
		// The refresh result makes the home reload, and Third raises the count to 5.
		shadowOf(home).receiveResult(detail.intent, BaseActivity.RESULT_HEALTHLIFE_REFRESH_REQUIRED, null);
		waitFor(() -> feed.getAdapter().getCount() == 5);
	}
}
