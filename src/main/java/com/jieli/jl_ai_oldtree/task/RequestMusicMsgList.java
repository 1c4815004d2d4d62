/*
 * Fetches playable details for a list of songs on its own thread and reports them to a listener.
 * run checks the analysis object captured at construction and the input list. getOldTreeSongInfo
 * then sends all song ids in one playSong call and turns each usable result into a new JL_Music.
 * Each finished run ends in one onError or onSuccess call when a listener is set. stopRun only
 * sets a flag, which is read after playSong returns.
 */
package com.jieli.jl_ai_oldtree.task;

import android.text.TextUtils;

import com.jieli.jlAI.bean.JL_Music;
import com.jieli.jlAI.interfaces.IDataListener;
import com.jieli.jlAI.util.Debug;
import com.jieli.jl_ai_oldtree.SpeechAiManager;
import com.jieli.jl_ai_oldtree.util.ImplUtil;
import com.jieli.jl_ai_oldtree.util.OldTreeCode;
import com.oldtree.talk.Analysis;
import com.oldtree.talk.AnalysisResult;

import java.util.ArrayList;
import java.util.List;

public class RequestMusicMsgList extends Thread {
    private String tag = getClass().getSimpleName();
    private List<JL_Music> musicList;
    private volatile boolean isStop;
    /**
     * Read when the object is built, so a later change to SpeechAiManager.mAnalysis does not reach
     * this thread.
     */
    private Analysis mAnalysis = SpeechAiManager.mAnalysis;
    private IDataListener<List<JL_Music>> mMusicIDataListener;
    public RequestMusicMsgList(List<JL_Music> musicList,IDataListener<List<JL_Music>>listener){
        this.musicList=musicList;
        mMusicIDataListener=listener;
    }

    @Override
    public synchronized void start() {
        // Cleared here so a stopRun made before start does not cancel the new run.
        isStop = false;
        super.start();
    }

    @Override
    public void run() {
        // A null analysis, a null list or an empty list all fail fast with ERROR_SONG_INFO and
        // make no request.
        if (null == mAnalysis||null==musicList||musicList.size()<=0) {
            if (mMusicIDataListener != null) {
                mMusicIDataListener.onError(
                        OldTreeCode.ERROR_SONG_INFO,
                        OldTreeCode.translateCode(OldTreeCode.ERROR_SONG_INFO)
                );
            }
            return;
        }
        getOldTreeSongInfo(musicList);
    }

    public synchronized void stopRun() {
        isStop = true;
    }

    private void getOldTreeSongInfo(List<JL_Music>musicList) {
        Debug.i(tag, "------------------------------getOldTreeSongInfo--------------------------" + " music : " + musicList.size());
        if (mAnalysis != null) {
            if (musicList == null || musicList.size() <= 0) {
                return;
            }
            String[] ids=new String[musicList.size()];
            for (int i=0;i<ids.length;i++){
                ids[i]=musicList.get(i).getId();
            }
            // Blocks until the batch call returns; a stop requested meanwhile is honoured only
            // afterwards, by discarding the results as an error.
            AnalysisResult[] results = mAnalysis.playSong(ids, 5 * 1000, 3);
            if (null == results || results.length < 1 || isStop) {
                if (mMusicIDataListener != null) {
                    mMusicIDataListener.onError(OldTreeCode.ERROR_SONG_INFO,
                            OldTreeCode.translateCode(OldTreeCode.ERROR_SONG_INFO));
                }
                return;
            }
            List<JL_Music>mJL_Musics=new ArrayList<>();
            for (AnalysisResult result : results) {
                if (result == null) continue;
                // Results without a song URL cannot be played and are dropped, so the output may
                // be shorter than the input.
                if(TextUtils.isEmpty(result.getSongUrl())){
                    continue;
                }
                JL_Music music = new JL_Music();
                // A purely numeric song id such as "12345" becomes the long 12345; any other id,
                // or none, falls back to the result's hashCode.
                if (!TextUtils.isEmpty(result.getSongId()) && TextUtils.isDigitsOnly(result.getSongId())) {
                    music.setId(Long.valueOf(result.getSongId()));
                } else {
                    music.setId(result.hashCode());
                }
                music.setArtist(result.getSongAuthor());// 歌手
                music.setCoverUrl(ImplUtil.getCoverUrl(result));// 封面
                music.setTitle(result.getSongName());// 名称
                music.setUrl(result.getSongUrl());// url
                music.setDuration(result.getSongTimeLen());//时间
                Debug.i(tag, "request music info:" + music.toString());
                mJL_Musics.add(music);
            }
            // When every result was dropped the listener gets an error, not an empty list.
            if(null!=mMusicIDataListener&&mJL_Musics.size()<1){
                mMusicIDataListener.onError(OldTreeCode.ERROR_SONG_INFO,
                        OldTreeCode.translateCode(OldTreeCode.ERROR_SONG_INFO));
            }else{
                if(mMusicIDataListener!=null){
                    mMusicIDataListener.onSuccess(mJL_Musics);
                }
            }
        }
    }

}
