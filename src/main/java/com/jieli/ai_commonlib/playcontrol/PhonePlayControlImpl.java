/*
 * Puts the phone's media player behind PlayControl. Transport and play-mode calls go to the
 * current JL_MediaPlayer and do nothing while it is null, and the player's events become
 * PlayControlCallback updates. The player comes from JL_MediaPlayerServiceManager at construction
 * and is swapped whenever the bind listener reports success or failure. Each swap moves the player
 * callback and pushes a full refresh. Volume calls check the RCSP connection every time, and a
 * main-thread handler ticks the position once a second while the screen is in front and the player
 * is playing.
 */
package com.jieli.ai_commonlib.playcontrol;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import com.jieli.ai_commonlib.utils.JL_MediaPlayerServiceManager;
import com.jieli.audio.media_player.JL_MediaPlayer;
import com.jieli.audio.media_player.JL_MediaPlayerCallback;
import com.jieli.audio.media_player.JL_PlayMode;
import com.jieli.audio.media_player.Music;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.component.Logcat;

/**
 * Play control of the phone's own player (JL_MediaPlayer). Commands are ignored until the player
 * service is bound. While a device is connected the sound goes out through the device, so the
 * volume is the device's (sent like BluetoothPlayControlImpl does); otherwise it is the phone's
 * music stream.
 */
class PhonePlayControlImpl implements PlayControl {
    private String tag = getClass().getSimpleName();
    private PlayControlCallback mPlayControlCallback;
    /**
     * Null before the service binds and after a failed bind. Each public command checks it before
     * use.
     */
    private JL_MediaPlayer mJl_mediaPlayer;
    private final JL_BluetoothRcsp mJl_bluetoothRcsp;
    /**
     * The device player's control, used here for the device volume only.
     */
    private final PlayControl mDeviceVolumeControl;
    /**
     * Taken from the application context, and the passed context itself is not kept.
     */
    private final AudioManager mAudioManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by onStart and cleared by onPause. Both mRunnable and refresh read it before ticking.
     */
    private boolean onFrontdesk = false;

    /**
     * Registers for RCSP volume reports and bind changes, then adopts whatever player the manager
     * already has. The refresh inside setMediaPlayer sends nothing here, because
     * mPlayControlCallback is still null.
     */
    PhonePlayControlImpl(JL_BluetoothRcsp bluetoothRcsp, PlayControl deviceVolumeControl, Context context) {
        mJl_bluetoothRcsp = bluetoothRcsp;
        mDeviceVolumeControl = deviceVolumeControl;
        mAudioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        mJl_bluetoothRcsp.registerBluetoothCallback(mJl_bluetoothRcspCallback);
        JL_MediaPlayerServiceManager.getInstance().registerOnBindStateChangeListener(mOnBindStateChangeListener);
        setMediaPlayer(JL_MediaPlayerServiceManager.getInstance().getJl_mediaPlayer());
    }

