// Stand-in for the phone-library observer of the Jieli music player library (com.jieli.audio.media_player),
// which no registry serves. Called on the main thread when the phone's music list changes.
package com.jieli.audio.media_player;

import java.util.List;

public interface MusicObserver {
    void onChange(List<Music> musics);
}
