// Stand-in for the content catalogue client of the Oldtree content SDK (com.oldtree.talk), which no
// registry serves. Blocking: call it off the main thread. Pages count from 1; null on failure.
package com.oldtree.talk;

public class MusicResource {

    public MainPageResult getMainPage(int timeoutMs, int retries) {
        return OldtreeHttp.call(MainPageResult.class, null, timeoutMs, retries, "mainpage");
    }

    public AlbumListResult getAlbumList(String classId, int timeoutMs, int retries, int page, int size, String order) {
        return OldtreeHttp.call(AlbumListResult.class, null, timeoutMs, retries, "albums", "classId", classId,
                "page", String.valueOf(page), "size", String.valueOf(size), "order", order);
    }

    public SongListResult getSongList(String albumId, int timeoutMs, int retries, int page, int size, String order) {
        return OldtreeHttp.call(SongListResult.class, null, timeoutMs, retries, "songs", "albumId", albumId,
                "page", String.valueOf(page), "size", String.valueOf(size), "order", order);
    }
}
