package com.jieli.ai_commonlib;

import com.jieli.ai_commonlib.utils.ContextUtil;
import com.jieli.component.Logcat;
import com.jieli.component.utils.FileUtil;
import com.jieli.jlspeex.SpeexManager;
import com.jieli.jlspeex.interfaces.OnSpeexListener;
import com.jieli.jlspeex.utils.SpeexState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Decodes the device's speex voice stream to PCM as it comes in. The PCM goes to the listener on
 * the decoder's thread; with setSaveOut(true) each session is also saved to audio/stream_data.pcm.
 */
public class SpeexStreamHandler {
    private static final String STREAM_DATA = "stream_data.pcm";

    private String TAG = "SpeexStreamHandler";

    private OnSeexStreamHandlerListener mOnSeexStreamHandlerListener;
    private SpeexManager mSpeexManager;
    private volatile boolean isSaveOut;
    private String outFilePath;

    public SpeexStreamHandler() {
        outFilePath = FileUtil.splicingFilePath(ContextUtil.getContext().getPackageName(),
                "audio", null, null) + "/" + STREAM_DATA;
        mSpeexManager = new SpeexManager();
        mSpeexManager.registerOnSpeexListener(onSpeexListener);
    }

    public void setSaveOut(boolean saveOut) {
        isSaveOut = saveOut;
    }

    public void setOnSeexStreamHandlerListener(OnSeexStreamHandlerListener listener) {
        mOnSeexStreamHandlerListener = listener;
    }

    public void startDecodeVoice() {
        // The saved file holds only the latest session.
        if (isSaveOut && FileUtil.checkFileExist(outFilePath)) {
            FileUtil.deleteFile(new File(outFilePath));
        }
        Logcat.i(TAG, "startDecodeVoice");
        mSpeexManager.decodeVoiceStream(SpeexManager.STATE_DECODE_STREAM_START);
    }

    public void stopDecodeVoice() {
        Logcat.i(TAG, "stopDecodeVoice");
        mSpeexManager.decodeVoiceStream(SpeexManager.STATE_DECODE_STREAM_STOP);
    }

    /**
     * Speex data from the device; frames need not be whole.
     */
    public void decodeVoiceStream(byte[] data) {
        mSpeexManager.addVoiceStream(data);
    }

    private void saveOut(byte[] pcm) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(outFilePath, true);
            fos.write(pcm);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private OnSpeexListener onSpeexListener = new OnSpeexListener() {
        @Override
        public void onStream(int len, byte[] data) {
            // The decoder's buffer may be longer than the PCM it holds.
            byte[] pcm = Arrays.copyOf(data, len);
            if (isSaveOut) {
                saveOut(pcm);
            }
            if (mOnSeexStreamHandlerListener != null) {
                mOnSeexStreamHandlerListener.onStream(pcm);
            }
        }

        @Override
        public void onEncodeFileStateChange(SpeexState state) {
        }

        @Override
        public void onDecodeFileStateChange(SpeexState state) {
        }

        @Override
        public void onDecodeStreamStateChange(SpeexState state) {
        }
    };

    public interface OnSeexStreamHandlerListener {
        /**
         * Decoded PCM (16 kHz, 16 bit, mono).
         */
        void onStream(byte[] data);

        void onAsrError();
    }
}
