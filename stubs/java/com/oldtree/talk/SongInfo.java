// Stand-in for the song bean of an album page of the Oldtree content SDK (com.oldtree.talk), which no registry serves.
// Filled by Gson from the server's JSON; the id is a decimal number, timeLen in seconds.
package com.oldtree.talk;

public class SongInfo {
    private String id;
    private String title;
    private String url;
    private long size;
    private int timeLen;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public long getSize() {
        return size;
    }

    public int getTimeLen() {
        return timeLen;
    }
}
