/*
 * Renders a speech conversation as rows of three layouts chosen by item type. Type 1 shows text
 * with an optional encyclopedia logo, type 2 shows a collapsible track list under a now-playing
 * header, and any other type shows plain text. Every row shares the one JL_MediaPlayer held by
 * JL_MediaPlayerServiceManager. Tapping a track hands the record's whole list to that player and
 * plays the tapped index. The player's play and pause callbacks rebind every row, so the header's
 * highlight and spinning cover follow playback. The header is filled by initMusicListHeader,
 * either from the track the player reports as current or from the record's stored selected index.
 */
package com.jieli.ai_commonlib.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.jieli.ai_commonlib.R;
import com.jieli.ai_commonlib.bean.SpeechRecord;
import com.jieli.ai_commonlib.utils.JL_MediaPlayerServiceManager;
import com.jieli.audio.media_player.JL_MediaPlayer;
import com.jieli.audio.media_player.JL_MediaPlayerCallback;
import com.jieli.audio.media_player.Music;
import com.jieli.component.Logcat;
import com.jieli.component.utils.ValueUtil;

import java.util.List;

public class DefaultSpeechRecordAdapter extends BaseMultiItemQuickAdapter<SpeechRecord, BaseViewHolder> {

    private String tag = getClass().getSimpleName();

    /**
     * Shared by every cover load: the default cover serves as placeholder and error image, and the
     * result is cropped to a circle; it is configured in the constructor.
     */
    private RequestOptions options = new RequestOptions();
    private JL_MediaPlayer mediaPlayer;
    private Drawable baikeLogo;
    /**
     * Play or pause can change which track is current and whether its cover spins, so each
     * callback rebinds the whole list and logs the calling thread's name.
     */
    private JL_MediaPlayerCallback mJl_mediaPlayerCallback = new JL_MediaPlayerCallback() {
        @Override
        public void onMusicPlay() {
            super.onMusicPlay();
            notifyDataSetChanged();
            Logcat.e(tag, "------------onMusicPlay--------------" + Thread.currentThread().getName());
        }

        @Override
        public void onMusicPause() {
            super.onMusicPause();
            notifyDataSetChanged();
            Logcat.e(tag, "------------onMusicPause--------------" + Thread.currentThread().getName());
        }
    };

    public DefaultSpeechRecordAdapter(Context mContext, List<SpeechRecord> speechRecordList) {
        super(speechRecordList);
        this.mContext = mContext;
        // These type numbers are the same ones convert switches on.
        addItemType(0, R.layout.item_default_record_one);
        addItemType(1, R.layout.item_default_record_two);
        addItemType(2, R.layout.item_default_record_three);
        // Kept so that release unregisters from this same player instance.
        mediaPlayer = JL_MediaPlayerServiceManager.getInstance().getJl_mediaPlayer();
        baikeLogo = ContextCompat.getDrawable(mContext, R.mipmap.ic_baike_logo);
        // setCompoundDrawables draws a drawable only within the bounds it already has, so they are
        // set once here from the intrinsic size.
        baikeLogo.setBounds(0, 0, baikeLogo.getIntrinsicWidth(), baikeLogo.getIntrinsicHeight());
        // Registers with the shared player so its play and pause events reach this adapter, until
        // release.
        JL_MediaPlayerServiceManager.getInstance().getJl_mediaPlayer().registerMusicPlayerCallback(mJl_mediaPlayerCallback);
        options.placeholder(R.mipmap.ic_default_speech_default_play_cover);
        options.error(R.mipmap.ic_default_speech_default_play_cover);
        options.circleCrop();
    }

    /**
     * Unregisters from the shared player; the owner calls it when its list view goes.
     */
    public void release() {
        mediaPlayer.unregisterMusicPlayerCallback(mJl_mediaPlayerCallback);
    }

