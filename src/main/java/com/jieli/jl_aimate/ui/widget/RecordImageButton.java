/*
 * A long press starts a chain: performLongClick fixes the press mode, and checkSourceAndRecord
 * asks CheckAudioSource for an input source. Its answer, posted to the main thread, opens an
 * AudioRecord that RecordThread reads into a PCM file. The release arrives in onTouchEvent, where
 * finishRecording stops the thread and calls report. report hands out a result only once the
 * thread has also posted its end, so the release and the end may arrive in either order.
 * mSourceCheck, mRecordThread and the thread's result fields change only on the main thread, while
 * the worker reads running and posts its outcome back through mHandler.
 */
package com.jieli.jl_aimate.ui.widget;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.jieli.ai_commonlib.sco.CheckAudioSource;
import com.jieli.component.Logcat;
import com.jieli.component.audio.AudioConfig;
import com.jieli.component.utils.FileUtil;
import com.jieli.jlAI.interfaces.IDataListener;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 语音按钮：点击、长按录音
 * Tap: onClick. Long press: onLongClick, then (unless recording is not needed) the phone mic is
 * recorded as PCM into a file until release, which gives onRecordEnd(path). Without recording,
 * release gives onLongClickFinish.
 */
public class RecordImageButton extends AppCompatImageButton {
    private static final String TAG = "RecordImageButton";
    /**
     * One fixed name, and FileOutputStream truncates it, so each recording overwrites the one
     * before.
     */
    private static final String RECORD_FILE = "phone_record.pcm";
    /**
     * Recordings shorter than this are refused; a recording stops growing at the maximum.
     */
    private static final int MIN_RECORD_MS = 1000;
    /**
     * RecordThread turns this into a byte cap, and reads stop there even while the button is still
     * held.
     */
    private static final int MAX_RECORD_MS = 60 * 1000;

    private static final int ERROR_NOT_INITIALIZED = 5208;
    private static final int ERROR_OCCUPIED = 5256;
    private static final int ERROR_TOO_SHORT = 5209;
    private static final int ERROR_SAVE_FAILED = 5210;

    private RecordButtonListener mRecordButtonListener;
    private boolean notNeedRecord = false;
    /**
     * True from a long press until its release; pressNeedsRecord keeps the mode it started in.
     */
    private boolean isLongPress = false;
    private boolean pressNeedsRecord = false;
    /**
     * The audio-source probe in progress, if any; answers of an older probe are ignored.
     */
    private IDataListener<Integer> mSourceCheck;
    private RecordThread mRecordThread;
    /**
     * Probe answers and the thread's end are posted here, so all state changes happen on the main
     * thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public RecordImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The View only calls performLongClick on a held press when long-clicking is enabled.
        setLongClickable(true);
    }

    public void setRecordButtonListener(RecordButtonListener recordButtonListener) {
        mRecordButtonListener = recordButtonListener;
    }

    public void setNotNeedRecord(boolean notNeedRecord) {
        this.notNeedRecord = notNeedRecord;
    }

    public boolean isNotNeedRecord() {
        return notNeedRecord;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (mRecordButtonListener != null) {
            mRecordButtonListener.onClick();
        }
        return true;
    }

    @Override
    public boolean performLongClick() {
        isLongPress = true;
        pressNeedsRecord = !notNeedRecord;
        if (mRecordButtonListener != null) {
            mRecordButtonListener.onLongClick();
        }
        if (pressNeedsRecord) {
            checkSourceAndRecord();
        }
        // Handled: the release that follows is not a click.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = super.onTouchEvent(event);
        int action = event.getActionMasked();
        // CANCEL counts as a release, so a gesture taken by a parent still ends the recording.
        // isLongPress is cleared first, so a later UP of the same gesture does nothing more.
        if (isLongPress && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            isLongPress = false;
            if (pressNeedsRecord) {
                finishRecording();
            } else if (mRecordButtonListener != null) {
                mRecordButtonListener.onLongClickFinish();
            }
        }
        return ret;
    }

    /**
     * Stops a recording (or a pending start) without reporting it.
     */
    public void stopRecording() {
        // A probe answer still queued on mHandler then fails its identity check and is dropped.
        mSourceCheck = null;
        if (mRecordThread != null) {
            // The worker still leaves its loop, closes the file and frees the recorder.
            mRecordThread.running = false;
            mRecordThread = null;
        }
    }

