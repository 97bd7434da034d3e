/*
 * Stands in for a media content provider with one in-memory SQLite table. The URI's second path
 * segment acts as a kind. insert stamps that kind onto the row, and query always filters on it
 * first, so rows inserted under one kind are never returned for another. Delete, update and
 * getType do nothing.
 */
package com.bratavex.mirroring.bigscreen.local;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/** Test fixture: the "media" provider, one SQLite table the test fills through the content resolver. */
public class TestMediaStore extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // create(null) opens an in-memory database, so the table and its rows live only as long as
        // this provider instance.
        db = SQLiteDatabase.create(null);
        db.execSQL("create table media(_id integer primary key, kind text, _data text, duration integer,"
                + " date_modified integer, _size integer, _display_name text, bucket_id integer, bucket_display_name text)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // The kind has to be the first bound argument because "kind=?" comes first in the where
        // clause. For example, selection "_size>?" with args ["10"] becomes "kind=? AND (_size>?)"
        // bound to [kind, "10"].
        String[] all = new String[args == null ? 1 : args.length + 1];
        all[0] = uri.getPathSegments().get(1);
        if (args != null) System.arraycopy(args, 0, all, 1, args.length);
        // The caller's selection is wrapped in parentheses so an OR inside it cannot escape the
        // kind filter.
        return db.query("media", projection, "kind=?" + (selection == null ? "" : " AND (" + selection + ")"),
                all, null, null, sort);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The kind is written into the caller's ContentValues object itself before the insert.
        values.put("kind", uri.getPathSegments().get(1));
        return ContentUris.withAppendedId(uri, db.insert("media", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
