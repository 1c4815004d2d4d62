// Stand-in for PlayAudio of the Jieli component library (com.jieli.component), which no registry
// serves. Plays 16 kHz mono 16-bit PCM on an AudioTrack in its own thread.
package com.jieli.component.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class PlayAudio {
    private static final int SAMPLE_RATE = 16000;
    private final byte[] mPcm;
    private final PlayAudioListener mListener;

    /** The listener may be null. */
    public PlayAudio(byte[] pcm, PlayAudioListener listener) {
        mPcm = pcm;
        mListener = listener;
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                play();
            }
        }, "PlayAudio").start();
    }

    private void play() {
        int bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack track;
        try {
            track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
            track.play();
        } catch (IllegalArgumentException | IllegalStateException e) {
            if (mListener != null) mListener.playAudioError(1, "AudioTrack: " + e.getMessage());
            return;
        }
        if (mListener != null) mListener.playAudioStart();
        int offset = 0;
        while (offset < mPcm.length) {
            int written = track.write(mPcm, offset, Math.min(bufferSize, mPcm.length - offset));
            if (written < 0) {
                track.release();
                if (mListener != null) mListener.playAudioError(written, "AudioTrack write failed");
                return;
            }
            offset += written;
        }
        track.stop();
        track.release();
        if (mListener != null) mListener.playAudioComplete();
    }
}
