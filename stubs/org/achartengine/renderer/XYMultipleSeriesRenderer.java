// Stand-in for AChartEngine 1.2.0 (org.achartengine.renderer.XYMultipleSeriesRenderer), which no
// registry serves. How the whole chart is drawn; the library's DefaultRenderer is folded into it.
// Like the library's no-argument renderer it has one y scale (index 0). It has no zoom.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer {
	private final List<XYSeriesRenderer> mRenderers = new ArrayList<XYSeriesRenderer>();
	// NaN means "not set": the chart then takes the range from the data.
	private double mMinX = Double.NaN;
	private double mMaxX = Double.NaN;
	private final double[] mMinY = { Double.NaN };
	private final double[] mMaxY = { Double.NaN };
	private int mXLabels = 5;
	private int mYLabels = 5;
	private final TreeMap<Double, String> mXTextLabels = new TreeMap<Double, String>();
	private final TreeMap<Double, String> mYTextLabels = new TreeMap<Double, String>();
	private Paint.Align mYLabelsAlign = Paint.Align.CENTER;
	private float mYLabelsPadding;
	private double mBarSpacing;
	private boolean mPanXEnabled = true;
	private boolean mPanYEnabled = true;
	private double[] mPanLimits;
	private boolean mShowGridX;
	private boolean mShowGridY;
	private boolean mClickEnabled;
	private int mSelectableBuffer = 15;
	private boolean mApplyBackgroundColor;
	private int mBackgroundColor = Color.BLACK;
	private int mMarginsColor = Color.TRANSPARENT;
	private Typeface mTextTypeface;
	private float mLabelsTextSize = 10;
	private int mXLabelsColor = Color.LTGRAY;
	private final int[] mYLabelsColor = { Color.LTGRAY };
	private float mLegendTextSize = 12;
	private int mLegendHeight;
	private int mXAxisColor = Color.LTGRAY;
	private int mYAxisColor = Color.LTGRAY;
	private int[] mMargins = { 20, 30, 10, 20 };
	private float mPointSize = 3;

	/** Series renderers pair with the dataset's series by position. */
	public void addSeriesRenderer(XYSeriesRenderer renderer) {
		mRenderers.add(renderer);
	}

	public int getSeriesRendererCount() {
		return mRenderers.size();
	}

	public XYSeriesRenderer getSeriesRendererAt(int index) {
		return mRenderers.get(index);
	}

	public double getXAxisMin() {
		return mMinX;
	}

	public void setXAxisMin(double min) {
		mMinX = min;
	}

	public double getXAxisMax() {
		return mMaxX;
	}

	public void setXAxisMax(double max) {
		mMaxX = max;
	}

	public double getYAxisMin() {
		return getYAxisMin(0);
	}

	public double getYAxisMin(int scale) {
		return mMinY[scale];
	}

	public void setYAxisMin(double min, int scale) {
		mMinY[scale] = min;
	}

	public double getYAxisMax() {
		return getYAxisMax(0);
	}

	public double getYAxisMax(int scale) {
		return mMaxY[scale];
	}

	public void setYAxisMax(double max, int scale) {
		mMaxY[scale] = max;
	}

	/** Number of numeric x labels; 0 shows only the text labels. */
	public int getXLabels() {
		return mXLabels;
	}

	public void setXLabels(int xLabels) {
		mXLabels = xLabels;
	}

	/** Number of numeric y labels; 0 shows only the text labels. */
	public int getYLabels() {
		return mYLabels;
	}

	public void setYLabels(int yLabels) {
		mYLabels = yLabels;
	}

	public void addXTextLabel(double x, String text) {
		mXTextLabels.put(x, text);
	}

	public TreeMap<Double, String> getXTextLabels() {
		return mXTextLabels;
	}

	public void addYTextLabel(double y, String text) {
		mYTextLabels.put(y, text);
	}

	public TreeMap<Double, String> getYTextLabels() {
		return mYTextLabels;
	}

	public Paint.Align getYLabelsAlign() {
		return mYLabelsAlign;
	}

	public void setYLabelsAlign(Paint.Align align) {
		mYLabelsAlign = align;
	}

	/** Distance in pixels from the y axis to the y labels' anchor. */
	public float getYLabelsPadding() {
		return mYLabelsPadding;
	}

	public void setYLabelsPadding(float padding) {
		mYLabelsPadding = padding;
	}

	/** Space between bars, as a share of the bar width. */
	public double getBarSpacing() {
		return mBarSpacing;
	}

	public void setBarSpacing(double spacing) {
		mBarSpacing = spacing;
	}

	public void setZoomButtonsVisible(boolean visible) {
		// The stand-in has no zoom and so no zoom buttons.
	}

	public void setZoomEnabled(boolean enabledX, boolean enabledY) {
		// The stand-in has no zoom.
	}

	public boolean isPanXEnabled() {
		return mPanXEnabled;
	}

	public boolean isPanYEnabled() {
		return mPanYEnabled;
	}

	public void setPanEnabled(boolean enabledX, boolean enabledY) {
		mPanXEnabled = enabledX;
		mPanYEnabled = enabledY;
	}

	/** { minX, maxX, minY, maxY } that panning may reach; null for no limit. */
	public double[] getPanLimits() {
		return mPanLimits;
	}

	public void setPanLimits(double[] panLimits) {
		mPanLimits = panLimits;
	}

	public void setShowGrid(boolean showGrid) {
		mShowGridX = showGrid;
		mShowGridY = showGrid;
	}

	/** As in the library, the X grid is the horizontal lines at the y labels. */
	public boolean isShowGridX() {
		return mShowGridX;
	}

	public void setShowGridX(boolean showGrid) {
		mShowGridX = showGrid;
	}

	/** The vertical lines at the x labels. */
	public boolean isShowGridY() {
		return mShowGridY;
	}

	/**
	 * When false, a touch that pans the chart is not passed on, so no click happens.
	 */
	public boolean isClickEnabled() {
		return mClickEnabled;
	}

	public void setClickEnabled(boolean enabled) {
		mClickEnabled = enabled;
	}

	/** How far in pixels from a drawn point a touch still selects it. */
	public int getSelectableBuffer() {
		return mSelectableBuffer;
	}

	public void setSelectableBuffer(int buffer) {
		mSelectableBuffer = buffer;
	}

	public boolean isApplyBackgroundColor() {
		return mApplyBackgroundColor;
	}

	public void setApplyBackgroundColor(boolean apply) {
		mApplyBackgroundColor = apply;
	}

	public int getBackgroundColor() {
		return mBackgroundColor;
	}

	public void setBackgroundColor(int color) {
		mBackgroundColor = color;
	}

	public int getMarginsColor() {
		return mMarginsColor;
	}

	public void setMarginsColor(int color) {
		mMarginsColor = color;
	}

	public Typeface getTextTypeface() {
		return mTextTypeface;
	}

	public void setTextTypeface(Typeface typeface) {
		mTextTypeface = typeface;
	}

	public float getLabelsTextSize() {
		return mLabelsTextSize;
	}

	public void setLabelsTextSize(float textSize) {
		mLabelsTextSize = textSize;
	}

	public int getXLabelsColor() {
		return mXLabelsColor;
	}

	public void setXLabelsColor(int color) {
		mXLabelsColor = color;
	}

	public int getYLabelsColor(int scale) {
		return mYLabelsColor[scale];
	}

	public void setYLabelsColor(int scale, int color) {
		mYLabelsColor[scale] = color;
	}

	public float getLegendTextSize() {
		return mLegendTextSize;
	}

	public void setLegendTextSize(float textSize) {
		mLegendTextSize = textSize;
	}

	/** Height in pixels of the legend under the chart; 0 takes a fifth of the view. */
	public int getLegendHeight() {
		return mLegendHeight;
	}

	public void setLegendHeight(int height) {
		mLegendHeight = height;
	}

	public int getXAxisColor() {
		return mXAxisColor;
	}

	public void setXAxisColor(int color) {
		mXAxisColor = color;
	}

	public int getYAxisColor() {
		return mYAxisColor;
	}

	public void setYAxisColor(int color) {
		mYAxisColor = color;
	}

	/** { top, left, bottom, right } in pixels. */
	public int[] getMargins() {
		return mMargins;
	}

	public void setMargins(int[] margins) {
		mMargins = margins;
	}

	/** Radius of the point markers. */
	public float getPointSize() {
		return mPointSize;
	}

	public void setPointSize(float size) {
		mPointSize = size;
	}
}
