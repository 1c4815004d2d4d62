/*
 * Turns recognised speech into answers from the Oldtree SDK. The base class calls onAsrText, and
 * understand runs the SDK's talk call on a new thread. The answer is posted to the main looper,
 * converted by toResult and given to mAllListeners. translate follows the same path for a PCM
 * file. Both calls use the static mAnalysis created by the constructor. Failures reach listeners
 * as an error with code 2336 and the text OldTreeCode gives.
 */
package com.jieli.jl_ai_oldtree;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.tts.client.SpeechSynthesizer;
import com.jieli.ai_commonlib.BaseSpeechAiManager;
import com.jieli.jlAI.bean.AISpeechError;
import com.jieli.jlAI.bean.Instruction;
import com.jieli.jlAI.bean.JL_Album;
import com.jieli.jlAI.bean.JL_Music;
import com.jieli.jlAI.bean.SpeechAiResult;
import com.jieli.jlAI.bean.TranslateResultBean;
import com.jieli.jlAI.impl.baidu.tts.BaiduTtsActionImpl;
import com.jieli.jlAI.impl.baidu.tts.BaiduTtsConfig;
import com.jieli.jlAI.impl.ifly.IFlyConfig;
import com.jieli.jlAI.interfaces.Config;
import com.jieli.jl_ai_oldtree.util.ImplUtil;
import com.jieli.jl_ai_oldtree.util.OldTreeCode;
import com.oldtree.talk.Analysis;
import com.oldtree.talk.AnalysisResult;
import com.oldtree.talk.TalkResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Oldtree platform: recognition and synthesis as in BaseSpeechAiManager, understanding and
 * translation by the Oldtree SDK, set up with the device licence as its key.
 */
public class SpeechAiManager extends BaseSpeechAiManager {
    /**
     * Sent only after mAnalysis is assigned, so a receiver can use the analyser.
     */
    private static final String ACTION_INIT_FINISH = "com.jieli.aimate.ai_speech_init_finish";
    /**
     * Passed as 5 * 1000, together with RETRIES, to every talk and translate call of the SDK.
     */
    private static final int TIMEOUT = 5 * 1000;
    private static final int RETRIES = 3;
    /** Translation result code. */
    private static final int CODE_TRANSLATE = 2335;
    /** Code 2336: the error message is spoken as it is. */
    private static final int CODE_SPEAK_ERROR = 2336;
    /**
     * Indexed by setTtsPerson's argument for iFlytek voices, so person must be 0 to 3 there; for
     * example 2 selects nannan.
     */
    private static final String[] VOICE_NAMES = {"vixy", "vixf", "nannan", "xiaoxin"};
    /** Player commands of the SDK's answer and their instruction codes. */
    private static final Map<String, Integer> COMMANDS = new HashMap<>();

    static {
        // Keys must match the SDK's command text exactly; a null command is simply not found,
        // since a HashMap lookup accepts a null key.
        COMMANDS.put("play", 0);
        COMMANDS.put("stop", 1);
        COMMANDS.put("pause", 4);
        COMMANDS.put("prev", 5);
        COMMANDS.put("next", 6);
        COMMANDS.put("volume_up", 19);
        COMMANDS.put("volume_down", 20);
    }

    /**
     * Static, so creating a second manager replaces the analyser for every user of this field.
     */
    public static Analysis mAnalysis;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public SpeechAiManager(Context context, String key, SpeechAiFactory factory) {
        super(factory);
        mAnalysis = new Analysis(key);
        context.sendBroadcast(new Intent(ACTION_INIT_FINISH));
    }

    /** A recognised sentence is understood by the SDK. */
    @Override
    protected void onAsrText(String text) {
        // Each sentence starts its own thread, so answers to quickly repeated sentences can arrive
        // out of order.
        understand(text);
    }

