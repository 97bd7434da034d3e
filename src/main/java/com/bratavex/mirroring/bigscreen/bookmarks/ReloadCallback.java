package com.bratavex.mirroring.bigscreen.bookmarks;

import unnamed.PremiumDialogs;

/**
 * Redraws the adapter's rows once the premium dialog is confirmed, so availability changes show.
 */
class ReloadCallback implements PremiumDialogs.ConfirmListener {
    final BookmarkMenuClickListener clickListener;

    ReloadCallback(BookmarkMenuClickListener clickListener) {

        this.clickListener = clickListener;
    }

    @Override
    public void onConfirm() {

        clickListener.adapter.notifyDataSetChanged();
    }
};
