/*
 * Lists Music items with a 1-based number, title, artist and a collect icon. The title whose item
 * id equals the stored selected id is drawn light red. Tapping the icon flips that item's collect
 * flag in place, rebinds its row and tells an optional listener which way it went.
 */
package com.jieli.ai_commonlib.ui.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.jieli.ai_commonlib.R;
import com.jieli.audio.media_player.Music;

import java.util.List;

public class DefaultMusicAdapter extends BaseQuickAdapter<Music, BaseViewHolder> {

    /**
     * -1 selects nothing unless a Music has that id; both setSelectedMusic overloads replace it
     * and rebind every row.
     */
    private long selectMusicId = -1;
    private OnLoveSelectListener onLoveSelectListener;

    public DefaultMusicAdapter(Context mContext, List<Music> musicList) {
        super(R.layout.item_default_music, musicList);
        // convert reads colors through the base class's mContext, which is set here from the
        // argument.
        this.mContext = mContext;
        setNewData(musicList);
    }

    public long getSelectMusicId() {
        return selectMusicId;
    }

    public void setOnLoveSelectListener(OnLoveSelectListener onLoveSelectListener) {
        this.onLoveSelectListener = onLoveSelectListener;
    }

    public void setSelectedMusic(Music music) {
        // music must not be null; only its id is kept.
        this.selectMusicId = music.getId();
        notifyDataSetChanged();
    }

    public void setSelectedMusic(long musicId) {
        this.selectMusicId = musicId;
        notifyDataSetChanged();
    }

    @Override
    protected void convert(BaseViewHolder helper, Music item) {
        if (helper == null || item == null) return;
        int position = helper.getLayoutPosition();
        final ImageView love_iv = helper.getView(R.id.music_state_iv);
        TextView tv_title = helper.getView(R.id.tv_music_name);
        TextView tv_artist = helper.getView(R.id.tv_music_artist);
        TextView music_count_tv = helper.getView(R.id.tv_music_num);
        // The tag carries the row's position into the click handler; rebinding at another position
        // replaces it.
        love_iv.setTag(position);
        tv_title.setSelected(item.isSelected());
        love_iv.setImageResource(item.isCollect() ? R.mipmap.ic_collected : R.mipmap.ic_uncollected);
        tv_title.setTextColor(
                mContext.getResources().getColor(item.getId() == selectMusicId
                        ? R.color.text_light_red : R.color.text_black));
        love_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = (int) v.getTag();
                Music music = DefaultMusicAdapter.this.getItem(pos);
                // A null item is skipped, so the tap then does nothing.
                if (music != null) {
                    music.setCollect(!music.isCollect());
                    // Rebinding just this row redraws the icon from the flipped flag.
                    DefaultMusicAdapter.this.notifyItemChanged(pos);
                    if (onLoveSelectListener == null) return;
                    if (music.isCollect()) {
                        onLoveSelectListener.onSelected(music);
                    } else {
                        onLoveSelectListener.onUnelected(music);
                    }
                }
            }
        });
        tv_title.setText(item.getTitle());
        tv_artist.setText(item.getArtist());
        // Numbering follows layout position, so position 0 shows "1".
        music_count_tv.setText(String.valueOf(position + 1));
    }

    /**
     * The flag is already flipped when either method runs: onSelected after collecting,
     * onUnelected after uncollecting.
     */
    public interface OnLoveSelectListener {
        void onSelected(Music music);
        void onUnelected(Music music);
    }
}
