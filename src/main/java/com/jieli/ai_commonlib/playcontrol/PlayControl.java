package com.jieli.ai_commonlib.playcontrol;

import com.jieli.audio.media_player.JL_PlayMode;

/**
 * Music transport, for the phone player or the device's own player. Times are in ms.
 */
public interface PlayControl {

    void playNext();

    void playOrPause();

    void playPre();

    void play();

    void pause();

    void setVolume(int value);

    void volumeUp();

    void volumeDown();

    void volumeDownByHand();

    void volumeUpByHand();

    void setPlaymode(JL_PlayMode playmode);

    void setNextPlaymode();

    void seekTo(int msec);

    void setPlayControlCallback(PlayControlCallback callback);

    /**
     * Pushes the whole current state to the callback.
     */
    void refresh();

    void release();

    boolean isPlay();

    /**
     * The music screen is in front: the current time ticks.
     */
    void onStart();

    void onPause();
}
