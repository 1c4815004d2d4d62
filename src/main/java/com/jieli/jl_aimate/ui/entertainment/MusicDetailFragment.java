/*
 * Shows the now-playing music screen. It inflates the detail layout and wires the buttons and two
 * seek bars to the shared PlayControlImpl instance. It then redraws the title, artist, cover,
 * times, volume and play-mode icon from PlayControlCallback events. The callback is registered in
 * onCreateView and removed in onDestroyView, so view updates only arrive while the views exist;
 * onResume asks the controller to refresh and start, and onDestroyView pauses it. User actions go
 * out through mPlayControl, and the resulting state comes back through the callback instead of
 * being set locally, except the elapsed-time label during a seek.
 */
package com.jieli.jl_aimate.ui.entertainment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jieli.ai_commonlib.playcontrol.PlayControlCallback;
import com.jieli.ai_commonlib.playcontrol.PlayControlImpl;
import com.jieli.ai_commonlib.ui.widget.DefaultMusicSeekBar;
import com.jieli.audio.media_player.JL_PlayMode;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.component.Logcat;
import com.jieli.component.listeners.OnSeekBarChangeListerAdapter;
import com.jieli.component.utils.ToastUtil;
import com.jieli.iflytekdeepbrain.R;
import com.jieli.jl_aimate.MainApplication;
import com.jieli.jl_aimate.ui.base.BaseFragment;
import com.jieli.jl_aimate.util.AppUtil;

/**
 * 音乐详情控制页面
 */
public class MusicDetailFragment extends BaseFragment {

