/*
 * Answers document-provider queries from real files on disk. The document id inside the URI is
 * used directly as a file path. A query returns one row for that file, or one row per entry of
 * that folder when the URI's last path segment is "children". Every row fills the same six
 * columns. Writes are not supported: insert and getType return null, and delete and update report
 * zero rows.
 */
package com.bratavex.mirroring.bigscreen.local;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;

/**
 * Test fixture: answers the documents-provider queries (a document, a folder's children) over the
 * real files below a folder; a document id is the file's path.
 */
public class TestDocuments extends ContentProvider {
    /**
     * Default projection, used when the caller passes none. Every row written by query sets these
     * six columns by name.
     */
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_SIZE, Document.COLUMN_FLAGS};

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = new File(DocumentsContract.getDocumentId(uri));
        // A missing path yields a null cursor, not an empty one, so a caller cannot tell it apart
        // from a provider that returns no result.
        if (!file.exists()) return null;
        MatrixCursor cursor = new MatrixCursor(projection == null ? COLUMNS : projection);
        File[] files = "children".equals(uri.getLastPathSegment()) ? file.listFiles() : new File[]{file};
        // listFiles returns null for a plain file asked for "children" or for an unreadable
        // folder. That case becomes an empty array, giving a cursor with columns but no rows.
        for (File each : files == null ? new File[0] : files) {
            MatrixCursor.RowBuilder row = cursor.newRow();
            // Values are added by column name, so a caller's narrower projection still works:
            // MatrixCursor drops values for columns it lacks.
            row.add(Document.COLUMN_DOCUMENT_ID, each.getPath());
            row.add(Document.COLUMN_DISPLAY_NAME, each.getName());
            // Any entry that is not a folder is reported as MP4 video whatever its name. Size and
            // time come straight from the File, and the flags are always zero.
            row.add(Document.COLUMN_MIME_TYPE, each.isDirectory() ? Document.MIME_TYPE_DIR : "video/mp4");
            row.add(Document.COLUMN_LAST_MODIFIED, each.lastModified());
            row.add(Document.COLUMN_SIZE, each.length());
            row.add(Document.COLUMN_FLAGS, 0);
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
