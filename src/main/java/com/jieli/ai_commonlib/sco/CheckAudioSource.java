/*
 * Checks whether the configured recording source gives real audio and reports which source to use.
 * The constructor builds an AudioRecord from a default AudioConfig. run, on this thread, starts it
 * and reads up to 30 frames; if none of the bytes read is non-zero, it swaps between MIC and
 * VOICE_COMMUNICATION. Both success paths call stopRecord before passing the chosen source to
 * onSuccess, while failures to build or start the recorder go to onError.
 */
package com.jieli.ai_commonlib.sco;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.Build;

import com.jieli.component.Logcat;
import com.jieli.component.audio.AudioConfig;
import com.jieli.jlAI.interfaces.IDataListener;
import com.jieli.jlspeex.utils.BufChangeHex;

public class CheckAudioSource extends Thread {
    private AudioConfig config;
    private AudioRecord audioRecord;
    private int bufferSizeInBytes = 0;
    //帧大小
    private int frameSize = 0;
    //录音状态
    private boolean isRecord = false;
    private IDataListener<Integer> mIntegerIDataListener;

    /**
     * The listener is stored before createRecordManager runs, so a permission error raised while
     * building the recorder can already reach it; the recorder exists from construction, before
     * start is called.
     */
    public CheckAudioSource(IDataListener<Integer> listener){
         mIntegerIDataListener = listener;
        createRecordManager();
    }

    @Override
    public void run() {
        Logcat.e("sen:","brand="+ Build.BRAND+"\tservsion="+Build.VERSION.SDK_INT);
        // On this one brand and SDK level no sampling happens: the recorder is released and a
        // fixed value of 7 is reported as the source.
        if(Build.BRAND.equals("HONOR")&&Build.VERSION.SDK_INT==24){
            stopRecord();
            mIntegerIDataListener.onSuccess(7);
            return;
        }
        // audioRecord is null when the config was rejected or construction threw. A failure in
        // startRecording or during reading releases the recorder and reports an error.
        if (audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
            try {
                audioRecord.startRecording();
                isRecord = true;
                readAndCheckData();
            } catch (Exception e) {
                isRecord = false;
                stopRecord();
                e.printStackTrace();
                if (mIntegerIDataListener != null) {
                    mIntegerIDataListener.onError(5256, "录音机被占用");
                }
            }
        } else {
            if (mIntegerIDataListener != null) {
                mIntegerIDataListener.onError(5208, "录音机未初始化");
            }
        }
    }

    private void createRecordManager() {
        if (config == null) {
            config = new AudioConfig();
        }
        int audioBit = 8;
        if (config.getAudioFormat() == AudioFormat.ENCODING_PCM_16BIT) {
            audioBit = 16;
        }
        int audioChannel = 2;
        if (config.getChannelConfig() == AudioFormat.CHANNEL_IN_MONO) {
            audioChannel = 1;
        }
        try {
            bufferSizeInBytes = AudioRecord.getMinBufferSize(config.getAudioSampleRate(),
                    config.getChannelConfig(),
                    config.getAudioFormat());
            // For rejected parameters getMinBufferSize returns ERROR_BAD_VALUE and no recorder is
            // made, so audioRecord stays null.
            if (bufferSizeInBytes != AudioRecord.ERROR_BAD_VALUE) {
                audioRecord = new AudioRecord(config.getAudioInputWay(),
                        config.getAudioSampleRate(),
                        config.getChannelConfig(),
                        config.getAudioFormat(),
                        bufferSizeInBytes * 8);
                // The divisor is bytes per sample times channels, doubled. For example, 16-bit
                // mono gives 16*2*1/8 = 4, so a minimum buffer of 1280 bytes yields frameSize 320,
                // the length of each read buffer in readAndCheckData.
                frameSize = bufferSizeInBytes / (audioBit * 2 * audioChannel / 8);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            if (mIntegerIDataListener != null) {
                mIntegerIDataListener.onError(5207, "录音权限未获取");
            }
        }
    }

    private void readAndCheckData() {
        int readCount = 0;
        int maxReads = 30;
        int audioSource = config.getAudioInputWay();
        byte[] buffer = new byte[frameSize];
        // passed starts true and only a zero byte sets it false, so 30 reads that never return a
        // positive size leave it true and keep the configured source.
        boolean passed = true;
        readLoop:
        while (isRecord) {
            int readSize = audioRecord.read(buffer, 0, buffer.length);
            // Invalid-operation reads are retried without counting, so only real reads use up the
            // 30.
            if (AudioRecord.ERROR_INVALID_OPERATION == readSize) {
                continue;
            }
            Logcat.i("zzc", "readSize = " + readSize);
            if (readCount++ < maxReads) {
                if (readSize > 0) {
                    byte[] tempBuf = new byte[readSize];
                    System.arraycopy(buffer, 0, tempBuf, 0, tempBuf.length);
                    Logcat.i("zzc", "audio buf head : " + BufChangeHex.encodeHexStr(tempBuf));
                    for (byte data : tempBuf) {
                        if ((data & 0xFF) != 0) {
                            // Forcing readCount to maxReads makes the next read take the else
                            // branch and leave the loop with passed true.
                            readCount = maxReads;
                            passed = true;
                            continue readLoop;
                        }
                        passed = false;
                    }
                }
            } else {
                // 采样数据全为0时切换音源
                if (!passed) {
                    // MIC and VOICE_COMMUNICATION swap with each other; any other configured
                    // source becomes MIC.
                    if(audioSource == AudioSource.MIC){
                        audioSource = AudioSource.VOICE_COMMUNICATION;
                    }else{
                        audioSource = AudioSource.MIC;
                    }
                }
                break;
            }
        }
        stopRecord();
        if (mIntegerIDataListener != null) {
            mIntegerIDataListener.onSuccess(audioSource);
        }
    }

    /**
     * Clearing isRecord ends the read loop. Once audioRecord is null, further calls do nothing.
     */
    public synchronized void stopRecord() {
        if (audioRecord != null) {
            isRecord = false;
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.stop();
            }
            audioRecord.release();
            audioRecord = null;
        }
    }
}
