/*
 * Draws a fragment's chart of the user's body composition, calorie balance, blood pressure or
 * glucose records with AChartEngine. onCreateView inflates the layout, hooks up the period radio
 * group, marks the fat category as selected and calls activity.init(). Period changes set
 * chartPeriod and ask the activity to load data, and category taps set chartType and call
 * drawChart. drawChart reads rawChartData and the base class's totalDays and xLabels, places each
 * record at a day index counted back from today, and averages calorie bars by week or month when
 * the period is above 0. It then builds the dataset and renderers for the current type, stores
 * them in the shared dataset, mRenderer, arrChartData and xyChart fields, and puts a new chart
 * view into the container.
 */
package kr.co.ixrerel.fitrainer;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import kr.co.ixrerel.fitrainer.datatype.ChartData;
import kr.co.ixrerel.fitrainer.datatype.UserData;
import kr.co.ixrerel.fitrainer.util.Log;
import kr.co.ixrerel.fitrainer.util.Util;

import org.achartengine.GraphicalView;
import org.achartengine.chart.CombinedXYChart;
import org.achartengine.chart.CubicLineChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.BasicStroke;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Chart fragment for the body, calorie, blood-pressure and glucose categories, driven by
 * ChartActivity; chartPeriod 0 shows daily values, 1 weekly averages and 2 monthly averages.
 */
public class ChartBodyFragment extends ChartBaseFragment {

    /**
     * Category view that is currently selected; onClickCategory compares against it to ignore
     * repeat taps and clears its selected state when another category is picked.
     */
    private View viewPrevCategory;
    /**
     * Reference time set to the current moment on the first drawChart call and kept for later
     * redraws; drawChart looks for the first record dated at or after it.
     */
    private Calendar baseCal;
    /**
     * Reference blood-pressure values; the BP chart draws each as a dashed line over every x
     * position and shows them as the only y-axis labels.
     */
    private final int sysStd = 120;
    private final int diaStd = 80;
    /**
     * Glucose reference band edges, drawn and labelled the same way as the blood-pressure
     * references in the glucose chart.
     */
    private final int glucoseStdLow = 100;
    private final int glucoseStdHigh = 140;

    /**
     * The context is cast to ChartActivity, so any other Context type fails here with a
     * ClassCastException; isViewLoaded stays false until onCreateView runs.
     */
    public static ChartBodyFragment newInstance(Context context) {

        ChartBodyFragment f = new ChartBodyFragment();

        f.isViewLoaded = false;
        f.context = context;
        f.activity = (ChartActivity)context;

        return f;



    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the string that onSaveInstanceState stores under the same key.
        if ((savedInstanceState != null) && savedInstanceState.containsKey("TestFragment:Content")) {
            mContent = savedInstanceState.getString("TestFragment:Content");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout is inflated without a parent; rootView keeps it for the later findViewById
        // calls in drawChart.
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.fragment_chart, null);

        rootView = layout;
        this.inflater = inflater;
        ((RadioGroup)rootView.findViewById(R.id.radiogroup)).setOnCheckedChangeListener(checkedChangeListener);
        // The fat category starts out selected, so tapping it first returns early in
        // onClickCategory.
        viewPrevCategory = rootView.findViewById(R.id.category_fat);
        viewPrevCategory.setSelected(true);
        // The flag is set and rootView assigned before activity.init() runs.
        isViewLoaded = true;
        activity.init();
        return layout;
    }




