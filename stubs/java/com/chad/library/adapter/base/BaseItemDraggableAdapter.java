// Stand-in for BaseItemDraggableAdapter of BaseRecyclerViewAdapterHelper 2.x (com.chad.library),
// which is only on JitPack. The app uses no dragging, so it is a plain BaseQuickAdapter.
package com.chad.library.adapter.base;

import java.util.List;

public abstract class BaseItemDraggableAdapter<T, K extends BaseViewHolder> extends BaseQuickAdapter<T, K> {

    public BaseItemDraggableAdapter(int layoutResId, List<T> data) {
        super(layoutResId, data);
    }
}
