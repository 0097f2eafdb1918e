/*
 * Exercises the trainer home against a test server using the fixtures of TrainerTestBase: members
 * and PTs are created through the API, then the trainer signs in from the launcher and the screens
 * are driven by clicks. Lists and server answers arrive asynchronously, so tests wait for row
 * counts, visibility or toasts before asserting. Results of child screens are passed back by hand
 * with reply. The helpers at the end read names and rows from the sticky-header members list, type
 * into the member search and wait for its answer, and open the launcher with push-like extras.
 */
package kr.co.ixrerel.fitrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import kr.co.ixrerel.fitrainer.datatype.PTInfoData;
import kr.co.ixrerel.fitrainer.util.SettingPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The trainer home: members tab, tabs, inviting a member, and the screens it opens on start. */
@RunWith(RobolectricTestRunner.class)
public class TrainerHomeTest extends TrainerTestBase {

	@Test
	public void membersTabGroupsByStatusCancelsInvitationsAndDeletesExpiredMembers() throws Exception {
		makeAccount(TRAINER, "Coach", true);
		// Ann and Dan accept, Cid stays pending, and Bob accepts and gets a Diet category with 0
		// of 10 sessions.
		pt("a@example.com", "Ann", true);
		setUpPT(pt("b@example.com", "Bob", true), "Diet", 0, 10);
		pt("c@example.com", "Cid", false);
		String expired = pt("d@example.com", "Dan", true);
		as(TRAINER);
		// pt leaves the session on the last member who accepted, so the trainer signs back in
		// before expiring Dan's PT.
		call(a -> api().expirePT(expired, a));

		MainTrainerActivity home = home();
		StickyListHeadersListView list = members(home, 5);
		// The owner's row comes first, then the pending, active and expired PTs, which is why Cid
		// precedes Ann and Bob and Dan comes last.
		assertEquals("Coach Cid Ann Bob Dan", names(list));
		// The second line of Bob's row joins the category name with sessions done over total.
		assertEquals("Diet 0/10", text(row(list, 3), R.id.text2));

		// A row opens the PT set-up while the PT lacks a program, else the member's (or own) day.
		opens(MainTrainerUpdatePTActivity.class, tapMember(home, list, 2));
		// Positions follow the order asserted above: 2 is Ann, with no program, 3 is Bob, set up
		// by setUpPT, and 0 is the trainer's own row.
		opens(MainTrainerUserTodayActivity.class, tapMember(home, list, 3));
		opens(MainTrainerUserTodayActivity.class, tapMember(home, list, 0));

		// Row 1 is Cid's pending invitation; the row goes away only after the server answers, so
		// the list is awaited at four rows.
		row(list, 1).findViewById(R.id.cancel).performClick();
		confirm();
		waitFor(() -> list.getAdapter().getCount() == 4);
		// After the cancel, Dan's expired row has moved to position 3, and its delete button must
		// be visible.
		View delete = row(list, 3).findViewById(R.id.delete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		confirm();
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("Coach Ann Bob", names(list));
	}

	@Test
	public void oneTabShowsAtATimeAndTheRightBarActsForTheShownTab() throws Exception {
		makeAccount(TRAINER, "Coach", true);
		MainTrainerActivity home = home();
		// The three tab lists live in one container, and isShown tells which one is on screen.
		View members = home.findViewById(R.id.main_trainer_list), schedule = home.findViewById(R.id.schedule_list),
				healthLife = home.findViewById(R.id.hl_feed_list);
		assertTrue(members.isShown());
		assertFalse(schedule.isShown() || healthLife.isShown());
		home.findViewById(R.id.main_trainer_tab3).performClick();
		// The switch is awaited rather than asserted at once.
		waitFor(healthLife::isShown);
		home.findViewById(R.id.main_trainer_tab2).performClick();
		waitFor(schedule::isShown);
		assertFalse(healthLife.isShown() || members.isShown());
		// The tab hides the button; its handler must still act for this tab, not health life.
		home.onClickRightBarButton(home.findViewById(R.id.titlebar_right_image));
		opens(MainTrainerSearchActivity.class, nextStarted(home));

		// Turned, the home keeps one copy of each tab, the members tab shown.
		MainTrainerActivity turned = Robolectric.buildActivity(MainTrainerActivity.class, home.getIntent()).setup().recreate().get();
		assertEquals(3, ((ViewGroup) turned.findViewById(R.id.container)).getChildCount());
		assertTrue(turned.findViewById(R.id.main_trainer_list).isShown());
	}

	@Test
	public void inviteAMemberFoundByEmailAndShareTheInviteText() throws Exception {
		makeAccount(TRAINER, "Coach", true);
		makeAccount("eve@example.com", "Eve", false);
		MainTrainerActivity home = home();
		// The add button opens the member search; its intent is kept so the search's result can be
		// handed back to the home later.
		home.findViewById(R.id.main_trainer_add).performClick();
		Intent toSearch = nextStarted(home);
		MainTrainerSearchActivity search = open(MainTrainerSearchActivity.class, toSearch);
		// "eve@" matches Eve's address; row 0 is her result and row 1 the footer that shares an
		// invitation.
		ListView results = search(search, "eve@");
		assertEquals("Eve", text(results.getAdapter().getView(0, null, results), R.id.text));

		((ViewGroup) results.getAdapter().getView(1, null, results)).getChildAt(0).performClick();
		// The footer's first child starts a send intent whose text is the trainer share message
		// formatted with the trainer's email.
		Intent share = nextStarted(search);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(search.getString(R.string.settings_share_msg_trainer, TRAINER), share.getStringExtra(Intent.EXTRA_TEXT));
		// Enter on the selected footer row acts as its button does.
		results.performItemClick(results.getAdapter().getView(1, null, results), 1, 0);
		assertEquals(Intent.ACTION_SEND, nextStarted(search).getAction());

		// Inviting Eve finishes the search with a success toast once the server has answered.
		results.getAdapter().getView(0, null, results).findViewById(R.id.invite).performClick();
		confirm();
		waitFor(search::isFinishing);
		assertEquals(search.getString(R.string.success_invite), ShadowToast.getTextOfLatestToast());
		// After the search result is handed back, the members list must reach two rows, the second
		// being Eve's PT, still PENDING.
		reply(home, toSearch, search);
		assertEquals("PENDING", ((PTInfoData) members(home, 2).getAdapter().getItem(1)).status);
	}

	@Test
	public void invitingAMemberAlreadyInvitedOrInPTShowsWhy() throws Exception {
		makeAccount(TRAINER, "Coach", true);
		makeAccount("ann@example.com", "Ann", false);
		// as returns Ann's id for the API invitation later and leaves the session on Ann; home()
		// signs out again before the trainer signs in.
		String ann = as("ann@example.com");
		pt("bob@example.com", "Bob", false);
		MainTrainerActivity home = home();
		home.findViewById(R.id.main_trainer_add).performClick();
		MainTrainerSearchActivity search = open(MainTrainerSearchActivity.class, nextStarted(home));
		// "example.com" matches both members; the test takes row 0 as Ann's and row 1 as Bob's.
		ListView results = search(search, "example.com");
		View annRow = results.getAdapter().getView(0, null, results), bobRow = results.getAdapter().getView(1, null, results);
		// Bob already has a pending PT, so his row hides the invite button and a tap on the row
		// explains why, with his name in the message.
		assertEquals(View.GONE, bobRow.findViewById(R.id.invite).getVisibility());
		results.performItemClick(bobRow, 1, 0);
		assertEquals(search.getString(R.string.error_already_invited, "Bob"), ShadowToast.getTextOfLatestToast());

		// Ann is invited, then joins, elsewhere while this list still offers her: 504, then 503.
		String id = call(a -> api().createPT(ann, a)).getString("id");
		invite(annRow, search, R.string.error_already_invited);
		as("ann@example.com");
		call(a -> api().acceptPT(id, a));
		// The trainer signs back in before the second invite, since acceptPT ran as Ann.
		as(TRAINER);
		invite(annRow, search, R.string.error_already_in_pt);
		// Refused invitations leave the search open, unlike the successful one in the previous
		// test.
		assertFalse(search.isFinishing());

		search(search, "nobody");
		// With no match, the help area shows the not-found text in place of results.
		assertEquals(search.getString(R.string.error_search_not_found), text(search.findViewById(android.R.id.content), R.id.search_help_text));
	}

	@Test
	public void theLauncherAndTheMealAlarmHandOnTheScreenToOpen() throws Exception {
		makeAccount(TRAINER, "Coach", true);
		home();
		// route opens the launcher as a push would and returns what the trainer home then starts;
		// the extra must be passed on unchanged.
		Intent contact = route(new Intent().putExtra("screen", "CONTACT"));
		opens(ProfileActivity.class, contact);
		assertEquals("CONTACT", contact.getStringExtra("screen"));
		Intent physical = route(new Intent().putExtra("screen", "PHYSICAL"));
		opens(PhysicalActivity.class, physical);
		// The physical screen is told where it came from by a "from" extra of "MMS".
		assertEquals("MMS", physical.getStringExtra("from"));
		meal(route(new Intent().putExtra("dietray_alarm", 101).putExtra("date", 86400000L)), 101);

		// The alarm screen hands on to the trainer home, which in turn opens the meal screen for
		// the same alarm and date.
		Intent main = nextStarted(open(DietaryAlarmActivity.class, new Intent().putExtra("dietray_alarm", 100).putExtra("date", 86400000L)));
		opens(MainTrainerActivity.class, main);
		meal(nextStarted(open(MainTrainerActivity.class, main)), 100);
	}

	/** The meal screen opened for the trainer's own day and the alarm's meal and date. */
	static void meal(Intent meal, int alarm) {
		opens(DietaryActivity.class, meal);
		assertEquals(alarm, meal.getIntExtra("dietray_alarm", 0));
		assertEquals(86400000L, meal.getLongExtra("date", 0));
		// The meal screen must open for the signed-in trainer, whose id is the "uid" kept in
		// preferences.
		assertEquals(SettingPreference.getPreference("uid"), meal.getStringExtra("userid"));
	}

	/** The launcher opened with these extras, as a push does: what the trainer home then opens. */
	Intent route(Intent extras) throws Exception {
		// setClass gives the extras a target, the launcher; the launcher then starts the trainer
		// home.
		Intent main = nextStarted(open(IntroActivity.class, extras.setClass(RuntimeEnvironment.getApplication(), IntroActivity.class)));
		opens(MainTrainerActivity.class, main);
		return nextStarted(open(MainTrainerActivity.class, main));
	}

	/** Types into the search box and waits for the type-ahead answer. */
	ListView search(MainTrainerSearchActivity search, String text) throws Exception {
		ListView results = (ListView) search.findViewById(R.id.list);
		View help = search.findViewById(R.id.search_help);
		((EditText) search.findViewById(R.id.search_edit)).setText(text);
		// The answer shows either as the single footer row under the results or as the visible
		// help view when nothing matched; the progress wait after it makes sure the request has
		// ended.
		waitFor(() -> results.getFooterViewsCount() == 1 || help.getVisibility() == View.VISIBLE);
		waitFor(() -> search.findViewById(R.id.progress).getVisibility() == View.GONE);
		return results;
	}

	/**
	 * Presses an invite button the list still offers and expects the given refusal; the toast is
	 * reset first so that an older toast cannot satisfy the wait.
	 */
	void invite(View row, MainTrainerSearchActivity search, int message) throws Exception {
		ShadowToast.reset();
		row.findViewById(R.id.invite).performClick();
		confirm();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(search.getString(message), ShadowToast.getTextOfLatestToast());
		// A leftover "%s" would mean the message was shown with its format argument unfilled.
		assertFalse(ShadowToast.getTextOfLatestToast().contains("%s"));
	}

	/**
	 * Joins the names of all adapter items with single spaces, e.g. "Coach Ann Bob".
	 */
	static String names(StickyListHeadersListView list) {
		String s = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			s += (i > 0 ? " " : "") + ((PTInfoData) list.getAdapter().getItem(i)).name;
		return s;
	}

	/**
	 * Builds a fresh row view from the adapter, parented to the wrapped list, rather than taking
	 * the one on screen.
	 */
	static View row(StickyListHeadersListView list, int position) {
		return list.getAdapter().getView(position, null, list.getWrappedList());
	}
}
