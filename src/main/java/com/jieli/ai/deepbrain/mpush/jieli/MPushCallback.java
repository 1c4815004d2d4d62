package com.jieli.ai.deepbrain.mpush.jieli;

import com.jieli.jlAI.bean.JL_Music;

import java.util.List;

/**
 * Told by MPushReceiver when the cloud pushes a play list.
 */
public class MPushCallback {

    public void onMusicPush(List<JL_Music> musics) {
    }
}
