// Stand-in for ActionBar-PullToRefresh 0.9.x
// (uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh), which no registry serves.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;
import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ViewDelegate;

public class ActionBarPullToRefresh {

	/** The library's header lives in the Activity's action bar; this one draws in the layout. */
	public static SetupWizard from(Activity activity) {
		return new SetupWizard();
	}

	public static class SetupWizard {
		private int[] mViewIds;
		private View[] mViews;
		private OnRefreshListener mListener;
		private final Map<Class<?>, ViewDelegate> mDelegates = new LinkedHashMap<Class<?>, ViewDelegate>();

		/** Every direct child of the layout can be pulled (the last of these calls wins). */
		public SetupWizard allChildrenArePullable() {
			mViewIds = null;
			mViews = null;
			return this;
		}

		/** Only the views with these ids inside the layout can be pulled. */
		public SetupWizard theseChildrenArePullable(int... viewIds) {
			mViewIds = viewIds;
			mViews = null;
			return this;
		}

		/** Only these views can be pulled. */
		public SetupWizard theseChildrenArePullable(View... views) {
			mViews = views;
			mViewIds = null;
			return this;
		}

		public SetupWizard listener(OnRefreshListener listener) {
			mListener = listener;
			return this;
		}

		/** Pullable views that are instances of viewClass ask delegate whether a pull may start. */
		public SetupWizard useViewDelegate(Class<?> viewClass, ViewDelegate delegate) {
			mDelegates.put(viewClass, delegate);
			return this;
		}

		public void setup(PullToRefreshLayout layout) {
			layout.setOnRefreshListener(mListener);
			if (mViewIds != null) {
				for (int id : mViewIds) {
					layout.addPullable(layout.findViewById(id));
				}
			} else if (mViews != null) {
				for (View view : mViews) {
					layout.addPullable(view);
				}
			} else {
				layout.addAllChildrenAsPullable();
			}
			for (Map.Entry<Class<?>, ViewDelegate> e : mDelegates.entrySet()) {
				layout.setViewDelegate(e.getKey(), e.getValue());
			}
		}
	}
}
