/*
 * Draws a ring gauge in one of two modes. In BMI mode, coloured segments sized by the gaps between
 * Constant.BMI_range bounds fill a full circle from the bottom, and a dot in the colour of the
 * segment holding bmi marks its place. Otherwise, a grey track is drawn with an arc of degree
 * degrees from startDegree over it, ending in an optional dot. The three-argument constructor
 * reads the look from XML attributes, and setBMI and setDegree store a value and trigger a redraw.
 * Every draw reuses the path, paint and oval fields.
 */
package kr.co.ixrerel.fitrainer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import kr.co.ixrerel.fitrainer.util.Constant;
import kr.co.ixrerel.fitrainer.util.Util;

public class CircleView extends View {
	private Path path;
	private Paint paint;
	private RectF oval;
	
	private int dotSize;
	private int lineColor;
	private boolean hasTerminatingDot;
	private int lineWidth;
	private int startDegree;
	private float degree;
	private float bmi;
	/**
	 * One colour per segment between consecutive Constant.BMI_range bounds, in order; the loop
	 * indexes it by segment, so BMI_range may hold at most six bounds.
	 */
	private int[] BMI_color = new int[] {0xFF3B95D2, 0xFF94C96E, 0xFFFFBF40, 0xFFFF8149, 0xFFEC5C51};
	
	/**
	 * Canvas angles start at the 3 o'clock point and grow clockwise, so 90 puts the first
	 * segment's start at the bottom, and 360 makes the segments close the ring.
	 */
	private float BMI_startDegree = 90; 
	private float BMI_totalDegree = 360;       
	
	private boolean isBMI = false;
	
	private final String namespace = "http://schemas.android.com/apk/lib/kr.co.ixrerel.fitrainer";
	
	/**
	 * Built from code alone, this view reads no attributes, so line width, dot size, start degree
	 * and colour keep their zero defaults.
	 */
	public CircleView(Context context) {
		super(context);
		path = new Path();
		paint = new Paint();
		oval = new RectF();
	}

	public CircleView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public CircleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// The values read from the TypedArray are replaced a few lines down by the raw namespace
		// attributes, so those later reads decide what is drawn.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleView);
		lineColor = a.getInt(0, 0xFF3B95D2);
		hasTerminatingDot = a.getBoolean(1, true);
		lineWidth = Util.dipToPixels(context, a.getInt(2, 2));
		startDegree = a.getInt(3, 90);
		dotSize = Util.dipToPixels(context, 8f);
		
		lineColor = attrs.getAttributeIntValue(namespace, "color", 0xFF3B95D2);
		hasTerminatingDot 	= attrs.getAttributeBooleanValue(namespace, "terminatingDot", false);
		lineWidth 			= Util.dipToPixels(context, attrs.getAttributeIntValue(namespace, "lineWidth", 2));
		startDegree 		= attrs.getAttributeIntValue(namespace, "startDegree", 90);
		isBMI 				= attrs.getAttributeBooleanValue(namespace, "bmi", false);
		dotSize = Util.dipToPixels(context, 8f);
		
		// The layout editor has no caller of setBMI or setDegree, so sample values give the
		// preview a three-quarter arc and a BMI dot.
		if(isInEditMode()) {
			bmi = 29f;
			degree = 270;
		}
		
