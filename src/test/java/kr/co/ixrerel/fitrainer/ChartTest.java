/*
 * Enters body records, meals, runs and lifts through the API for days counted back from today,
 * then opens the chart screen from the member home and checks what its two fragments hold and
 * draw. values reads the points given to the chart's dataset, draw forces a layout and a real
 * drawing so screen positions exist, and tap turns a data point into a touch on that spot. bubble
 * and band then read the value bubble and the highlighted day that a tap leaves behind. Each test
 * signs in a new member first, since every entry belongs to the signed-in user.
 */
package kr.co.ixrerel.fitrainer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import kr.co.ixrerel.fitrainer.datatype.AerobicsData;
import kr.co.ixrerel.fitrainer.datatype.DietaryData;
import kr.co.ixrerel.fitrainer.datatype.FoodData;
import kr.co.ixrerel.fitrainer.datatype.PhysicalData;
import kr.co.ixrerel.fitrainer.datatype.UserData;
import kr.co.ixrerel.fitrainer.datatype.WeightCategories;
import kr.co.ixrerel.fitrainer.datatype.WeightData;
import kr.co.ixrerel.fitrainer.util.SettingPreference;
import kr.co.ixrerel.fitrainer.util.Util;
import kr.co.ixrerel.fitrainer.api.HttpLoadTask;

import org.achartengine.chart.CombinedXYChart;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The charts of body data, calories, blood pressure, glucose and lifted weight, opened from the
 * member home after a run entered the data. The x axis is a day index with today last (92 in the
 * daily view of 93 days, 364 in the yearly ones).
 */
@RunWith(RobolectricTestRunner.class)
public class ChartTest extends ServerTestBase {

	/**
	 * WeightCategories is kept in one instance across tests; destroying it makes each test load
	 * the categories again.
	 */
	@Before
	public void forgetCategories() {
		WeightCategories.destroyInstance();
	}

	// ---- what the member enters

	private static Calendar daysAgo(int n) {
		// The calendar day n days before today, which the chart puts at x = 92 − n in the daily
		// view.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -n);
		return c;
	}

	private void ok(Answer a) throws Exception {
		// A null msg means the server accepted the request; the code is shown as the failure
		// message otherwise.
		assertNull(await(a).msg, a.code);
	}

