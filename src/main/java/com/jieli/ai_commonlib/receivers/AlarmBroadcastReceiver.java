package com.jieli.ai_commonlib.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.jieli.ai_commonlib.BaseSpeechAiHandler;
import com.jieli.component.Logcat;

/**
 * Speaks a reminder ("ai_speech_cmd_alarm_task_notify" / "com.jieli.aimate.alarm_handler").
 * Extra "text": what to say. Music is paused and the device's voice input is locked until the
 * speech ends (BaseSpeechAiHandler.onSpeechStatus unlocks it and resumes).
 */
public class AlarmBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "AlarmBroadcastReceiver";
    private static final String EXTRA_TEXT = "text";

    private final BaseSpeechAiHandler mSpeechAiHandler;
    private String name;

    public AlarmBroadcastReceiver(BaseSpeechAiHandler handler) {
        mSpeechAiHandler = handler;
    }

    /**
     * The robot's name, used in the default reminder text.
     */
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String text = intent.getStringExtra(EXTRA_TEXT);
        if (TextUtils.isEmpty(text)) {
            text = name + "提醒您，时间到了";
        }
        Logcat.i(TAG, "alarm : " + intent.getAction() + ", text : " + text);
        mSpeechAiHandler.pauseAudioPlay();
        mSpeechAiHandler.setLockDevice(true);
        mSpeechAiHandler.speakText(text, BaseSpeechAiHandler.ALARM_SPEAK_ID, 0);
    }
}
