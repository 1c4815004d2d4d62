/*
 * Collects speex audio bytes in memory on a worker thread, writes them to a .spx file once
 * recording stops, and has a SpeexManager decode that file to PCM before a listener is handed the
 * result for speech recognition. Callers start a worker, feed bytes through saveFile, then either
 * stop it to keep and decode the data or cancel it to discard it. The worker posts its decode
 * request back through a Handler, so the decode is started, and the listener is called, on the
 * looper thread that built this object. The decoder's state callback clears isDecoding and posts
 * either the start-recognition message with the decoded path or an error message. release frees
 * the decoder and drops queued messages but leaves any running worker alone.
 */
package com.jieli.ai_commonlib;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.jieli.component.Logcat;
import com.jieli.component.utils.FileUtil;
import com.jieli.jlspeex.SpeexManager;
import com.jieli.jlspeex.interfaces.OnSpeexListener;
import com.jieli.jlspeex.utils.SpeexState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

public class SpeexHandler {

    /**
     * Message codes for the handler below: a decode request carrying both paths in a Bundle, a
     * start-recognition request carrying the decoded path as msg.obj, and an error with no
     * payload.
     */
    private static final int MSG_DECODE_FILE = 0x1A08;
    private static final int MSG_START_ASR = 0x1A09;
    private static final int MSG_HANDLER_ERROR = 0x1A0A;
    /**
     * File names that the constructor places in the app's audio directory, one for the recorded
     * speex data and one for the decoded PCM.
     */
    private static final String SPEEX_DATA = "jl_speex.spx";
    private static final String PCM_DATA = "jl_ai_data.pcm";
    private static final int DELAY_TIME = 500;

    private String TAG = "SpeexHandler";

    private OnSeexHandlerListener mOnSeexHandlerListener;

    private String outSpeexPath;
    private String outFilePath;

    private SaveFile mSaveFile;

    private SpeexManager mSpeexManager;

    private volatile boolean isDecoding;

    /**
     * Built without a Looper argument, so it is bound to the Looper of the thread that constructs
     * SpeexHandler; that thread must have one, and every case below runs there.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg != null) {
                switch (msg.what) {
                    case MSG_DECODE_FILE:
                        Bundle bundle = msg.getData();
                        if (bundle != null) {
                            String outFile = bundle.getString("out_file");
                            String inFile = bundle.getString("in_file");
                            // A decode request that arrives while one is running is dropped, not
                            // queued. isDecoding is cleared only when the decoder reports state 2.
                            // After release the manager is gone, and a stopped worker's late
                            // request is dropped.
                            if (mSpeexManager != null && !isDecoding && !TextUtils.isEmpty(inFile) && !TextUtils.isEmpty(outFile)) {
                                Logcat.i("zzc", " decodeFile start --> ");
                                mSpeexManager.decodeFile(inFile, outFile);
                                isDecoding = true;
                            }
                        }
                        break;
                    case MSG_HANDLER_ERROR:
                        if (mOnSeexHandlerListener != null)
                            mOnSeexHandlerListener.onAsrError();
                        break;

                    case MSG_START_ASR:
                        String path = (String) msg.obj;
                        // A reported path whose file does not exist is ignored without any error
                        // callback.
                        if (FileUtil.checkFileExist(path) && mOnSeexHandlerListener != null) {
                            mOnSeexHandlerListener.onAsrStart(path);
                        }
                        break;
                }
            }
            return false;
        }
    });

    /**
     * The onSpeexListener field is already set when it is registered here, because field
     * initializers run before the constructor body even though it is declared further down.
     */
    public SpeexHandler(Context context) {
        Context appContext = context.getApplicationContext();
        outSpeexPath = FileUtil.splicingFilePath(appContext.getPackageName(),
                "audio", null, null) + "/" + SPEEX_DATA;
        outFilePath = FileUtil.splicingFilePath(appContext.getPackageName(),
                "audio", null, null) + "/" + PCM_DATA;
        mSpeexManager = new SpeexManager();
        mSpeexManager.registerOnSpeexListener(onSpeexListener);
    }

    public void startFileThread() {
        startFileThread(outSpeexPath, outFilePath);
    }


    /**
     * True from a worker's start until stopSaveFile or cancelSaveFile drops it, since both clear
     * the reference.
     */
    public boolean isSaveFile() {
        return mSaveFile != null && mSaveFile.isSaving;
    }

    /**
     * A new worker replaces the current one only when there is none, it has stopped, or it was
     * cancelled; a call while a worker is still recording is ignored, and the paths passed are
     * then not used.
     */
    public void startFileThread(String inFile, String outFile) {
        if (mSaveFile == null || !mSaveFile.isSaving || mSaveFile.isCancel) {
            mSaveFile = new SaveFile(inFile, outFile);
            mSaveFile.start();
        }
    }

