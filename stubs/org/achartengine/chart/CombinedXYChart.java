// Stand-in for AChartEngine 1.2.0 (org.achartengine.chart.CombinedXYChart), which no registry
// serves. Draws each series as the chart type its definition names: "Bar" (bars) or "Line"
// (straight lines). Series that no definition names are not drawn.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class CombinedXYChart extends XYChart {
	private final XYCombinedChartDef[] mChartDefinitions;

	public CombinedXYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer,
			XYCombinedChartDef[] chartDefinitions) {
		super(dataset, renderer);
		mChartDefinitions = chartDefinitions;
	}

	@Override
	protected void drawSeries(Canvas canvas, Paint paint, float[] points, XYSeriesRenderer renderer,
			float yZero, int seriesIndex) {
		// Any type but "Bar" and "Line" draws nothing here, while AChartEngine also draws its
		// other XY chart types, such as scatter, in a combined chart.
		String type = getType(seriesIndex);
		if ("Bar".equals(type)) {
			drawBars(canvas, paint, points, renderer, yZero);
		} else if ("Line".equals(type)) {
			drawLine(canvas, paint, points, renderer, 0);
		}
	}

	@Override
	protected boolean isBar(int seriesIndex) {
		return "Bar".equals(getType(seriesIndex));
	}

	private String getType(int seriesIndex) {
		for (XYCombinedChartDef def : mChartDefinitions) {
			for (int index : def.mSeriesIndex) {
				if (index == seriesIndex) {
					return def.mType;
				}
			}
		}
		return null;
	}

	/** A chart type ("Bar" or "Line") and the dataset indexes of the series drawn with it. */
	public static class XYCombinedChartDef {
		private final String mType;
		private final int[] mSeriesIndex;

		public XYCombinedChartDef(String type, int... seriesIndex) {
			mType = type;
			mSeriesIndex = seriesIndex;
		}
	}
}