		a.recycle();
		path = new Path();
		paint = new Paint();
		oval = new RectF();
	}


	@Override
	protected void onFinishInflate() {
		// Views inflated from XML are made clickable here; one built with the one-argument
		// constructor is not.
		setClickable(true);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = 0;
		// UNSPECIFIED has mode bits 0, so the raw spec equals its size there; AT_MOST ignores the
		// offered limit and takes a fixed 20 px height (100 px width below).
		switch (heightMode) {
		case MeasureSpec.UNSPECIFIED:
			heightSize = heightMeasureSpec;
			break;
		case MeasureSpec.AT_MOST:
			heightSize = 20;
			break;
		case MeasureSpec.EXACTLY:
			heightSize = MeasureSpec.getSize(heightMeasureSpec);
			break;
		}
		
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = 0;
		switch (widthMode) {
		case MeasureSpec.UNSPECIFIED:
			widthSize = widthMeasureSpec;
			break;
		case MeasureSpec.AT_MOST:
			widthSize = 100;
			break;
		case MeasureSpec.EXACTLY:
			widthSize = MeasureSpec.getSize(widthMeasureSpec);
			break; 
		}
		
		setMeasuredDimension(widthSize, heightSize);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		paint.setColor(lineColor);
		paint.setStrokeWidth(lineWidth);
		paint.setStyle(Paint.Style.STROKE);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		
		// Worked example: width 200, lineWidth 4 and dotSize 16 give (200 - 8 - 16) / 2 = 88. That
		// matches the half-width of the oval set below, whose edges are inset by 4 + 16/2 = 12 on
		// each side so the stroke and the dot stay inside the view.
		float radius = (getMeasuredWidth() - (2*lineWidth) - dotSize) / 2f;
		// The ring is the oval below, so a view that is not square has another radius across its
		// height.
		float radiusY = (getMeasuredHeight() - (2*lineWidth) - dotSize) / 2f;
		oval.set(lineWidth + dotSize/2, lineWidth + dotSize/2, getMeasuredWidth() - lineWidth - dotSize/2, getMeasuredHeight() - lineWidth - dotSize/2);
		float centerX = getMeasuredWidth() / 2f;
		float centerY = getMeasuredHeight() / 2f;
		
		if (isBMI) {
			int yourColor = BMI_color[0];
			float startDegree = BMI_startDegree;
			float totalDegree = BMI_totalDegree;
			// Each segment's sweep is its share of this span times totalDegree, e.g. a segment
			// covering a quarter of the span sweeps 90 degrees.
			float bmiWidth = Constant.BMI_range[Constant.BMI_range.length-1] - Constant.BMI_range[0];
			
			for (int i=0; i < Constant.BMI_range.length-1; i++) {
				float endDegree = startDegree + (Constant.BMI_range[i+1] - Constant.BMI_range[i]) / bmiWidth * totalDegree;
				int color = BMI_color[i];
				paint.setColor(color);
				
				/* Highlight my BMI in the ring */
				if (bmi >= Constant.BMI_range[i]) {
					// Bounds rise with i, so the last segment whose lower bound is at most bmi
					// wins; a bmi below the first bound keeps BMI_color[0].
					yourColor = color;
				}
				
				// The shared path must be cleared for each segment, or each drawPath would redraw
				// all earlier arcs in the current colour.
				path.reset();
				path.addArc(oval, startDegree, endDegree - startDegree);
				canvas.drawPath(path, paint);
				startDegree = endDegree; /* update start degree */
			}
			
			/* draws my BMI indicator */
			double rad = Math.toRadians(BMI_startDegree + (((bmi - Constant.BMI_range[0]) / bmiWidth) * totalDegree));
			// The angle scales bmi over the whole range, as the segments above do. E.g. bmi equal
			// to the last bound lands a full 360 degrees past BMI_startDegree.
			float x = centerX + (float) (radius * Math.cos(rad));
			float y = centerY + (float) (radiusY * Math.sin(rad));
			// The oval is reused as the dot's bounding box, centred on the ring point. paint.reset
			// drops the stroke style, so with the default fill the 360-degree arc is a solid dot.
			oval.set(x - dotSize/2, y - dotSize/2, dotSize/2 + x, dotSize/2 + y);
			paint.reset();
			paint.setColor(yourColor);
			paint.setFlags(Paint.ANTI_ALIAS_FLAG);
			canvas.drawArc(oval, 0, 360, false, paint);
		} else {
			// The light grey full ring is the track; the coloured arc of degree degrees from
			// startDegree is drawn over it.
			paint.setColor(0xFFE5E5E5);
			path.addArc(oval, 0, 360);
			canvas.drawPath(path, paint);
	
			path.reset();
			paint.setColor(lineColor);
			path.addArc(oval, startDegree, degree);
			canvas.drawPath(path, paint);
			if (hasTerminatingDot) {
				// The dot sits where the arc ends, e.g. startDegree 90 with degree 270 places it
				// at 360 degrees, the 3 o'clock point.
				double rad = Math.toRadians(startDegree + degree);
				float x = centerX + (float) (radius * Math.cos(rad));
				float y = centerY + (float) (radiusY * Math.sin(rad));
				oval.set(x - dotSize/2, y - dotSize/2, dotSize/2 + x, dotSize/2 + y);
				paint.reset();
				paint.setColor(lineColor);
				paint.setFlags(Paint.ANTI_ALIAS_FLAG);
				canvas.drawArc(oval, 0, 360, false, paint);
			}
		}
	}
	
	/**
	 * invalidate() schedules onDraw, which reads bmi only when the bmi attribute was set.
	 */
	public void setBMI(float bmi) {
		this.bmi = bmi;
		invalidate();
	}
	
	public void setDegree(int degree) {
		this.degree = degree;
		invalidate();
	}
	
	/**
	 * The cast drops the fraction, e.g. 45.7 is stored as 45, the same as the int overload would
	 * give.
	 */
	public void setDegree(float degree) {
		this.degree = (int)degree;
		invalidate();
	}
}
