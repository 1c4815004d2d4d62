/*
 * Routes speech-AI events for one SpeechAiManager. Wake-ups play a raw reply clip, and recognition
 * input goes either to the manager's translate call or to the base handler. Translation results
 * are voiced and stored, and album results are loaded into the shared music player. When an album
 * has tracks with empty URLs, a RequestMusicMsgList fetch runs; its result replaces the player's
 * list and adds a chat record. The fetch is held in mRequestMusicMsgList, and any earlier one is
 * stopped through stopRun before a new one starts.
 */
package com.jieli.jl_aimate;

import android.text.TextUtils;
import android.util.Log;

import com.jieli.ai_commonlib.BaseSpeechAiHandler;
import com.jieli.ai_commonlib.R;
import com.jieli.ai_commonlib.bean.SpeechRecord;
import com.jieli.ai_commonlib.communicaion.InputInfo;
import com.jieli.ai_commonlib.utils.AsrQueue;
import com.jieli.ai_commonlib.utils.CommonlibUtil;
import com.jieli.ai_commonlib.utils.RecordUtil;
import com.jieli.ai_commonlib.utils.TranslateRecoder;
import com.jieli.ai_commonlib.utils.TranslateUtil;
import com.jieli.audio.media_player.Music;
import com.jieli.component.Logcat;
import com.jieli.component.audio.PlayAudio;
import com.jieli.component.audio.PlayAudioListener;
import com.jieli.component.audio.ShortAudioPlayer;
import com.jieli.component.utils.SystemUtil;
import com.jieli.jlAI.bean.JL_Album;
import com.jieli.jlAI.bean.JL_Music;
import com.jieli.jlAI.bean.SpeechAiResult;
import com.jieli.jlAI.bean.TranslateResultBean;
import com.jieli.jlAI.interfaces.IDataListener;
import com.jieli.jlAI.interfaces.ISpeechAiFunc;
import com.jieli.jlAI.util.Debug;
import com.jieli.jl_ai_oldtree.SpeechAiManager;
import com.jieli.jl_ai_oldtree.task.RequestMusicMsgList;
import com.jieli.jl_ai_oldtree.util.OldtreeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * AI语音处理事务
 */
public class OldtreeSpeechAiHandler extends BaseSpeechAiHandler {
    private static String TAG = "SpeechAiHandler";
    /**
     * Pending track-detail request, or null when none is running. It is cleared on both success
     * and error, and replaced whenever a new album with empty URLs arrives.
     */
    private RequestMusicMsgList mRequestMusicMsgList;
    private SpeechAiManager mSpeechAiManager;
    /**
     * Reply clip that is playing, or null. It is marked volatile, so if a listener callback clears
     * it on another thread, the next check in playWakeUp sees the null.
     */
    private volatile PlayAudio mPlayAudio;
    private MainApplication mApplication;


    public OldtreeSpeechAiHandler() {
        // Uses the manager held by MainApplication as the speech function, so the application must
        // already be created.
        this(MainApplication.getApplication().getSpeechAiManager());
    }

    public OldtreeSpeechAiHandler(ISpeechAiFunc func) {
        super(func, "\u5c0f\u6770");
        // The cast requires func to be a SpeechAiManager; any other ISpeechAiFunc throws
        // ClassCastException here.
        mSpeechAiManager = (SpeechAiManager) func;
        mApplication = MainApplication.getApplication();
    }

    @Override
    public void onWakeUpSuccess(String keyword) {
        playWakeUp();
    }

    /**
     * Nothing is played if the raw reply can't be read. A wake-up while the reply still plays
     * skips playback; mPlayAudio is cleared when the reply ends, so the next wake-up plays it.
     */
    private void playWakeUp() {
        byte[] wakeupReply = SystemUtil.getFromRaw(MainApplication.getApplication(), R.raw.wakeup_reply);
        if (wakeupReply != null && mPlayAudio == null) {
            mPlayAudio = new PlayAudio(wakeupReply, new PlayAudioListener() {
                @Override
                public void playAudioStart() {
                }

                @Override
                public void playAudioError(int errorCode, String errorMessage) {
                    mPlayAudio = null;
                }

                @Override
                public void playAudioComplete() {
                    mPlayAudio = null;
                }
            });
            mPlayAudio.start();
        }
    }

    @Override
    public void changeAsrStatus(int status) {
        Logcat.w(TAG, "-changeAsrStatus- status : " + status);
        // Status 2 is consumed here: it sets the TTS person to 0 and never reaches the base
        // handler. Every other status goes to the base.
        if (status == 2) {
            mSpeechAiManager.setTtsPerson(0);
        } else {
            super.changeAsrStatus(status);
        }
    }