    @Override
    protected void convert(final BaseViewHolder helper, final SpeechRecord item) {
        // Views are recycled per type, so each branch sets every view it may change, such as logo
        // visibility and the track list's children.
        switch (helper.getItemViewType()) {
            case 1:
                if (item != null) {
                    helper.setText(R.id.item_default_record_tv, item.getText());
                    final TextView item_default_record_tv = helper.getView(R.id.item_default_record_tv);
                    final ImageView item_default_record_logo = helper.getView(R.id.item_default_record_logo);
                    // Both branches set the drawable and the logo visibility, so a recycled row
                    // does not keep a logo from an earlier record.
                    if (item.isShowLogo()) {
                        item_default_record_tv.setCompoundDrawables(null, null, null, baikeLogo);
                        item_default_record_logo.setVisibility(View.VISIBLE);
                    } else {
                        item_default_record_tv.setCompoundDrawables(null, null, null, null);
                        item_default_record_logo.setVisibility(View.GONE);
                    }
                }
                break;
            case 2:
                final LinearLayout linearLayout = helper.getView(R.id.rc_msg_track_info);
                final Button button = helper.getView(R.id.btn_expan_track);
                // The label names the action: collapse while expanded, expand while collapsed.
                button.setText(item.isExpand() ? "收起" : "展开");
                helper.setVisible(R.id.view_default_speech_line_1, item.isExpand());
                // The expand button is hidden when the record has no tracks.
                button.setVisibility(item.getMusicList().size() > 0 ? View.VISIBLE : View.GONE);
                // The click flips the record's own flag and updates this row's views directly
                // without a rebind. Because the flag lives on the record, a later rebind restores
                // the same state.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        item.setExpand(!item.isExpand());
                        button.setText(item.isExpand() ? "收起" : "展开");
                        helper.setVisible(R.id.view_default_speech_line_1, item.isExpand());
                        linearLayout.setVisibility(item.isExpand() ? View.VISIBLE : View.GONE);
                    }
                });
                // Track views left from whichever record this row showed before are dropped before
                // the tracks are rebuilt.
                linearLayout.removeAllViews();
                linearLayout.setVisibility(item.isExpand() ? View.VISIBLE : View.GONE);
                boolean hasCurrent = false;
                // Fetched once per bind, so every track in the loop compares against the same
                // current track.
                Music currentMusic = JL_MediaPlayerServiceManager.getInstance().getJl_mediaPlayer().getCurrentPlayMusic();

                for (int i = 0; i < item.getMusicList().size(); i++) {
                    final Music music = item.getMusicList().get(i);
                    final TextView textView = createMusicItemView(music, i);
                    final int pos = i;
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The record's whole list goes to the player first, so play(pos)
                            // refers to this list. All track texts are reset before the tapped one
                            // turns red.
                            mediaPlayer.setData(item.getMusicList());
                            resetTextViewSelected(linearLayout);
                            textView.setTextColor(Color.RED);
                            mediaPlayer.play(pos);
                            item.setSelectMusicIndex(pos);
                            // isPlaying is read right after play, and the later play and pause
                            // callbacks rebind the row again.
                            initMusicListHeader(helper, music, mediaPlayer.isPlaying());
                        }
                    });
                    // A track counts as current when the player's track has a nonzero getLocal and
                    // the same id. It then becomes the record's selected index, and the header
                    // shows the live playing state.
                    if (currentMusic != null && currentMusic.getLocal() != 0 && currentMusic.getId() == music.getId()) {
                        textView.setTextColor(Color.RED);
                        item.setSelectMusicIndex(i);
                        initMusicListHeader(helper, music, mediaPlayer.isPlaying());
                        hasCurrent = true;
                    }
                    linearLayout.addView(textView);
                }
                // When no track here is current, the header shows the stored selected index as not
                // playing. For example, a record whose index was set to 2 shows its third track
                // with the cover still.
                if (!hasCurrent && !item.getMusicList().isEmpty()) {
                    initMusicListHeader(helper, item.getMusicList().get(item.getSelectMusicIndex()), false);
                }
                break;
            default:
                if (item != null) {
                    helper.setText(R.id.item_default_record_tv, item.getText());
                }
                break;
        }
    }

    //初始化歌曲列表播放器
    private void initMusicListHeader(BaseViewHolder holder, Music music, boolean isPlaying) {
        // An empty title or artist falls back to the labels for unknown and unknown artist.
        String title = (TextUtils.isEmpty(music.getTitle())) ? "未知" : music.getTitle();
        String artist = (TextUtils.isEmpty(music.getArtist())) ? "未知艺术家" : music.getArtist();
        holder.setText(R.id.tv_default_current_play_artist, artist);
        holder.setText(R.id.tv_default_current_play_name, title);
        // The title view is selected only while playing.
        holder.getView(R.id.tv_default_current_play_name).setSelected(isPlaying);
        ImageView view = holder.getView(R.id.iv_default_current_play_cover);
        // Glide loads either the default cover resource or the cover URL with the shared
        // placeholder, error image and circle crop.
        Glide.with(mContext).load(TextUtils.isEmpty(music.getUrl()) ? R.mipmap.ic_default_speech_default_play_cover  : music.getCoverUrl()).apply(options).into(view);
        if (isPlaying) {
            // An existing animation is reused, so rebinding while playing does not restart the
            // spin; one cancelled by a pause has ended and starts again.
            if (view.getAnimation() == null) {
                // One full turn around the view's center every 8000 ms, repeated without end at
                // constant speed.
                RotateAnimation animation = new RotateAnimation(0.0f, 360.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                animation.setRepeatCount(Animation.INFINITE);
                animation.setDuration(8000);
                animation.setInterpolator(new LinearInterpolator());
                view.startAnimation(animation); //开始动画
            } else if (view.getAnimation().hasEnded()) {
                view.getAnimation().start();
            }
        } else {
            if (view.getAnimation() != null) {
                // The cancelled animation stays attached to the view.
                view.getAnimation().cancel();
            }
        }
    }

    // 创建歌曲列表文本
    private TextView createMusicItemView(Music music, int index) {
        // Each track row is built in code on one line, ellipsized at the end, with 6dp padding
        // except on the left. It is numbered from 1, e.g. index 0 and title "A" give "1. A".
        TextView textView = new TextView(mContext);
        textView.setText((index + 1) + ". " + music.getTitle());
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        int padding = ValueUtil.dp2px(mContext, 6);
        textView.setPadding(0, padding, padding, padding);
        textView.setTextColor(mContext.getResources().getColor(R.color.text_default_speech_robot));
        return textView;
    }

    /**
     * Only TextView children get the default color back, so the tapped one can then be made red
     * alone.
     */
    private void resetTextViewSelected(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            if (viewGroup.getChildAt(i) instanceof TextView) {
                ((TextView) viewGroup.getChildAt(i)).setTextColor(mContext.getResources().getColor(R.color.text_default_speech_robot));
            }
        }
    }

    /**
     * Expand flags live on the records themselves and would otherwise carry into the new list. A
     * null or empty list passes through unchanged, and so does a list whose last record is not a
     * track list.
     */
    @Override
    public void setNewData(@Nullable List<SpeechRecord> data) {
        //最后一条为歌曲列表时,清空所有展开状态
        if (data != null && data.size() >= 1) {
            // 2 is the same track-list type that convert uses as a view type.
            if (data.get(data.size() - 1).getType() == 2) {
                for (int i = 0; i < data.size(); i++) {
                    data.get(i).setExpand(false);
                }
            }
        }
        super.setNewData(data);
    }
}
