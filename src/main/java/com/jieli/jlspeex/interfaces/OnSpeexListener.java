package com.jieli.jlspeex.interfaces;

import com.jieli.jlspeex.utils.SpeexState;

/**
 * Results of SpeexManager: decoded stream PCM, and the state of file encoding, file decoding and
 * stream decoding. Called on SpeexManager's worker threads.
 */
public interface OnSpeexListener {

    void onStream(int len, byte[] data);

    void onEncodeFileStateChange(SpeexState state);

    void onDecodeFileStateChange(SpeexState state);

    void onDecodeStreamStateChange(SpeexState state);
}
