// Stand-in for the track bean of the Jieli music player library (com.jieli.audio.media_player), which
// no registry serves. local: 0 a file on the phone, 1 a network track of a list, 2 a single network clip.
package com.jieli.audio.media_player;

public class Music {
    private long id;
    private String title;
    private String artist;
    private String album;
    private String url;
    private String coverUrl;
    private long duration;
    private long size;
    private int local;
    private boolean selected;
    private boolean collect;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getLocal() {
        return local;
    }

    public void setLocal(int local) {
        this.local = local;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isCollect() {
        return collect;
    }

    public void setCollect(boolean collect) {
        this.collect = collect;
    }

    @Override
    public String toString() {
        return "Music{id=" + id + ", title=" + title + ", artist=" + artist + ", album=" + album + ", url=" + url
                + ", coverUrl=" + coverUrl + ", duration=" + duration + ", size=" + size + ", local=" + local
                + ", selected=" + selected + ", collect=" + collect + "}";
    }
}
