/*
 * Base class for chart fragments: it holds the shared chart state (datasets, renderer, sorted
 * `ChartData`, x-axis labels) and works out which day index the visible window starts from. It
 * also shows a popup with the values for a chosen x position. Subclasses must set `rootView`,
 * `inflater`, `xyChart`, `mRenderer`, `graphicalView`, `Line` and `arrChartData` before any popup
 * code runs. A click on a plotted point, or the delayed call from the array overload of
 * `showInfoLine`, rounds an x value to a day index and reads `arrChartData` at that index. That
 * path draws a vertical marker through the `Line` series and places the info view beside it. A
 * touch-down removes the popup and the marker again.
 */
package kr.co.ixrerel.fitrainer;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

import kr.co.ixrerel.fitrainer.datatype.ChartData;
import kr.co.ixrerel.fitrainer.util.Log;
import kr.co.ixrerel.fitrainer.util.Util;

import org.achartengine.GraphicalView;
import org.achartengine.chart.XYChart;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.util.IndexXYMap;

public class ChartBaseFragment extends Fragment {
    /**
     * Selects which `ChartData` fields the info popup shows and which colours it uses.
     */
    public enum ChartType {
        Fat, Calorie, BP, Glucose, Weight
    }
    /**
     * Bundle key under which `mContent` is saved and restored.
     */
    protected static final String KEY_CONTENT = "TestFragment:Content";
    private final int DOT_SIZE = 4;
    private final int LINE_WIDTH = 2;
    /**
     * Colours are packed ARGB ints; the top byte is alpha, so this vertical-line colour is mostly
     * transparent.
     */
    protected final int colorVerticalLine = 0x331199EE;
    protected final int colorWeight = 0xFF00BCD4;
    protected final int colorFat = 0xFFFF9800;
    protected final int colorMuscle = 0xFFE91E63;
    protected final int colorFood = 0xFFF9CE1D;
    protected final int colorBurn = 0xFF2196F3;
    protected final int colorRecommend = 0xFF898E91;
    protected final int colorGlucose = 0xFFD500F9;
    protected final int colorBP = 0xFF4CAF50;
    protected final int colorLabel = 0xFF606466;
    protected final int colorAxis =  0xFF898E91;
    public boolean isViewLoaded;
    protected String mContent = "???";
    protected LayoutInflater inflater;
    protected ArrayList<ChartData> rawChartData = new ArrayList<ChartData>();
    protected ArrayList<ChartData> chartData = new ArrayList<ChartData>();
    protected ArrayList<String> xLabels = new ArrayList<String>();
    protected ChartActivity activity;
    protected Context context;
    protected XYMultipleSeriesRenderer mRenderer;
    protected XYMultipleSeriesDataset dataset;
    protected XYChart xyChart;
    protected GraphicalView graphicalView;
    protected View rootView;
    protected FrameLayout chart_container;
    /**
     * `chartPeriod` 0 is daily, 1 is monthly average and anything else is yearly average;
     * `weekStartIndex` is the first day index in the visible window, as computed by `drawChart`.
     */
    protected int chartPeriod, weekStartIndex=0, maxDays, totalDays;
    protected ChartType chartType;
    /**
     * Indexed directly by a rounded chart X value, so slot i must hold the data plotted at x = i,
     * or null.
     */
    protected ChartData[] arrChartData;
    protected View infoView;
    protected int lineWidth, dotSize;
    /**
     * Static, so the last valid marker x position is shared by every instance of this class.
     */
    protected static int screenX;
    /**
     * Series that holds only the two points of the vertical marker; it is cleared whenever the
     * marker is hidden.
     */
    protected XYSeries Line;
    protected final boolean fillCircle = true;

