// Stand-in for ActionBar-PullToRefresh 0.9.x
// (uk.co.senab.actionbarpulltorefresh.library.viewdelegates.AbsListViewDelegate), which no
// registry serves.
package uk.co.senab.actionbarpulltorefresh.library.viewdelegates;

import android.view.View;
import android.widget.AbsListView;

public class AbsListViewDelegate implements ViewDelegate {

	/** Ready when the list is empty or scrolled to its very top. */
	@Override
	public boolean isReadyForPull(View view, float x, float y) {
		AbsListView listView = (AbsListView) view;
		if (listView.getCount() == 0) {
			return true;
		}
		if (listView.getFirstVisiblePosition() != 0) {
			return false;
		}
		View first = listView.getChildAt(0);
		return first != null && first.getTop() >= listView.getPaddingTop();
	}
}