    /**
     * Maps the checked period button to chartPeriod and a data load: week gives 0 with a
     * three-month load, month gives 1 and quarter gives 2, both with a year load. Any other id
     * leaves chartPeriod unchanged and loads nothing. The listener does not call drawChart itself.
     */
    private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {

            switch(checkedId){
                case R.id.week:
                    chartPeriod = 0;
                    activity.load3MonthsChartData();
                    break;
                case R.id.month:
                    chartPeriod = 1;
                    activity.loadYearChartData();
                    break;
                case R.id.quarter:
                    chartPeriod = 2;
                    activity.loadYearChartData();
                    break;
            }
        }
    };

    /**
     * Switches the chart category from a tapped view and redraws. An id not in the switch keeps
     * the current chartType but still moves the selection and redraws.
     */
    @Override
    public void onClickCategory(View v) {

        // Tapping the category that is already selected does nothing, which avoids a redundant
        // redraw.
        if(v.getId() == viewPrevCategory.getId())
            return;

        viewPrevCategory.setSelected(false);

        switch(v.getId())
        {
            case R.id.category_fat:
                chartType = ChartType.Fat;
                break;
            case R.id.category_calorie:
                chartType = ChartType.Calorie;
                break;

            case R.id.category_bp:
                chartType = ChartType.BP;
                break;
            case R.id.category_bs:
                chartType = ChartType.Glucose;
                break;
        }

        v.setSelected(true);
        viewPrevCategory = v;
        drawChart();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("TestFragment:Content", mContent);
    }



    /**
     * Rebuilds the whole chart from rawChartData: one pass collects value lists for the y range, a
     * second pass puts records on daily x slots, and the rest picks series and renderers by
     * chartType.
     */
    @Override
    public void drawChart() {
        super.drawChart();

        // Without a context, as when the fragment was not made through newInstance, nothing is
        // drawn.
        if(context == null)
            return ;

        if(baseCal == null) {
            baseCal = Calendar.getInstance();
        }

        final float LABEL_SIZE = 20f;

        // These lists only feed the y-axis minimum and maximum; yCalorie is filled later with the
        // averaged bar values.
        ArrayList<Double> yWeight = new ArrayList<Double>();
        ArrayList<Double> yMuscle = new ArrayList<Double>();
        ArrayList<Double> yFat = new ArrayList<Double>();
        ArrayList<Integer> yAe = new ArrayList<Integer>();
        ArrayList<Integer> yIntake = new ArrayList<Integer>();
        ArrayList<Integer> yRNI = new ArrayList<Integer>();
        ArrayList<Double> yCalorie = new ArrayList<Double>();
        ArrayList<Double> yGlucose = new ArrayList<Double>();
        ArrayList<Double> ySys = new ArrayList<Double>();
        ArrayList<Double> yDia = new ArrayList<Double>();

        int i = 0 ;
        int baseIdx = Integer.MAX_VALUE;
        ChartData data;
        Calendar c = Calendar.getInstance();

        chartData.clear();
        // Every raw record is copied into chartData, including records outside the plotted day
        // range; those are dropped later by the xIdx check.
        for(i = 0; i < rawChartData.size(); i ++)
        {
            data = rawChartData.get(i);
            if(data.phy != null) {
                if(!Double.isNaN(data.phy.weight)){
                    yWeight.add(data.phy.weight);
                }
                if(!Double.isNaN(data.phy.muscle)) {
                    yMuscle.add(data.phy.muscle);
                }
                if(!Double.isNaN(data.phy.fat)) {
                    yFat.add(data.phy.fat);
                }

                // The recommended intake comes from the record's weight, height and activity
                // together with the global age and sex in UserData.
                double rni = Util.getRecommendedCalorie(data.phy.weight, data.phy.height, UserData.age, UserData.isMale, data.phy.activity);
                if(!Double.isNaN(rni)) {
                    yRNI.add((int)rni);
                }
                if(!Double.isNaN(data.phy.glucose)) {
                    yGlucose.add(data.phy.glucose);
                }
                // Blood-pressure values count only when positive, so a zero reading is treated as
                // missing.
                if(data.phy.bp.sys > 0) {
                    ySys.add(data.phy.bp.sys);
                }
                if(data.phy.bp.dia > 0) {
                    yDia.add(data.phy.bp.dia);
                }
            }


            if(!Double.isNaN(data.aeCal)) {
                yAe.add(data.aeCal);
            }

            if(!Double.isNaN(data.dietaryCal)) {
                yIntake.add(data.dietaryCal);
            }

            chartData.add(data);

            Log.d("added:" + data.toString());
            c.setTime(data.date);
            // baseIdx is set once, to the list position of the first record in chartData order
            // whose date is at or after baseCal.
            if(baseIdx == Integer.MAX_VALUE) {
                if (c.getTimeInMillis() >= baseCal.getTimeInMillis()){
                    baseIdx = i ;
                    Log.i("baseIdx=" + baseIdx);
                }
            }
        }


        Log.d("chartData:size=" + chartData.size());
        // With no records at all the empty state is shown and no chart is built.
        if(chartData.size() == 0)
        {
            showEmpty();
        }
        else {
            rootView.findViewById(R.id.chart_no_chart).setVisibility(View.GONE);
            Calendar today = Calendar.getInstance();
            Calendar firstDay = Calendar.getInstance();


            // x, arrChartData and both bar arrays hold one slot per day of totalDays; getXLabels
            // fills x, and the series below use x[xIdx] as their x value.
            final int[] x = new int[totalDays];
            arrChartData = new ChartData[totalDays];
            final double[] bar1 = new double[totalDays];
            final double[] bar2 = new double[totalDays];

            getXLabels(x);

            // Keeps baseIdx within the day slots.
            if(baseIdx >= totalDays)
                baseIdx = totalDays - 1;

            // Series titles come from string resources and appear in the chart legend.
            XYSeries seriesWeight = new XYSeries(context.getResources().getString(R.string.weight));
            XYSeries seriesMuscle = new XYSeries(context.getResources().getString(R.string.muscle));
            XYSeries seriesFat = new XYSeries(context.getResources().getString(R.string.fat));
            XYSeries seriesAe = new XYSeries(context.getResources().getString(R.string.aerobics));
            XYSeries seriesIntake = new XYSeries(context.getResources().getString(R.string.intake));
            XYSeries seriesRecomm = new XYSeries(context.getResources().getString(R.string.rni));
            XYSeries seriesSys = new XYSeries(context.getResources().getString(R.string.sys));
            XYSeries seriesDia = new XYSeries(context.getResources().getString(R.string.dia));
            XYSeries seriesGlucose = new XYSeries(context.getResources().getString(R.string.glucose));
            XYSeries baseSeries = null;

            Calendar c2 = Calendar.getInstance();
            // Walks chartData from its last entry to its first. When two records share a day, the
            // bar slots and arrChartData keep the entry earlier in chartData because it is visited
            // last, while the line series get a point for each.
            for (i = chartData.size() - 1 ; i >= 0; i--) {
                data = chartData.get(i);
                Date cd = data.date;

                c2.setTime(cd);

                long diff = Util.daysBetween(cd, today.getTime());
                // Counts back from the last slot by the record's age in days; with totalDays 90, a
                // record 3 days old lands at 89 - 3 = 86, and one older than 89 days gives a
                // negative index and is skipped.
                int xIdx = (int)((x.length-1) - diff);
                if(xIdx >= 0) {

                    if(data.phy != null) {

                        // Line series take only positive, non-NaN values, so empty measurements
                        // leave gaps instead of zero points.
                        if (!Double.isNaN(data.phy.weight) && data.phy.weight > 0)
                            seriesWeight.add(x[xIdx], data.phy.weight);

                        if (!Double.isNaN(data.phy.muscle) && data.phy.muscle > 0)
                            seriesMuscle.add(x[xIdx], data.phy.muscle);

                        if (!Double.isNaN(data.phy.fat) && data.phy.fat > 0)
                            seriesFat.add(x[xIdx], data.phy.fat);


                        double rni = Util.getRecommendedCalorie(data.phy.weight, data.phy.height, UserData.age, UserData.isMale, data.phy.activity);
                        if (!Double.isNaN(rni) && rni > 0) {
                            seriesRecomm.add(x[xIdx], rni);
                        }

                        if (!Double.isNaN(data.phy.bp.sys) && data.phy.bp.sys > 0) {
                            seriesSys.add(x[xIdx], data.phy.bp.sys);
                        }

                        if (!Double.isNaN(data.phy.bp.dia) && data.phy.bp.dia > 0) {
                            seriesDia.add(x[xIdx], data.phy.bp.dia);
                        }

                        if (!Double.isNaN(data.phy.glucose) && data.phy.glucose > 0) {
                            seriesGlucose.add(x[xIdx], data.phy.glucose);
                        }
                    }

                    // bar1 holds exercise calories and bar2 dietary calories for the day, with 0
                    // standing for no value.
                    if(!Double.isNaN(data.aeCal) && data.aeCal > 0) {
                        bar1[xIdx] = data.aeCal;
                    }
                    else
                        bar1[xIdx] = 0;
                    if(!Double.isNaN(data.dietaryCal) && data.dietaryCal > 0) {
                        bar2[xIdx] = data.dietaryCal;
                    }
                    else
                        bar2[xIdx] = 0;

                    arrChartData[xIdx] = data;
                    Log.d(i + " " + data.toString());



                    // Chooses the series passed to showInfoLine, the first one in priority order
                    // that already has a point: weight, muscle, fat for Fat; systolic, then
                    // diastolic for BP. Glucose takes its series at once, even while empty.
                    // Calorie is set only in the daily branch below, so in weekly and monthly
                    // views it stays null.
                    if(baseSeries == null){
                        if(chartType == ChartType.Fat) {
                            if (seriesWeight.getItemCount() > 0) {
                                baseSeries = seriesWeight;
                            } else if (seriesMuscle.getItemCount() > 0) {
                                baseSeries = seriesMuscle;
                            } else if (seriesFat.getItemCount() > 0) {
                                baseSeries = seriesFat;
                            }
                        }else if(chartType == ChartType.BP) {
                            if (seriesSys.getItemCount() > 0) {
                                baseSeries = seriesSys;
                            } else if (seriesDia.getItemCount() > 0) {
                                baseSeries = seriesDia;
                            }
                        }else if(chartType == ChartType.Glucose) {
                            baseSeries = seriesGlucose;
                        }
                    }
                }
            }

            // In weekly and monthly views the daily bars are turned into one averaged exercise bar
            // and one averaged intake bar per bucket.
            if(chartPeriod > 0)
            {
                boolean bWeek = false;
                int size = 30;
                if(chartPeriod == 1) {
                    bWeek = true;
                    size = 7;
                }

                // Half the gap between a bucket's pair of bars: exercise is drawn at start -
                // widthBar and intake at start + widthBar.
                double widthBar = chartPeriod == 1 ? 0.8f : 2.5f;
                double sum = 0;
                double sum2 = 0;
                int aeDays = 0;
                int intakeDays = 0;
                if(bWeek)
                {
                    // Buckets are 7 consecutive slots starting at index 0, and the last one may be
                    // shorter; with 365 days that gives 53 buckets, the last holding one day.
                    for(i = 0; i < totalDays; i += size){
                        sum = 0;
                        sum2 = 0;
                        aeDays = 0;
                        intakeDays = 0;
                        for(int k = 0; k < size && i + k < totalDays; k ++)
                        {
                            sum += bar1[i + k];
                            sum2 += bar2[i + k];
                            if(bar1[i + k] > 0) aeDays ++;
                            if(bar2[i + k] > 0) intakeDays ++;
                        }

                        if(sum > 0) {
                            // Since bar values are never negative, sum > 0 means aeDays is at least
                            // 1. The average counts only days with a positive value: 50, 0 and 70
                            // give 120 / 2 = 60, not 120 / 3.
                            seriesAe.add(x[i] - widthBar, sum / aeDays);
                            yCalorie.add(sum / aeDays);
                        }
                        else
                            seriesAe.add(x[i] - widthBar, 0);

                        // Intake is averaged over its own count of positive days, independent of
                        // the exercise count.
                        if(sum2 > 0) {
                            seriesIntake.add(x[i] + widthBar, sum2 / intakeDays);
                            yCalorie.add(sum2 / intakeDays);
                        }
                        else
                            seriesIntake.add(x[i] +widthBar, 0);
                    }
                }
                else
                {
                    // one averaged bar pair per calendar month
                    Calendar c1 = (Calendar)firstDay.clone();
                    // c1 starts at firstDay, which holds the current time, and moves one day
                    // forward per slot; a bucket closes when c1 reaches a different month from c0,
                    // or at the last slot.
                    Calendar c0 = (Calendar)firstDay.clone();
                    int i0 = 0;
                    for(i = 0; i < totalDays; i ++) {

                        sum += bar1[i];
                        sum2 += bar2[i];
                        if(bar1[i] > 0) aeDays ++;
                        if(bar2[i] > 0) intakeDays ++;

                        c1.add(Calendar.DATE, 1);
                        // If firstDay is the 30th of a 31-day month, c1 reaches the 1st of the
                        // next month at i = 1, so the first bucket covers slots 0 and 1.
                        if(c1.get(Calendar.MONTH) != c0.get(Calendar.MONTH) || i == totalDays - 1) {
                            if(sum > 0) {
                                // The bar sits at x[i0], which is 0 for the first bucket and
                                // afterwards the slot that closed the previous bucket.
                                seriesAe.add(x[i0] - widthBar, sum / aeDays);
                                yCalorie.add(sum / aeDays);
                            }
                            else
                                seriesAe.add(x[i0] - widthBar, 0);

                            if(sum2 > 0) {
                                seriesIntake.add(x[i0] + widthBar, sum2 / intakeDays);
                                yCalorie.add(sum2 / intakeDays);
                            }
                            else
                                seriesIntake.add(x[i0] +widthBar, 0);

                            // Totals reset and c0 moves to c1's month, so the next bucket starts
                            // summing at the following slot.
                            sum = 0;
                            sum2 = 0;
                            aeDays = 0;
                            intakeDays = 0;
                            c0.setTime(c1.getTime());
                            i0 = i;
                        }
                    }
                }

            }
            else {
                // Daily view: every slot gets its pair of bars, zeros included, from the last slot
                // to the first.
                double widthBar = 0.2f;
                for (i = totalDays - 1; i >= 0; i--) {
                    seriesAe.add(x[i] - widthBar, bar1[i]);
                    seriesIntake.add(x[i] + widthBar, bar2[i]);

                    // seriesAe has a point after the first pass, so for Calorie baseSeries always
                    // ends as seriesAe.
                    if(chartType == ChartType.Calorie){
                        if (seriesAe.getItemCount() > 0) {
                            baseSeries = seriesAe;
                        } else if (seriesIntake.getItemCount() > 0) {
                            baseSeries = seriesIntake;
                        }
                    }

                }
            }


            // Each metric adds its own minimum and maximum here. Collections.min and max throw on
            // an empty list, and the catch blocks ignore that, so a metric without values adds
            // nothing. A throw also skips the remaining adds in the same try block.
            ArrayList<Double> mins = new ArrayList<Double>();
            ArrayList<Double> maxes = new ArrayList<Double>();


            try{
                mins.add(Collections.min(yWeight));
                maxes.add(Collections.max(yWeight));
             }catch (Exception e){}

            // AChartEngine pairs renderer n with series n, so every branch below adds renderers in
            // the same order as its series.
            dataset = new XYMultipleSeriesDataset();

            XYSeriesRenderer r1 = new XYSeriesRenderer();
            r1.setColor(colorWeight);
            r1.setPointStyle(PointStyle.CIRCLE);
            r1.setDisplayChartValues(false);
            r1.setChartValuesSpacing(10f);
            r1.setLineWidth(lineWidth);
            r1.setFillPoints(true);
            r1.setPointStrokeWidth(dotSize);
            r1.setChartValuesTextSize(LABEL_SIZE);

            if(chartType == ChartType.BP)
                mRenderer = new XYMultipleSeriesRenderer();
            else if(chartType == ChartType.Calorie)
                mRenderer = new XYMultipleSeriesRenderer();
            else
                mRenderer = new XYMultipleSeriesRenderer();

            if(chartType == ChartType.Fat){
                dataset.addSeries(seriesWeight);
                mRenderer.addSeriesRenderer(r1);

                dataset.addSeries(seriesMuscle);
                dataset.addSeries(seriesFat);


                // If yMuscle is empty the throw comes first, and the fat range is skipped too.
                try {
                    mins.add(Collections.min(yMuscle));
                    maxes.add(Collections.max(yMuscle));
                    mins.add(Collections.min(yFat));
                    maxes.add(Collections.max(yFat));
                } catch (Exception e) {}
                XYSeriesRenderer r3 = new XYSeriesRenderer();
                r3.setColor(colorMuscle);
                r3.setPointStyle(PointStyle.CIRCLE);
                r3.setDisplayChartValues(false);
                r3.setChartValuesSpacing(10f);
                r3.setLineWidth(lineWidth);
                r3.setFillPoints(true);
                r3.setChartValuesTextSize(LABEL_SIZE);
                r3.setPointStrokeWidth(dotSize);
                mRenderer.addSeriesRenderer( r3);


                XYSeriesRenderer r2 = new XYSeriesRenderer();
                r2.setColor(colorFat);
                r2.setPointStyle(PointStyle.CIRCLE);
                r2.setDisplayChartValues(false);
                r2.setChartValuesSpacing(10f);
                r2.setLineWidth(lineWidth);
                r2.setFillPoints(true);
                r2.setChartValuesTextSize(LABEL_SIZE);
                r2.setPointStrokeWidth(dotSize);
                mRenderer.addSeriesRenderer(r2);
                mRenderer.setYLabelsPadding(50);

            }else if(chartType == ChartType.Calorie) {

                // Series order is intake, exercise, recommendation; the renderers r2, r4 and r3
                // follow that order, and the combined chart turns indices 0 and 1 into bars.
                dataset.addSeries(seriesIntake);
                dataset.addSeries(seriesAe);
                dataset.addSeries(seriesRecomm);

                // Aggregated views take their maximum from the averaged bar values in yCalorie
                // instead of the daily lists, so the y axis fits the averaged bars.
                if(chartPeriod > 0) {
                    try {
                        mins.add((double) Collections.min(yAe).intValue());
                        mins.add((double) Collections.min(yIntake).intValue());
                        // Days without body data give no recommendation; the bars still count.
                        if (!yRNI.isEmpty()) {
                            mins.add((double) Collections.min(yRNI).intValue());
                            maxes.add((double) Collections.max(yRNI).intValue());
                        }
                        maxes.add(Collections.max(yCalorie));
                    } catch (Exception e) {
                    }
                }
                else {
                    try {
                        mins.add((double) Collections.min(yAe).intValue());
                        maxes.add((double) Collections.max(yAe).intValue());

                        mins.add((double) Collections.min(yIntake).intValue());
                        maxes.add((double) Collections.max(yIntake).intValue());

                        // yRNI is read last, so when it is empty only the recommendation range is
                        // lost.
                        mins.add((double) Collections.min(yRNI).intValue());
                        maxes.add((double) Collections.max(yRNI).intValue());
                    } catch (Exception e) {
                    }
                }

                XYSeriesRenderer r3 = new XYSeriesRenderer();
                r3.setColor(colorRecommend);
                r3.setDisplayChartValues(false);
                r3.setChartValuesSpacing(10f);
                r3.setLineWidth(lineWidth);
                r3.setStroke(BasicStroke.DASHED);

                XYSeriesRenderer r2 = new XYSeriesRenderer();
                r2.setColor(colorFood);
                r2.setDisplayChartValues(false);
                r2.setChartValuesSpacing(10f);
                r2.setLineWidth(lineWidth);
                r2.setFillPoints(true);
                r2.setChartValuesTextSize(LABEL_SIZE);

                XYSeriesRenderer r4 = new XYSeriesRenderer();
                r4.setColor(colorBurn);
                r4.setDisplayChartValues(false);
                r4.setChartValuesSpacing(10f);
                r4.setLineWidth(lineWidth);
                r4.setFillPoints(true);
                r4.setChartValuesTextSize(LABEL_SIZE);
                // Bar spacing grows with the period: 1.5 daily, 3.4 weekly and 5 monthly.
                if(chartPeriod == 0)
                    mRenderer.setBarSpacing(1.5f);
                else if(chartPeriod == 1)
                    mRenderer.setBarSpacing(3.4f);
                else
                    mRenderer.setBarSpacing(5f);
                mRenderer.addSeriesRenderer(r2);
                mRenderer.addSeriesRenderer(r4);
                mRenderer.addSeriesRenderer(r3);

                mRenderer.setYLabelsPadding(50);
            }
            else if(chartType == ChartType.BP){


                // Reference lines at sysStd and diaStd across every x position, added before the
                // measured series.
                XYSeries seriesStd1 = new XYSeries("");
                for(i = 0; i < x.length; i ++)
                    seriesStd1.add(x[i], sysStd);
                XYSeries seriesStd2 = new XYSeries("");
                for(i = 0; i < x.length; i ++)
                    seriesStd2.add(x[i], diaStd);

                dataset.addSeries(seriesStd1);
                dataset.addSeries(seriesStd2);
                dataset.addSeries(seriesSys);
                dataset.addSeries(seriesDia);

                try{
                    mins.add(Collections.min(ySys));
                    maxes.add(Collections.max(ySys));

                    mins.add(Collections.min(yDia));
                    maxes.add(Collections.max(yDia));
                }catch(Exception e){}

                XYSeriesRenderer r = new XYSeriesRenderer();
                r.setColor(colorBP);
                r.setPointStyle(PointStyle.CIRCLE);
                r.setDisplayChartValues(false);
                r.setChartValuesSpacing(10f);
                r.setLineWidth(lineWidth);
                r.setFillPoints(true);
                r.setChartValuesTextSize(LABEL_SIZE);
                r.setPointStrokeWidth(dotSize);

                XYSeriesRenderer r2 = new XYSeriesRenderer();
                r2.setColor(0xff898e91);
                r2.setShowLegendItem(false);
                r2.setDisplayChartValues(false);
                r2.setLineWidth(lineWidth);
                r2.setStroke(BasicStroke.DASHED);

                XYSeriesRenderer r3 = new XYSeriesRenderer();
                r3.setColor(0xff898e91);
                r3.setShowLegendItem(false);
                r3.setDisplayChartValues(false);
                r3.setLineWidth(lineWidth);
                r3.setStroke(BasicStroke.DASHED);

                // Renderers follow the series order: two dashed grey reference lines without
                // legend entries, then the same renderer r for both systolic and diastolic, so
                // both are drawn in colorBP.
                mRenderer.addSeriesRenderer(r2);
                mRenderer.addSeriesRenderer(r3);
                mRenderer.addSeriesRenderer(r);
                mRenderer.addSeriesRenderer(r);

            }
            else if(chartType == ChartType.Glucose){


                dataset.addSeries(seriesGlucose);


                // Glucose band edges at glucoseStdLow and glucoseStdHigh, drawn after the measured
                // glucose series.
                XYSeries seriesStd1 = new XYSeries("");
                for(i = 0; i < x.length; i ++)
                    seriesStd1.add(x[i], glucoseStdLow);
                XYSeries seriesStd2 = new XYSeries("");
                for(i = 0; i < x.length; i ++)
                    seriesStd2.add(x[i], glucoseStdHigh);

                dataset.addSeries(seriesStd1);
                dataset.addSeries(seriesStd2);

                XYSeriesRenderer r = new XYSeriesRenderer();
                r.setColor(colorGlucose);
                r.setPointStyle(PointStyle.CIRCLE);
                r.setDisplayChartValues(false);
                r.setChartValuesSpacing(10f);
                r.setLineWidth(lineWidth);
                r.setFillPoints(true);
                r.setChartValuesTextSize(LABEL_SIZE);
                r.setPointStrokeWidth(dotSize);

                XYSeriesRenderer r2 = new XYSeriesRenderer();
                r2.setColor(0xff898e91);
                r2.setShowLegendItem(false);
                r2.setDisplayChartValues(false);
                r2.setLineWidth(lineWidth);
                r2.setStroke(BasicStroke.DASHED);


                try{
                    mins.add(Collections.min(yGlucose));
                    maxes.add(Collections.max(yGlucose));
                }catch(Exception e){}

                // The renderer order matches glucose, low band edge, high band edge, and r2 serves
                // both dashed edges.
                mRenderer.addSeriesRenderer(r);
                mRenderer.addSeriesRenderer(r2);
                mRenderer.addSeriesRenderer(r2);
            }

            // placeholder series for the selection highlight line
            Line = new XYSeries("dummy");
            // Added last so its index follows every data series; the calorie chart definition
            // gives it index 3.
            dataset.addSeries(Line);

            XYSeriesRenderer rr = new XYSeriesRenderer();
            rr.setColor(colorVerticalLine);
            rr.setDisplayChartValues(false);

            // This local variable shadows the lineWidth field used by the renderers above, so only
            // rr gets this dp-based width, wider for calorie bars.
            float lineWidth;
            if(chartType == ChartType.Calorie)
                lineWidth = Util.dipToPixels(context, 35);
            else
                lineWidth = Util.dipToPixels(context, 20);
            rr.setLineWidth(lineWidth);
            rr.setFillPoints(false);
            rr.setShowLegendItem(false);
            mRenderer.addSeriesRenderer(rr);
            mRenderer.setZoomButtonsVisible(false);
            mRenderer.setPanEnabled(true, false);
            // Panning is horizontal only, from x = -1 to x.length; the two zero y limits never
            // apply because vertical panning is off.
            double[] panLimits;
            panLimits = new double[4];
            panLimits[0] = -1;
            panLimits[1] = x.length ;
            panLimits[2] = 0;
            panLimits[3] = 0;
            mRenderer.setPanLimits(panLimits);
            mRenderer.setZoomEnabled(false, false);
            mRenderer.setShowGrid(false);
            // Taps on the chart are handled only in the daily view.
            mRenderer.setClickEnabled(chartPeriod == 0);
            mRenderer.setApplyBackgroundColor(true);
            mRenderer.setBackgroundColor(android.graphics.Color.WHITE);
            mRenderer.setMarginsColor(android.graphics.Color.WHITE);
            mRenderer.setTextTypeface(Typeface.SANS_SERIF);
            mRenderer.setLabelsTextSize(Util.dipToPixels(context, 12f));
            mRenderer.setXLabelsColor(colorLabel);
            mRenderer.setYLabelsColor(0, colorLabel);
            mRenderer.setLegendTextSize(Util.dipToPixels(context, 10f));
            mRenderer.setLegendHeight(Util.dipToPixels(context, 30f));
            mRenderer.setXAxisColor(colorAxis);
            mRenderer.setYAxisColor(colorAxis);
            // Margins are top, left, bottom and right in dp, converted to pixels.
            mRenderer.setMargins(new int[]{Util.dipToPixels(activity, 15), Util.dipToPixels(activity, 40), Util.dipToPixels(activity, 30), Util.dipToPixels(activity, 15)});
            // Numeric x labels are turned off, so only the text labels added below appear.
            mRenderer.setXLabels(0);
            mRenderer.setSelectableBuffer(90);
            mRenderer.setShowGridX(true);
            // Label positions are slot indices: every slot in the daily view, every 7th slot in
            // the weekly view to match the bucket starts, and in the monthly view only slots whose
            // label text differs from the previous one.
            if(chartPeriod == 0)
            {
                for(i = 0; i < x.length; i ++ )
                {
                    mRenderer.addXTextLabel(i, xLabels.get(i));
                }
            }
            else if(chartPeriod == 1)
            {
                for(i = 0; i < x.length; i += 7)
                {
                    mRenderer.addXTextLabel(i, xLabels.get(i));
                }
            }
            else
            {
                String before="";
                for(i = 0; i < x.length; i ++)
                {
                    if(xLabels.get(i).equals(before) == false) {
                        mRenderer.addXTextLabel(i, xLabels.get(i));
                        before = xLabels.get(i);
                    }
                }
            }

            // Point markers are hidden in the weekly and monthly views.
            float dotSz;
            if(chartPeriod == 0)
                dotSz = dotSize;
            else
                dotSz = 0;

            mRenderer.setPointSize(dotSz);
            mRenderer.setXAxisMin(-1);
            // The right edge sits half a unit past the last x value so the newest point is not
            // clipped.
            mRenderer.setXAxisMax(x[x.length - 1] + 0.5f);

            // Records with no value for this chart (only exercise days) leave no y range.
            if(mins.isEmpty() || maxes.isEmpty()) {
                showEmpty();
                return;
            }
            double min = Collections.min(mins);
            double max = Collections.max(maxes);

            int xIdx = weekStartIndex + maxDays;
            if(xIdx >= x.length) xIdx = x.length-1;



            // Pads the y range; a minimum of 60 and a maximum of 150 give an axis from 48 to 180.
            mRenderer.setYAxisMin(min * 0.8f, 0);
            mRenderer.setYAxisMax(max * 1.2f, 0);

            // BP and glucose charts turn numeric y labels off and label only their reference
            // values; the trailing space leaves a gap between the text and the axis.
            if(chartType == ChartType.BP){
                mRenderer.setYLabels(0);
                mRenderer.setYLabelsAlign(Paint.Align.RIGHT);
                mRenderer.addYTextLabel(sysStd, sysStd + " ");
                mRenderer.addYTextLabel(diaStd, diaStd + " ");
            }else if(chartType == ChartType.Glucose){
                mRenderer.setYLabels(0);
                mRenderer.setYLabelsAlign(Paint.Align.RIGHT);
                mRenderer.addYTextLabel(glucoseStdLow, glucoseStdLow + " ");
                mRenderer.addYTextLabel(glucoseStdHigh, glucoseStdHigh + " ");
            }



            // This call replaces the earlier minimum of -1, so the view starts half a unit before
            // weekStartIndex.
            mRenderer.setXAxisMin(weekStartIndex - 0.5);


            chart_container = (FrameLayout) rootView.findViewById(R.id.chart_layout);

            if(chartType == ChartType.Calorie) {
                // Intake and exercise become bars and the recommendation and highlight series
                // become lines; the indices must match the dataset order above.
                xyChart = new CombinedXYChart(dataset, mRenderer, new CombinedXYChart.XYCombinedChartDef[]{
                        new CombinedXYChart.XYCombinedChartDef("Bar", 0),
                        new CombinedXYChart.XYCombinedChartDef("Bar", 1),
                        new CombinedXYChart.XYCombinedChartDef("Line", 2),
                        new CombinedXYChart.XYCombinedChartDef("Line", 3)
                });

                graphicalView = new GraphicalView(getActivity(), xyChart);
            }
            else {
                // Daily lines are drawn straight, and aggregated views use a smoothing of 0.5.
                float smooth = 0;
                if(chartPeriod > 0)
                    smooth = 0.5f;
                xyChart = new CubicLineChart(dataset, mRenderer, smooth);

                graphicalView = new GraphicalView(getActivity(), xyChart );

            }
            // Touch and click handlers come from the base class; clicks are enabled only in the
            // daily view.
            graphicalView.setOnTouchListener(chartTouchListener);
            graphicalView.setOnClickListener(chartClickListener);

            // add the graphical view to the container
            chart_container.removeAllViews();
            // The container is cleared first, so each redraw replaces the previous chart view.
            chart_container.addView(graphicalView);
            // baseSeries can be null here, as for Calorie in the weekly and monthly views, or when
            // no preferred series got a point.
            showInfoLine(x, baseSeries);

        }
    }


}
