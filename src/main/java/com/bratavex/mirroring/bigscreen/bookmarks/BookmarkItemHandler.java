/*
 * Connects list-row actions to the bookmarks screen, keeping the search query that was in force
 * when the adapter was built. removeBookmark opens the edit dialog rather than deleting; its
 * callback saves the edit and refreshes with that same query.
 */
package com.bratavex.mirroring.bigscreen.bookmarks;

import unnamed.Bookmark;

class BookmarkItemHandler implements BookmarkAdapter.BookmarkListener {

        final BookmarksActivity activity;
        final String query;

        BookmarkItemHandler(BookmarksActivity activity, String query) {
            this.activity = activity;
            this.query = query;
        }

        @Override
        public void onDismissed() {
            activity.filterBookmarks(query);
        }

        @Override
        public void removeBookmark(Bookmark bookmark) {

            BookmarkEditDialog.show(activity, bookmark.getUrl(), bookmark.getTitle(), new EditBookmarkCallback(this, bookmark));
        }

        @Override
        public void openBookmark(String url) {
            activity.openWebBrowser(url);
        }
    }
