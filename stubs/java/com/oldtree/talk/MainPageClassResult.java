// Stand-in for the category bean of the main page of the Oldtree content SDK (com.oldtree.talk), which no registry serves.
// Filled by Gson from the server's JSON; the fields are the JSON names.
package com.oldtree.talk;

public class MainPageClassResult {
    private String id;
    private String title;
    private String coverUrl;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getCoverUrl() {
        return coverUrl;
    }
}
