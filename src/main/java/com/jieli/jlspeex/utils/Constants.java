package com.jieli.jlspeex.utils;

/**
 * Constants of SpeexManager. Its codec (src/main/c/jlspeex.h) is Speex wideband: 16 kHz mono
 * 16-bit PCM, one 20 ms frame of 320 samples in 70 bytes.
 */
public interface Constants {
}
