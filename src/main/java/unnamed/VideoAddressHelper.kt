package unnamed

import android.util.Log
import androidx.annotation.WorkerThread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object VideoAddressHelper {
    private val TAG: String = VideoAddressHelper::class.java.getSimpleName()

    @JvmStatic
    fun resolveAddress(address: String): String {
        val fileField = StreamUrlResolver.resolve(
            address
        )
        return fileField?.url ?: address
    }

    /**
     * Unwraps local server, proxy and file-server URLs into the address they stand for. All checks
     * test the original url, so a later match overrides an earlier one.
     */
    @WorkerThread
    @JvmStatic
    fun resolveUrl(url: String): String {
        var newAddress = url
        if (url.startsWith(UrlBuilder.getServerPlusPrefixForLocalHost())) {
            newAddress = resolveAddress(url)
        }
        if (url.startsWith(UrlBuilder.getServerPlusPrefix())) {
            newAddress = resolveAddress(url)
        }
        if (url.startsWith(CorsProxyServlet.getCorsProxyPrefix())) {
            // The CORS proxy wraps the target URL directly after its prefix, so removing the
            // prefix yields the target.
            newAddress = url.replace(CorsProxyServlet.getCorsProxyPrefix(), "")
        }
        if (url.startsWith(HlsProxyServlet.getServerPlusPrefix())) {
            newAddress = resolveAddress(url)
        }
        if (isLocalFileServerUrl(url)) {
            try {
                val proxyEntry = StreamProxyHelper.findProxyEntry(url)
                // A missing entry throws here and is logged, and newAddress keeps its earlier
                // value.
                newAddress = proxyEntry!!.url
            } catch (exception: Throwable) {
                Log.i(TAG, "Unable to convert uri $newAddress", exception)
            }
        }
        // End of recursion
        if (url == newAddress) return newAddress
        // Repeats until no rule changes the address, since a resolved address may itself be
        // another local wrapper.
        return resolveUrl(newAddress)
    }

    @JvmStatic
    suspend fun getRealVideoAddressStaticOnSuspend(address: String): String {
        // Resolution blocks, so it runs on the Default dispatcher instead of the caller's thread.
        return withContext(Dispatchers.Default,
            block = {
                resolveUrl(address)
            })
    }

    @JvmStatic
    fun isLocalFileServerUrl(url: String): Boolean {
        return url.startsWith(FileStreamServlet.getLocalFileServerStart())
    }

    @JvmStatic
    fun isServerUrl(url: String): Boolean {
        return url.startsWith(OtfServlet.baseUrl)
    }
}
