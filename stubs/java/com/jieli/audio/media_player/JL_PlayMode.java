// Stand-in for the play-mode enum of the Jieli phone music player library (com.jieli.audio.media_player),
// which no registry serves. The values are the speaker's play-mode codes.
package com.jieli.audio.media_player;

public enum JL_PlayMode {
    NONE(0),
    ALL_LOOP(1),
    DEVICE_LOOP(2),
    ONE_LOOP(4),
    ALL_RANDOM(8),
    FOLDER_LOOP(16),
    // Phone player only: the list is played once.
    SEQUENCE(32);

    private final int value;

    JL_PlayMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
