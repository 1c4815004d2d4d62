/*
 * Binds SpeechRecord entries into three row layouts chosen by each record's item type: plain text,
 * text with an optional logo, and a track list. Track rows are built from the record's music list
 * and highlight the track the app-wide player is playing. Tapping a track hands the list to the
 * player and starts playback at that index. Expand state lives on each SpeechRecord, so toggling
 * it and rebinding every row shows or hides tracks past the first six.
 */
package com.jieli.jl_aimate.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.jieli.ai_commonlib.bean.SpeechRecord;
import com.jieli.audio.media_player.JL_MediaPlayer;
import com.jieli.audio.media_player.Music;
import com.jieli.component.utils.ValueUtil;
import com.jieli.iflytekdeepbrain.R;
import com.jieli.jl_aimate.MainApplication;

import java.util.List;

public class SpeechRecordAdapter extends BaseMultiItemQuickAdapter<SpeechRecord, BaseViewHolder> {
    private JL_MediaPlayer mediaPlayer;
    private Drawable baikeLogo;

    public SpeechRecordAdapter(Context mContext, List<SpeechRecord> list) {
        super(list);
        this.mContext = mContext;
        // Types 0, 1 and 2 map to the three layouts; the base adapter reads each record's item
        // type to choose one.
        addItemType(0, R.layout.item_record_one);
        addItemType(1, R.layout.item_record_two);
        addItemType(2, R.layout.item_record_three);
        // The player comes from the application object, so this adapter shares playback state with
        // the rest of the app.
        mediaPlayer = MainApplication.getApplication().getJL_MusicPlayer();
        baikeLogo = ContextCompat.getDrawable(mContext, R.drawable.baidu_baike_logo);
        // A drawable needs bounds before it can be drawn outside an ImageView; here they are set
        // to its intrinsic size.
        baikeLogo.setBounds(0, 0, baikeLogo.getIntrinsicWidth(), baikeLogo.getIntrinsicHeight());
    }

    @Override
    protected void convert(BaseViewHolder helper, final SpeechRecord item) {
        switch (helper.getItemViewType()) {
            // Type 0 and any unknown type land here and show only the text.
            default:
                if (item != null) {
                    helper.setText(R.id.item_record_tv, item.getText());
                }
                break;
            case 1:
                if (item != null) {
                    helper.setText(R.id.item_record_tv, item.getText());
                    TextView tvContent = helper.getView(R.id.item_record_tv);
                    ImageView ivLogo = helper.getView(R.id.item_record_logo);
                    // GONE removes the logo's space from the row, so the text can take the full
                    // width when there is no logo.
                    if (item.isShowLogo()) {
                        ivLogo.setVisibility(View.VISIBLE);
                    } else {
                        ivLogo.setVisibility(View.GONE);
                    }
                }
                break;
            case 2:
                final LinearLayout musicLayout = helper.getView(R.id.rc_msg_track_info);
                final Button moreBtn = helper.getView(R.id.btn_expan_track);
                moreBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The flag lives on the record rather than the view, so it survives
                        // recycling; a full rebind then applies it.
                        item.setExpand(!item.isExpand());
                        notifyDataSetChanged();
                    }
                });
                // The row may have been recycled from another record, so old track views are
                // cleared before new ones are added.
                musicLayout.removeAllViews();
                for (int i = 0; i < item.getMusicList().size(); i++) {
                    TextView tv = new TextView(mContext);
                    final Music music = item.getMusicList().get(i);
                    tv.setText(music.getTitle());
                    musicLayout.addView(tv);
                    int dp10 = ValueUtil.dp2px(mContext, 10);
                    tv.setPadding(0, dp10, dp10, dp10);
                    // While collapsed, tracks at index 6 and later are hidden, e.g. with 9 tracks,
                    // indices 6 to 8 stay GONE until expanded.
                    tv.setVisibility(i > 5 && !item.isExpand() ? View.GONE : View.VISIBLE);
                    Music currentMusic = null;
                    if (mediaPlayer != null) {
                        currentMusic = mediaPlayer.getCurrentPlayMusic();
                    }
                    // Tracks are matched by id, so the one the player is playing is highlighted
                    // red even when the player holds a different Music instance.
                    if (mediaPlayer != null && currentMusic != null && currentMusic.getId() == music.getId()) {
                        tv.setTextColor(Color.RED);
                    } else {
                        tv.setTextColor(Color.BLACK);
                    }
                    final int index = i;
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The reference check hands the list to the player only when it is not
                            // already the player's data. The full rebind after play moves the red
                            // highlight.
                            if (mediaPlayer.getData() != item.getMusicList()) {
                                mediaPlayer.setData(item.getMusicList());
                            }
                            mediaPlayer.play(index);
                            notifyDataSetChanged();
                        }
                    });
                }
                // Shows the collapse label when expanded and the expand label when collapsed.
                moreBtn.setText(item.isExpand() ? "收起" : "展开");
                // The button is shown only when the list has more than five tracks, e.g. six or
                // more.
                moreBtn.setVisibility(item.getMusicList().size() > 5 ? View.VISIBLE : View.GONE);
                break;
        }
    }
}
