// Stand-in for ActionBar-PullToRefresh 0.9.x
// (uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ViewDelegate), which no registry
// serves.
package uk.co.senab.actionbarpulltorefresh.library.viewdelegates;

import android.view.View;

public interface ViewDelegate {
	/** Whether a pull may start on view; x and y are relative to view. */
	boolean isReadyForPull(View view, float x, float y);
}
