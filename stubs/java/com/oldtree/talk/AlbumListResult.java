// Stand-in for one page of a category's albums of the Oldtree content SDK (com.oldtree.talk), which no registry serves.
// Filled by Gson from the server's JSON.
package com.oldtree.talk;

public class AlbumListResult {
    public int pageSum;
    public AlbumInfo[] albumInfo;
}