    @Override
    protected void onAsrStart(InputInfo inputInfo) {
        // Translation mode uses the languages set in TranslateUtil. The file path is queued in
        // AsrQueue before the translate request, and the base recognition path is skipped.
        if (TranslateUtil.isEnableTranslate()) {
            Logcat.i(TAG, "oldtree translate:" + TranslateUtil.getInputLan() + "\t" + TranslateUtil.getOutputLan());
            AsrQueue.getInstance().put(inputInfo.getFilePath());
            mSpeechAiManager.translate(inputInfo.getFilePath(),
                    TranslateUtil.getInputLan(), TranslateUtil.getOutputLan());
        } else if (TranslateUtil.isEnableTranslate() | (inputInfo.getInputWay() == 1 && inputInfo.getFunCode() == 4)) {
            AsrQueue.getInstance().put(inputInfo.getFilePath());
            mSpeechAiManager.translate(inputInfo.getFilePath(),
                    convertCodeToLanTag(inputInfo.getExtendOne()), convertCodeToLanTag(inputInfo.getExtendTwo()));
        } else {
            super.onAsrStart(inputInfo);
        }
    }

    @Override
    public void onSpeechAiResult(SpeechAiResult result) {
        super.onSpeechAiResult(result);
        // The base handler sees every result first. Code 2335 then casts the object to
        // TranslateResultBean, plays its target URL through the short-audio player and stores the
        // bean in TranslateRecoder.
        if (result.getCode() == 2335) {
            TranslateResultBean bean = (TranslateResultBean) result.getObject();
            ShortAudioPlayer.getInstance().play(bean.getTargetUrl());
            TranslateRecoder.getInstance().setTranslateResultBean(bean);
        }
    }

    /**
     * Consumes only album results that hold tracks and returns true for them. Anything else,
     * an empty album too, is left to the base handler.
     */
    @Override
    protected boolean handlerMusicResult(SpeechAiResult result) {
        Logcat.e(TAG, "handlerMusicResult-- >");
        if (result.getObject() != null && result.getObject() instanceof JL_Album) {
            JL_Album album = (JL_Album) result.getObject();
            ArrayList<JL_Music> jlMusicArrayList = album.getMusicList();
            List<Music> musicList = CommonlibUtil.convertJl_musicToMusic(jlMusicArrayList);
            if (musicList.isEmpty()) {
                return super.handlerMusicResult(result);
            }
            mJL_MusicPlayer.setData(musicList);
            // Playback starts at the index given by getIndexOfFirstNotEmptyUrl, and that same
            // track is marked selected.
            int startPlay = CommonlibUtil.getIndexOfFirstNotEmptyUrl(musicList);
            mJL_MusicPlayer.play(startPlay);
            musicList.get(startPlay).setSelected(true);
            // When every URL is present, a record of type 2 without a logo is added, but only if
            // the first track has a non-empty title. When any URL is empty, the record waits for
            // the fetch below.
            if (!OldtreeUtil.albumHasEmptyUrl(album)) {
                if (musicList.size() > 0 && !TextUtils.isEmpty(musicList.get(0).getTitle())) {
                    SpeechRecord speechRecord = new SpeechRecord();
                    speechRecord.setMusicList(musicList);
                    speechRecord.setType(2);
                    speechRecord.setShowLogo(false);
                    RecordUtil.getInstance().addRecord(speechRecord);
                }
            } else {
                // An earlier fetch is stopped and dropped before the new one is created, so the
                // field only refers to the latest album's request.
                if (mRequestMusicMsgList != null) {
                    mRequestMusicMsgList.stopRun();
                    mRequestMusicMsgList = null;
                }
                mRequestMusicMsgList = new RequestMusicMsgList(jlMusicArrayList, new IDataListener<List<JL_Music>>() {
                    @Override
                    public void onSuccess(List<JL_Music> jl_musicArrayList) {
                        Debug.w("zzc", "onSuccess");
                        for (JL_Music music : jl_musicArrayList) {
                            Log.e(TAG, "------------------------------RequestMusicMsgList-------------------------- JL_Music : " + music.toString());
                        }
                        List<Music> musicList = CommonlibUtil.convertJl_musicToMusic(jl_musicArrayList);
                        for (Music music : musicList) {
                            Log.e(TAG, "------------------------------RequestMusicMsgList-------------------------- Music : " + music.toString());
                        }
                        mJL_MusicPlayer.setData(musicList);
                        SpeechRecord speechRecord = new SpeechRecord();
                        speechRecord.setMusicList(musicList);
                        speechRecord.setType(2);
                        speechRecord.setShowLogo(false);
                        RecordUtil.getInstance().addRecord(speechRecord);
                        mRequestMusicMsgList = null;
                    }

                    @Override
                    public void onError(int code, String message) {
                        Debug.w("zzc", "code : " + code + " ,message : " + message);
                        mRequestMusicMsgList = null;
                    }
                });
                mRequestMusicMsgList.start();
            }
            return true;
        }
        return super.handlerMusicResult(result);
    }

    /**
     * Maps a language code to its tag by array index, and out-of-range codes fall back to zh. For
     * example, 2 gives jp, while 9 or -1 give zh.
     */
    private String convertCodeToLanTag(int code) {
        String[] langType = {"zh", "en", "jp", "kor", "spa", "ru", "de", "cht", "fra"};
        if (code >= 0 && code < langType.length) {
            return langType[code];
        } else return langType[0];
    }

}
