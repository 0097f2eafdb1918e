// Stand-in for AChartEngine 1.2.0 (org.achartengine.model.XYSeries), which no registry serves.
package org.achartengine.model;

import org.achartengine.util.IndexXYMap;

public class XYSeries {
	private final String mTitle;
	private final IndexXYMap<Double, Double> mXY = new IndexXYMap<Double, Double>();

	public XYSeries(String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	/**
	 * Like the library, an x that is already taken is moved up by a tiny step, so two points with
	 * the same x (a vertical line) are both kept.
	 */
	public void add(double x, double y) {
		while (mXY.containsKey(x)) {
			x += Math.ulp(x);
		}
		mXY.put(x, y);
	}

	public int getItemCount() {
		return mXY.size();
	}

	public void clear() {
		mXY.clear();
	}

	public IndexXYMap<Double, Double> getXYMap() {
		return mXY;
	}
}
