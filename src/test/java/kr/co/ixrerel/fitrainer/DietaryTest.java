/*
 * Tests the meal screens: the member's own day, the search with its basket, the amount input and
 * the custom-food form, plus a trainer's read-only view of a member's day. tapTile opens
 * DietaryActivity through a controller that is kept so one test can drive its lifecycle, then
 * waits until the intake total is filled in. Categories are found by their tags "B", "L", "D" and
 * "S". Child screens are opened from the intents they were started with, and their results are
 * handed back with reply. Meals are seeded through the API, and extra catalogue foods are put into
 * the server's private "foods" map by reflection.
 */
package kr.co.ixrerel.fitrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import kr.co.ixrerel.fitrainer.datatype.DietaryData;
import kr.co.ixrerel.fitrainer.datatype.FoodData;
import kr.co.ixrerel.fitrainer.datatype.UserData;
import kr.co.ixrerel.fitrainer.util.SQLHelper;
import kr.co.ixrerel.fitrainer.util.Util;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Meals as a member logs them from today's tile, and as a trainer sees them on a member's day:
 * DietaryActivity and its search (with the basket), amount and custom food screens.
 */
@RunWith(RobolectricTestRunner.class)
public class DietaryTest extends ExerciseDietaryTestBase {
	/**
	 * Kept across the helpers so a test can pause, stop and restart the same day screen.
	 */
	private ActivityController<DietaryActivity> controller;
	private DietaryActivity day;

	/** Taps the meal tile of a today page and waits for the day to load. */
	private void tapTile(Activity today) throws Exception {
		today.findViewById(R.id.today_food_wrapper).performClick();
		controller = Robolectric.buildActivity(DietaryActivity.class, nextStarted(today)).setup();
		day = controller.get();
		// The intake text stays empty until the day's meals have loaded.
		waitFor(() -> intake().length() > 0);
	}

	private String intake() {
		return ((TextView) day.findViewById(R.id.dietary_intake)).getText().toString();
	}

	private View category(String code) {
		// Each category block is tagged with its code, such as "L", so it is found with
		// findViewWithTag.
		return day.findViewById(R.id.container).findViewWithTag(code);
	}

	private String kcal(String code) {
		return ((TextView) category(code).findViewById(R.id.category_subtitle)).getText().toString();
	}

	private Intent tapAdd(String code) throws Exception {
		category(code).findViewById(R.id.category_add).performClick();
		// With the quick entry on, add opens a portion dialog instead of an activity, so no intent
		// is returned.
		return day.isSlacktivismOn ? null : nextStarted(day);
	}

	private View row(String code) {
		// The meal row that the day places under a category with view id 2000.
		return category(code).findViewById(2000);
	}

	/** A meal made through the API for today, as the signed-in user. */
	private void seed(String cat, String food, double intake) throws Exception {
		FoodData f = new FoodData();
		f.id = food;
		ArrayList<DietaryData> l = new ArrayList<DietaryData>();
		// Only the category, the amount and the food id are filled in; the other arguments are
		// left null or 0.
		l.add(new DietaryData(null, cat, intake, 0, null, f));
		Answer a = new Answer();
		api().createDietary(l, new Date(), a);
		// A null message in the answer means the server accepted the meal.
		assertNull(await(a).msg);
	}

	/** A food of the server's catalogue, as its catalogue file gives it. */
	@SuppressWarnings("unchecked")
	private void food(String json) throws Exception {
		// The server's food map is private, so reflection is used to add a food keyed by its "id",
		// where later searches find it.
		Field f = server.getClass().getDeclaredField("foods");
		f.setAccessible(true);
		JSONObject food = new JSONObject(json);
		((Map<String, JSONObject>) f.get(server)).put(food.getString("id"), food);
	}

	@Test
	public void aMemberAddsAMealFromTheSearchBasket() throws Exception {
		tapTile(home());
		assertEquals("0", intake());
		Intent toSearch = tapAdd("L");
		DietarySearchActivity search = open(DietarySearchActivity.class, toSearch);
		Intent toInput = pick(search, "rice");
		DietaryInputActivity input = open(DietaryInputActivity.class, toInput);
		((NumberPicker) input.findViewById(R.id.picker1)).setValue(2);
		input.findViewById(R.id.titlebar_right_text).performClick();
		// The input's result goes back to the search, which adds the food to its basket.
		reply(search, toInput, input);
		toInput = pick(search, "egg");
		input = open(DietaryInputActivity.class, toInput);
		input.findViewById(R.id.titlebar_right_text).performClick();
		reply(search, toInput, input);
		assertEquals(2, ((ViewGroup) search.findViewById(R.id.search_basket_wrapper)).getChildCount());
		// Each food picked is also saved in the local food history.
		assertEquals(2, SQLHelper.getInstance().getFoodHistory().size());

		search.findViewById(R.id.titlebar_right_text).performClick();
		// The search hands its basket back to the day, which saves it and reloads the total: two
		// rice plus one egg come to 678.
		reply(day, toSearch, search);
		waitFor(() -> intake().equals("678"));
		assertEquals("678kcal", kcal("L"));
		assertEquals(day.getResources().getStringArray(R.array.dietary_category)[1] + "(2) Steamed rice",
				((TextView) category("L").findViewById(R.id.category_title)).getText().toString());
	}

