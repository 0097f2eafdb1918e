// Stand-in for AChartEngine 1.2.0 (org.achartengine.chart.XYChart), which no registry serves.
// Draws the frame (background, labels, grid, axes, legend) and the series of an XY chart on a
// Canvas, keeps the geometry of the last draw and converts between chart values and screen
// points with it. Subclasses say how one series is drawn.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.BasicStroke;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public abstract class XYChart {
	private static final int GRID_COLOR = 0x4BC8C8C8;

	protected XYMultipleSeriesDataset mDataset;
	protected XYMultipleSeriesRenderer mRenderer;
	// Geometry of the last draw: the plot rectangle and { minX, maxX, minY, maxY } per scale.
	private Rect mScreenR;
	/**
	 * Only scale 0 exists here, so any other scale index fails with
	 * ArrayIndexOutOfBoundsException; AChartEngine keeps a range per scale, one for each Y axis
	 * the renderer has.
	 */
	private double[][] mCalcRange;
	// Every drawn point: { screenX, screenY, seriesIndex, pointIndex, y }.
	private final List<double[]> mDrawnPoints = new ArrayList<double[]>();

	protected XYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		mDataset = dataset;
		mRenderer = renderer;
	}

	public XYMultipleSeriesRenderer getRenderer() {
		return mRenderer;
	}

	/** The range used by the last draw, or null before the first one. */
	public double[] getCalcRange(int scale) {
		return mCalcRange == null ? null : mCalcRange[scale];
	}

	/** Draws series seriesIndex; points holds its screen points as x0, y0, x1, y1, ... by x. */
	protected abstract void drawSeries(Canvas canvas, Paint paint, float[] points,
			XYSeriesRenderer renderer, float yZero, int seriesIndex);

	/** Whether series seriesIndex is drawn as bars (its legend shows a square). */
	protected boolean isBar(int seriesIndex) {
		return false;
	}

	/**
	 * No chart title or axis titles are drawn here, while AChartEngine draws those set on the
	 * renderer.
	 */
	public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
		XYMultipleSeriesRenderer r = mRenderer;
		paint.setAntiAlias(true);
		paint.setTypeface(r.getTextTypeface());
		paint.setPathEffect(null);
		int[] margins = r.getMargins();
		int legendSize = r.getLegendHeight();
		if (legendSize == 0) {
			legendSize = height / 5;
		}
		Rect rect = new Rect(x + margins[1], y + margins[0], x + width - margins[3],
				y + height - margins[2] - legendSize);

		// The range set on the renderer, or else the one of the data.
		double minX = r.getXAxisMin(), maxX = r.getXAxisMax();
		double minY = r.getYAxisMin(0), maxY = r.getYAxisMax(0);
		double dataMinX = Double.MAX_VALUE, dataMaxX = -Double.MAX_VALUE;
		double dataMinY = Double.MAX_VALUE, dataMaxY = -Double.MAX_VALUE;
		for (int i = 0; i < mDataset.getSeriesCount(); i++) {
			for (Map.Entry<Double, Double> e : mDataset.getSeriesAt(i).getXYMap().entrySet()) {
				dataMinX = Math.min(dataMinX, e.getKey());
				dataMaxX = Math.max(dataMaxX, e.getKey());
				dataMinY = Math.min(dataMinY, e.getValue());
				dataMaxY = Math.max(dataMaxY, e.getValue());
			}
		}
		if (Double.isNaN(minX)) minX = dataMinX;
		if (Double.isNaN(maxX)) maxX = dataMaxX;
		if (Double.isNaN(minY)) minY = dataMinY;
		if (Double.isNaN(maxY)) maxY = dataMaxY;
		mScreenR = rect;
		mCalcRange = new double[][] { { minX, maxX, minY, maxY } };

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(r.getMarginsColor());
		canvas.drawRect(x, y, x + width, y + height, paint);
		if (r.isApplyBackgroundColor()) {
			paint.setColor(r.getBackgroundColor());
			canvas.drawRect(rect, paint);
		}

		// y labels: numeric ones, then the text labels, with the horizontal grid
		paint.setTextSize(r.getLabelsTextSize());
		paint.setStrokeWidth(1);
		List<Double> yValues = new ArrayList<Double>();
		List<String> yTexts = new ArrayList<String>();
		for (double v : getLabels(minY, maxY, r.getYLabels())) {
			yValues.add(v);
			yTexts.add(getLabel(v));
		}
		for (Map.Entry<Double, String> e : r.getYTextLabels().entrySet()) {
			yValues.add(e.getKey());
			yTexts.add(e.getValue());
		}
		paint.setTextAlign(r.getYLabelsAlign());
		for (int i = 0; i < yValues.size(); i++) {
			double v = yValues.get(i);
			if (v < minY || v > maxY) continue;
			float sy = (float) toScreenPoint(new double[] { minX, v })[1];
			if (r.isShowGridX()) {
				paint.setColor(GRID_COLOR);
				canvas.drawLine(rect.left, sy, rect.right, sy, paint);
			}
			paint.setColor(r.getYLabelsColor(0));
			canvas.drawLine(rect.left - 4, sy, rect.left, sy, paint);
			canvas.drawText(yTexts.get(i), rect.left - r.getYLabelsPadding(),
					sy + r.getLabelsTextSize() / 3, paint);
		}

		// x labels: numeric ones, then the text labels, with the vertical grid
		List<Double> xValues = new ArrayList<Double>();
		List<String> xTexts = new ArrayList<String>();
		for (double v : getLabels(minX, maxX, r.getXLabels())) {
			xValues.add(v);
			xTexts.add(getLabel(v));
		}
		for (Map.Entry<Double, String> e : r.getXTextLabels().entrySet()) {
			xValues.add(e.getKey());
			xTexts.add(e.getValue());
		}
		paint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < xValues.size(); i++) {
			double v = xValues.get(i);
			if (v < minX || v > maxX) continue;
			float sx = (float) toScreenPoint(new double[] { v, minY })[0];
			if (r.isShowGridY()) {
				paint.setColor(GRID_COLOR);
				canvas.drawLine(sx, rect.top, sx, rect.bottom, paint);
			}
			paint.setColor(r.getXLabelsColor());
			canvas.drawLine(sx, rect.bottom, sx, rect.bottom + r.getLabelsTextSize() / 3, paint);
			canvas.drawText(xTexts.get(i), sx, rect.bottom + r.getLabelsTextSize() * 4 / 3, paint);
		}

		// the series, clipped to the plot rectangle
		mDrawnPoints.clear();
		float yZero = (float) toScreenPoint(new double[] { minX, 0 })[1];
		canvas.save();
		canvas.clipRect(rect);
		for (int i = 0; i < mDataset.getSeriesCount(); i++) {
			XYSeries series = mDataset.getSeriesAt(i);
			XYSeriesRenderer sr = r.getSeriesRendererAt(i);
			int n = series.getItemCount();
			if (n == 0) continue;
			float[] points = new float[n * 2];
			int k = 0;
			for (Map.Entry<Double, Double> e : series.getXYMap().entrySet()) {
				double[] p = toScreenPoint(new double[] { e.getKey(), e.getValue() });
				points[k * 2] = (float) p[0];
				points[k * 2 + 1] = (float) p[1];
				if (p[0] >= rect.left && p[0] <= rect.right) {
					mDrawnPoints.add(new double[] { p[0], p[1], i, k, e.getValue() });
				}
				k++;
			}
			drawSeries(canvas, paint, points, sr, yZero, i);
			if (sr.isDisplayChartValues()) {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(sr.getColor());
				paint.setTextSize(sr.getChartValuesTextSize());
				paint.setTextAlign(Paint.Align.CENTER);
				k = 0;
				for (double v : series.getXYMap().values()) {
					canvas.drawText(getLabel(v), points[k * 2],
							points[k * 2 + 1] - sr.getChartValuesSpacing(), paint);
					k++;
				}
			}
		}
		canvas.restore();

		// Axes are drawn on every draw here, while AChartEngine leaves them out when show-axes is
		// off.
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		paint.setColor(r.getXAxisColor());
		canvas.drawLine(rect.left, rect.bottom, rect.right, rect.bottom, paint);
		paint.setColor(r.getYAxisColor());
		canvas.drawLine(rect.left, rect.top, rect.left, rect.bottom, paint);

		// legend: a shape and the title in the series colour for each shown series
		float textSize = r.getLegendTextSize();
		float shape = textSize * 1.5f;
		float legendX = rect.left;
		float legendY = y + height - legendSize / 2f;
		paint.setTextSize(textSize);
		paint.setTextAlign(Paint.Align.LEFT);
		for (int i = 0; i < mDataset.getSeriesCount(); i++) {
			XYSeriesRenderer sr = r.getSeriesRendererAt(i);
			if (!sr.isShowLegendItem()) continue;
			paint.setColor(sr.getColor());
			if (isBar(i)) {
				paint.setStyle(Paint.Style.FILL);
				canvas.drawRect(legendX, legendY - textSize / 2, legendX + textSize, legendY + textSize / 2, paint);
			} else {
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(Math.min(sr.getLineWidth(), textSize / 3));
				canvas.drawLine(legendX, legendY, legendX + shape, legendY, paint);
			}
			paint.setStyle(Paint.Style.FILL);
			String title = mDataset.getSeriesAt(i).getTitle();
			canvas.drawText(title, legendX + shape + 5, legendY + textSize / 3, paint);
			legendX += shape + 5 + paint.measureText(title) + textSize;
		}
	}

	/** Draws the points as a line, straight when smoothness is 0, with the markers. */
	protected void drawLine(Canvas canvas, Paint paint, float[] points, XYSeriesRenderer renderer,
			float smoothness) {
		int n = points.length / 2;
		paint.setColor(renderer.getColor());
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(renderer.getLineWidth());
		BasicStroke stroke = renderer.getStroke();
		if (stroke != null) {
			paint.setPathEffect(new DashPathEffect(stroke.getIntervals(), stroke.getPhase()));
		}
		Path path = new Path();
		path.moveTo(points[0], points[1]);
		for (int i = 1; i < n; i++) {
			if (smoothness == 0) {
				path.lineTo(points[i * 2], points[i * 2 + 1]);
			} else {
				// Catmull-Rom style control points; smoothness 0.5 gives the usual tangents.
				int prev = Math.max(i - 2, 0), next = Math.min(i + 1, n - 1);
				float k = smoothness / 3;
				path.cubicTo(points[i * 2 - 2] + (points[i * 2] - points[prev * 2]) * k,
						points[i * 2 - 1] + (points[i * 2 + 1] - points[prev * 2 + 1]) * k,
						points[i * 2] - (points[next * 2] - points[i * 2 - 2]) * k,
						points[i * 2 + 1] - (points[next * 2 + 1] - points[i * 2 - 1]) * k,
						points[i * 2], points[i * 2 + 1]);
			}
		}
		canvas.drawPath(path, paint);
		paint.setPathEffect(null);

		float size = mRenderer.getPointSize();
		if (renderer.getPointStyle() == PointStyle.CIRCLE && size > 0) {
			if (renderer.isFillPoints()) {
				paint.setStyle(Paint.Style.FILL);
			} else {
				paint.setStrokeWidth(renderer.getPointStrokeWidth());
			}
			for (int i = 0; i < n; i++) {
				canvas.drawCircle(points[i * 2], points[i * 2 + 1], size, paint);
			}
		}
	}

	/**
	 * Draws a bar from y = 0 to each point. As in the library, a bar is the point spacing divided
	 * by 1 + bar spacing wide.
	 */
	protected void drawBars(Canvas canvas, Paint paint, float[] points, XYSeriesRenderer renderer,
			float yZero) {
		int n = points.length / 2;
		float half = n > 1 ? (points[n * 2 - 2] - points[0]) / (2 * (n - 1)) : 0;
		if (half == 0) {
			half = 10;
		}
		half /= 1 + mRenderer.getBarSpacing();
		paint.setColor(renderer.getColor());
		paint.setStyle(Paint.Style.FILL);
		for (int i = 0; i < n; i++) {
			float x = points[i * 2], y = points[i * 2 + 1];
			canvas.drawRect(x - half, Math.min(y, yZero), x + half, Math.max(y, yZero), paint);
		}
	}

	public double[] toScreenPoint(double[] realPoint) {
		return toScreenPoint(realPoint, 0);
	}

	/** Before the first draw the point comes back unchanged. */
	public double[] toScreenPoint(double[] realPoint, int scale) {
		if (mScreenR == null) {
			return realPoint;
		}
		double[] range = mCalcRange[scale];
		return new double[] {
				mScreenR.left + (realPoint[0] - range[0]) * xPixelsPerUnit(range),
				mScreenR.bottom - (realPoint[1] - range[2]) * yPixelsPerUnit(range) };
	}

	/** Before the first draw the screen point comes back unchanged. */
	public double[] toRealPoint(float screenX, float screenY, int scale) {
		if (mScreenR == null) {
			return new double[] { screenX, screenY };
		}
		double[] range = mCalcRange[scale];
		return new double[] {
				(screenX - mScreenR.left) * (range[1] - range[0]) / mScreenR.width() + range[0],
				(mScreenR.bottom - screenY) * (range[3] - range[2]) / mScreenR.height() + range[2] };
	}

	/** The drawn point nearest to the screen point, if it lies within the selectable buffer. */
	public SeriesSelection getSeriesAndPointForScreenCoordinate(float x, float y) {
		int buffer = mRenderer.getSelectableBuffer();
		double[] best = null;
		double bestDistance = 0;
		for (double[] p : mDrawnPoints) {
			if (Math.abs(p[0] - x) <= buffer && Math.abs(p[1] - y) <= buffer) {
				double distance = Math.hypot(p[0] - x, p[1] - y);
				if (best == null || distance < bestDistance) {
					best = p;
					bestDistance = distance;
				}
			}
		}
		return best == null ? null : new SeriesSelection((int) best[2], (int) best[3], best[4]);
	}

	// An empty range gives 0 pixels per unit, as in the library.
	private double xPixelsPerUnit(double[] range) {
		return range[1] > range[0] ? mScreenR.width() / (range[1] - range[0]) : 0;
	}

	private double yPixelsPerUnit(double[] range) {
		return range[3] > range[2] ? mScreenR.height() / (range[3] - range[2]) : 0;
	}

	/** About count round values (steps of 1, 2 or 5 times a power of ten) in [min, max]. */
	private static List<Double> getLabels(double min, double max, int count) {
		List<Double> labels = new ArrayList<Double>();
		if (count <= 0 || !(max > min) || Double.isInfinite(max - min)) {
			return labels;
		}
		double raw = (max - min) / count;
		double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
		double f = raw / magnitude;
		double step = magnitude * (f < 1.5 ? 1 : f < 3.5 ? 2 : f < 7.5 ? 5 : 10);
		for (long i = (long) Math.ceil(min / step); i * step <= max; i++) {
			labels.add(i * step);
		}
		return labels;
	}

	private static String getLabel(double value) {
		// Values round to at most two decimals here, so 0.126 gives "0.13", while AChartEngine
		// with no label format writes a whole value without decimals and any other as
		// Double.toString does.
		return new DecimalFormat("0.##").format(value);
	}
}
