/*
 * Turns addresses that point at the app's own local servers or proxies back into the source URL
 * they stand for. It looks up proxy entries through StreamProxyHelper and strips the CORS proxy
 * prefix, repeating until a pass leaves the address unchanged. A suspend wrapper runs this on the
 * Default dispatcher. Small helpers test for file-server and server URL prefixes and copy a video
 * address to the clipboard.
 */
package unnamed

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.annotation.WorkerThread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object VideoAddressHelper {
    private val TAG: String = VideoAddressHelper::class.java.getSimpleName()

    @JvmStatic
    fun resolveAddress(address: String): String {
        // When an entry is found its url is returned; otherwise the address comes back unchanged.
        val fileField = StreamProxyHelper.findProxyEntry(
            address
        )
        return fileField?.url ?: address
    }

    @WorkerThread
    @JvmStatic
    fun resolveUrl(url: String): String {
        // Each prefix test checks the original url, so a later match overrides an earlier one; for
        // example, a CORS-prefixed url becomes the text after the prefix, which the next call
        // resolves again.
        var newAddress = url
        if (url.startsWith(UrlBuilder.getServerPlusPrefixForLocalHost())) {
            newAddress = resolveAddress(url)
        }
        if (url.startsWith(UrlBuilder.getServerPlusPrefix())) {
            newAddress = resolveAddress(url)
        }
        if (url.startsWith(CorsProxyServlet.getProxyPrefix())) {
            newAddress = url.replace(CorsProxyServlet.getProxyPrefix(), "")
        }
        if (url.startsWith(HlsProxyServlet.getServerPlusPrefix())) {
            newAddress = resolveAddress(url)
        }
        if (isLocalFileServerUrl(url)) {
            try {
                val proxyEntry = StreamProxyHelper.findProxyEntry(url)
                // If no entry exists, the !! throws, the error is logged, and newAddress keeps any
                // value set above.
                newAddress = proxyEntry!!.url
            } catch (exception: Throwable) {
                Log.i(TAG, "Unable to convert uri $newAddress", exception)
            }
        }
        // End of recursion
        if (url == newAddress) return newAddress
        // Resolution recurses until a pass changes nothing, so nested proxy addresses unwrap one
        // layer per call.
        return resolveUrl(newAddress)
    }

    @JvmStatic
    suspend fun getRealVideoAddressStaticOnSuspend(address: String): String {
        return withContext(Dispatchers.Default,
            block = {
                resolveUrl(address)
            })
    }

    @JvmStatic
    fun isLocalFileServerUrl(url: String): Boolean {
        return url.startsWith(FileStreamServlet.getFileBaseUrl())
    }

    @JvmStatic
    fun isServerUrl(url: String): Boolean {
        return url.startsWith(OtfServlet.baseUrl)
    }

    /**
     * Copies the chosen address, or the video's first one, as plain text.
     */
    @JvmStatic
    fun copyToClipboard(activity: Activity, video: WebVideo?, address: WebVideo.OtherSource?) {
        // The chosen address wins over the video's first other source; with neither, nothing is
        // copied and no toast appears.
        val url = address?.sourceUrl ?: video?.otherSources?.firstOrNull()?.sourceUrl ?: return
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The URL also serves as the clip's label.
        clipboard.setPrimaryClip(ClipData.newPlainText(url, url))
        Toast.makeText(activity, com.bratavex.mirroring.bigscreen.R.string.address_copied, Toast.LENGTH_SHORT).show()
    }
}
