// Stand-in for MZHolderCreator of MZBannerView (com.zhouwei.mzbanner), which is only on JitPack.
package com.zhouwei.mzbanner.holder;

public interface MZHolderCreator<VH extends MZViewHolder> {
    VH createViewHolder();
}