    /**
     * CheckAudioSource tells which input source delivers sound; recording starts with it.
     */
    private void checkSourceAndRecord() {
        IDataListener<Integer> check = new IDataListener<Integer>() {
            @Override
            public void onSuccess(final Integer audioSource) {
                // Kept because this inside the Runnable would be the Runnable, not this listener.
                final IDataListener<Integer> self = this;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // mSourceCheck is nulled by stopRecording, by an early release in
                        // finishRecording or by a newer probe, so a stale answer starts nothing.
                        if (mSourceCheck != self) return;
                        mSourceCheck = null;
                        startRecording(audioSource);
                    }
                });
            }

            @Override
            public void onError(final int code, final String msg) {
                final IDataListener<Integer> self = this;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mSourceCheck != self) return;
                        mSourceCheck = null;
                        notifyError(code, msg);
                    }
                });
            }
        };
        mSourceCheck = check;
        new CheckAudioSource(check).start();
    }

    private void startRecording(int audioSource) {
        AudioConfig config = new AudioConfig();
        // getMinBufferSize returns a negative error code for an unsupported configuration, hence
        // the bufferSize > 0 check.
        int bufferSize = AudioRecord.getMinBufferSize(config.getAudioSampleRate(),
                config.getChannelConfig(), config.getAudioFormat());
        AudioRecord audioRecord = null;
        if (bufferSize > 0) {
            // The recorder gets twice the minimum as its internal buffer, while each read still
            // asks for bufferSize bytes.
            audioRecord = new AudioRecord(audioSource, config.getAudioSampleRate(),
                    config.getChannelConfig(), config.getAudioFormat(), bufferSize * 2);
        }
        // A recorder that failed to set up reports a state other than STATE_INITIALIZED; it is
        // released before the error is reported.
        if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            if (audioRecord != null) audioRecord.release();
            notifyError(ERROR_NOT_INITIALIZED, "录音机未初始化");
            return;
        }
        try {
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            audioRecord.release();
            notifyError(ERROR_OCCUPIED, "录音机被占用");
            return;
        }
        // Bytes per second of the PCM stream: any non-mono config counts as two channels and any
        // non-16-bit format as one byte. For example, 16000 Hz mono 16-bit gives 16000 * 1 * 2 =
        // 32000.
        int bytesPerSecond = config.getAudioSampleRate()
                * (config.getChannelConfig() == AudioFormat.CHANNEL_IN_MONO ? 1 : 2)
                * (config.getAudioFormat() == AudioFormat.ENCODING_PCM_16BIT ? 2 : 1);
        String path = FileUtil.splicingFilePath(getContext().getPackageName(), "audio", null, null)
                + "/" + RECORD_FILE;
        // mRecordThread is set before onRecordStart, so any release from that point on reaches
        // this thread.
        mRecordThread = new RecordThread(audioRecord, path, bufferSize, bytesPerSecond);
        mRecordThread.start();
        Logcat.i(TAG, "record start : " + path + ", source : " + audioSource);
        if (mRecordButtonListener != null) {
            mRecordButtonListener.onRecordStart();
        }
    }

    /**
     * Release of a recording long press.
     */
    private void finishRecording() {
        if (mSourceCheck != null) {
            // Released before recording could start.
            mSourceCheck = null;
            notifyError(ERROR_TOO_SHORT, "录音时间太短");
        } else if (mRecordThread != null) {
            // released is set before report because report needs both flags. If the thread has
            // already posted its end (the cap was reached while the button was held), the result
            // goes out now; otherwise the thread's posted Runnable calls report later.
            mRecordThread.released = true;
            mRecordThread.running = false;
            report(mRecordThread);
        }
    }

    /**
     * Reports the recording once both the button is released and the file is closed.
     */
    private void report(RecordThread thread) {
        // A thread stopped by stopRecording is no longer current and is not reported.
        if (thread != mRecordThread || !thread.released || !thread.finished) return;
        mRecordThread = null;
        // Failure is checked first, so a partly written file is never reported as a recording.
        if (thread.failed) {
            notifyError(ERROR_SAVE_FAILED, "录音失败");
        } else if (thread.total < (long) thread.bytesPerSecond * MIN_RECORD_MS / 1000) {
            notifyError(ERROR_TOO_SHORT, "录音时间太短");
        } else if (mRecordButtonListener != null) {
            mRecordButtonListener.onRecordEnd(thread.path);
        }
    }

    private void notifyError(int code, String msg) {
        Logcat.e(TAG, "record error : " + code + ", " + msg);
        if (mRecordButtonListener != null) {
            mRecordButtonListener.onRecordError(code, msg);
        }
    }

    /**
     * Reads the recorder into the file until it is stopped or the maximum length is reached.
     * running and released are set on the main thread; finished, failed and total are read
     * there after the thread has posted its end.
     */
    private class RecordThread extends Thread {
        private final AudioRecord audioRecord;
        private final String path;
        private final int bufferSize;
        private final int bytesPerSecond;
        /**
         * volatile because the main thread writes running and the worker's loop reads it; the
         * other fields are touched only on the main thread.
         */
        private volatile boolean running = true;
        private boolean released = false;
        private boolean finished = false;
        private boolean failed = false;
        private long total = 0;

        RecordThread(AudioRecord audioRecord, String path, int bufferSize, int bytesPerSecond) {
            this.audioRecord = audioRecord;
            this.path = path;
            this.bufferSize = bufferSize;
            this.bytesPerSecond = bytesPerSecond;
        }

        @Override
        public void run() {
            // At 32000 bytes per second this is 32000 * 60000 / 1000 = 1,920,000 bytes, and the
            // long avoids overflow.
            long maxBytes = (long) bytesPerSecond * MAX_RECORD_MS / 1000;
            long count = 0;
            boolean error = false;
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(path);
                byte[] buffer = new byte[bufferSize];
                // Checked before each read, so the file may pass maxBytes by less than one buffer.
                while (running && count < maxBytes) {
                    int read = audioRecord.read(buffer, 0, buffer.length);
                    if (read < 0) {
                        error = true;
                        break;
                    }
                    out.write(buffer, 0, read);
                    count += read;
                }
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Done in finally, so the recorder is stopped and released even when the file
                // cannot be opened or written.
                audioRecord.stop();
                audioRecord.release();
            }
            final long recorded = count;
            final boolean recordFailed = error;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    total = recorded;
                    failed = recordFailed;
                    finished = true;
                    // If the button is still held, report returns early, and the later release in
                    // finishRecording reports instead.
                    report(RecordThread.this);
                }
            });
        }
    }

    public interface RecordButtonListener {
        void onClick();

        void onLongClick();

        void onLongClickFinish();

        void onRecordStart();

        void onRecordEnd(String path);

        void onRecordError(int code, String msg);
    }
}
