/*
 * Keeps a sorted in-memory list of blocked hosts and answers exact-match lookups with binary
 * search. The first call to getBlockList starts a daemon thread that loads a bundled raw resource,
 * merges lists downloaded from remotely configured URLs (cached on disk for up to seven days),
 * removes hosts those lists mark for unblocking, and last removes hosts named in a second bundled
 * resource. Until that thread finishes, callers get whatever list was last published, which may be
 * empty. Each stage publishes a new list into the volatile field instead of editing the one
 * readers may be searching.
 */
package com.bratavex.mirroring.bigscreen

import android.text.TextUtils
import android.text.format.DateUtils
import android.util.Log
import com.bratavex.android.utils.DebugFlags
import com.bratavex.android.utils.FileUtils
import com.bratavex.android.utils.NetUtils
import com.bratavex.android.utils.StringUtils
import com.sollano.adsforcast.R
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.Collections
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import unnamed.AppSettings
import unnamed.AppUtils
import unnamed.RemoteConfig

object AdBlockList {
    private val TAG: String = AdBlockList::class.java.simpleName
    /**
     * Must stay sorted ascending for isBlocked; each build stage replaces it with a new list
     * rather than editing it.
     */
    @Volatile
    private var blockedHosts: List<String> = ArrayList()
    /**
     * Non-null only while a build thread is running; the thread clears it in finally, so a later
     * call can start a new build.
     */
    @Volatile
    private var initThread: Thread? = null
    /**
     * Counts build runs; more than one is reported through logException.
     */
    private var initCount = 0

    /**
     * Synchronized so two callers cannot both see no running thread and start two builds. Returns
     * the current list at once without waiting, so the first call usually gets an empty list and
     * later calls get the filled one.
     */
    @JvmStatic
    @Synchronized
    fun getBlockList(): List<String> {
        val inited = initThread
        // A build starts only when the list is empty and no thread is running, so a build that
        // ends with an empty list is retried on the next call.
        if (blockedHosts.isEmpty() && inited == null) {
            val thread = object : Thread() {
                override fun run() {
                    try {
                        initCount++
                        val asset = AppUtils.appUtilsApplication
                            .getApplication().resources.openRawResource(R.raw.adblock_hosts)
                        var data = parseStream(asset)
                        asset.close()
                        val subresult = data.newList
                        // Sorting here is what lets isBlocked use binary search; the remote merges
                        // and removals below keep this order.
                        subresult.sort()
                        subresult.trimToSize()
                        // Publishing the bundled list first makes lookups work before the slower
                        // network fetches finish.
                        blockedHosts = subresult
                        // This list's additions and removals are applied after the focus-mode
                        // list, so its removals also drop hosts that list added.
                        val sub2 = fetchOurList()
                        try {
                            // The second remote list is used only in focus mode; any failure in it
                            // is logged and the build goes on with the other sources.
                            if (AppSettings.isUseFocusMode()) {
                                val sub =
                                    fetchGithubList()
                                if (sub != null) {
                                    val list = sub.newList
                                    if (!list.isEmpty()) {
                                        Log.w(TAG, "Updated remote block list " + list.size)
                                        mergeRemote(list)
                                    }
                                }
                            }
                        } catch (sube: Throwable) {
                            Log.w(TAG, sube)
                            AppUtils.logException(sube)
                        }
                        if (sub2 != null) {
                            val list = sub2.newList
                            if (!list.isEmpty()) {
                                Log.w(TAG, "Updated  block list " + list.size)
                                mergeRemote(list)
                            }
                            // The remove list holds lines that start with '#' but still parse as a
                            // hosts entry.
                            val removeFromBlock = sub2.removeList
                            if (!removeFromBlock.isEmpty()) {
                                Log.w(
                                    TAG,
                                    "Updated remove block list " + removeFromBlock.size
                                )
                                val newList = ArrayList(blockedHosts)
                                for (host in removeFromBlock) {
                                    // Removing items from a sorted list keeps it sorted, so no new
                                    // sort is needed.
                                    newList.remove(host)
                                }
                                blockedHosts = newList
                            }
                        }
                        // Applied last, so hosts in this bundled unblock resource stay unblocked
                        // whatever the earlier sources contain.
                        val asset2 = AppUtils.appUtilsApplication
                            .getApplication().resources.openRawResource(R.raw.adblock_unblock)
                        data = parseStream(asset2)
                        val removeFromBlock = data.removeList
                        if (!removeFromBlock.isEmpty()) {
                            Log.w(
                                TAG,
                                "Updated final remove block list " + removeFromBlock.size
                            )
                            val newList = ArrayList(blockedHosts)
                            for (host in removeFromBlock) {
                                val res = newList.remove(host)
                                // In debug builds, a host that was not found is logged with its
                                // binarySearch result, a negative insertion point.
                                if (DebugFlags.isDebugEnabled() && !res) {
                                    Log.i(
                                        TAG,
                                        "Unable to remove " + host + " for blocking " + Collections.binarySearch(
                                            blockedHosts, host
                                        )
                                    )
                                }
                            }
                            blockedHosts = newList
                        }
                        asset2.close()
                        asset.close()
                    } catch (t: Throwable) {
                        Log.w(TAG, "Unable to read list", t)
                        AppUtils.logException(t)
                    } finally {
                        // Cleared on success and on failure alike, so the guard in getBlockList
                        // does not stay blocked after an exception.
                        initThread = null
                        if (initCount > 1) {
                            AppUtils.logException(Exception("Ran init thread $initCount times"))
                        }
                    }
                }
            }
            initThread = thread
            thread.isDaemon = true
            thread.start()
        }
        return blockedHosts
    }

