// Stand-in for the player callback of the Jieli music player library (com.jieli.audio.media_player),
// which no registry serves. Every method is called on the main thread; subclasses override what they need.
package com.jieli.audio.media_player;

public class JL_MediaPlayerCallback {

    public void onMusicPlay() {
    }

    public void onMusicPause() {
    }

    public void onMusicCompletion() {
    }

    public void onMusicChanged(Music music) {
    }
}