	private void body(int ago, double weight, double muscle, double fat, double sys, double dia, double glucose) throws Exception {
		Calendar c = daysAgo(ago);
		Answer a = new Answer();
		api().createPhysical(null, new PhysicalData(175, weight, muscle, fat, 0, sys, dia, glucose, 1.2),
				c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), a);
		ok(a);
	}

	private void meal(int ago, String food, double grams) throws Exception {
		DietaryData d = new DietaryData();
		// Every meal is entered as category "L" with only the food id and grams set.
		d.category = "L";
		d.food = new FoodData();
		d.food.id = food;
		d.intake = grams;
		ArrayList<DietaryData> list = new ArrayList<DietaryData>();
		list.add(d);
		Answer a = new Answer();
		api().createDietary(list, daysAgo(ago).getTime(), a);
		ok(a);
	}

	private void run(int ago, double km, float kcal) throws Exception {
		AerobicsData d = new AerobicsData();
		// A run uses exercise ae1 with the same value as distance and amount.
		d.id = "ae1";
		d.dist = km;
		d.amount = km;
		d.kcal = kcal;
		Answer a = new Answer();
		api().createAerobics(null, daysAgo(ago).getTime(), d, a);
		ok(a);
	}

	private void lift(int ago, String exercise, double kg, int set) throws Exception {
		Answer a = new Answer();
		// Ten repetitions per set in every lift.
		api().createWeightTraining(null, daysAgo(ago).getTime(), new WeightData(null, exercise, "C", "", kg, 10, set), a);
		ok(a);
	}

	private Intent member() throws Exception {
		// A fresh account, so no earlier data shows up in the charts.
		makeAccount("member@example.com", "Member", false);
		return signInFromStart("member@example.com");
	}

	// ---- the screens

	/** Opens the member home, then the chart with its title-bar button, and waits for both tabs. */
	private ChartActivity openChart(Intent home) throws Exception {
		MainUserActivity main = open(MainUserActivity.class, home);
		main.findViewById(R.id.titlebar_right_text).performClick();
		ChartActivity chart = open(ChartActivity.class, nextStarted(main));
		// The weight tab fills its part label once its load has finished, which waits for both
		// tabs to load.
		TextView part = (TextView) weightFrag(chart).rootView.findViewById(R.id.part);
		waitFor(() -> part.getText().length() > 0);
		return chart;
	}

	private static ChartBodyFragment bodyFrag(ChartActivity a) {
		// The body fragment is always the first one added and the weight fragment the second.
		return (ChartBodyFragment) a.getFragmentManager().getFragments().get(0);
	}

	private static ChartWeightFragment weightFrag(ChartActivity a) {
		return (ChartWeightFragment) a.getFragmentManager().getFragments().get(1);
	}

	/** The chart view was given these points of a series, as "x=y", zeros left out. */
	private static String values(ChartBaseFragment f, int series) {
		StringBuilder s = new StringBuilder();
		// Entries come in x order, so the text lists days oldest first.
		for (Map.Entry<Double, Double> e : f.dataset.getSeriesAt(series).getXYMap().entrySet())
			if (e.getValue() != 0)
				s.append(s.length() > 0 ? " " : "").append(Math.round(e.getKey() * 10) / 10.0).append('=').append(e.getValue());
		return s.toString();
	}

	/** Lets the screen settle (layout, the delayed band of the newest day) and draws the chart. */
	private static void draw(ChartBaseFragment f) {
		// Moving the clock 250 ms runs the delayed band of the newest day as well as pending
		// layout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		View v = f.graphicalView;
		// Drawing into a bitmap of the view's size is what gives the chart its screen coordinates.
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	private static void touch(View v, int action, double x, double y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, (float) x, (float) y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Taps the drawn chart where it drew the point (x, y). */
	private static void tap(ChartBaseFragment f, double x, double y) {
		draw(f);
		// toScreenPoint needs the chart drawn first, which is why draw runs just before.
		double[] p = f.xyChart.toScreenPoint(new double[] { x, y });
		touch(f.graphicalView, MotionEvent.ACTION_DOWN, p[0], p[1]);
		touch(f.graphicalView, MotionEvent.ACTION_UP, p[0], p[1]);
		// The bubble and band are set in posted work, so the looper is run before the test reads
		// them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The visible lines of the value bubble, or null when no bubble is shown. */
	private static String bubble(ChartBaseFragment f) {
		// The bubble counts as shown only while attached to a parent.
		if (f.infoView == null || f.infoView.getParent() == null)
			return null;
		StringBuilder s = new StringBuilder();
		for (int id : new int[] { R.id.chart_info_text1, R.id.chart_info_text2, R.id.chart_info_text3 }) {
			TextView t = (TextView) f.infoView.findViewById(id);
			if (t.getVisibility() == View.VISIBLE)
				s.append(s.length() > 0 ? "|" : "").append(t.getText());
		}
		return s.toString();
	}

	/** The x of the highlighted day band. */
	private static double band(ChartBaseFragment f) {
		// The band series has exactly two points and its first key is the day it marks.
		assertEquals(2, f.Line.getItemCount());
		return f.Line.getXYMap().firstKey();
	}

	private static void category(ChartBaseFragment f, int id) {
		f.rootView.findViewById(id).performClick();
	}

	@Test
	public void bodyChartShowsWeightMuscleAndFatAndTheTappedDay() throws Exception {
		Intent home = member();
		body(0, 70, 30, 15, 0, 0, 0);
		body(2, 72, 29, 16, 0, 0, 0);
		body(200, 80, 28, 20, 0, 0, 0);
		ChartBodyFragment f = bodyFrag(openChart(home));
		// Days 0 and 2 ago fall on 92 and 90; the record 200 days ago is outside the 93 days and
		// is left out.
		assertEquals("90.0=72.0 92.0=70.0", values(f, 0));
		assertEquals("90.0=29.0 92.0=30.0", values(f, 1));
		assertEquals("90.0=16.0 92.0=15.0", values(f, 2));
		draw(f);
		// The first view shows x from 85.5 to 92.5, the last seven days with half a day on each
		// side. y runs from 0.8 × the lowest value, 15 body fat, to 1.2 × the highest, 72 weight;
		// the factors are floats, so the test widens them the same way.
		assertArrayEquals(new double[] { 85.5, 92.5, 15 * (double) 0.8f, 72 * (double) 1.2f }, f.xyChart.getCalcRange(0), 1e-9);
		// Before any tap, the band sits on today.
		assertEquals(92, band(f), 1e-6);

		tap(f, 90, 72);
		assertEquals("Weight: 72.0|Muscle: 29.0|Body fat: 16.0", bubble(f));
		// The tap also moves the band to the tapped day.
		assertEquals(90, band(f), 1e-6);
		// each line is drawn in the colour its bubble line has
		for (int i = 0; i < 3; i++) {
			TextView t = (TextView) f.infoView.findViewById(new int[] { R.id.chart_info_text1, R.id.chart_info_text2, R.id.chart_info_text3 }[i]);
			assertEquals(f.dataset.getSeriesAt(i).getTitle(), t.getCurrentTextColor(), f.mRenderer.getSeriesRendererAt(i).getColor());
		}

		// dragging moves the shown days back; the weekly view loads a year
		touch(f.graphicalView, MotionEvent.ACTION_DOWN, 200, 100);
		touch(f.graphicalView, MotionEvent.ACTION_MOVE, 300, 100);
		touch(f.graphicalView, MotionEvent.ACTION_UP, 300, 100);
		// A drag of 100 px to the right moves the lower x bound below 85, so older days come into
		// view.
		assertTrue(f.mRenderer.getXAxisMin() < 85);
		category(f, R.id.month);
		waitFor(() -> f.totalDays == 365);
		// In the yearly view today is 364, so 2 days ago is 362 and 200 days ago is 164.
		assertEquals("164.0=80.0 362.0=72.0 364.0=70.0", values(f, 0));
	}

	@Test
	public void calorieChartCombinesIntakeAndBurntCaloriesWithTheDayBand() throws Exception {
		Intent home = member();
		body(0, 70, 30, 15, 0, 0, 0);
		meal(0, "food1", 100);
		meal(0, "food2", 210);
		meal(2, "food2", 105);
		run(0, 5, 300);
		run(1, 3, 180);
		ChartBodyFragment f = bodyFrag(openChart(home));
		category(f, R.id.category_calorie);
		assertTrue(f.xyChart instanceof CombinedXYChart);
		// Intake sits 0.2 right of its day: 2 days ago gives 90.2 and today gives 92.2.
		assertEquals("90.2=150.0 92.2=456.0", values(f, 0));
		// Burned kcal sits 0.2 left of its day: yesterday's run gives 90.8 and today's 91.8.
		assertEquals("90.8=180.0 91.8=300.0", values(f, 1));
		// The third series holds only today's recommended intake, from the 70 kg and 175 cm just
		// entered.
		assertEquals("92.0=" + Util.getRecommendedCalorie(70, 175, UserData.age, UserData.isMale, 1.2) + ".0", values(f, 2));
		draw(f);
		assertEquals(92, band(f), 1e-6);
		tap(f, 91.8, 300);
		// Tapping yesterday's burned bar shows today's intake and today's burned kcal.
		assertEquals("Intake: 456|Burned: 300", bubble(f));
	}

	@Test
	public void theWeeklyCalorieChartShowsRunsWithoutBodyRecords() throws Exception {
		Intent home = member();
		run(0, 5, 300);
		ChartBodyFragment f = bodyFrag(openChart(home));
		category(f, R.id.category_calorie);
		category(f, R.id.month);
		waitFor(() -> f.totalDays == 365);
		assertEquals(View.GONE, f.rootView.findViewById(R.id.chart_no_chart).getVisibility());
		// Today's run appears at the end of the burned series even with no body record at all.
		assertTrue(values(f, 1).endsWith("=300.0"));
	}

	@Test
	public void aRecreatedChartKeepsOneOfEachPage() throws Exception {
		Intent home = member();
		body(0, 70, 30, 15, 0, 0, 0);
		MainUserActivity main = open(MainUserActivity.class, home);
		main.findViewById(R.id.titlebar_right_text).performClick();
		ActivityController<ChartActivity> c = Robolectric.buildActivity(ChartActivity.class, nextStarted(main)).setup();
		// settle lets both tabs finish loading before and after the activity is recreated.
		settle();
		ChartActivity chart = c.recreate().get();
		settle();
		// After recreation exactly two fragments remain, with no duplicate of either page.
		assertEquals(2, chart.getFragmentManager().getFragments().size());
		assertEquals("92.0=70.0", values(bodyFrag(chart), 0));
	}

	@Test
	public void bloodPressureAndGlucoseCharts() throws Exception {
		Intent home = member();
		body(0, 70, 30, 15, 120, 80, 95);
		body(2, 72, 29, 16, 130, 85, 110);
		ChartBodyFragment f = bodyFrag(openChart(home));
		category(f, R.id.category_bp);
		// Blood pressure keeps a point for each of the 93 days; values hides the zeros.
		assertEquals(93, f.dataset.getSeriesAt(0).getItemCount());
		assertEquals("90.0=130.0 92.0=120.0", values(f, 2));
		assertEquals("90.0=85.0 92.0=80.0", values(f, 3));
		tap(f, 90, 130);
		// The bubble shows systolic over diastolic for the tapped day.
		assertEquals("130/85", bubble(f));

		category(f, R.id.category_bs);
		assertEquals("90.0=110.0 92.0=95.0", values(f, 0));
		tap(f, 92, 95);
		assertEquals("95mg/dl", bubble(f));
	}

	@Test
	public void liftedWeightChartShowsTheHeaviestLiftPerExercise() throws Exception {
		Intent home = member();
		Answer cat = new Answer();
		api().createWeightCategory("C", "Incline press", cat);
		ok(cat);
		String incline = cat.data.getJSONObject("result").getJSONObject("data").getString("id");
		lift(0, "wt1", 60, 1);
		lift(0, "wt1", 70, 2);
		lift(3, "wt1", 65, 1);
		lift(1, incline, 40, 1);
		ChartActivity chart = openChart(home);
		// with lifts only, the body tab has nothing to draw, in the weekly calorie view too
		ChartBodyFragment b = bodyFrag(chart);
		assertEquals(View.VISIBLE, b.rootView.findViewById(R.id.chart_no_chart).getVisibility());
		category(b, R.id.category_calorie);
		category(b, R.id.month);
		waitFor(() -> b.totalDays == 365);
		assertEquals(View.VISIBLE, b.rootView.findViewById(R.id.chart_no_chart).getVisibility());
		chart.findViewById(R.id.chart_tab2).performClick();
		ChartWeightFragment w = weightFrag(chart);
		TextView part = (TextView) w.rootView.findViewById(R.id.part);
		assertEquals("Bench press", part.getText().toString());
		// Per day the heaviest lift counts: 70 of 60 and 70 today at 92, and 65 three days ago at
		// 89.
		assertEquals("89.0=65.0 92.0=70.0", values(w, 0));

		part.performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// The part dialog lists both exercises that have lifts.
		assertEquals(2, d.getListView().getAdapter().getCount());
		shadowOf(d.getListView()).performItemClick(1);
		assertEquals("Incline press", part.getText().toString());
		// Choosing the second exercise replaces the series with its one lift, yesterday at 91.
		assertEquals("91.0=40.0", values(w, 0));
		tap(w, 91, 40);
		// The lifted-weight bubble shows the weight with the unit from Util.getWeightUnit.
		assertEquals("40.0" + Util.getWeightUnit(chart), bubble(w));
	}

	@Test
	public void tabsSwitchBetweenTheBodyAndTheWeightPages() throws Exception {
		ChartActivity chart = openChart(member());
		assertFalse(bodyFrag(chart).isHidden());
		assertTrue(weightFrag(chart).isHidden());
		chart.findViewById(R.id.chart_tab2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(bodyFrag(chart).isHidden());
		assertFalse(weightFrag(chart).isHidden());
		chart.findViewById(R.id.chart_tab1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(bodyFrag(chart).isHidden());
		// nothing entered: both pages say so
		assertEquals(View.VISIBLE, bodyFrag(chart).rootView.findViewById(R.id.chart_no_chart).getVisibility());
		assertEquals(View.VISIBLE, weightFrag(chart).rootView.findViewById(R.id.chart_no_chart).getVisibility());
		TextView part = (TextView) weightFrag(chart).rootView.findViewById(R.id.part);
		assertEquals(chart.getString(R.string.chart_no_data), part.getText().toString());
		// With no lifts the part label shows the no-data text and cannot be tapped.
		assertFalse(part.isEnabled());
	}

	@Test
	public void noBubbleForADayWithoutTheValue() throws Exception {
		Intent home = member();
		body(0, 70, 30, 15, 120, 80, 0);
		body(1, 71, 30, 15, 0, 0, 0);
		ChartBodyFragment f = bodyFrag(openChart(home));
		category(f, R.id.category_bp);
		tap(f, 92, 120);
		// Today has both pressures, so its bubble shows them.
		assertEquals("120/80", bubble(f));
		tap(f, 91, 120); // a body record without blood pressure, on the 120 reference line
		assertNull(bubble(f));
		// A tap on a day without the value shows no bubble yet still moves the band there.
		assertEquals(91, band(f), 1e-6);
		tap(f, 88, 80); // no record at all
		assertNull(bubble(f));
	}

	@Test
	public void aFailedLoadRedrawsWhatTheChartsHeld() throws Exception {
		Intent home = member();
		body(0, 70, 30, 15, 0, 0, 0);
		lift(0, "wt1", 60, 1);
		ChartActivity chart = openChart(home);
		ChartBodyFragment f = bodyFrag(chart);
		HttpLoadTask.clearCookie();
		SettingPreference.clearSessionId();
		// Without cookie or session id, the server answers the yearly load with 403.
		category(f, R.id.month); // the server now answers 403
		waitFor(() -> f.totalDays == 365 && !ShadowDialog.getLatestDialog().isShowing());
		// After the failed load the body chart draws the record it held again, placed at 364 as
		// today in the yearly view.
		assertEquals("364.0=70.0", values(f, 0));
		assertEquals("92.0=60.0", values(weightFrag(chart), 0)); // its own period stays daily
	}
}