    /**
     * 1 s tick of the current time while playing in front.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // Removing first leaves at most one pending tick, even though run is posted from
            // onMusicPlay, refresh and onStart.
            mHandler.removeCallbacks(mRunnable);
            // The loop ends by itself once the screen leaves the front or playback stops, because
            // no re-post happens.
            if (!onFrontdesk || !isPlay()) {
                return;
            }
            if (mPlayControlCallback != null) {
                mPlayControlCallback.onCurrentTimeChange(mJl_mediaPlayer.getCurrentPosition());
            }
            mHandler.postDelayed(mRunnable, 1000);
        }
    };

    private JL_MediaPlayerServiceManager.OnBindStateChangeListener mOnBindStateChangeListener = new JL_MediaPlayerServiceManager.OnBindStateChangeListener() {
        @Override
        public void onSuccess(JL_MediaPlayer player, ComponentName name) {
            // Passing the same player again is a no-op in setMediaPlayer, so repeated bind reports
            // do not double-register.
            setMediaPlayer(player);
        }

        @Override
        public void onFailed(ComponentName name) {
            // Dropping the player turns every command into a no-op, and the refresh then reports
            // empty track info and position 0.
            setMediaPlayer(null);
        }
    };

    /**
     * Registered only on the current player and moved over by setMediaPlayer when the player
     * changes.
     */
    private JL_MediaPlayerCallback mJl_mediaPlayerCallback = new JL_MediaPlayerCallback() {
        @Override
        public void onMusicPlay() {
            super.onMusicPlay();
            if (mPlayControlCallback == null) return;
            mPlayControlCallback.onPlayStateChange(true);
            // The duration is known once the track is prepared.
            mPlayControlCallback.onDurationTimeChange(getDuration(mJl_mediaPlayer.getCurrentPlayMusic()));
            // Starts the tick even in the background. mRunnable checks onFrontdesk and exits at
            // once there.
            mHandler.post(mRunnable);
        }

        @Override
        public void onMusicPause() {
            super.onMusicPause();
            // The tick is cancelled before the listener check, so it stops even when no listener
            // is attached.
            mHandler.removeCallbacks(mRunnable);
            if (mPlayControlCallback == null) return;
            mPlayControlCallback.onPlayStateChange(false);
            // Sends the position where playback stopped, since the tick no longer updates it.
            mPlayControlCallback.onCurrentTimeChange(mJl_mediaPlayer.getCurrentPosition());
        }

        @Override
        public void onMusicCompletion() {
            super.onMusicCompletion();
            mHandler.removeCallbacks(mRunnable);
            if (mPlayControlCallback == null) return;
            mPlayControlCallback.onPlayStateChange(false);
        }

        @Override
        public void onMusicChanged(Music music) {
            super.onMusicChanged(music);
            if (mPlayControlCallback == null) return;
            notifyMusicInfo(music);
            // A new track starts at 0, so the position is reset for listeners right after its info
            // is sent.
            mPlayControlCallback.onCurrentTimeChange(0);
        }
    };

    /**
     * Each report carries only one half of the volume pair, so the other half is read from the
     * stored RCSP state.
     */
    private JL_BluetoothRcspCallback mJl_bluetoothRcspCallback = new JL_BluetoothRcspCallback() {
        @Override
        public void onMaxVolumeCallback(int maxVolume) {
            super.onMaxVolumeCallback(maxVolume);
            if (mPlayControlCallback == null) return;
            mPlayControlCallback.onValumeChange(mJl_bluetoothRcsp.getStateInfos().currentVolume, maxVolume);
        }

        @Override
        public void onCurrentVolumeCallback(int volume) {
            super.onCurrentVolumeCallback(volume);
            if (mPlayControlCallback == null) return;
            mPlayControlCallback.onValumeChange(volume, mJl_bluetoothRcsp.getStateInfos().maxVolume);
        }
    };

    private void setMediaPlayer(JL_MediaPlayer player) {
        // Returning early for the same player avoids registering mJl_mediaPlayerCallback on it
        // twice.
        if (mJl_mediaPlayer == player) return;
        Logcat.i(tag, "setMediaPlayer : " + player);
        if (mJl_mediaPlayer != null) {
            // The old player drops this callback before the swap, so its later events cannot reach
            // this control.
            mJl_mediaPlayer.unregisterMusicPlayerCallback(mJl_mediaPlayerCallback);
        }
        // A pending tick would read the old player's position, so it is cancelled before the swap.
        mHandler.removeCallbacks(mRunnable);
        mJl_mediaPlayer = player;
        if (mJl_mediaPlayer != null) {
            mJl_mediaPlayer.registerMusicPlayerCallback(mJl_mediaPlayerCallback);
        }
        refresh();
    }

    private boolean isDeviceConnected() {
        // Connected means RCSP reports a connected device, regardless of the device's mode.
        return mJl_bluetoothRcsp.getConnectedDevice() != null;
    }

    @Override
    public void playNext() {
        if (mJl_mediaPlayer != null) {
            mJl_mediaPlayer.playNext();
        }
    }

    @Override
    public void playOrPause() {
        // With no player, isPlay is false, so play() is called and does nothing.
        if (isPlay()) {
            pause();
        } else {
            play();
        }
    }

