// Stand-in for AudioConfig of the Jieli component library (com.jieli.component), which no
// registry serves. The recording format: 16 kHz, mono, 16-bit PCM from the microphone.
package com.jieli.component.audio;

import android.media.AudioFormat;
import android.media.MediaRecorder;

public class AudioConfig {
    private final int audioSampleRate = 16000;
    private final int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private final int audioInputWay = MediaRecorder.AudioSource.MIC;

    public int getAudioSampleRate() {
        return audioSampleRate;
    }

    public int getChannelConfig() {
        return channelConfig;
    }

    public int getAudioFormat() {
        return audioFormat;
    }

    public int getAudioInputWay() {
        return audioInputWay;
    }
}
