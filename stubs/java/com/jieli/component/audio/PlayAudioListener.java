// Stand-in for PlayAudioListener of the Jieli component library (com.jieli.component), which no
// registry serves.
package com.jieli.component.audio;

public interface PlayAudioListener {
    void playAudioStart();

    void playAudioError(int errorCode, String errorMessage);

    void playAudioComplete();
}
