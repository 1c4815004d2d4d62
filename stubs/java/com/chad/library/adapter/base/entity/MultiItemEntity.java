// Stand-in for MultiItemEntity of BaseRecyclerViewAdapterHelper 2.x (com.chad.library), which is
// only on JitPack.
package com.chad.library.adapter.base.entity;

public interface MultiItemEntity {
    int getItemType();
}
