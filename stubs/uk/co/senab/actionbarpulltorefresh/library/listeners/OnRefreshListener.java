// Stand-in for ActionBar-PullToRefresh 0.9.x
// (uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener), which no registry
// serves.
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {
	/** Called when a pull on view starts a refresh. */
	void onRefreshStarted(View view);
}
