package com.bratavex.mirroring.bigscreen.bookmarks;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Runs when the delete confirmation is accepted. It removes the bookmark, for which the menu was
 * opened, from the database and from the list.
 */
class PositiveCallback implements MaterialDialog.SingleButtonCallback {
    final MenuItemListener menuListener;

    PositiveCallback(MenuItemListener menuListener) {

        this.menuListener = menuListener;
    }

    @Override
    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction dialogAction) {

        BookmarkMenuClickListener click = menuListener.clickListener;
        click.adapter.deleteBookmark(click.bookmark);
    }
};
