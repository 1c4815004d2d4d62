/*
 * Wraps a native Speex codec: file encode and decode jobs are queued on one background thread and
 * report start, finish or failure to a registered listener as SpeexState objects. Stream decoding
 * is toggled through decodeVoiceStream, which starts a DecodeStream thread that enters native
 * decoding and an AddAudioStream thread that feeds queued input byte arrays to native code one at
 * a time. Decoded output comes back from native code through onDecodeStreamReceive to the same
 * listener. The listener should be registered before work starts, since events sent while it is
 * null are dropped, and release ends the threads and the executor.
 */
package com.jieli.jlspeex;

import android.text.TextUtils;
import android.util.Log;

import com.jieli.jlspeex.interfaces.OnSpeexListener;
import com.jieli.jlspeex.utils.Constants;
import com.jieli.jlspeex.utils.SpeexState;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public class SpeexManager implements Constants {

    static {
        // Runs once when the class is first loaded, so both libraries are in place before any
        // instance calls its native methods.
        try {
            System.loadLibrary("jlspeex");
            System.loadLibrary("jnispeex");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final int STATE_DECODE_STREAM_START            = 1;
    public static final int STATE_DECODE_STREAM_STOP             = 0;

    /**
     * Holds the last value passed to decodeVoiceStream; volatile so getStreamState sees it from
     * any thread.
     */
    private volatile int                  streamState            = STATE_DECODE_STREAM_STOP;

    private ExecutorService               service;

    private AddAudioStream                addAudioStream;
    private DecodeStream                  decodeStream;


    private OnSpeexListener onSpeexListener;

    public SpeexManager() {
        if (initNativeID()) {
            Log.i("SpeexManager", "Initialize native FieldID and MethodID success.");
        } else {
            Log.w("SpeexManager", "Initialize native FieldID and MethodID fail. Native callback will be not working.");
        }
        // A single worker thread means file jobs run one after another in submission order, never
        // in parallel.
        service = Executors.newSingleThreadExecutor();
    }

    public void encodeFile(String inPath,
                           String outPath) {
        // After release the executor is shut down, so later requests are ignored and no listener
        // event is sent.
        if (service != null && !service.isShutdown()) {
            service.submit(new EncodeFile(inPath, outPath));
        }
    }

    public void decodeFile(String inPath,
                           String outPath) {
        if (service != null && !service.isShutdown()) {
            service.submit(new DecodeFile(inPath, outPath));
        }
    }

    public int getStreamState() {
        return streamState;
    }

    /**
     * 启动或关闭语音流播放
     *
     * @param state : 0 stop  1 start
     */
    public boolean decodeVoiceStream(int state) {
        // Only a change is acted on: asking to start while already started returns false and
        // leaves the running threads alone. Any value other than 1 takes the stop branch but is
        // still stored, so a later 0 counts as a change.
        if (state != streamState) {
            handlerStreamState(state);
            return true;
        }
        return false;
    }

    /**
     * 添加音频流
     *
     * @param data 音频数据
     */
    public void addVoiceStream(byte[] data) {
        // Read into a local once because the consumer thread sets the field to null when it ends;
        // the copy keeps the check and the call on the same object. Data sent while no consumer
        // exists is dropped.
        AddAudioStream audioStream = addAudioStream;
        if (audioStream != null) audioStream.addData(data);
    }

    private native boolean initNativeID();

    private native int encodeAudioFile(String src, String objPath);

    private native int decodeAudioFile(String src, String objPath);

    private native void decodeAudioStream(int state);

    private native void saveAudioSteam(byte[] data);

    private int encode(String src, String objPath) {
        return encodeAudioFile(src, objPath);
    }

    private int decode(String src, String objPath) {
        return decodeAudioFile(src, objPath);
    }

    private void decodeStream(int state) {
        decodeAudioStream(state);
    }

    private void saveStream(byte[] data) {
        // Null or empty buffers never reach native code.
        if (data != null && data.length > 0) {
            saveAudioSteam(data);
        }
    }

    /**
     * 语音端口状态改变
     *
     * @param state 状态：1 开始， 0 结束
     */
    private void handlerStreamState(int state) {
        streamState = state;
        if (streamState == STATE_DECODE_STREAM_START) {
            // The previous session is told to stop before a new DecodeStream starts, so a restart
            // sends native code a stop and then a start.
            if (decodeStream != null) {
                decodeStream.stopDecode();
            }
            // The consumer is reused while still running, so its queued data survives a restart;
            // the stop branch leaves it running until release.
            if (addAudioStream == null || !addAudioStream.isRunning) {
                addAudioStream = new AddAudioStream();
                addAudioStream.start();
            }
            decodeStream = new DecodeStream();
            decodeStream.start();
        } else {
            if (decodeStream != null) {
                decodeStream.stopDecode();
                decodeStream = null;
            }
        }
    }

    /*此方法由JNI回调，方法名必须为onDecodeStreamReceive */
    protected void onDecodeStreamReceive(int len, byte[] buffer) {
        // Copied to a local so a concurrent release setting the field to null cannot cause a null
        // dereference between the check and the call.
        OnSpeexListener listener = onSpeexListener;
        if (listener != null) {
            listener.onStream(len, buffer);
        }
    }

    /**
     * 注册语音回调
     * @param listener 回调接口
     */
    public void registerOnSpeexListener(OnSpeexListener listener) {
        this.onSpeexListener = listener;
    }

    /**
     * 释放
     */
    public void release() {
        if (service != null) {
            // shutdownNow interrupts a running file job and discards queued ones.
            service.shutdownNow();
        }
        if (addAudioStream != null) {
            addAudioStream.stopThread();
            addAudioStream = null;
        }
        if (decodeStream != null) {
            decodeStream.stopDecode();
            decodeStream = null;
        }
        // Events arriving after this, including native callbacks, are dropped.
        onSpeexListener = null;
    }

    /**
     * Submitted to the executor as a Runnable, so run executes on the executor's thread rather
     * than starting a thread of its own.
     */
    private class EncodeFile extends Thread {
        private String inPath;
        private String outPath;

        EncodeFile(String inPath,
                   String outPath) {
            this.inPath = inPath;
            this.outPath = outPath;
        }

        @Override
        public void run() {
            super.run();
            // The first SpeexState argument is -1 in the failure branches, 1 when work begins and
            // 2 when the native call returns with its result; empty paths and a missing input file
            // each send their own code in the third argument.
            if (TextUtils.isEmpty(inPath) || TextUtils.isEmpty(outPath)) {
                if (onSpeexListener != null) {
                    SpeexState encodeFileState = new SpeexState(-1, 0, 60929, null);
                    onSpeexListener.onEncodeFileStateChange(encodeFileState);
                }
                return;
            }

            if (onSpeexListener != null) {
                SpeexState encodeFileState = new SpeexState(1, 0, 0, null);
                onSpeexListener.onEncodeFileStateChange(encodeFileState);
            }
            File file = new File(inPath);
            // Only the input file's existence is checked here; the output path goes to native code
            // as given.
            if (file.exists()) {
                final int result = encode(inPath, outPath);
                if (onSpeexListener != null) {
                    SpeexState encodeFileState = new SpeexState(2, result, 0, outPath);
                    onSpeexListener.onEncodeFileStateChange(encodeFileState);
                }
            } else {
                if (onSpeexListener != null) {
                    SpeexState encodeFileState = new SpeexState(-1, 0, 60930, null);
                    onSpeexListener.onEncodeFileStateChange(encodeFileState);
                }
            }
        }
    }

    /**
     * Follows EncodeFile step for step but calls the native decoder and reports through
     * onDecodeFileStateChange.
     */
    private class DecodeFile extends Thread {
        private String inPath;
        private String outPath;

        DecodeFile(String inPath,
                   String outPath) {
            this.inPath = inPath;
            this.outPath = outPath;
        }

        @Override
        public void run() {
            super.run();

            if (TextUtils.isEmpty(inPath) || TextUtils.isEmpty(outPath)) {
                if (onSpeexListener != null) {
                    SpeexState decodeFileState = new SpeexState(-1, 0, 60929, null);
                    onSpeexListener.onDecodeFileStateChange(decodeFileState);
                }
                return;
            }

            if (onSpeexListener != null) {
                SpeexState decodeFileState = new SpeexState(1, 0, 0, null);
                onSpeexListener.onDecodeFileStateChange(decodeFileState);
            }
            File file = new File(inPath);
            if (file.exists()) {
                final int result = decode(inPath, outPath);
                if (onSpeexListener != null) {
                    SpeexState decodeFileState = new SpeexState(2, result, 0, outPath);
                    onSpeexListener.onDecodeFileStateChange(decodeFileState);
                }
            } else {
                if (onSpeexListener != null) {
                    SpeexState decodeFileState = new SpeexState(-1, 0, 60930, null);
                    onSpeexListener.onDecodeFileStateChange(decodeFileState);
                }
            }
        }
    }

    private class DecodeStream extends Thread {

        private int state;

        /**
         * Runs on the caller's thread, sending the stop state to native code while run may still
         * be inside its own native call.
         */
        public synchronized void stopDecode() {
            decodeStream(STATE_DECODE_STREAM_STOP);
        }

        @Override
        public synchronized void start() {
            // Set before the thread starts, so run always passes the start state to native code.
            state = STATE_DECODE_STREAM_START;
            super.start();
        }

        @Override
        public void run() {
            super.run();
            if (onSpeexListener != null) {
                SpeexState decodeStreamState = new SpeexState(1, 0, 0, null);
                onSpeexListener.onDecodeStreamStateChange(decodeStreamState);
            }
            // The end event is sent only after this native call returns.
            decodeStream(state);
            if (onSpeexListener != null) {
                SpeexState decodeStreamState = new SpeexState(2, 1, 0, null);
                onSpeexListener.onDecodeStreamStateChange(decodeStreamState);
            }
        }
    }

    private class AddAudioStream extends Thread {
        /**
         * Has no explicit capacity, so put does not wait for the consumer to catch up.
         */
        private final LinkedBlockingQueue<byte[]> mBufList = new LinkedBlockingQueue<>();
        private volatile boolean isRunning;
        private volatile boolean isWaiting;

        public void addData(byte[] buffer){
            try {
                mBufList.put(buffer);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Taking the mBufList monitor here blocks until the consumer releases it inside wait,
            // so the notify cannot slip in while it is saving.
            if (isWaiting) {
                synchronized (mBufList) {
                    mBufList.notify();
                }
            }
        }

        @Override
        public synchronized void start() {
            isRunning = true;
            super.start();
        }

        public synchronized void stopThread() {
            isRunning = false;
            // Wakes the consumer when it waits on an empty queue, so it sees isRunning and ends.
            synchronized (mBufList) {
                mBufList.notify();
            }
        }

        @Override
        public void run() {
            byte[] buffer;
            // The monitor is held for the whole loop, including native saves, and is released only
            // inside wait.
            synchronized (mBufList){
                while (isRunning) {
                    // Flagged before the queue is checked, so a buffer put after the check finds
                    // the flag set and its notify reaches the wait.
                    isWaiting = true;
                    if (mBufList.isEmpty()) {
                        try {
                            mBufList.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Returns to the loop head so isRunning is rechecked after each wake-up.
                        continue;
                    }
                    isWaiting = false;
                    buffer = mBufList.poll();
                    if (buffer == null) continue;
                    try {
                        saveStream(buffer);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failing save ends the consumer; later data is dropped until the stream
                        // is started again.
                        isRunning = false;
                        break;
                    }
                }
            }
            // Buffers still queued when the loop ends are discarded.
            mBufList.clear();
            // Clearing the outer field lets the next start create a fresh consumer.
            addAudioStream = null;
        }
    }
}
