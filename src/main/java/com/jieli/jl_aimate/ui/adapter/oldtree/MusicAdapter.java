/*
 * Shows a numbered track list where each row has a collect toggle and the selected track's name is
 * drawn in a highlight color. Selection is tracked by music id rather than position. Tapping the
 * collect icon flips the Music's flag in place, rebinds that row and reports the new state to an
 * optional listener.
 */
package com.jieli.jl_aimate.ui.adapter.oldtree;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.jieli.audio.media_player.Music;
import com.jieli.iflytekdeepbrain.R;

import java.util.List;

public class MusicAdapter extends BaseQuickAdapter<Music, BaseViewHolder> {
    /**
     * Starts at -1, so no row is highlighted unless a track's id is -1.
     */
    private long selectMusicId = -1;
    private OnLoveSelectListener onLoveSelectListener;

    public interface OnLoveSelectListener {
        void onSelected(Music music);

        void onUnelected(Music music);
    }

    public MusicAdapter(Context mContext, List<Music> list) {
        super(R.layout.item_music, list);
        this.mContext = mContext;
        setNewData(list);
    }

    public long getSelectMusicId() {
        return selectMusicId;
    }

    public void setOnLoveSelectListener(OnLoveSelectListener onLoveSelectListener) {
        this.onLoveSelectListener = onLoveSelectListener;
    }

    public void setSelectedMusic(Music music) {
        selectMusicId = music.getId();
        // Every row is rebound, because the previously highlighted row must lose its color.
        notifyDataSetChanged();
    }

    public void setSelectedMusic(int position) {
        // Positions at or past the end are ignored, e.g. position 5 in a 5-track list changes
        // nothing.
        if (position < getData().size()) {
            setSelectedMusic(getItem(position));
        }
    }

    @Override
    protected void convert(BaseViewHolder holder, Music data) {
        if (holder == null || data == null) return;
        int position = holder.getLayoutPosition();
        ImageView iv_music_state = holder.getView(R.id.music_state_iv);
        TextView tv_music_name = holder.getView(R.id.tv_music_name);
        TextView tv_music_artist = holder.getView(R.id.tv_music_artist);
        TextView tv_music_num = holder.getView(R.id.tv_music_num);
        // The click handler reads the position back from this tag to find the Music to toggle.
        iv_music_state.setTag(position);
        if (data.isCollect()) {
            iv_music_state.setImageResource(R.mipmap.ic_collected);
            // The name's selected state mirrors the collected flag, so the layout can style
            // collected tracks.
            tv_music_name.setSelected(true);
        } else {
            iv_music_state.setImageResource(R.mipmap.ic_uncollected);
            tv_music_name.setSelected(false);
        }
        if (data.getId() == selectMusicId) {
            tv_music_name.setTextColor(mContext.getResources().getColor(R.color.colorPrimaryDark));
        } else {
            tv_music_name.setTextColor(mContext.getResources().getColor(R.color.text_black));
        }
        iv_music_state.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = (int) v.getTag();
                Music music = getItem(pos);
                if (music == null) return;
                music.setCollect(!music.isCollect());
                // Only the tapped row is rebound. The listener then gets onSelected after
                // collecting and onUnelected after uncollecting.
                notifyItemChanged(pos);
                if (onLoveSelectListener == null) return;
                if (music.isCollect())
                    onLoveSelectListener.onSelected(music);
                else
                    onLoveSelectListener.onUnelected(music);
            }
        });

        tv_music_name.setText(data.getTitle());
        tv_music_artist.setText(data.getArtist());
        // Numbers are 1-based, e.g. layout position 0 shows "1".
        tv_music_num.setText(String.valueOf(position + 1));
    }
}
