// Stand-in for ShortAudioPlayer of the Jieli component library (com.jieli.component), which no
// registry serves. Plays a short clip from a URL or path on android.media.MediaPlayer.
package com.jieli.component.audio;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

public class ShortAudioPlayer {
    private static final String TAG = "ShortAudioPlayer";
    private static final ShortAudioPlayer sInstance = new ShortAudioPlayer();
    private MediaPlayer mMediaPlayer;

    public static ShortAudioPlayer getInstance() {
        return sInstance;
    }

    /** Stops any clip still playing and plays this one. */
    public void play(String url) {
        if (mMediaPlayer != null) mMediaPlayer.release();
        final MediaPlayer player = new MediaPlayer();
        mMediaPlayer = player;
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                release(mp);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e(TAG, "play failed: " + what + ", " + extra);
                release(mp);
                return true;
            }
        });
        try {
            player.setDataSource(url);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            Log.e(TAG, "play failed: " + e);
            release(player);
        }
    }

    private void release(MediaPlayer player) {
        player.release();
        if (mMediaPlayer == player) mMediaPlayer = null;
    }
}
