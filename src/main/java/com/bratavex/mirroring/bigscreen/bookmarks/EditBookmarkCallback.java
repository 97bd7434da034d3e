/*
 * Saves an edited bookmark under its existing id, replacing only its title and URL, then refreshes
 * the bookmarks screen with the query its item handler captured.
 */
package com.bratavex.mirroring.bigscreen.bookmarks;

import com.bratavex.mirroring.bigscreen.db.AppDatabase;

import unnamed.Bookmark;

class EditBookmarkCallback implements BookmarkEditDialog.OnBookmarkSavedListener {

    final BookmarkItemHandler listener;

    final Bookmark bookmark;

    EditBookmarkCallback(BookmarkItemHandler listener, Bookmark bookmark) {
        this.listener = listener;
        this.bookmark = bookmark;
    }

    @Override
    public void onSaved(String title, String url) {
        AppDatabase.saveBookmark(new Bookmark(bookmark.getId(), title, url));
        listener.activity.filterBookmarks(listener.query);
    }
}