	@Test
	public void aCustomFoodIsSavedThenFoundBySearch() throws Exception {
		tapTile(home());
		Intent toSearch = tapAdd("D");
		DietarySearchActivity search = open(DietarySearchActivity.class, toSearch);
		Intent toAdd = tapFooter(search);
		DietaryAddActivity add = open(DietaryAddActivity.class, toAdd);
		// the last unit opens the dialog of a new unit; back closes it and the unit is kept
		Spinner unit = (Spinner) add.findViewById(R.id.dietary_add_spin);
		// Choosing the last unit opens the dialog for a new unit; the idles let it show and then
		// close after back.
		unit.setSelection(unit.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(0, unit.getSelectedItemPosition());
		((EditText) add.findViewById(R.id.dietary_add_name)).setText("Kimchi stew");
		((EditText) add.findViewById(R.id.dietary_add_amount)).setText("300");
		// Save stays disabled until a calorie value is entered as well.
		assertFalse(add.findViewById(R.id.titlebar_right_text).isEnabled());
		((EditText) add.findViewById(R.id.dietary_add_calorie)).setText("250");
		assertTrue(add.findViewById(R.id.titlebar_right_text).isEnabled());
		add.findViewById(R.id.titlebar_right_text).performClick();
		waitFor(add::isFinishing);
		assertEquals(add.getString(R.string.success_save), ShadowToast.getTextOfLatestToast());
		// The saved food's name is put into the search box on return.
		reply(search, toAdd, add);
		assertEquals("Kimchi stew", ((EditText) search.findViewById(R.id.search_edit)).getText().toString());
		// Setting the name also starts the typing search, 500 ms later: the user waits for it.
		ListView list = (ListView) search.findViewById(R.id.list);
		// Waits at least a second so the 500 ms typing search has run. With a footer present, the
		// adapter's count includes it, so 2 means the new food plus the footer.
		long typed = System.currentTimeMillis() + 1000;
		waitFor(() -> System.currentTimeMillis() > typed && list.getFooterViewsCount() == 1 && list.getAdapter().getCount() == 2);
		list.performItemClick(null, 0, 0);
		Intent toInput = nextStarted(search);
		DietaryInputActivity input = open(DietaryInputActivity.class, toInput);
		// The amount starts at the 300 entered for the custom food.
		assertEquals(300, ((NumberPicker) input.findViewById(R.id.picker1)).getValue());
		input.findViewById(R.id.titlebar_right_text).performClick();
		reply(search, toInput, input);
		search.findViewById(R.id.titlebar_right_text).performClick();
		reply(day, toSearch, search);
		waitFor(() -> intake().equals("250"));
		assertEquals("250kcal", kcal("D"));
	}

	@Test
	public void aMemberEditsAndDeletesAMealAndAQuickEntry() throws Exception {
		MainUserActivity home = home();
		seed("D", "food2", 210);
		tapTile(home);
		// The seeded 210 of food2 is shown as 300 kcal; calories scale with the amount, so 315
		// gives 300 × 315 / 210 = 450.
		assertEquals("300kcal", kcal("D"));
		row("D").performClick();
		Intent toInput = nextStarted(day);
		DietaryInputActivity input = open(DietaryInputActivity.class, toInput);
		NumberPicker amount = (NumberPicker) input.findViewById(R.id.picker1);
		assertEquals(210, amount.getValue());
		amount.setValue(315);
		((ViewGroup) input.findViewById(R.id.button_wrapper)).getChildAt(1).performClick();
		reply(day, toInput, input);
		waitFor(() -> intake().equals("450"));
		row("D").performClick();
		toInput = nextStarted(day);
		input = open(DietaryInputActivity.class, toInput);
		((ViewGroup) input.findViewById(R.id.button_wrapper)).getChildAt(0).performClick();
		reply(day, toInput, input);
		waitFor(() -> intake().equals("0"));

		// The quick entry: a portion instead of a food, a third of the day's kcal for a normal one.
		int daily = (int) UserData.recommendedCalorie;
		day.findViewById(R.id.slacktivism_check).performClick();
		tapAdd("B");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitFor(() -> intake().equals("" + daily / 3));
		row("B").performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		waitFor(() -> intake().equals("" + (int) (daily * 1.5f / 3)));
		row("B").performClick();
		// In the dialog of an existing quick entry, the negative button deletes it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> intake().equals("0"));
	}

	@Test
	public void aTrainerSeesAMembersMealsButCannotChangeThem() throws Exception {
		String ptId = invite();
		accept(ptId);
		// Seeded by the member after the trainer was accepted; the trainer then signs in and opens
		// that member's day.
		seed("B", "food4", 120);
		signOut();
		signInFromStart(TRAINER);
		tapTile(memberToday(ptId));
		assertEquals("105kcal", kcal("B"));
		assertEquals(View.GONE, category("B").findViewById(R.id.category_add).getVisibility());
		assertFalse(row("B").isEnabled());
		// Add is hidden, the rows are disabled and the quick-entry switch is locked for the
		// trainer.
		assertFalse(day.findViewById(R.id.slacktivism_check).isEnabled());
	}

	@Test
	public void refreshesStillReachTheDayAfterAChildScreen() throws Exception {
		tapTile(home());
		tapAdd("S");
		// Stopping and restarting is what a trip to a child screen does to the day; the refresh
		// broadcast sent afterwards must still reload it.
		controller.pause().stop();
		controller.restart().resume();
		seed("S", "food4", 120);
		Util.sendBroadcastRefresh(day);
		waitFor(() -> intake().equals("105"));
	}

	@Test
	public void theMealScreensRefuseEmptyInput() throws Exception {
		tapTile(home());
		Intent toSearch = tapAdd("B");
		DietarySearchActivity search = open(DietarySearchActivity.class, toSearch);
		((EditText) search.findViewById(R.id.search_edit)).setText("pizza");
		waitFor(() -> search.findViewById(R.id.search_invite_wrapper).getVisibility() == View.VISIBLE);
		// typed, then cleared at once: the box is empty, so the list shows every food
		((EditText) search.findViewById(R.id.search_edit)).setText("rice");
		((ViewGroup) search.findViewById(R.id.search_edit).getParent()).getChildAt(1).performClick();
		idleFor(1000);
		settle();
		assertEquals(6, ((ListView) search.findViewById(R.id.list)).getAdapter().getCount());

		Intent toInput = pick(search, "milk");
		DietaryInputActivity input = open(DietaryInputActivity.class, toInput);
		((NumberPicker) input.findViewById(R.id.picker1)).setValue(0);
		input.findViewById(R.id.titlebar_right_text).performClick();
		assertEquals(input.getString(R.string.error_invalid_value), ShadowToast.getTextOfLatestToast());
		assertFalse(input.isFinishing());

		DietaryAddActivity add = open(DietaryAddActivity.class, tapFooter(search));
		((EditText) add.findViewById(R.id.dietary_add_name)).setText(" ");
		((EditText) add.findViewById(R.id.dietary_add_amount)).setText(".");
		((EditText) add.findViewById(R.id.dietary_add_calorie)).setText("90");
		// The amount "." does not parse as a number, so save is refused before the name is
		// checked.
		add.findViewById(R.id.titlebar_right_text).performClick();
		assertEquals(add.getString(R.string.error_enter_valid_value), ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.dietary_add_amount)).setText("1");
		add.findViewById(R.id.titlebar_right_text).performClick();
		// With a valid amount, the blank name is refused instead; that toast arrives later, so it
		// is polled.
		waitFor(() -> "Enter a name.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(add.isFinishing());
	}

	@Test
	public void mealsCountedInServingsAreRecordedAndEditedByTheServing() throws Exception {
		// Dumplings are counted five to a 150 g serving of 300 kcal, and an apple is one piece of
		// 95 kcal with 25 g of carbohydrate and no weight.
		food("{id:'food8',food:{name:'Dumplings',basis:{val:5,unit:'ea'},cap:{val:150,unit:'g'},calorie:300}}");
		food("{id:'food9',food:{name:'Apple',basis:{val:1,unit:'ea'},calorie:95,carbo:25}}");
		tapTile(home());
		// ten dumplings, five to a 150 g serving of 300 kcal; two apples, a food without grams
		for (String q : new String[] { "dumpl", "apple" }) {
			Intent toSearch = tapAdd(q.equals("apple") ? "S" : "L");
			DietarySearchActivity search = open(DietarySearchActivity.class, toSearch);
			Intent toInput = pick(search, q);
			DietaryInputActivity input = open(DietaryInputActivity.class, toInput);
			((NumberPicker) input.findViewById(R.id.picker1)).setValue(q.equals("apple") ? 2 : 10);
			input.findViewById(R.id.titlebar_right_text).performClick();
			reply(search, toInput, input);
			search.findViewById(R.id.titlebar_right_text).performClick();
			reply(day, toSearch, search);
			settle();
		}
		// Ten dumplings are two servings, so 2 × 300 = 600 kcal; two apples give 2 × 95 = 190
		// kcal.
		assertEquals("600kcal", kcal("L"));
		// The row shows the count entered, 10, not grams.
		assertEquals("10", ((TextView) row("L").findViewById(R.id.detail_quantity)).getText().toString());
		assertEquals("190kcal", kcal("S"));
		row("S").performClick();
		DietaryInputActivity input = open(DietaryInputActivity.class, nextStarted(day));
		assertEquals(2, ((NumberPicker) input.findViewById(R.id.picker1)).getValue());
		// Editing the apples starts at the 2 pieces entered, and the carbohydrate shown is 2 × 25
		// = 50.
		assertEquals("50", ((TextView) input.findViewById(R.id.dietary_ingredients_carbo)).getText().toString());
	}
}
