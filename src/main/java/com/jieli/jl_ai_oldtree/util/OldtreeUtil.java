package com.jieli.jl_ai_oldtree.util;

import android.text.TextUtils;

import com.jieli.jlAI.bean.JL_Album;
import com.jieli.jlAI.bean.JL_Music;

public class OldtreeUtil {

    /**
     * True when any track of the album has no URL yet.
     */
    public static boolean albumHasEmptyUrl(JL_Album album) {
        for (JL_Music music : album.getMusicList()) {
            if (TextUtils.isEmpty(music.getUrl())) {
                return true;
            }
        }
        return false;
    }
}
