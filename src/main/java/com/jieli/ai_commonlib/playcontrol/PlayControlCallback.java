package com.jieli.ai_commonlib.playcontrol;

import android.graphics.Bitmap;

import com.jieli.audio.media_player.JL_PlayMode;

/**
 * State pushed by a PlayControl. Times are in ms.
 */
public interface PlayControlCallback {

    void onPlayStateChange(boolean isPlaying);

    /**
     * 0 = phone player, 1 = the device's player.
     */
    void onModeChange(int mode);

    void onPlayModeChange(JL_PlayMode mode);

    /**
     * May be null when there is no cover.
     */
    void onCoverChange(Bitmap cover);

    void onTitleChange(String title);

    void onArtistChange(String artist);

    void onDurationTimeChange(int duration);

    void onCurrentTimeChange(int currentTime);

    void onValumeChange(int volume, int maxVolume);

    void onDownloadStateChange(boolean complete);

    void onFailed(String msg);
}
