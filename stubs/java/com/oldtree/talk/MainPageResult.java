// Stand-in for the main page bean of the Oldtree content SDK (com.oldtree.talk), which no registry serves.
// Filled by Gson from the server's JSON: the categories and the recommended albums.
package com.oldtree.talk;

public class MainPageResult {
    private MainPageClassResult[] mainPageClassResult;
    private AlbumInfo[] bestAlbumResult;

    public MainPageClassResult[] getMainPageClassResult() {
        return mainPageClassResult;
    }

    public AlbumInfo[] getBestAlbumResult() {
        return bestAlbumResult;
    }
}
