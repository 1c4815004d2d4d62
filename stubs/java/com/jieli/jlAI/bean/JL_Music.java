// Stand-in for the track bean of the Jieli speech-AI SDK (com.jieli.jlAI), which no registry serves:
// one track of an understanding or push result. The id is kept as a decimal string.
package com.jieli.jlAI.bean;

public class JL_Music {
    private String id;
    private String title;
    private String url;
    private String coverUrl;
    private String artist;
    private String album;
    private int duration;

    public String getId() {
        return id;
    }

    public void setId(long id) {
        this.id = String.valueOf(id);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
