package unnamed

import android.webkit.CookieManager
import com.bratavex.mirroring.bigscreen.WebInterceptor
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Network interceptor of the browser's fetching client: each request carries the WebView's cookies
 * for its address, and the cookies a response sets go back to the WebView.
 */
class NetworkInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        val url = request.url.toString()
        if (request.header("Cookie") == null) {
            val cookie = CookieManager.getInstance().getCookie(url)
            if (!cookie.isNullOrEmpty()) {
                request = request.newBuilder().header("Cookie", cookie).build()
            }
        }
        val response = chain.proceed(request)
        WebInterceptor.saveCookies(url, response)
        return response
    }
}