    private fun fetchGithubList(): BlockListData? {
        // The URL comes from the remote config key, then a system property of the same name;
        // loadList base64-decodes it, so a configured value must be encoded too.
        val url = AppUtils.getRemoteConfig()?.getString("gh_ab_list") ?: System.getProperty("gh_ab_list")
        val defaultUrl = "aHR0cHM6Ly9yYXcuZ2l0aHVidXNlcmNvbnRlbnQuY29tL2JhZG1vanIvMUhvc3RzL21hc3Rlci9MaXRlL2hvc3RzLnR4dA=="
        // With useCache true, a cache file under seven days old is parsed without any network
        // request.
        return loadList(if (url.isNullOrBlank()) defaultUrl else url, "ghupdates.txt", true)
    }

    private fun fetchOurList(): BlockListData? {
        val url = AppUtils.getRemoteConfig()?.getString("our_ab_list") ?: System.getProperty("our_ab_list")
        val defaultUrl = "aHR0cHM6Ly9kZWxuYTc2ZWl5ZWNtLmNsb3VkZnJvbnQubmV0L3d2Y19maWxlcy9hZGJsb2NrL2Jsb2NrLnR4dAo="
        // With useCache false, each build downloads this list again and the cached copy is only
        // used when the download fails.
        return loadList(if (url.isNullOrBlank()) defaultUrl else url, "ibupdates.txt", false)
    }

    /**
     * Returns the file under the app cache's adblock folder, deleting it first if it was modified
     * more than seven days ago, so an existing file is always recent. Example: modified eight days
     * ago, it is deleted and exists() is then false.
     */
    private fun cacheFile(filename: String?): File {
        val cacheDir = AppUtils.cacheDir
        val thisCacheDir = File(cacheDir, "adblock")
        val file = File(thisCacheDir, filename)
        if (!thisCacheDir.exists()) thisCacheDir.mkdirs()
        if (file.exists() && file.lastModified() +
            DateUtils.DAY_IN_MILLIS * 7 < System.currentTimeMillis()
        ) {
            file.delete()
        }
        return file
    }

