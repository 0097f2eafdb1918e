// Stand-in for AChartEngine 1.2.0 (org.achartengine.renderer.BasicStroke), which no registry
// serves. A dash pattern for series lines.
package org.achartengine.renderer;

public class BasicStroke {
	public static final BasicStroke DASHED = new BasicStroke(new float[] { 10, 10 }, 1);

	private final float[] mIntervals;
	private final float mPhase;

	public BasicStroke(float[] intervals, float phase) {
		mIntervals = intervals;
		mPhase = phase;
	}

	public float[] getIntervals() {
		return mIntervals;
	}

	public float getPhase() {
		return mPhase;
	}
}
