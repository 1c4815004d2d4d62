// Stand-in for the album bean of the Jieli speech-AI SDK (com.jieli.jlAI), which no registry serves:
// an album result; its tracks are added to the list that getMusicList returns.
package com.jieli.jlAI.bean;

import java.util.ArrayList;

public class JL_Album {
    private final ArrayList<JL_Music> musicList = new ArrayList<>();

    public ArrayList<JL_Music> getMusicList() {
        return musicList;
    }
}
