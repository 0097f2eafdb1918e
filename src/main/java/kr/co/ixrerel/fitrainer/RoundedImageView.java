/*
 * Clips the image to a centred circle on every draw, sized from the view's current bounds.
 */
package kr.co.ixrerel.fitrainer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that draws its image clipped to the largest circle that fits the view (profile
 * thumbnails).
 */
public class RoundedImageView extends ImageView {
	private Path clipPath = new Path();

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A 120×80 view gives radius 40 centred at (60, 40), so the left and right edges of the
		// image are cut off.
		float radius = Math.min(getWidth(), getHeight()) / 2f;
		// The path is rebuilt on every draw because the view's size may have changed since the
		// last one.
		clipPath.reset();
		clipPath.addCircle(getWidth() / 2f, getHeight() / 2f, radius, Path.Direction.CW);

		// save and restore keep the circular clip from affecting anything drawn on the canvas
		// after this view.
		canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restore();
	}
}
