package com.jieli.jl_ai_oldtree.util;

import android.text.TextUtils;

import com.oldtree.talk.AnalysisResult;

public class ImplUtil {

    /**
     * The cover of a song result, or null when it has none.
     */
    public static String getCoverUrl(AnalysisResult result) {
        String coverUrl = result.getCoverUrl();
        return TextUtils.isEmpty(coverUrl) ? null : coverUrl;
    }
}
