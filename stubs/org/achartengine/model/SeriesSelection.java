// Stand-in for AChartEngine 1.2.0 (org.achartengine.model.SeriesSelection), which no registry
// serves. The point of a series that a touch selected.
package org.achartengine.model;

public class SeriesSelection {
	private final int mSeriesIndex;
	private final int mPointIndex;
	private final double mValue;

	public SeriesSelection(int seriesIndex, int pointIndex, double value) {
		mSeriesIndex = seriesIndex;
		mPointIndex = pointIndex;
		mValue = value;
	}

	public int getSeriesIndex() {
		return mSeriesIndex;
	}

	public int getPointIndex() {
		return mPointIndex;
	}

	public double getValue() {
		return mValue;
	}
}
