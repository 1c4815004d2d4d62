// Stand-in for one page of an album's songs of the Oldtree content SDK (com.oldtree.talk), which no registry serves.
// Filled by Gson from the server's JSON.
package com.oldtree.talk;

public class SongListResult {
    public int pageSum;
    public SongInfo[] songInfo;
}
