/*
 * Stand-in for the phone's MediaStore under Robolectric (which has no media provider): the music
 * that Phone puts on the phone, answered to the app's MediaStore.Audio queries.
 */
package com.jieli.speaker;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

public class PhoneMediaStore extends ContentProvider {
    static final List<Object[]> SONGS = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // This query ignores the uri, selection, selectionArgs and sortOrder, so every query gets
        // all songs in stored order, unlike Android's MediaStore, which filters and sorts by them.
        String[] columns = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.SIZE};
        MatrixCursor all = new MatrixCursor(columns);
        for (Object[] song : SONGS) all.addRow(song);
        if (projection == null) return all;
        MatrixCursor cursor = new MatrixCursor(projection);
        while (all.moveToNext()) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                int column = all.getColumnIndex(projection[i]);
                row[i] = column < 0 ? null : SONGS.get(all.getPosition())[column];
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
