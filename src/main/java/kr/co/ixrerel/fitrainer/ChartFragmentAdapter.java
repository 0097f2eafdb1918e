/*
 * Pager adapter that creates a `ChartBodyFragment` for each page on first request and caches it.
 */
package kr.co.ixrerel.fitrainer;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.support.v13.app.FragmentPagerAdapter;

public class ChartFragmentAdapter extends FragmentPagerAdapter
{
    private int mCount = 0;
    private ChartBodyFragment[] frags;
    private Context context;

    public ChartFragmentAdapter(FragmentManager fm) {
        super(fm);
    }
    public void setContext(Context context) {
        this.context = context;
    }
    /**
     * The cached fragment for a page is returned on every later call; `setCount` and `setContext`
     * must be called first.
     */
    @Override
    public Fragment getItem(int position) {
        if (frags[position] == null) {
            frags[position] = ChartBodyFragment.newInstance(context);
        }
        return frags[position];
    }

    @Override
    public int getCount() {
        return mCount;
    }

    /**
     * Allocates a fresh cache, dropping every fragment that was cached before.
     */
    public void setCount(int count) {
        mCount = count;
        frags = new ChartBodyFragment[count];
    }
}
