// Stand-in for AChartEngine 1.2.0 (org.achartengine.chart.CubicLineChart), which no registry
// serves. A line chart whose lines are smoothed curves; smoothness 0 draws straight segments.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class CubicLineChart extends XYChart {
	private final float mSmoothness;

	public CubicLineChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer,
			float smoothness) {
		super(dataset, renderer);
		mSmoothness = smoothness;
	}

	@Override
	protected void drawSeries(Canvas canvas, Paint paint, float[] points, XYSeriesRenderer renderer,
			float yZero, int seriesIndex) {
		drawLine(canvas, paint, points, renderer, mSmoothness);
	}
}
