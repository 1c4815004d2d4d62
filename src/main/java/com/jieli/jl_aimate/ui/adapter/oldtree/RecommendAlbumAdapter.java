/*
 * Binds album entries to grid cells, and each cell shows the album title, the author and a cover
 * image loaded by Glide with one shared set of request options. Views are inflated once and reused
 * through a ViewHolder stored as the view tag. Every getView call checks the NoScrollGridView
 * passed in, and while its isMeasure() reports true the adapter returns the cell without filling
 * it.
 */
package com.jieli.jl_aimate.ui.adapter.oldtree;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.jieli.component.utils.ValueUtil;
import com.jieli.iflytekdeepbrain.R;
import com.jieli.jl_aimate.ui.widget.NoScrollGridView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.oldtree.talk.AlbumInfo;

public class RecommendAlbumAdapter extends ArrayAdapter<AlbumInfo> {

    /**
     * Grid that owns this adapter; only its isMeasure() state is read.
     */
    private NoScrollGridView gridView;

    private RequestOptions options;

    public RecommendAlbumAdapter(@NonNull Context context, NoScrollGridView view) {
        super(context, 0);
        this.gridView = view;
        // Built once and applied to every cover load. Placeholder, error and fallback all use the
        // same default image, so a cell shows it while loading, after a failed load and when the
        // URL is null. The decoded bitmap is sized to 110 dp square, converted to pixels by
        // ValueUtil.dp2px.
        options = new RequestOptions()
                .placeholder(R.mipmap.bg_default_short)
                .error(R.mipmap.bg_default_short)
                .fallback(R.mipmap.bg_default_short)
                .override(ValueUtil.dp2px(getContext(), 110), ValueUtil.dp2px(getContext(), 110));
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_recommend_album, parent, false);
            holder = new ViewHolder(convertView);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // When isMeasure() is true, binding is skipped and a recycled cell keeps whatever content
        // it had.
        if (!gridView.isMeasure()) {
            AlbumInfo albumInfo = getItem(position);
            if (albumInfo != null) {
                holder.tvAlbumTitle.setText(albumInfo.getTitle());
                String author = albumInfo.getAuthor();
                // A null author clears the text, which a recycled cell may still hold.
                if (author != null) {
                    holder.tvAlbumAuthor.setText(author);
                } else {
                    holder.tvAlbumAuthor.setText("");
                }
                String cover = albumInfo.getCoverUrl();
                Glide.with(getContext())
                        .asBitmap()
                        .apply(options)
                        .load(cover)
                        .into(holder.ivAlbumCover);
            }
        }
        return convertView;
    }

    private static class ViewHolder {
        private RoundedImageView ivAlbumCover;
        private TextView tvAlbumTitle, tvAlbumAuthor;

        private ViewHolder(View convertView) {
            ivAlbumCover = convertView.findViewById(R.id.item_recommend_album_cover);
            tvAlbumTitle = convertView.findViewById(R.id.item_recommend_album_title);
            tvAlbumAuthor = convertView.findViewById(R.id.item_recommend_album_author);
            convertView.setTag(this);
        }
    }
}
