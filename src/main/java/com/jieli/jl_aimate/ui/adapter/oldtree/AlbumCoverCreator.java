/*
 * Creates album cover holders for a banner and remembers the latest one, so its pending blur tasks
 * can be cancelled. Each new holder replaces the one kept before.
 */
package com.jieli.jl_aimate.ui.adapter.oldtree;

import com.zhouwei.mzbanner.holder.MZHolderCreator;

public class AlbumCoverCreator implements MZHolderCreator<AlbumCoverHolder> {
    private AlbumCoverHolder mAlbumCoverHolder;

    @Override
    public AlbumCoverHolder createViewHolder() {
        mAlbumCoverHolder = new AlbumCoverHolder();
        return mAlbumCoverHolder;
    }

    public void cancelLoadTask(){
        if (mAlbumCoverHolder != null){
            mAlbumCoverHolder.cancelTaskSet();
            mAlbumCoverHolder = null;
        }
    }
}
