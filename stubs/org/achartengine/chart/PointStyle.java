// Stand-in for AChartEngine 1.2.0 (org.achartengine.chart.PointStyle), which no registry serves.
// POINT (the default) draws no marker; CIRCLE draws a circle at each point.
package org.achartengine.chart;

public enum PointStyle {
	/**
	 * AChartEngine also has X, TRIANGLE, SQUARE and DIAMOND.
	 */
	POINT, CIRCLE
}
