/*
 * Forwards each PagerAdapter call to the wrapped adapter and turns a virtual position into a real
 * one with a modulo, so the pager sees an endless row of pages that cycles through the real ones.
 * Saved state and page objects belong to the wrapped adapter.
 */
package kr.co.ixrerel.fitrainer.library;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wraps a PagerAdapter of a few real pages and repeats them without end: virtual position p is
 * real page p % getRealCount(). Used with InfiniteViewPager, which starts at getRealCount() * 100.
 */
public class InfinitePagerAdapter extends PagerAdapter {
	private PagerAdapter adapter;

	public InfinitePagerAdapter(PagerAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public int getCount() {
		// Integer.MAX_VALUE leaves no reachable end to the right, and the start at getRealCount()
		// * 100 leaves room to swipe left.
		return Integer.MAX_VALUE;
	}

	/**
	 * Page count of the wrapped adapter.
	 */
	public int getRealCount() {
		return adapter.getCount();
	}

	/**
	 * Returns the object that the wrapped adapter returns for the real page.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// With 3 real pages, virtual 300 maps to 0 and 301 maps to 1.
		return adapter.instantiateItem(container, position % getRealCount());
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		adapter.destroyItem(container, position % getRealCount(), object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return adapter.isViewFromObject(view, object);
	}

	@Override
	public void startUpdate(ViewGroup container) {
		adapter.startUpdate(container);
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		adapter.finishUpdate(container);
	}

	@Override
	public Parcelable saveState() {
		return adapter.saveState();
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		adapter.restoreState(state, loader);
	}
}
