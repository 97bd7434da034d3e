package com.bratavex.mirroring.bigscreen.bookmarks;

import android.content.DialogInterface;

/**
 * Passes every dismissal of the premium dialog from the menu button on to the adapter's listener.
 */
class DismissListener implements DialogInterface.OnDismissListener {
    final BookmarkMenuClickListener clickListener;

    DismissListener(BookmarkMenuClickListener clickListener) {

        this.clickListener = clickListener;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {

        clickListener.adapter.listener.onDismissed();
    }
};
