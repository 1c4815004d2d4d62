package com.jieli.ai_commonlib.utils;

import android.text.TextUtils;
import android.view.Menu;

import com.jieli.audio.media_player.Music;
import com.jieli.component.utils.ValueUtil;
import com.jieli.jlAI.bean.JL_Music;

import java.util.ArrayList;
import java.util.List;

/**
 * Small helpers shared by the app's screens and speech handlers.
 */
public class CommonlibUtil {

    /**
     * Shows the drawer items from index start on. MainActivity's refreshNav hides the param
     * item again on every connection change, so it stays visible only after the connected
     * device's feature config has arrived.
     */
    public static void initMune(Menu menu, int start) {
        for (int i = start; i < menu.size(); i++) {
            menu.getItem(i).setVisible(true);
        }
    }

    /**
     * Network tracks from the speech AI, as player items (local = 1).
     */
    public static List<Music> convertJl_musicToMusic(List<JL_Music> jl_musics) {
        List<Music> musicList = new ArrayList<>();
        for (JL_Music jl_music : jl_musics) {
            Music music = new Music();
            music.setId(ValueUtil.stringNumToNum(jl_music.getId()));
            music.setTitle(jl_music.getTitle());
            music.setArtist(jl_music.getArtist());
            music.setAlbum(jl_music.getAlbum());
            music.setCoverUrl(jl_music.getCoverUrl());
            music.setUrl(jl_music.getUrl());
            music.setDuration(jl_music.getDuration());
            music.setLocal(1);
            musicList.add(music);
        }
        return musicList;
    }

    /**
     * Index of the first track with a URL; 0 when there is none.
     */
    public static int getIndexOfFirstNotEmptyUrl(List<Music> musicList) {
        for (int i = 0; i < musicList.size(); i++) {
            if (!TextUtils.isEmpty(musicList.get(i).getUrl())) {
                return i;
            }
        }
        return 0;
    }
}
