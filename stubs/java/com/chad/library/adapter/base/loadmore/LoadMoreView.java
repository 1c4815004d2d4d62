// Stand-in for LoadMoreView of BaseRecyclerViewAdapterHelper 2.x (com.chad.library), which is only
// on JitPack. The load-more footer: its state, its view, and how the view shows a state.
package com.chad.library.adapter.base.loadmore;

import android.view.View;
import android.view.ViewGroup;

public abstract class LoadMoreView {
    public static final int STATUS_DEFAULT = 1;
    public static final int STATUS_LOADING = 2;
    public static final int STATUS_END = 4;

    private int mLoadMoreStatus = STATUS_DEFAULT;

    public int getLoadMoreStatus() {
        return mLoadMoreStatus;
    }

    public void setLoadMoreStatus(int loadMoreStatus) {
        mLoadMoreStatus = loadMoreStatus;
    }

    public abstract View createView(ViewGroup parent);

    /** Shows the current status on a view made by createView. */
    public abstract void convert(View view);
}
