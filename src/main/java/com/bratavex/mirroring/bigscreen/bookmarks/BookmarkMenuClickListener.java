package com.bratavex.mirroring.bigscreen.bookmarks;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.jirbo.adcolony.R;
import com.bratavex.mirroring.bigscreen.WebVideoCasterApplication;

import unnamed.Bookmark;
import unnamed.PremiumDialogs;

/**
 * Click handler for one row's menu button, holding that row's adapter and bookmark.
 */
class BookmarkMenuClickListener implements View.OnClickListener {
    final BookmarkAdapter adapter;
    final Bookmark bookmark;

    BookmarkMenuClickListener(BookmarkAdapter adapter, Bookmark bookmark) {

        this.adapter = adapter;
        this.bookmark = bookmark;
    }

    @Override
    public void onClick(View buttonView) {

        // While the browser is unavailable, the premium dialog is shown instead of the menu. The
        // cast needs the adapter's context to be an Activity.
        if (!WebVideoCasterApplication.isBrowserAvailable(adapter.getContext())) {

            PremiumDialogs.showPremiumRequired((Activity) adapter.getContext(), "bookmarks_activity", new ReloadCallback(this), adapter.getContext().getString(R.string.Base_Widget_AppCompat_ActionButton_Overflow), new DismissListener(this));

        } else {

            // The menu is anchored to the tapped button.
            final PopupMenu popupMenu = new PopupMenu(adapter.getContext(), buttonView);

            popupMenu.getMenuInflater().inflate(com.sollano.adsforcast.R.menu.bookmark_row, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(new MenuItemListener(this));
            popupMenu.show();
        }
    }
};
