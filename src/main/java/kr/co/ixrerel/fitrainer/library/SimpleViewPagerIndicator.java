/*
 * Draws a row of dots, one per adapter page, sized from a density-scaled radius and spacing; it
 * listens to the pager only to redraw when the selection changes. getCount gives 0 until a pager
 * with an adapter is bound, and in that case nothing is drawn.
 */
package kr.co.ixrerel.fitrainer.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Page indicator that draws one dot per page of the bound ViewPager, centred, the current page's
 * dot white and the others grey.
 */
public class SimpleViewPagerIndicator extends View implements ViewPager.OnPageChangeListener {
	private ViewPager viewPager;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float radius;
	private float spacing;

	public SimpleViewPagerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		// A 3 dp dot in a 12 dp slot, converted to pixels once here.
		radius = 3 * density;
		spacing = 12 * density;
	}

	public void setViewPager(ViewPager pager) {
		viewPager = pager;
		viewPager.addOnPageChangeListener(this);
		invalidate();
	}

	/**
	 * Call after the pager's adapter changes its page count.
	 */
	public void notifyDataSetChanged() {
		requestLayout();
		invalidate();
	}

	private int getCount() {
		if (viewPager == null || viewPager.getAdapter() == null) {
			return 0;
		}
		return viewPager.getAdapter().getCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// One spacing-wide slot per dot plus padding; resolveSize keeps the result within the
		// parent's limits.
		int width = (int) (getCount() * spacing) + getPaddingLeft() + getPaddingRight();
		int height = (int) (spacing) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getCount();
		if (count == 0) {
			return;
		}
		int current = viewPager.getCurrentItem();
		// Centres the row: with 3 dots, 24 px spacing and a 200 px width, left is 64 + 12 = 76, so
		// the dots fall at 76, 100 and 124.
		float left = (getWidth() - count * spacing) / 2 + spacing / 2;
		float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++) {
			paint.setColor(i == current ? Color.WHITE : Color.GRAY);
			canvas.drawCircle(left + i * spacing, y, radius, paint);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// A redraw is enough here, because the dot count does not change.
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
