/*
 * Registers itself as a page listener on the pager, rewrites its text on each selection, and
 * relays all three page events to at most one outside listener. setViewPager must run before
 * notifyDataSetChanged, because that method reads the pager.
 */
package kr.co.ixrerel.fitrainer.library;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Page indicator that shows "current/total" for the bound ViewPager, e.g. "2/5", and passes every
 * page event on to the listener set with setOnPageChangeListener.
 */
public class NumberViewPagerIndicator extends TextView implements ViewPager.OnPageChangeListener {
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;

	public NumberViewPagerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setViewPager(ViewPager pager) {
		viewPager = pager;
		// The indicator is added rather than set, so other listeners on the pager stay in place.
		viewPager.addOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	/**
	 * Replaces any earlier listener; null stops the relay.
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * Call after the pager's adapter changes its page count. With no pages it shows "0/0".
	 */
	public void notifyDataSetChanged() {
		int count = viewPager.getAdapter() != null ? viewPager.getAdapter().getCount() : 0;
		// getCurrentItem is zero-based, so item 1 of 5 reads "2/5".
		int current = count > 0 ? viewPager.getCurrentItem() + 1 : 0;
		setText(current + "/" + count);
	}

	@Override
	public void onPageSelected(int position) {
		// The text updates before the relay, so the listener already sees the new number.
		notifyDataSetChanged();
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}
}