    @Override
    public void playPre() {
        if (mJl_mediaPlayer != null) {
            mJl_mediaPlayer.playPrev();
        }
    }

    @Override
    public void play() {
        if (mJl_mediaPlayer != null) {
            mJl_mediaPlayer.play();
        }
    }

    @Override
    public void pause() {
        if (mJl_mediaPlayer != null) {
            mJl_mediaPlayer.pause();
        }
    }

    @Override
    public void setVolume(int value) {
        // When connected, the value goes to the device control and no update is sent from here.
        // Listeners hear the new volume only if the device reports it through
        // mJl_bluetoothRcspCallback. Otherwise the value is a STREAM_MUSIC index.
        if (isDeviceConnected()) {
            mDeviceVolumeControl.setVolume(value);
        } else {
            // Flags 0 shows no system volume UI. The stream's resulting volume is read back and
            // sent to the listener.
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
            notifyPhoneVolume();
        }
    }

    @Override
    public void volumeUp() {
        if (isDeviceConnected()) {
            mDeviceVolumeControl.volumeUp();
        } else {
            adjustPhoneVolume(AudioManager.ADJUST_RAISE);
        }
    }

    @Override
    public void volumeDown() {
        if (isDeviceConnected()) {
            mDeviceVolumeControl.volumeDown();
        } else {
            adjustPhoneVolume(AudioManager.ADJUST_LOWER);
        }
    }

    @Override
    public void volumeDownByHand() {
        // Both ByHand variants fall back to the same one-step phone adjustment as volumeUp and
        // volumeDown.
        if (isDeviceConnected()) {
            mDeviceVolumeControl.volumeDownByHand();
        } else {
            adjustPhoneVolume(AudioManager.ADJUST_LOWER);
        }
    }

    @Override
    public void volumeUpByHand() {
        if (isDeviceConnected()) {
            mDeviceVolumeControl.volumeUpByHand();
        } else {
            adjustPhoneVolume(AudioManager.ADJUST_RAISE);
        }
    }

