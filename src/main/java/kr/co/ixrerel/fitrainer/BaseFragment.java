package kr.co.ixrerel.fitrainer;

import android.app.Fragment;

public class BaseFragment extends Fragment {

    /**
     * Only stored and read back here. refresh() does nothing in this class.
     */
    private boolean isRefreshRequired;

    /**
     * Set whether fragment need to be refreshed.
     */
    public void setRefreshRequired(boolean flag) {
        this.isRefreshRequired = flag;
    }

    public boolean isRefreshRequired() {
        return isRefreshRequired;
    }

    /**
     * Refresh data.
     */
    public void refresh() {
    }
}
