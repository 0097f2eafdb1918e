/*
 * A ViewPager that puts its current page at an offset into the adapter's range and passes each
 * touch event it intercepts to an optional listener. setCurrentItem adds getOffsetAmount() to the
 * item taken modulo the adapter's getCount(). With an InfinitePagerAdapter whose real count is 4,
 * the offset is 400.
 */
package kr.co.ixrerel.fitrainer.library;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class InfiniteViewPager extends ViewPager {
    private OnMotionEventListener mMotionEventListener;

    public InfiniteViewPager(Context context) {
        super(context);
    }

    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        // A new adapter is moved straight to the offset position. This needs the adapter already
        // set, because setCurrentItem takes the item modulo its count.
        setCurrentItem(0);
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(getOffsetAmount() + (item % getAdapter().getCount()));
    }

    public int getOffsetAmount() {
        if (getAdapter() instanceof InfinitePagerAdapter) {
            InfinitePagerAdapter infAdapter = (InfinitePagerAdapter) getAdapter();
            // Return the offset we use to set the current item in runtime such as 100 * size of data
            return infAdapter.getRealCount() * 100;
        } else {
            // Any other adapter gets no offset, so an item maps to item % count.
            return 0;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mMotionEventListener != null) {
            mMotionEventListener.onMotionEvent(ev);
        }
        // The listener only observes the event; ViewPager still decides whether to intercept it.
        return super.onInterceptTouchEvent(ev);
    }

    public void setOnMotionEventListener(OnMotionEventListener l) {
        mMotionEventListener = l;
    }

    public interface OnMotionEventListener {
        void onMotionEvent(MotionEvent ev);
    }
}
