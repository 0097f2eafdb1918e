/*
 * Keeps one Matrix as the whole image transform: fitImage sets it to a centred fit, the scale
 * listener multiplies it about the fingers' focus, and onTouchEvent adds one-finger drags. After
 * each zoom or drag, fixTrans pulls the translation back within bounds computed from origWidth and
 * origHeight times saveScale, so saveScale must track every scale put on the matrix. fitImage
 * needs both a drawable and a view size, so it takes effect only once both have arrived.
 */
package kr.co.ixrerel.fitrainer.library;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView with pinch zoom and panning, after Mike Ortiz's TouchImageView. The image is
 * fitted inside the view, then zoomed with two fingers (between the min and max zoom, 1 = fitted)
 * and panned with one. Both go through the image matrix, so the drawing cache shows what the user
 * sees. In a ViewPager, a zoomed image pans until its edge and then lets the pager swipe.
 */
public class TouchImageView extends ImageView {
	/**
	 * Gesture state: DRAG from the first finger down, ZOOM once the scale detector starts, and
	 * NONE after any finger lifts.
	 */
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	private Matrix matrix;
	/**
	 * Scratch buffer for Matrix.getValues, reused on every event.
	 */
	private float[] values = new float[9];
	private int mode = NONE;
	private PointF last = new PointF();

	private float minScale = 1f;
	private float maxScale = 3f;
	/**
	 * Current zoom relative to the fitted image.
	 */
	private float saveScale = 1f;

	private int viewWidth;
	private int viewHeight;
	// Size of the fitted image, at zoom 1
	private float origWidth;
	private float origHeight;

	private ScaleGestureDetector scaleDetector;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setClickable(true);
		matrix = new Matrix();
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		// The MATRIX scale type makes the ImageView draw with the matrix passed to setImageMatrix,
		// as given.
		setScaleType(ScaleType.MATRIX);
		fitImage();
	}

	public void setMaxZoom(float max) {
		maxScale = max;
	}

	public void setMinZoom(float min) {
		minScale = min;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = h;
		fitImage();
	}

	/**
	 * Scales the image to fit the view, centred, and resets the zoom to 1.
	 */
	private void fitImage() {
		// The ImageView constructor sets an XML src before init has created the matrix.
		if (matrix == null) {
			return;
		}
		Drawable drawable = getDrawable();
		if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
				|| viewWidth == 0 || viewHeight == 0) {
			return;
		}
		int imageWidth = drawable.getIntrinsicWidth();
		int imageHeight = drawable.getIntrinsicHeight();
		// Fits by the tighter side: a 2000x1000 image in a 1080x1920 view gives scale 0.54, a
		// fitted size of 1080x540 and a vertical offset of 690.
		float scale = Math.min((float) viewWidth / imageWidth, (float) viewHeight / imageHeight);
		origWidth = imageWidth * scale;
		origHeight = imageHeight * scale;
		saveScale = 1f;

		matrix.setScale(scale, scale);
		matrix.postTranslate((viewWidth - origWidth) / 2, (viewHeight - origHeight) / 2);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event first; once it calls onScaleBegin the mode is ZOOM, so the
		// moves of a pinch do not also pan.
		scaleDetector.onTouchEvent(event);
		PointF curr = new PointF(event.getX(), event.getY());

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			last.set(curr);
			mode = DRAG;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				float dx = getFixDragTrans(curr.x - last.x, viewWidth, origWidth * saveScale);
				float dy = getFixDragTrans(curr.y - last.y, viewHeight, origHeight * saveScale);
				matrix.postTranslate(dx, dy);
				fixTrans();
				last.set(curr);
			}
			break;
		case MotionEvent.ACTION_UP:
		// Lifting any finger ends the gesture, so the finger left after a pinch does not pan until
		// it is put down again.
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
			mode = NONE;
			break;
		}

		setImageMatrix(matrix);
		invalidate();
		return true;
	}

	/**
	 * Tells a ViewPager whether the image can still pan in that direction.
	 */
	@Override
	public boolean canScrollHorizontally(int direction) {
		float contentWidth = origWidth * saveScale;
		if (contentWidth <= viewWidth) {
			return false;
		}
		matrix.getValues(values);
		float x = values[Matrix.MTRANS_X];
		if (direction < 0) {
			// The 1 px margin absorbs float error, so an image clamped to its edge reports no
			// scroll and the pager takes the swipe.
			return x < -1;
		}
		return x + contentWidth > viewWidth + 1;
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			mode = ZOOM;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float factor = detector.getScaleFactor();
			float origScale = saveScale;
			// Clamps by reworking the factor: at 2.8 with factor 1.2 the product 3.36 exceeds 3,
			// so saveScale becomes 3 and the factor becomes 3 / 2.8, about 1.07.
			saveScale *= factor;
			if (saveScale > maxScale) {
				saveScale = maxScale;
				factor = maxScale / origScale;
			} else if (saveScale < minScale) {
				saveScale = minScale;
				factor = minScale / origScale;
			}
			// Scaling about the focus keeps the point between the fingers in place.
			matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
			fixTrans();
			return true;
		}
	}

	/**
	 * Keeps the image inside the view when it is smaller, and the view covered when it is larger.
	 */
	private void fixTrans() {
		matrix.getValues(values);
		float fixX = getFixTrans(values[Matrix.MTRANS_X], viewWidth, origWidth * saveScale);
		float fixY = getFixTrans(values[Matrix.MTRANS_Y], viewHeight, origHeight * saveScale);
		if (fixX != 0 || fixY != 0) {
			matrix.postTranslate(fixX, fixY);
		}
	}

	/**
	 * Example: a view of 1000 and content of 1500 give the range -500..0; trans 100 returns -100
	 * and trans -600 returns 100, so both land on the nearest bound.
	 */
	private float getFixTrans(float trans, float viewSize, float contentSize) {
		float minTrans, maxTrans;
		if (contentSize <= viewSize) {
			minTrans = 0;
			maxTrans = viewSize - contentSize;
		} else {
			minTrans = viewSize - contentSize;
			maxTrans = 0;
		}
		if (trans < minTrans) {
			return -trans + minTrans;
		}
		if (trans > maxTrans) {
			return -trans + maxTrans;
		}
		return 0;
	}

	// An axis on which the image fits the view does not pan.
	private float getFixDragTrans(float delta, float viewSize, float contentSize) {
		if (contentSize <= viewSize) {
			return 0;
		}
		return delta;
	}
}
