// Stand-in for the player service of the Jieli music player library (com.jieli.audio.media_player),
// which no registry serves. A local bound service that owns the app's single JL_MediaPlayer.
package com.jieli.audio.media_player;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class JL_MediaPlayerService extends Service {
    private JL_MediaPlayer mJl_mediaPlayer;

    @Override
    public void onCreate() {
        super.onCreate();
        mJl_mediaPlayer = new JL_MediaPlayer(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new MediaPlayerBinder(mJl_mediaPlayer);
    }

    @Override
    public void onDestroy() {
        mJl_mediaPlayer.release();
        super.onDestroy();
    }

    public static class MediaPlayerBinder extends Binder {
        private final JL_MediaPlayer mJl_mediaPlayer;

        MediaPlayerBinder(JL_MediaPlayer player) {
            mJl_mediaPlayer = player;
        }

        public JL_MediaPlayer getJl_mediaPlayer() {
            return mJl_mediaPlayer;
        }
    }
}
