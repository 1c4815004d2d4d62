// Stand-in for the song lookup result of the Oldtree content SDK (com.oldtree.talk), which no registry serves.
// Filled by Gson from the server's JSON: where a song id can be played from.
package com.oldtree.talk;

public class AnalysisResult {
    private String songId;
    private String songName;
    private String songAuthor;
    private String songUrl;
    private int songTimeLen;
    private String coverUrl;

    public String getSongId() {
        return songId;
    }

    public String getSongName() {
        return songName;
    }

    public String getSongAuthor() {
        return songAuthor;
    }

    public String getSongUrl() {
        return songUrl;
    }

    public int getSongTimeLen() {
        return songTimeLen;
    }

    public String getCoverUrl() {
        return coverUrl;
    }
}
