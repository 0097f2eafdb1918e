// Stand-in for AChartEngine 1.2.0 (org.achartengine.GraphicalView), which no registry serves.
// The View that draws an XY chart, pans it by touch and answers which point a touch selected.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.chart.XYChart;
import org.achartengine.model.SeriesSelection;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class GraphicalView extends View {
	private final XYChart mChart;
	private final Paint mPaint = new Paint();
	// where the last touch went down, and where the last pan step ended
	private float oldX;
	private float oldY;
	private float mPanX;
	private float mPanY;

	public GraphicalView(Context context, XYChart chart) {
		super(context);
		mChart = chart;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mChart.draw(canvas, 0, 0, getWidth(), getHeight(), mPaint);
	}

	/** Redraws the chart; may be called from any thread. */
	public void repaint() {
		postInvalidate();
	}

	/** The point of the last draw that the last touch selected, or null. */
	public SeriesSelection getCurrentSeriesAndPoint() {
		return mChart.getSeriesAndPointForScreenCoordinate(oldX, oldY);
	}

	/** The last touch position in chart values { x, y } of the given scale. */
	public double[] toRealPoint(int scale) {
		return mChart.toRealPoint(oldX, oldY, scale);
	}

	/**
	 * Pans on a drag. Like the library, when clicks are off a pan touch ends here, otherwise the
	 * View's own handling (and so the click) still runs.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		XYMultipleSeriesRenderer r = mChart.getRenderer();
		boolean pan = r.isPanXEnabled() || r.isPanYEnabled();
		// Only one-finger drags pan here; AChartEngine also zooms on a pinch when zoom is enabled
		// and can draw zoom buttons.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			oldX = event.getX();
			oldY = event.getY();
			mPanX = oldX;
			mPanY = oldY;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE && pan && mChart.getCalcRange(0) != null) {
			pan(r, event.getX(), event.getY());
		}
		if (pan && !r.isClickEnabled()) {
			return true;
		}
		return super.onTouchEvent(event);
	}

	private void pan(XYMultipleSeriesRenderer r, float x, float y) {
		double[] range = mChart.getCalcRange(0);
		double[] from = mChart.toRealPoint(mPanX, mPanY, 0);
		double[] to = mChart.toRealPoint(x, y, 0);
		double[] limits = r.getPanLimits();
		if (r.isPanXEnabled()) {
			double min = Double.isNaN(r.getXAxisMin()) ? range[0] : r.getXAxisMin();
			double max = Double.isNaN(r.getXAxisMax()) ? range[1] : r.getXAxisMax();
			double[] moved = move(min, max, from[0] - to[0], limits, 0);
			r.setXAxisMin(moved[0]);
			r.setXAxisMax(moved[1]);
		}
		if (r.isPanYEnabled()) {
			double min = Double.isNaN(r.getYAxisMin(0)) ? range[2] : r.getYAxisMin(0);
			double max = Double.isNaN(r.getYAxisMax(0)) ? range[3] : r.getYAxisMax(0);
			double[] moved = move(min, max, from[1] - to[1], limits, 2);
			r.setYAxisMin(moved[0], 0);
			r.setYAxisMax(moved[1], 0);
		}
		mPanX = x;
		mPanY = y;
		repaint();
	}

	/** Shifts [min, max] by delta, kept inside limits[i]..limits[i + 1] when there are limits. */
	private static double[] move(double min, double max, double delta, double[] limits, int i) {
		min += delta;
		max += delta;
		if (limits != null && min < limits[i]) {
			max += limits[i] - min;
			min = limits[i];
		} else if (limits != null && max > limits[i + 1]) {
			min -= max - limits[i + 1];
			max = limits[i + 1];
		}
		return new double[] { min, max };
	}
}