    /**
     * The context must be a `ChartActivity`, or the cast throws `ClassCastException`.
     */
    public static ChartBaseFragment newInstance(Context context) {
        ChartBaseFragment fragment = new ChartBaseFragment();
        fragment.isViewLoaded = false;
        fragment.context = context;
        fragment.activity = (ChartActivity) context;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns the dp constants into pixels for the current display density.
        lineWidth = Util.dipToPixels(getActivity(), LINE_WIDTH);
        dotSize = Util.dipToPixels(getActivity(), DOT_SIZE);
        if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
            mContent = savedInstanceState.getString(KEY_CONTENT);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_CONTENT, mContent);
    }

    /**
     * The list is stored by reference and sorted in place by ascending date, so the caller's list
     * is reordered too.
     */
    public void setChartData(ArrayList<ChartData> data) {
        rawChartData = data;
        Collections.sort(rawChartData, new Comparator<ChartData>() {
            @Override
            public int compare(ChartData o1, ChartData o2) {
                return o1.date.compareTo(o2.date);
            }
        });
        Log.i("setChartData rawData count:" + rawChartData.size());
    }

    public void setChartType(ChartType chartType) {
        this.chartType = chartType;
    }

    public void showEmpty() {

        // Requires `onCreateView` in a subclass to have set `rootView`; removes the chart and
        // reveals the placeholder view.
        FrameLayout chart_layout = (FrameLayout) rootView.findViewById(R.id.chart_layout);
        chart_layout.removeAllViews();
        View no_chart = rootView.findViewById(R.id.chart_no_chart);
        no_chart.setVisibility(View.VISIBLE);
    }

    /**
     * Chooses how many days are visible (`maxDays`) out of the loaded range (`totalDays`) for the
     * current period.
     */
    public void drawChart() {
        if (chartPeriod == 0) { //일
            maxDays = 5;
            totalDays = 93;
        } else if (chartPeriod == 1) { //월 평균
            maxDays = 28;
            totalDays = 365;
        } else { //년 평균
            maxDays = 93;
            totalDays = 365;
        }

        // The loop stops once maxDays+1 days have been counted back from the last index, so
        // `weekStartIndex` = totalDays − maxDays − 2. For example, daily mode gives 93 − 5 − 2 =
        // 86, monthly gives 335 and yearly gives 270.
        int i=0;
        for (int j = totalDays - 1; j >= 0; j--) {
            if (i > maxDays) {
                weekStartIndex = j;
                break;
            }
            i++;
        }
        Log.d("weekStartIndex=" + weekStartIndex);
    }

    protected View.OnTouchListener chartTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Only touch-down hides the popup and marker; returning false leaves the event
            // unconsumed, so the click listener still receives the tap.
            if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {

                if (infoView != null && chart_container != null) {
                    chart_container.removeView(infoView);
                }
                Line.clear();

                graphicalView.repaint();
            }
            return false;
        }
    };

    /**
     * Shows the popup only in daily mode, for the largest X key in `series`, and only when that
     * key is inside the visible window.
     */
    protected void showInfoLine(final int x[], final XYSeries series) {

        if (x.length <= 0 || chartPeriod != 0) return;

        if (series == null) return;
        IndexXYMap<Double, Double> mapXY = series.getXYMap();
        Set<Double> keySet = mapXY.keySet();
        // keys in descending order, so the first one is the latest point
        Set<Double> tSet = new TreeSet<Double>(new Comparator<Double>() {
            @Override
            public int compare(Double o1, Double o2) {
                return (int) (o2 - o1);
            }
        });
        tSet.addAll(keySet);
        final Double arrKey[] = tSet.toArray(new Double[0]);
        // If the latest point lies before the visible window, no popup is shown.
        if (arrKey.length == 0 || arrKey[0] < weekStartIndex) return;
        // The Handler is bound to the calling thread's looper, so the popup call runs there 200 ms
        // later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showInfoLine(graphicalView, (int) Math.round(arrKey[0]));
            }
        }, 200);
    }

    /**
     * Fills `labels` with 0..n−1 and builds one x-axis label per slot. It walks back one calendar
     * day per slot from today and inserts each label at the front, so `xLabels` ends up oldest
     * first with today last.
     */
    public void getXLabels(int labels[]) {
        xLabels.clear();
        char[] arrDateOrder = DateFormat.getDateFormatOrder(context);
        String dateFormat = "";
        int i;
        // Builds a year-less pattern from the locale's date order, doubling each letter. For
        // example, an order of d, M, y gives "dd/MM".
        for (i = 0; i < arrDateOrder.length; i++) {
            if (arrDateOrder[i] != 'y') {
                if (dateFormat.length() != 0) dateFormat += "/";
                dateFormat += arrDateOrder[i];
                dateFormat += arrDateOrder[i];
            }
        }
        Calendar day = Calendar.getInstance();
        for (i = labels.length - 1; i >= 0; i--) {
            labels[i] = i;
            if (chartPeriod == 0) { //주간이면
                xLabels.add(0, DateFormat.format(dateFormat, day.getTime()).toString());
            } else if (chartPeriod == 1) { //월 평균이면
                xLabels.add(0, String.format("%02d/%02d%s", day.get(Calendar.MONTH) + 1, +
                        day.get(Calendar.WEEK_OF_YEAR), getResources().getString(R.string.week)));
            } else {
                xLabels.add(0, String.format("%02d/%02d%s", day.get(Calendar.YEAR),
                        day.get(Calendar.MONTH)+1, getResources().getString(R.string.month)));
            }
            day.add(Calendar.DAY_OF_MONTH, -1);
        }

    }

    public void onClickCategory(View view) {

    }
    protected View.OnClickListener chartClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Returns null unless the click landed on a plotted point; in that case nothing
            // happens.
            SeriesSelection seriesSelection = graphicalView
                    .getCurrentSeriesAndPoint();

            if (seriesSelection != null) {
                int seriesIndex = seriesSelection.getSeriesIndex();
                int pointIndex = seriesSelection.getPointIndex();
                int value = (int) seriesSelection.getValue();

                // The listener must be attached to a `GraphicalView`, because the view is cast to
                // one.
                GraphicalView view1 = (GraphicalView) view;
                // Converts the click position to chart coordinates on scale 0; the x value is
                // rounded to the nearest whole day index.
                double[] realXY = view1.toRealPoint(0);
                Log.d("realXY x=" + realXY[0] + ",y=" + realXY[1]);
                realXY[0] = Math.round(realXY[0]);
                showInfoLine(graphicalView, (int) realXY[0]);
            }
        }
    };



    /**
     * Draws the vertical marker at `pointIndex` and fills and positions the info popup from
     * `arrChartData[pointIndex]`. If the index is out of range, the slot is null, or a
     * blood-pressure entry is not positive, the marker stays but the popup is removed.
     */
    protected void showInfoLine(GraphicalView v, int pointIndex) {

        // This local container comes from `rootView`'s chart layout and hides the
        // `chart_container` field inside this method.
        FrameLayout chart_container = (FrameLayout) rootView.findViewById(R.id.chart_layout);
        try {
            double[] x = xyChart.toScreenPoint(new double[] { pointIndex, 0 });
            // If scale 0 gives no screen position, the conversion is retried on scale 1.
            if (Double.isNaN(x[0])) {
                x = xyChart.toScreenPoint(new double[] { pointIndex, 0 }, 1);
            }
            Log.d("x=" + x[0] + ",y=" + x[1] + ",pointIndex=" + pointIndex);
            // Positions of 10 px or less are ignored, so `screenX` keeps its earlier value.
            if (x[0] > 10) screenX = (int) x[0];

            // the X value is used directly as the index into arrChartData
            int index = pointIndex;
            double yMax = mRenderer.getYAxisMax();
            double yMin = mRenderer.getYAxisMin();
            Line.clear();
            // Two points at the current y-axis bounds make the marker span the full plot height.
            Line.add(pointIndex, yMin);
            Line.add(pointIndex, yMax);

            graphicalView.repaint();
            // The info view is inflated once and then reused for later popups.
            if (infoView == null) infoView = inflater.inflate(R.layout.view_chart_info, null);

            if (index >= arrChartData.length || index < 0) {
                chart_container.removeView(infoView);
                return;
            }
            ChartData data = arrChartData[index];
            if (data == null) {
                chart_container.removeView(infoView);return;
            }
            if (chartType == ChartType.BP && (data.phy.bp.sys <= 0 || data.phy.bp.dia <= 0)) {
                chart_container.removeView(infoView);
                return;
            }
            int width = Util.dipToPixels(getActivity(), 90);
            int margin = 0;
            int gap = 10;
            // Near the left edge the popup goes to the right of the marker, otherwise to its left.
            // With 90 dp = 180 px, a screenX of 300 (below 360) gives margin 300 + 15 dp; a
            // screenX of 500 gives 500 − 180 − 10 = 310.
            if (screenX < width * 2) {
                infoView.setBackgroundResource(R.drawable.area_value_r);
                margin = screenX + Util.dipToPixels(activity, 15);
            } else {
                margin = screenX - width - gap;
                infoView.setBackgroundResource(R.drawable.area_value_l);
            }
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);

            params.setMargins(margin, 50, 0, 0);
            infoView.setLayoutParams(params);
            // A view that already has a parent cannot be added again, so it is detached before the
            // add.
            if (infoView.getParent() != null) {
                chart_container.removeView(infoView);
            }
            chart_container.addView(infoView);

            String strDate = Util.getDateString(data.date);

            TextView textInfoDate = (TextView) infoView.findViewById(R.id.chart_info_date);
            textInfoDate.setText(strDate);
            // The date text is set but kept hidden.
            textInfoDate.setVisibility(View.GONE);

            TextView textInfo1 = (TextView) infoView.findViewById(R.id.chart_info_text1);
            TextView textInfo2 = (TextView) infoView.findViewById(R.id.chart_info_text2);
            TextView textInfo3 = (TextView) infoView.findViewById(R.id.chart_info_text3);

            // Rows 1 and 2 are made visible again first, because earlier chart types may have
            // hidden them.
            textInfo1.setVisibility(View.VISIBLE);
            textInfo2.setVisibility(View.VISIBLE);

            textInfo1.setTextColor(colorWeight);
            if (chartType == ChartType.Fat) {
                textInfo1.setText(String.format("%s: %.1f", getResources().getString(R.string.weight), data.phy.weight));
                textInfo2.setText(String.format("%s: %.1f",
                        getResources().getString(R.string.muscle), data.phy.muscle));
                textInfo3.setText(String.format("%s: %.1f",
                        getResources().getString(R.string.fat), data.phy.fat));
                textInfo2.setTextColor(colorMuscle);
                textInfo3.setTextColor(colorFat);
            } else if (chartType == ChartType.Calorie) {
                textInfo1.setVisibility(View.GONE);
                textInfo2.setText(String.format("%s: %d", getResources().getString(R.string.intake), data.dietaryCal));
                textInfo3.setText(String.format("%s: %d",
                        getResources().getString(R.string.healthlife_aerobics), data.aeCal));
                textInfo2.setTextColor(colorFood);
                textInfo3.setTextColor(colorBurn);
            } else if (chartType == ChartType.BP) {
                textInfo1.setVisibility(View.GONE);
                textInfo2.setVisibility(View.GONE);
                textInfo3.setText(String.format("%d/%d", (int)data.phy.bp.sys, (int)data.phy.bp.dia));
                textInfo3.setTextColor(colorBP);
            } else if (chartType == ChartType.Glucose) {
                textInfo1.setVisibility(View.GONE);
                textInfo2.setVisibility(View.GONE);
                textInfo3.setText(String.format("%dmg/dl", (int) data.phy.glucose));
                textInfo3.setTextColor(colorGlucose);
            } else if (chartType == ChartType.Weight) {
                textInfo2.setVisibility(View.GONE);
                textInfo3.setVisibility(View.GONE);
                // Weight mode reads `data.weight`, not `data.phy.weight`, and appends the user's
                // weight unit.
                textInfo1.setText(String.format("%.1f%s", data.weight, Util.getWeightUnit(activity)));


            }
        } catch (Exception e)	{
            e.printStackTrace();
        }
    }


}
