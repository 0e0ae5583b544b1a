/*
 * A ContentProvider that keeps inserted rows in memory as ContentValues and addresses them by
 * position. Insert appends a row and returns the URI with an id equal to the new row count; query
 * and delete subtract one from that id to get the list index. Ids start at 1 and are never reused,
 * because delete leaves a null slot instead of shrinking the list.
 */
package com.lantavel.drake.bestsong;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's media store as the app uses it: it keeps the rows it is given and, as on a device,
 * places each new file in the shared storage at its RELATIVE_PATH and DISPLAY_NAME.
 */
public class MediaStoreStandIn extends ContentProvider {
    private final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The given values are copied into a new row before the DATA column is added.
        ContentValues row = new ContentValues(values);
        // DATA joins RELATIVE_PATH and DISPLAY_NAME with no separator under external storage.
        // RELATIVE_PATH must therefore end in a slash: "Music/" and "a.mp3" give Music/a.mp3
        // there. A missing value becomes the text null in the path.
        row.put(MediaStore.MediaColumns.DATA, new File(Environment.getExternalStorageDirectory(),
                values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).getPath());
        rows.add(row);
        // After three inserts the id is 3, which query and delete map back to index 2.
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        // An id of zero or above the row count makes get throw IndexOutOfBoundsException, and so
        // does a URI with no id, since parseId then gives -1.
        ContentValues row = rows.get((int) ContentUris.parseId(uri) - 1);
        // A deleted row is a null slot, so querying it returns an empty cursor that still has the
        // requested columns.
        if (row != null) {
            Object[] values = new Object[projection.length];
            // Projection columns the row does not hold come back as null.
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Always reports one row deleted, even when the slot was already empty.
        rows.set((int) ContentUris.parseId(uri) - 1, null);
        return 1;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Nothing is changed; zero rows are reported.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
