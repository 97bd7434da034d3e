package com.bratavex.mirroring.bigscreen.bookmarks;

import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.connectsdk.R;

/**
 * Handles the row's popup menu. It returns true for the two known items and false for any other,
 * so those are not consumed.
 */
class MenuItemListener implements PopupMenu.OnMenuItemClickListener {
    final BookmarkMenuClickListener clickListener;

    MenuItemListener(BookmarkMenuClickListener clickListener) {

        this.clickListener = clickListener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.remove:

                // Remove is left wholly to the listener. Unlike delete, nothing here touches the
                // database or the adapter's list.
                clickListener.adapter.listener.removeBookmark(clickListener.bookmark);
                return true;

            case R.id.delete:

                // Ask for confirmation before deleting the bookmark
                new MaterialDialog.Builder(clickListener.adapter.getContext())
                        .title(com.jirbo.adcolony.R.string.RtlOverlay_Widget_AppCompat_PopupMenuItem_Text)
                        .content(com.jirbo.adcolony.R.string.RtlOverlay_Widget_AppCompat_PopupMenuItem_Shortcut)
                        .onPositive(new PositiveCallback(this))
                        .positiveText(R.string.yes_dialog_button)
                        .negativeText(R.string.no_dialog_button)
                        .onNegative(new MaterialDialog.SingleButtonCallback() {

                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction dialogAction) {

                                // Declining only closes the dialog, and the bookmark stays.
                                dialog.dismiss();
                            }
                        })
                        .show();
                return true;
        }

        return false;
    }
};