    /**
     * Discards the recording: the worker clears its queue and ends without writing, decoding or
     * reporting an error. Only a worker that is still saving is cancelled.
     */
    public void cancelSaveFile() {
        if (mSaveFile != null && mSaveFile.isSaving) {
            mSaveFile.cancelSaveFile();
            mSaveFile = null;
        }
    }

    /**
     * Ends recording and keeps it: the worker writes what it queued to the speex file and asks for
     * a decode, or reports an error if nothing was queued. The reference is dropped at once, so a
     * new worker can start while the old one is still writing.
     */
    public void stopSaveFile() {
        if (mSaveFile != null) {
            mSaveFile.stopSave();
            mSaveFile = null;
        }
    }

    /**
     * Only posts the request; the decode itself starts later on the handler's thread, and is
     * skipped there if one is already running or release was called.
     */
    public void decodeFile(String inFile, String outFile) {
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = MSG_DECODE_FILE;
            Bundle bundle = new Bundle();
            bundle.putString("in_file", inFile);
            bundle.putString("out_file", outFile);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    public String getOutSpeexPath() {
        return outSpeexPath;
    }

    public String getOutFilePath() {
        return outFilePath;
    }

    public void setOutFilePath(String outFilePath) {
        if (TextUtils.isEmpty(outFilePath)) {
            return;
        }
        // The running worker keeps the old paths, so data buffered so far is decoded to the
        // previous PCM file. A fresh worker then records for the new path, into a speex file of its
        // own, so it does not delete the file that the stopped worker writes and decodes.
        if (!outFilePath.equals(this.outFilePath)) {
            this.outFilePath = outFilePath;
            // Example: a new path /a/rec.pcm gives the speex file /a/rec.pcm.spx.
            outSpeexPath = outFilePath + ".spx";
            stopSaveFile();
            startFileThread(outSpeexPath, this.outFilePath);
        }
    }

    public void saveFile(byte[] data) {
        // Data is dropped while no worker is saving. A worker saves from its start() until it is
        // stopped or cancelled.
        if (mSaveFile != null && mSaveFile.isSaving) {
            mSaveFile.saveFile(data);
        }
    }

    /**
     * Pending messages are removed so queued results are not delivered; a running worker is not
     * stopped by this call.
     */
    public void release() {
        if (mSpeexManager != null) {
            mSpeexManager.release();
            mSpeexManager = null;
        }
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
    }

    public void setOnSeexHandlerListener(OnSeexHandlerListener mOnSeexHandlerListener) {
        this.mOnSeexHandlerListener = mOnSeexHandlerListener;
    }

    /**
     * Decoder callbacks; only file decoding is acted on, while stream and encode events are
     * ignored.
     */
    private OnSpeexListener onSpeexListener = new OnSpeexListener() {
        @Override
        public void onStream(int streamSize, byte[] data) {
        }

        @Override
        public void onEncodeFileStateChange(SpeexState state) {
        }

        @Override
        public void onDecodeFileStateChange(SpeexState state) {
            if (state == null) {
                return;
            }
            // state 2: decoding finished
            if (2 == state.getState()) {
                isDecoding = false;
                // result 1: success
                if (state.getResult() == 1) {
                    // The state's content is taken as the decoded file's path and handed to the
                    // handler thread.
                    String path = state.getContent();
                    Logcat.e(TAG, "path : " + path);
                    if (handler != null) {
                        handler.sendMessage(handler.obtainMessage(MSG_START_ASR, path));
                    }
                } else {
                    Logcat.e("zzc", "onDecodeFileStateChange : 解码失败.");
                    if (handler != null) {
                        handler.sendEmptyMessage(MSG_HANDLER_ERROR);
                    }
                }
            }
        }

        @Override
        public void onDecodeStreamStateChange(SpeexState state) {
        }
    };

    public interface OnSeexHandlerListener {
        /**
         * 语音识别回调
         *
         * @param filePath 码流文件路径
         */
        void onAsrStart(String filePath);

        /**
         * 语音识别错误
         */
        void onAsrError();
    }

    /**
     * Worker that owns one recording: bytes are queued in memory while isSaving is true and are
     * written to inPath only after the recording is stopped, then decoded to outPath.
     */
    private class SaveFile extends Thread {

        private LinkedBlockingQueue<byte[]> mQueue;

        private String inPath;
        private String outPath;

        private volatile boolean isCancel;
        private volatile boolean isSaving;
        /**
         * Total bytes queued, used after the loop to tell an empty recording from one worth
         * writing.
         */
        private long fileSize;

        public SaveFile(String inPath, String outPath) {
            this.inPath = inPath;
            this.outPath = outPath;
        }

        @Override
        public synchronized void start() {
            Logcat.i(TAG, "start save file");
            mQueue = new LinkedBlockingQueue<>();
            // Set before the thread runs, so a stop or cancel that comes before run() is kept.
            isSaving = true;
            isCancel = false;
            fileSize = 0L;
            super.start();
        }

        /**
         * Only raises the flag; run() sees it on its next check.
         */
        public synchronized void cancelSaveFile() {
            isCancel = true;
            Logcat.i(TAG, "cancel save file");
        }

        public synchronized void stopSave() {
            isSaving = false;
            Logcat.i(TAG, "stop save file");
        }

        /**
         * The queue has no capacity limit, so put does not wait; a null chunk is ignored and adds
         * nothing. Example: chunks of 320 and 200 bytes leave fileSize at 520.
         */
        public void saveFile(byte[] data) {
            if (data == null)
                return;
            boolean result = false;
            try {
                mQueue.put(data);
                result = true;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (result) {
                fileSize += data.length;
            }
        }

        @Override
        public void run() {
            // The thread was built without a Runnable, so this call does nothing.
            super.run();
            // Deleting the old speex file first means the file written later holds only this
            // recording.
            if (FileUtil.checkFileExist(inPath)) {
                FileUtil.deleteFile(new File(inPath));//删除已存在文件
            }
            // Spins on the two flags without sleeping; cancel is checked first, so it wins if both
            // are set.
            while (true) {
                if (isCancel) {
                    clearQueue();
                    break;
                }
                if (!isSaving) {
                    // An old PCM file at outPath is removed so a stale one is not taken for this
                    // decode's result.
                    if (FileUtil.checkFileExist(outPath)) {
                        FileUtil.deleteFile(new File(outPath));//删除已存在文件
                    }
                    break;
                }
            }
            Logcat.i(TAG, "save file end, file size = " + fileSize);
            // Nothing is written when no bytes were queued or the recording was cancelled, since
            // clearQueue reset fileSize to 0.
            if (fileSize > 0L) {
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(inPath);
                    // Drains the queue in arrival order into a new file that replaces any file at
                    // inPath.
                    while (!mQueue.isEmpty()) {
                        byte[] data = mQueue.poll();
                        if (data != null) {
                            fos.write(data);
                        }
                    }
                    try {
                        fos.flush();
                        fos.close();
                        decodeFile(inPath, outPath);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        if (handler != null)
                            handler.sendEmptyMessage(MSG_HANDLER_ERROR);
                    }
                } catch (FileNotFoundException e) {
                    // When the file cannot be opened, fos stays null and the error branch below
                    // runs.
                    e.printStackTrace();
                    if (fos != null) {
                        try {
                            fos.flush();
                            fos.close();
                            decodeFile(inPath, outPath);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            if (handler != null)
                                handler.sendEmptyMessage(MSG_HANDLER_ERROR);
                        }
                    } else {
                        if (handler != null)
                            handler.sendEmptyMessage(MSG_HANDLER_ERROR);
                    }

                } catch (IOException e) {
                    // A write failure still closes the stream and decodes whatever reached the
                    // file; only a failed close reports an error.
                    e.printStackTrace();
                    if (fos != null) {
                        try {
                            fos.flush();
                            fos.close();
                            decodeFile(inPath, outPath);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            if (handler != null)
                                handler.sendEmptyMessage(MSG_HANDLER_ERROR);
                        }
                    } else {
                        if (handler != null)
                            handler.sendEmptyMessage(MSG_HANDLER_ERROR);
                    }
                } catch (Throwable t) {
                    // Any other failure is handled the same way and then rethrown, ending the
                    // thread.
                    try {
                        if (fos != null) {
                            fos.flush();
                            fos.close();
                            decodeFile(inPath, outPath);
                        } else {
                            if (handler != null)
                                handler.sendEmptyMessage(MSG_HANDLER_ERROR);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (handler != null)
                            handler.sendEmptyMessage(MSG_HANDLER_ERROR);
                    }
                    throw t;
                }
            } else {
                // Reached with no bytes: a stop reports an error to the listener, while a cancel
                // ends quietly.
                if (!isCancel && !isSaving) {
                    if (handler != null)
                        handler.sendEmptyMessage(MSG_HANDLER_ERROR);
                }
            }
            // Leaves the worker empty whichever branch ran.
            clearQueue();
        }


        /**
         * Resets the byte count as well, so a cleared worker reads as having nothing to write.
         */
        private void clearQueue() {
            if (mQueue != null) {
                mQueue.clear();
            }
            fileSize = 0;
        }


    }


}