    private fun loadList(
        url: String,
        fileName: String?,
        useCache: Boolean
    ): BlockListData? {
        try {
            val cacheFile = cacheFile(fileName)
            if (!useCache || !cacheFile.exists()) {
                // Decodes the base64 URL and trims whitespace, including a trailing newline if the
                // encoded text has one.
                val uri = StringUtils.decodeBase64(url).trim { it <= ' ' }
                val builder = OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                NetUtils.configureClient(builder, "AdBlock")
                // Also attaches the shared OkHttp HTTP cache, so a response may be served without
                // a network trip, as logged below.
                builder.cache(NetUtils.cache)
                val client = builder.build()
                val req = Request.Builder().get().url(uri).build()
                client.newCall(req).execute().use { resp ->
                val responseCode = resp.code
                // A non-200 reply is only reported; the code below then reads whatever cache file
                // already exists, and if none does, the open throws an IOException caught below.
                if (responseCode != 200) {
                    AppUtils.logException(Exception("Got bad code for ad block update $responseCode"))
                } else {
                    Log.i(
                        TAG,
                        "Got response " + responseCode + " from cache? " + (resp.cacheResponse != null)
                    )
                    val body = resp.body
                    if (body != null) {
                        // The body goes to a .part file first and is renamed over the cache file
                        // only after a full copy, so a broken download does not replace the last
                        // good file.
                        val partFile = File(cacheFile.path + ".part")
                        FileOutputStream(partFile).use { out ->
                            FileUtils.copyStream(
                                body.byteStream(),
                                out
                            )
                        }
                        cacheFile.delete()
                        partFile.renameTo(cacheFile)
                    }
                }
                }
            }
            cacheFile.inputStream().use { ghFile -> return parseStream(ghFile) }
        } catch (download: IOException) {
            Log.w(TAG, download)
        }
        // Fallback after a download error: parse any cache file still on disk, or return null if
        // there is none.
        try {
            val cacheFile = cacheFile(fileName)
            //We have nothing
            if (!cacheFile.exists()) return null
            cacheFile.inputStream().use { ghFile -> return parseStream(ghFile) }
        } catch (trouble: IOException) {
            Log.w(TAG, trouble)
            AppUtils.logException(trouble)
        }
        return null
    }

    /**
     * Adds the current hosts to the incoming list, removes duplicates and sorts. Example: incoming
     * [b, a] with current [a, c] gives [a, b, c].
     */
    private fun mergeRemote(toBlockInput: ArrayList<String>) {
        //Merge the old blocked hosts with the new list
        toBlockInput.addAll(blockedHosts)
        toBlockInput.trimToSize()
        val newBlockList: MutableCollection<String> = ArrayList()
        for (host in toBlockInput) {
            if (host.isNotEmpty()) {
                newBlockList.add(host)
            }
        }
        // The HashSet drops duplicates, and the sort restores the order binary search needs.
        val newList = ArrayList(HashSet(toBlockInput))
        newList.sort()
        blockedHosts = newList
    }

    @JvmStatic
    fun isBlocked(host: String): Boolean {
        val position =
            Collections.binarySearch(blockedHosts, host)
        return position >= 0
    }

    private fun normalizeHost(host: String): String? {
        if (host.startsWith("0 ") || host.startsWith("0.0.0.0 ")) {
            var res = host.replace("0.0.0.0 ", "").trim { it <= ' ' }.lowercase(Locale.getDefault())
            res = res.replace("0 ", "").trim { it <= ' ' }.lowercase(Locale.getDefault())
            return res
        }

        return null
    }

    @Throws(IOException::class)
    fun parseStream(file: InputStream): BlockListData {
        val reader = BufferedReader(InputStreamReader(file))
        val toBlock = ArrayList<String>()
        val toNotBlock: MutableList<String> = ArrayList()
        for (line in reader.readLines()) {
            var host: String? = line
            host = line.trim { it <= ' ' }
            if (host.startsWith("#")) {
                host = host.replace("#", "")
                host = host.trim { it <= ' ' }
                host = normalizeHost(host)
                if (host != null) {
                    toNotBlock.add(host)
                }
            } else {
                if (TextUtils.isEmpty(host)) {
                    continue
                }
                host = normalizeHost(host)
                if (host != null) {
                    toBlock.add(host)
                }
            }
        }
        return BlockListData(
            toBlock,
            toNotBlock
        )
    }

    /**
     * newList is a mutable ArrayList because callers sort it, trim it and have mergeRemote append
     * to it.
     */
    class BlockListData(val newList: ArrayList<String>, val removeList: List<String>)
}
