/*
 * Replaces VideoView's own measuring with a fixed pixel size once one has been given, so the
 * caller can resize the video for each orientation.
 */
package kr.co.ixrerel.fitrainer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * VideoView that takes its size from setDimensions, so the full-screen player can fit the video
 * to the screen again after each rotation.
 */
public class RotatableVideoView extends VideoView {
	private int videoWidth;
	private int videoHeight;

	public RotatableVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Size in pixels that the view measures to from now on.
	 */
	public void setDimensions(int width, int height) {
		videoWidth = width;
		videoHeight = height;
		// Forces a new measure pass, so the new size applies at once instead of on the next
		// unrelated layout.
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Until setDimensions is called, VideoView measures as usual.
		if (videoWidth > 0 && videoHeight > 0) {
			// The parent's measure specs are ignored here, so the given size is used even if it is
			// larger than the space offered.
			setMeasuredDimension(videoWidth, videoHeight);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
