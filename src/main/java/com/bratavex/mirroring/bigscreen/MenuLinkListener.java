/*
 * Opens the link captured from a context menu in a browser tab, reaching the browser through its
 * ContextMenuHandler, and returns true to mark the click handled.
 */
package com.bratavex.mirroring.bigscreen;

import android.view.MenuItem;

class MenuLinkListener implements MenuItem.OnMenuItemClickListener {
    final ContextMenuHandler handler;
    final String url;

    MenuLinkListener(ContextMenuHandler contextMenuHandler, String str) {
        this.handler = contextMenuHandler;
        this.url = str;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        this.handler.browser.openUrlInTab(this.url, false, false);
        return true;
    }
}
