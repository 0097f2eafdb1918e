// Stand-in for AChartEngine 1.2.0 (org.achartengine.renderer.XYSeriesRenderer), which no registry
// serves. How one series is drawn; the library's SimpleSeriesRenderer is folded into it.
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {
	private int mColor = Color.BLUE;
	private PointStyle mPointStyle = PointStyle.POINT;
	private boolean mDisplayChartValues;
	private float mChartValuesSpacing = 5;
	private float mChartValuesTextSize = 10;
	private float mLineWidth = 1;
	private boolean mFillPoints;
	private float mPointStrokeWidth = 1;
	private BasicStroke mStroke;
	private boolean mShowLegendItem = true;

	public int getColor() {
		return mColor;
	}

	public void setColor(int color) {
		mColor = color;
	}

	public PointStyle getPointStyle() {
		return mPointStyle;
	}

	public void setPointStyle(PointStyle style) {
		mPointStyle = style;
	}

	public boolean isDisplayChartValues() {
		return mDisplayChartValues;
	}

	public void setDisplayChartValues(boolean display) {
		mDisplayChartValues = display;
	}

	/** Gap in pixels between a point and its value text above it. */
	public float getChartValuesSpacing() {
		return mChartValuesSpacing;
	}

	public void setChartValuesSpacing(float spacing) {
		mChartValuesSpacing = spacing;
	}

	public float getChartValuesTextSize() {
		return mChartValuesTextSize;
	}

	public void setChartValuesTextSize(float textSize) {
		mChartValuesTextSize = textSize;
	}

	public float getLineWidth() {
		return mLineWidth;
	}

	public void setLineWidth(float lineWidth) {
		mLineWidth = lineWidth;
	}

	public boolean isFillPoints() {
		return mFillPoints;
	}

	public void setFillPoints(boolean fill) {
		mFillPoints = fill;
	}

	/** Outline width of markers that are not filled. */
	public float getPointStrokeWidth() {
		return mPointStrokeWidth;
	}

	public void setPointStrokeWidth(float strokeWidth) {
		mPointStrokeWidth = strokeWidth;
	}

	/** null draws a solid line. */
	public BasicStroke getStroke() {
		return mStroke;
	}

	public void setStroke(BasicStroke stroke) {
		mStroke = stroke;
	}

	public boolean isShowLegendItem() {
		return mShowLegendItem;
	}

	public void setShowLegendItem(boolean showLegend) {
		mShowLegendItem = showLegend;
	}
}
