/*
 * Feeds a fixed array of MainPageClassResult entries to a list or grid, with one cell per entry
 * showing its title and a circle-cropped cover. The constructor stores the array by reference, and
 * the count, item and view lookups index it directly.
 */
package com.jieli.jl_aimate.ui.adapter.oldtree;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.jieli.iflytekdeepbrain.R;
import com.oldtree.talk.MainPageClassResult;

public class ScrollListAdapter extends BaseAdapter {
    private Context mContext;
    private MainPageClassResult[] classResults ;
    private RequestOptions mOptions;
    public ScrollListAdapter(Context context,MainPageClassResult[] results) {
        this.mContext = context;
        this.classResults = results;
        // The options object is configured in place: circle crop for the cover, and Glide's ALL
        // disk cache strategy, which keeps both the source data and the transformed image on disk.
        mOptions = new RequestOptions();
        mOptions.circleCrop();
        mOptions.diskCacheStrategy(DiskCacheStrategy.ALL);

    }

    @Override
    public int getCount() {
        // A null array makes this throw, so the constructor needs a non-null array; an empty one
        // yields no cells.
        return classResults.length;
    }

    @Override
    public MainPageClassResult getItem(int position) {
        return classResults[position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids stay stable only while the array is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext)
                    .inflate(R.layout.item_music_type, parent, false);
            holder = new ViewHolder(convertView);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.musicTag.setText(classResults[position].getTitle());
        Glide.with(mContext)
                .load(classResults[position].getCoverUrl())
                .apply(mOptions)
                .into(holder.ivMusicCover);
        return convertView;
    }

    private static class ViewHolder {
        private TextView musicTag;

        private ImageView ivMusicCover;

        ViewHolder(View view) {
            ivMusicCover = view.findViewById(R.id.item_music_icon);
            musicTag = view.findViewById(R.id.item_music_type);
            view.setTag(this);
        }
    }
}
