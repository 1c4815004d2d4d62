/*
 * Holds the data for one row of the speech record list. getItemType returns the same type field,
 * so a multi-item adapter chooses the row layout from it. For song-list rows, musicList holds the
 * tracks, expand records whether the list is unfolded, and selectMusicIndex holds the chosen
 * track.
 */
package com.jieli.ai_commonlib.bean;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.jieli.audio.media_player.Music;

import java.util.List;

/**
 * One row of the speech record list. Type 0 = user, 1 = robot text, 2 = song list.
 */
public class SpeechRecord implements MultiItemEntity {
    private int type;
    private String userName;
    private String text;
    private long time;
    private boolean showLogo;
    private List<Music> musicList;
    private boolean expand;
    private int selectMusicIndex;

    /**
     * Returns the same value as getType. If type is never set it stays 0, so the row is shown as a
     * user row.
     */
    @Override
    public int getItemType() {
        return type;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean isShowLogo() {
        return showLogo;
    }

    public void setShowLogo(boolean showLogo) {
        this.showLogo = showLogo;
    }

    public List<Music> getMusicList() {
        return musicList;
    }

    public void setMusicList(List<Music> musicList) {
        this.musicList = musicList;
    }

    public boolean isExpand() {
        return expand;
    }

    public void setExpand(boolean expand) {
        this.expand = expand;
    }

    public int getSelectMusicIndex() {
        return selectMusicIndex;
    }

    public void setSelectMusicIndex(int selectMusicIndex) {
        this.selectMusicIndex = selectMusicIndex;
    }
}
