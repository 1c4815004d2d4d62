/*
 * Binds AlbumInfo entries into album rows that show title, author and a cover image loaded with
 * Glide. The request options are built once in the constructor and reused for every row.
 */
package com.jieli.jl_aimate.ui.adapter.oldtree;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.jieli.component.utils.ValueUtil;
import com.jieli.iflytekdeepbrain.R;
import com.oldtree.talk.AlbumInfo;

public class AlbumListAdapter extends BaseQuickAdapter<AlbumInfo, BaseViewHolder> {

    private Context mContext;
    private RequestOptions options;

    public AlbumListAdapter(Context mContext) {
        // A null list makes the adapter start empty until data is set through the base adapter.
        super(R.layout.item_recommend_album, null);
        this.mContext = mContext;
        // The placeholder shows while loading, the fallback when the URL is null, and the error
        // image when loading fails. All three use the same default image, and covers are decoded
        // at 120dp square.
        options = new RequestOptions()
                .placeholder(R.mipmap.bg_default_short)
                .fallback(R.mipmap.bg_default_short)
                .error(R.mipmap.bg_default_short)
                .override(ValueUtil.dp2px(this.mContext, 120), ValueUtil.dp2px(this.mContext, 120));
    }

    @Override
    protected void convert(BaseViewHolder helper, AlbumInfo data) {
        if (helper != null && data != null) {
            ImageView ivCover = helper.getView(R.id.item_recommend_album_cover);
            helper.setText(R.id.item_recommend_album_title, data.getTitle());
            helper.setText(R.id.item_recommend_album_author, data.getAuthor());
            String cover = data.getCoverUrl();
            // Loading into the ImageView lets Glide cancel the row's earlier request when a
            // recycled row is rebound.
            Glide.with(mContext)
                    .asBitmap()
                    .apply(options)
                    .load(cover)
                    .into(ivCover);
        }
    }
}
