// Stand-in for the album bean of the Oldtree content SDK (com.oldtree.talk), which no registry serves.
// Filled by Gson from the server's JSON; the fields are the JSON names.
package com.oldtree.talk;

public class AlbumInfo {
    private String id;
    private String title;
    private String author;
    private String info;
    private String coverUrl;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    /** The album's introduction, "" when it has none. */
    public String getInfo() {
        return info == null ? "" : info;
    }

    public String getCoverUrl() {
        return coverUrl;
    }
}
