package unnamed;

import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Client of the hidden web view that opens the Subscene site before a search. Once the page has
 * loaded, its cookies are written out so the search requests can send them, and the view, which
 * is never shown, is released.
 */
public class SearchWebViewClient extends WebViewClient {
    private final WebView webView;

    public SearchWebViewClient(WebView webView) {
        this.webView = webView;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        CookieManager.getInstance().flush();
        webView.post(webView::destroy);
    }
}