    private ImageView mAblumBackground;
    private TextView mTimeStartTv;
    private TextView mTimeMaxTv;
    private TextView tvTrackTitle;
    private TextView tvArtist;
    private ImageView mPlayPreIv;
    private ImageView mBackIv;
    private ImageView mPlayNextIv;
    private ImageView mPlayOrPauseIv;
    private ImageView mPlayModeIv;
    private ImageView mCollectIv;
    /**
     * Volume bar; its max and progress come from onValumeChange, and user drags are sent to the
     * controller as the raw progress value.
     */
    private SeekBar mVoiceBar;
    /**
     * Track position bar; its max is the duration and its progress the elapsed time from the
     * callback, and it accepts touches only as decided in onResume and onModeChange.
     */
    private DefaultMusicSeekBar mMusicBar;
    /**
     * Assigned in onCreateView, so onResume and onDestroyView rely on onCreateView having run
     * first.
     */
    private PlayControlImpl mPlayControl;

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id){
                case R.id.circle_iv_back:{
                    getActivity().onBackPressed();
                }break;
                case R.id.iv_play_mode:{
                    mPlayControl.setNextPlaymode();
                }break;
                case R.id.iv_music_play_prev:{
                    mPlayControl.playPre();
                }break;
                case R.id.iv_music_play_Pause:{
                    mPlayControl.playOrPause();
                }break;
                case R.id.iv_music_play_next:{
                    mPlayControl.playNext();
                }break;
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener mVoiceBarChangeListener = new OnSeekBarChangeListerAdapter() {
        @Override
        public void onProgressChangeByUser(SeekBar seekBar, int progress, boolean fromUser) {
            // With no connected device a user drag only shows a toast and sends no volume; changes
            // with fromUser false are never forwarded, so setProgress calls from onValumeChange do
            // not send the value back to the controller.
            if(fromUser && JL_BluetoothRcsp.instantiate(getContext()).getConnectedDevice() == null){
                ToastUtil.showToastShort(R.string.ble_not_connected);
            }else{
                if(fromUser && mPlayControl != null){
                    mPlayControl.setVolume(seekBar.getProgress());
                }
            }
        }
    };

    private PlayControlCallback mPlayControlCallback = new PlayControlCallback() {
        @Override
        public void onTitleChange(String title) {
            Logcat.i(TAG,"----------------------onTitleChange----------"+title);
            if(!isRefreshView()){
                return;
            }
            if(tvTrackTitle!=null){
                tvTrackTitle.setText(title);
            }
            // When the current track's getLocal() is not 0, each title change resets the cover to
            // the default long background; a later onCoverChange can still set a bitmap.
            if(mApplication.getJL_MusicPlayer().getCurrentPlayMusic()!=null
                    &&mApplication.getJL_MusicPlayer().getCurrentPlayMusic().getLocal()!=0){
                if(mAblumBackground!=null)
                    mAblumBackground.setImageResource(R.mipmap.bg_default_long);
            }
        }

        @Override
        public void onArtistChange(String artist) {
            Logcat.i(TAG,"----------------------onArtistChange----------"+artist);
            if(!isRefreshView()){
                return;
            }
            if(tvArtist!=null){
                tvArtist.setText(artist);
            }
        }

        // Unlike the other handlers this one is not gated by isRefreshView; it shows the pause
        // icon while playing and the play icon otherwise.
        @Override
        public void onPlayStateChange(boolean isPlaying) {
            if(mPlayOrPauseIv!=null){
                mPlayOrPauseIv.setImageResource(isPlaying?R.mipmap.ic_music_pause:R.mipmap.ic_music_play);
            }
        }

        @Override
        public void onPlayModeChange(JL_PlayMode mode) {
            if(!isRefreshView()){
                return;
            }
            switchPlayMode(mode);
        }

        @Override
        public void onDurationTimeChange(int value) {
            if(!isRefreshView()){
                return;
            }
            // The same value feeds formatTime for the end label and the seek bar max, so the bar
            // and the progress from onCurrentTimeChange use the same unit.
            if(mTimeMaxTv!=null)
                mTimeMaxTv.setText(AppUtil.formatTime(value));
            if(mMusicBar!=null)
                mMusicBar.setMax(value);
        }

        @Override
        public void onCurrentTimeChange(int value) {
            if(!isRefreshView()){
                return;
            }
            if(mTimeStartTv!=null)
                mTimeStartTv.setText(AppUtil.formatTime(value));
            if(mMusicBar!=null)
                mMusicBar.setProgress(value);
        }

        @Override
        public void onValumeChange(int value, int max) {
            if(!isRefreshView()){
                return;
            }
            // Max is set before progress so the new value is not clamped to the old max; e.g. old
            // max 15, new max 30, value 20 keeps 20 instead of 15.
            if(mVoiceBar!=null) {
                mVoiceBar.setMax(max);
                mVoiceBar.setProgress(value);
            }
        }

        @Override
        public void onDownloadStateChange(boolean isDownloaded) {

        }

        @Override
        public void onCoverChange(Bitmap cover) {
            if(!isRefreshView()){
                return;
            }
            if(mAblumBackground!=null){
                // A null cover falls back to the bg_music_detail image.
                if(cover!=null){
                    mAblumBackground.setImageBitmap(cover);
                }else {
                    mAblumBackground.setImageResource(R.mipmap.bg_music_detail);
                }
            }
        }

        @Override
        public void onFailed(String message) {
            if(!isRefreshView()){
                return;
            }
            showToastShort(message);
        }

        @Override
        public void onModeChange(int mode) {
            if(!isRefreshView()){
                return;
            }
            // The position bar accepts touches only when the reported mode is 0.
            mMusicBar.setTouchable(mode == 0);
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initView also edits the host activity's views, which are reachable because the fragment
        // is attached by this point.
        View contentView = inflater.inflate(R.layout.fragment_music_detail, container, false);
        initView(contentView);
        mPlayControl = PlayControlImpl.getInstance();
        // Registered after initView, so any callback finds the view fields already bound.
        mPlayControl.registerPlayControlListener(mPlayControlCallback);
        return contentView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onResume() {
        // refresh runs before onStart; seeking is allowed only when the Bluetooth device is not in
        // device music mode.
        mPlayControl.refresh();
        mMusicBar.setTouchable(!MainApplication.getApplication().getJl_bluetoothRcsp().isDeviceMusicMode());
        mPlayControl.onStart();
        super.onResume();
    }

    private void initView(View rootView) {
        // These calls change the host activity: fitsSystemWindows is turned off on the shared root
        // and the generic top bar is hidden, and this fragment does not restore either.
        LinearLayout linearLayout = getActivity().findViewById(com.jieli.ai_commonlib.R.id.generic_root);
        linearLayout.setFitsSystemWindows(false);
        getActivity().findViewById(R.id.top_bar_generic).setVisibility(View.GONE);

        mAblumBackground = rootView.findViewById(R.id.iv_ablum_cover);
        mBackIv = rootView.findViewById(R.id.circle_iv_back);
        mPlayModeIv = rootView.findViewById(R.id.iv_play_mode);
        mPlayPreIv = rootView.findViewById(R.id.iv_music_play_prev);
        mPlayNextIv = rootView.findViewById(R.id.iv_music_play_next);
        mPlayOrPauseIv = rootView.findViewById(R.id.iv_music_play_Pause);
        mCollectIv = rootView.findViewById(R.id.iv_music_collect);
        mMusicBar = rootView.findViewById(R.id.music_seek_bar);
        mVoiceBar = rootView.findViewById(R.id.voice_seek_bar);
        mTimeMaxTv = rootView.findViewById(R.id.tv_music_end_position);
        mTimeStartTv =  rootView.findViewById(R.id.tv_music_start_position);
        tvTrackTitle = rootView.findViewById(R.id.tv_music_title);
        tvArtist = rootView.findViewById(R.id.tv_music_artist);
        mVoiceBar.setOnSeekBarChangeListener(mVoiceBarChangeListener);
        mBackIv.setOnClickListener(mOnClickListener);
        mPlayModeIv.setOnClickListener(mOnClickListener);
        mPlayPreIv.setOnClickListener(mOnClickListener);
        mPlayNextIv.setOnClickListener(mOnClickListener);
        mPlayOrPauseIv.setOnClickListener(mOnClickListener);
        mCollectIv.setOnClickListener(mOnClickListener);
        mMusicBar.setOnProgressChange(new DefaultMusicSeekBar.OnProgressChange() {
            @Override
            public void onStartMove(int progress) {
            }

            @Override
            public void onChange(int progress) {
                // The elapsed label follows the drag position at once instead of waiting for the
                // next onCurrentTimeChange.
                mTimeStartTv.setText(AppUtil.formatTime(progress));
                if(mPlayControl != null){
                    mPlayControl.seekTo(progress);
                }
            }

            @Override
            public void onStopMove(int progress) {

            }
        });
    }

    @Override
    public void onDestroyView() {
        // Pausing the controller and removing the callback stop further updates from reaching
        // views that are being destroyed.
        mPlayControl.onPause();
        mAblumBackground = null;
        if(mPlayControl != null)
            mPlayControl.unregisterPlayControlListener(mPlayControlCallback);
        super.onDestroyView();
    }

    public static MusicDetailFragment newInstance(){
        return new MusicDetailFragment();
    }

    /**
     * Maps each play mode to its icon; NONE sets no icon and instead asks the controller to switch
     * to ALL_LOOP.
     */
    private void switchPlayMode(JL_PlayMode playMode){
        switch (playMode){
            case ALL_LOOP:
                mPlayModeIv.setImageResource(com.jieli.ai_commonlib.R.mipmap.ic_default_play_mode_looper);
                break;
            case ALL_RANDOM:
                mPlayModeIv.setImageResource(com.jieli.ai_commonlib.R.mipmap.ic_default_play_mode_random);
                break;
            case SEQUENCE:
                mPlayModeIv.setImageResource(com.jieli.ai_commonlib.R.mipmap.ic_default_play_mode_sequence);
                break;
            case ONE_LOOP:
                mPlayModeIv.setImageResource(com.jieli.ai_commonlib.R.mipmap.ic_default_play_mode_single);
                break;
            case FOLDER_LOOP:
                mPlayModeIv.setImageResource(com.jieli.ai_commonlib.R.mipmap.ic_default_play_mode_floder_cycle);
                break;
            case DEVICE_LOOP:
                mPlayModeIv.setImageResource(com.jieli.ai_commonlib.R.mipmap.ic_default_play_mode_device_cycle);
                break;
            case NONE://不支持播放模式切换
                mPlayControl.setPlaymode(JL_PlayMode.ALL_LOOP);
                break;
        }
    }

    /**
     * Returns true unconditionally, so every handler guarded by it always updates the views.
     */
    private boolean isRefreshView(){
        return true;
    }
}