    private void adjustPhoneVolume(int direction) {
        // ADJUST_RAISE and ADJUST_LOWER move the index by one step, and the system keeps it within
        // 0..max.
        mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, 0);
        notifyPhoneVolume();
    }

    private void notifyPhoneVolume() {
        if (mPlayControlCallback == null) return;
        mPlayControlCallback.onValumeChange(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC),
                mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    }

    @Override
    public void setPlaymode(JL_PlayMode playmode) {
        // Without a player the mode is neither applied nor announced.
        if (mJl_mediaPlayer == null) return;
        mJl_mediaPlayer.setPlayMode(playmode);
        if (mPlayControlCallback != null) {
            mPlayControlCallback.onPlayModeChange(playmode);
        }
    }

    /**
     * SEQUENCE -> ALL_LOOP -> ONE_LOOP -> ALL_RANDOM -> SEQUENCE.
     */
    @Override
    public void setNextPlaymode() {
        if (mJl_mediaPlayer == null) return;
        JL_PlayMode next;
        // Any mode outside the four cased values lands on ALL_LOOP.
        switch (mJl_mediaPlayer.getPlayMode()) {
            case SEQUENCE:
                next = JL_PlayMode.ALL_LOOP;
                break;
            case ALL_LOOP:
                next = JL_PlayMode.ONE_LOOP;
                break;
            case ONE_LOOP:
                next = JL_PlayMode.ALL_RANDOM;
                break;
            case ALL_RANDOM:
                next = JL_PlayMode.SEQUENCE;
                break;
            default:
                next = JL_PlayMode.ALL_LOOP;
                break;
        }
        // setPlaymode both applies the mode and notifies the listener.
        setPlaymode(next);
    }

    @Override
    public void seekTo(int msec) {
        if (mJl_mediaPlayer != null) {
            mJl_mediaPlayer.seekTo(msec);
        }
    }

    @Override
    public void setPlayControlCallback(PlayControlCallback callback) {
        // Holds a single listener. A new one replaces the old, and null detaches, which
        // PlayControlImpl does when switching controls.
        mPlayControlCallback = callback;
    }

    @Override
    public void refresh() {
        if (mPlayControlCallback == null) return;
        // The phone player always reports false here on every refresh.
        mPlayControlCallback.onDownloadStateChange(false);
        mPlayControlCallback.onPlayStateChange(isPlay());
        if (mJl_mediaPlayer != null) {
            notifyMusicInfo(mJl_mediaPlayer.getCurrentPlayMusic());
            // The position is read only while a track is loaded. With no track it is reported as
            // 0.
            mPlayControlCallback.onCurrentTimeChange(mJl_mediaPlayer.getCurrentPlayMusic() != null ? mJl_mediaPlayer.getCurrentPosition() : 0);
            mPlayControlCallback.onPlayModeChange(mJl_mediaPlayer.getPlayMode());
        } else {
            notifyMusicInfo(null);
            mPlayControlCallback.onCurrentTimeChange(0);
        }
        // Uses the same volume source as setVolume: the device's stored volume when connected,
        // otherwise the phone stream.
        if (isDeviceConnected()) {
            mPlayControlCallback.onValumeChange(mJl_bluetoothRcsp.getStateInfos().currentVolume, mJl_bluetoothRcsp.getStateInfos().maxVolume);
        } else {
            notifyPhoneVolume();
        }
        // Restarts the tick after a player swap or an external refresh. mRunnable removes any
        // pending copy, so ticks do not double.
        if (onFrontdesk && isPlay()) {
            mHandler.post(mRunnable);
        }
    }

    private void notifyMusicInfo(Music music) {
        // A null track, title or artist becomes an empty string, so listeners never get null text.
        mPlayControlCallback.onTitleChange(music != null && music.getTitle() != null ? music.getTitle() : "");
        mPlayControlCallback.onArtistChange(music != null && music.getArtist() != null ? music.getArtist() : "");
        mPlayControlCallback.onDurationTimeChange(getDuration(music));
        mPlayControlCallback.onCoverChange(getCover(music));
    }

    /**
     * 0 until the player has prepared the track; onMusicPlay sends it again then.
     */
    private int getDuration(Music music) {
        // Reads the player's duration. The music argument only chooses between 0 and that value.
        return music == null ? 0 : mJl_mediaPlayer.getDuration();
    }

    /**
     * The picture embedded in a phone file; null for network tracks or files without one.
     */
    private Bitmap getCover(Music music) {
        // Only a track with getLocal() == 0 and a URL is read, and the URL is used as a file path
        // for the retriever.
        if (music == null || music.getLocal() != 0 || music.getUrl() == null) return null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(music.getUrl());
            byte[] picture = retriever.getEmbeddedPicture();
            // decodeByteArray returns null for bytes it cannot decode, so a broken picture also
            // yields no cover.
            return picture != null ? BitmapFactory.decodeByteArray(picture, 0, picture.length) : null;
        } catch (RuntimeException e) {
            Logcat.w(tag, "getCover : " + e.getMessage());
            return null;
        } finally {
            // The retriever is released on every path, and a failure during release is only
            // printed.
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void release() {
        // Stops the tick and removes all three listeners. The player itself keeps its current
        // state.
        mHandler.removeCallbacks(mRunnable);
        mJl_bluetoothRcsp.unregisterBluetoothCallback(mJl_bluetoothRcspCallback);
        JL_MediaPlayerServiceManager.getInstance().unregisterOnBindStateChangeListener(mOnBindStateChangeListener);
        if (mJl_mediaPlayer != null) {
            mJl_mediaPlayer.unregisterMusicPlayerCallback(mJl_mediaPlayerCallback);
        }
    }

    @Override
    public boolean isPlay() {
        return mJl_mediaPlayer != null && mJl_mediaPlayer.isPlaying();
    }

    @Override
    public void onStart() {
        onFrontdesk = true;
        // Resumes the tick at once if already playing. onMusicPlay starts it if playback begins
        // later.
        if (isPlay()) {
            mHandler.post(mRunnable);
        }
    }

    @Override
    public void onPause() {
        onFrontdesk = false;
        // Cancels the pending tick, so no position updates are sent while the screen is away.
        mHandler.removeCallbacks(mRunnable);
    }
}