    /**
     * The synthesizer's voice: Baidu speaker number, or the index of the iFlytek voice.
     */
    public void setTtsPerson(int person) {
        Config config;
        // The synthesizer's class picks the parameter format: Baidu takes the speaker number as a
        // string, and any other synthesizer gets an iFlytek voice name.
        if (mTtsAction instanceof BaiduTtsActionImpl) {
            config = BaiduTtsConfig.createDefaultConfig();
            config.setParam(SpeechSynthesizer.PARAM_SPEAKER, String.valueOf(person));
        } else {
            config = IFlyConfig.createDefaultConfig();
            config.setParam("voice_name", VOICE_NAMES[person]);
        }
        // A fresh default config is built on every call, so only the voice is set on top of the
        // defaults.
        mTtsAction.setParams(config);
    }

    /**
     * Translates the speech in a 16 kHz 16-bit mono PCM file; the result (code 2335) carries the URL
     * of the translated speech.
     */
    public void translate(final String pcmPath, final String fromLan, final String toLan) {
        // The SDK call returns its result directly, so it runs off the main thread; posting the
        // result back keeps listener calls on the main looper.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String targetUrl = mAnalysis.translate(pcmPath, fromLan, toLan, TIMEOUT, RETRIES);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null URL marks failure and becomes error 60984, spoken as the
                        // translation-failure text.
                        if (targetUrl == null) {
                            onError(OldTreeCode.ERROR_TRANSLATE);
                            return;
                        }
                        TranslateResultBean bean = new TranslateResultBean();
                        bean.setTargetUrl(targetUrl);
                        SpeechAiResult result = new SpeechAiResult();
                        result.setResult(1);
                        result.setCode(CODE_TRANSLATE);
                        result.setObject(bean);
                        mAllListeners.onSpeechAiResult(result);
                    }
                });
            }
        }, "OldtreeTranslate").start();
    }

    private void understand(final String text) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final TalkResult talk = mAnalysis.talk(text, TIMEOUT, RETRIES);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null answer becomes error 60983, spoken through code 2336.
                        if (talk == null) {
                            onError(OldTreeCode.ERROR_NLP);
                        } else {
                            mAllListeners.onSpeechAiResult(toResult(talk));
                        }
                    }
                });
            }
        }, "OldtreeTalk").start();
    }

    /**
     * Songs become an album (tracks without a URL are looked up later by the handler), player
     * commands an instruction; any other answer is text only.
     */
    private SpeechAiResult toResult(TalkResult talk) {
        SpeechAiResult result = new SpeechAiResult();
        result.setResult(1);
        String text = talk.getAnswer();
        Instruction instruction = null;
        AnalysisResult[] songs = talk.getSongs();
        if (songs != null && songs.length > 0) {
            JL_Album album = new JL_Album();
            for (AnalysisResult song : songs) {
                JL_Music music = new JL_Music();
                // An ID of digits only becomes the music ID, for example "10086" gives 10086; any
                // other ID, empty included, falls back to the song result object's hash code.
                if (!TextUtils.isEmpty(song.getSongId()) && TextUtils.isDigitsOnly(song.getSongId())) {
                    music.setId(Long.valueOf(song.getSongId()));
                } else {
                    music.setId(song.hashCode());
                }
                music.setTitle(song.getSongName());
                music.setArtist(song.getSongAuthor());
                music.setCoverUrl(ImplUtil.getCoverUrl(song));
                music.setUrl(song.getSongUrl());
                music.setDuration(song.getSongTimeLen());
                album.getMusicList().add(music);
            }
            result.setObject(album);
            instruction = new Instruction();
            // Code 26 goes with every album result; songs take precedence, so any command in the
            // same answer is ignored.
            instruction.setCode(26);
        } else if (COMMANDS.containsKey(talk.getCommand())) {
            instruction = new Instruction();
            instruction.setCode(COMMANDS.get(talk.getCommand()));
        }
        // The handler runs an instruction only after its text was spoken.
        if (instruction != null && TextUtils.isEmpty(text)) {
            // Example: command next with an empty answer gives code 6 and this fixed short reply
            // as its message.
            text = "好的";
        }
        result.setMessage(text);
        result.setInstruction(instruction);
        return result;
    }

    private void onError(int code) {
        // Every failure here is reported as an ASR finish error with code 2336, carrying the
        // message text from OldTreeCode rather than the raw number.
        mAllListeners.onAsrFinishError(new AISpeechError(CODE_SPEAK_ERROR, OldTreeCode.translateCode(code)));
    }
}
