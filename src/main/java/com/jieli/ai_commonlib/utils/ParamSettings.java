/*
 * A singleton reads and writes each parameter straight from one private SharedPreferences file on
 * every call and keeps no copies in fields. A value saved by a setter is therefore returned by the
 * matching getter at once, because apply updates the in-memory map before it writes to disk. Every
 * call goes through ContextUtil, so the application context must be set first.
 */
package com.jieli.ai_commonlib.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-side test parameters (ParamSettingActivity), kept in SharedPreferences.
 * When isEnableAppParam() is on, the platforms and TTS voice come from here instead of the device.
 */
public class ParamSettings {
    private static final String PREF_NAME = "param_settings";
    private static final String KEY_ENABLE_APP_PARAM = "enable_app_param";
    private static final String KEY_ASR_TTS_PLATFORM = "asr_tts_platform";
    private static final String KEY_NLP_PLATFORM = "nlp_platform";
    private static final String KEY_TTS_TYPE = "tts_type";
    private static final String KEY_PLAY_STREAM = "play_stream";
    private static final String KEY_PLAY_FILE = "play_file";

    private static ParamSettings instance;

    public static synchronized ParamSettings getInstance() {
        if (instance == null) {
            instance = new ParamSettings();
        }
        return instance;
    }

    /**
     * Android caches the preferences object per file name, so calling this on every access reuses
     * one instance.
     */
    private SharedPreferences getPreferences() {
        return ContextUtil.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Off until it is switched on, so by default the device's own settings are used.
     */
    public boolean isEnableAppParam() {
        return getPreferences().getBoolean(KEY_ENABLE_APP_PARAM, false);
    }

    /**
     * apply writes to disk in the background and reports no failure; the new value can be read at
     * once.
     */
    public void setEnableAppParam(boolean enable) {
        getPreferences().edit().putBoolean(KEY_ENABLE_APP_PARAM, enable).apply();
    }

    /**
     * 0 Baidu, 1 iFly.
     */
    public int getAsrAnaTtsPlatform() {
        // Defaults to 0 when nothing has been saved.
        return getPreferences().getInt(KEY_ASR_TTS_PLATFORM, 0);
    }

    public void setAsrAnaTtsPlatform(int platform) {
        getPreferences().edit().putInt(KEY_ASR_TTS_PLATFORM, platform).apply();
    }

    /**
     * 0 Oldtree, 1 Deepbrain.
     */
    public int getNlpPlatform() {
        // Defaults to 0 when nothing has been saved.
        return getPreferences().getInt(KEY_NLP_PLATFORM, 0);
    }

    public void setNlpPlatform(int platform) {
        getPreferences().edit().putInt(KEY_NLP_PLATFORM, platform).apply();
    }

    public int getTtsType() {
        // Defaults to 0 when nothing has been saved.
        return getPreferences().getInt(KEY_TTS_TYPE, 0);
    }

    public void setTtsType(int ttsType) {
        getPreferences().edit().putInt(KEY_TTS_TYPE, ttsType).apply();
    }

    /**
     * Save the decoded voice stream to audio/stream_data.pcm.
     */
    public boolean isPlayStream() {
        // Defaults to false, so the stream is not saved unless this is switched on.
        return getPreferences().getBoolean(KEY_PLAY_STREAM, false);
    }

    public void setPlayStream(boolean playStream) {
        getPreferences().edit().putBoolean(KEY_PLAY_STREAM, playStream).apply();
    }

    /**
     * Show the row that plays the decoded voice file audio/jl_ai_data.pcm.
     */
    public boolean isPlayFile() {
        // Defaults to false, so the row stays hidden unless this is switched on.
        return getPreferences().getBoolean(KEY_PLAY_FILE, false);
    }

    public void setPlayFile(boolean playFile) {
        getPreferences().edit().putBoolean(KEY_PLAY_FILE, playFile).apply();
    }
}
