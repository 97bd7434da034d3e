/*
 * Handles the message that WebView.requestFocusNodeHref fills in. When its "url" entry is
 * non-empty, it adds a menu item to the captured context menu, and clicking that item opens the
 * link through MenuLinkListener.
 */
package com.bratavex.mirroring.bigscreen;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextMenu;

import com.sollano.adsforcast.R;

class ContextMenuHandler extends Handler {
    /**
     * MenuLinkListener reads this field through its handler reference to open the link.
     */
    final WebBrowser browser;
    final ContextMenu menu;

    ContextMenuHandler(ContextMenu contextMenu, WebBrowser webBrowser) {
        this.menu = contextMenu;
        this.browser = webBrowser;
    }

    @Override
    public void handleMessage(Message message) {
        String str = (String) message.getData().get("url");
        if (!TextUtils.isEmpty(str)) {
            this.menu.add(0, 10003, 0, R.string.Widget_MaterialComponents_NavigationView).setOnMenuItemClickListener(new MenuLinkListener(this, str));
        }
        super.handleMessage(message);
    }
}
