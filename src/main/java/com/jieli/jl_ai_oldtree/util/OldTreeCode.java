/*
 * Maps the three error codes defined here to Chinese messages for speaking.
 */
package com.jieli.jl_ai_oldtree.util;

/**
 * Text of the Oldtree error codes.
 */
public class OldTreeCode {
    public static final int ERROR_SONG_INFO = 60982;
    public static final int ERROR_NLP = 60983;
    public static final int ERROR_TRANSLATE = 60984;

    public static String translateCode(int code) {
        switch (code) {
            case ERROR_SONG_INFO:
                return "获取歌曲信息失败";
            case ERROR_NLP:
                return "语义理解失败";
            case ERROR_TRANSLATE:
                return "翻译失败";
            // Any other code gets a generic message with the number appended, for example 7 gives
            // the prefix followed by 7.
            default:
                return "未知错误:" + code;
        }
    }
}
