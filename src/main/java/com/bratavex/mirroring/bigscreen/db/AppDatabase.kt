/*
 * Stores and reads app data in one SQLiteDatabase held by a process-wide object: browsing history,
 * most-visited sites, bookmarks, user agents, IPTV entries, saved web views, SSL-ignored hosts,
 * per-URL video sizes, bad-video markers, the play queue, play history and downloads. open must
 * run first, because it creates the helper and sets the lateinit database field that most other
 * methods use. Reads follow one pattern: query, map each row by column index with a read helper,
 * then close the cursor in finally. Most writes use insertWithOnConflict with conflict mode 5
 * (SQLiteDatabase.CONFLICT_REPLACE), so a row with an explicit _id overwrites the existing row
 * instead of adding a duplicate. That _id is either derived from a URL by urlToId or hashUrl, or
 * taken from an existing row. Some writes chain together: saveHistory feeds saveMostVisited, and
 * saveUserAgent reads back its new row.
 */
package com.bratavex.mirroring.bigscreen.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.bratavex.android.utils.StringUtils
import com.bratavex.mirroring.bigscreen.download.DownloadStatus
import com.bratavex.mirroring.bigscreen.download.DownloadMediaType
import java.io.File
import java.io.UnsupportedEncodingException
import java.net.MalformedURLException
import java.net.URL
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.util.Locale
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import unnamed.AppUtils
import unnamed.Bookmark
import unnamed.CryptoUtil
import unnamed.LegacyDownloadItem
import unnamed.EncryptionKeyStore
import unnamed.HistoryItem
import unnamed.IptvItem
import unnamed.MediaTypeUtils
import unnamed.MostVisitedItem
import unnamed.SavedWebView
import unnamed.UserAgent
import unnamed.WebViewData
import unnamed.WebVideoDbHelper

object AppDatabase {
    /**
     * Keeps the helper that open creates alive; it is replaced on each open call.
     */
    private var helper: WebVideoDbHelper? = null
    /**
     * Assigned only by open; reading it before open has run throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var database: SQLiteDatabase

    /**
     * Cached pixel dimensions of a video URL, as returned by getVideoSize; adaptive comes from the
     * stored integer flag being 1.
     */
    class VideoSize(val width: Int, val height: Int, val adaptive: Boolean) {
        /**
         * saveParsedVideoSize stores -1 for any dimension it cannot parse, so callers use this
         * check to tell a real size from a cached unknown.
         */
        fun isValid(): Boolean {
            return width > 0 && height > 0
        }

        fun isAdaptive(): Boolean = adaptive

        /**
         * Compares pixel areas and is true when videoSize2's area is the greater one; for example,
         * this=1280x720 (921600) and other=1920x1080 (2073600) gives true.
         */
        fun isLargerThan(videoSize2: VideoSize): Boolean {
            val thisWidth = width
            val thisHeight = height
            val otherWidth = videoSize2.width
            val otherHeight = videoSize2.height
            return otherWidth * otherHeight > thisWidth * thisHeight
        }
    }

    /**
     * Column order matters: readQueueItem reads these by index, so inserting or reordering names
     * here shifts every getX(n) call there.
     */
    private val queueColumns = arrayOf("_id", "title", "address", "filename", "smallImage", "largeImage", "listTitle", "webPageAddress", "userAgent", "referrer", "originHeader", "secureURI")
    /**
     * getSavedWebViews reads indices 0-3 in this order.
     */
    private val webViewColumns = arrayOf("_id", "url", "data", "selected")
    /**
     * readDownload depends on this order, with status at index 6 and fileType at index 10.
     */
    private val downloadColumns = arrayOf("_id", "file", "url", "webPageAddress", "userAgent", "referrer", "status", "errorMessage", "added", "updated", "fileType")
    /**
     * readPlayHistoryEntry depends on this order, with lastPlayed at 7, webPageAddress at 10, and
     * userAgent, referrer and originHeader at 11-13 ahead of secureURI at 14.
     */
    private val playHistoryColumns = arrayOf("_id", "title", "address", "filename", "smallImage", "largeImage", "listTitle", "lastPlayed", "lastPosition", "duration", "webPageAddress", "userAgent", "referrer", "originHeader", "secureURI")
    private val TAG = AppDatabase::class.java.simpleName

    @JvmStatic
    fun getIptvList(): ArrayList<IptvItem> {
        // The IPTV list has no ORDER BY, so row order is whatever SQLite returns.
        val readableDatabase = database
        val list = ArrayList<IptvItem>()
        var cursor: Cursor? = null
        try {
            val cursorQuery = readableDatabase.query("IPTV_LIST", arrayOf("_id", "address", "displayName"), null, null, null, null, null)
            cursor = cursorQuery
            while (cursorQuery.moveToNext()) {
                list.add(readIptvItem(cursorQuery))
            }
            return list
        } finally {
            closeCursor(cursor)
        }
    }

    /**
     * Index order used by readHistoryItem and by latestHistory.
     */
    private val historyColumns = arrayOf("_id", "url", "title", "date")

    @JvmStatic
    fun readMostVisited(cursor: Cursor): MostVisitedItem {
        val id = cursor.getLong(0)
        val url = cursor.getString(1)
        return MostVisitedItem(id, url, cursor.getString(2), cursor.getInt(3), cursor.getLong(4), cursor.getLong(5))
    }

    private val mostVisitedColumns = arrayOf("_id", "url", "title", "count", "added", "updated")

    /**
     * Looks up an exact url match; saveMostVisited passes an already normalized url, so stored
     * rows must use the same normalization to be found.
     */
    private fun findMostVisited(addr: String): MostVisitedItem? {
        var cursor: Cursor? = null
        try {
            // If several rows share the url, only the first one returned is used.
            val cursorQuery = database.query("MOSTVISITED", mostVisitedColumns, "url=?", arrayOf(addr), null, null, null)
            cursor = cursorQuery
            return if (cursorQuery.moveToNext()) {
                readMostVisited(cursorQuery)
            } else {
                null
            }
        } finally {
            closeCursor(cursor)
        }
    }

    @JvmStatic
    fun queryMostVisitedCursor(): Cursor {
        return database.query("MOSTVISITED", mostVisitedColumns, null, null, null, null, "count desc")
    }

    @JvmStatic
    fun getTopMostVisited(limit: Int): List<MostVisitedItem> {
        var list = arrayListOf<MostVisitedItem>()
        var cursor: Cursor? = null
        try {
            // The limit is appended to the orderBy clause, giving for example "count desc LIMIT 5"
            // for limit 5.
            val cursorQuery = database.query("MOSTVISITED", mostVisitedColumns, null, null, null, null, "count desc LIMIT " + limit)
            cursor = cursorQuery
            while (cursorQuery.moveToNext()) {
                val mostVisitedItem = readMostVisited(cursorQuery)
                list.add(mostVisitedItem)
            }
            return list
        } finally {
            closeCursor(cursor)
        }
    }

    private fun readPlayHistory(cursor: Cursor): StoredQueueItem {
        return readPlayHistoryEntry(cursor, false)
    }

    @JvmStatic
    fun readPlayHistoryEntry(cursor: Cursor, selected: Boolean): StoredQueueItem {
        val id = cursor.getLong(0)
        val title = cursor.getString(1)
        val address = cursor.getString(2)
        val fileName = cursor.getString(3)
        val smallImage = cursor.getString(4)
        val largeImage = cursor.getString(5)
        val listTitle = cursor.getString(6)
        val lastPlayed = cursor.getLong(7)
        val lastPosition = cursor.getInt(8)
        val duration = cursor.getInt(9)
        val webPageAddress = cursor.getString(10)
        val videoSize = getVideoSize(address)
        // Only the stored value 1 becomes true; any other integer, including 2, is false.
        val secureUri = cursor.getInt(14) == 1
        return StoredQueueItem(title, id, address, smallImage, largeImage, fileName, listTitle, lastPlayed, lastPosition, duration, videoSize, webPageAddress, selected, cursor.getString(11), cursor.getString(12), cursor.getString(13), secureUri)
    }

    /**
     * The indices follow queueColumns: 7-10 are webPageAddress, userAgent, referrer and
     * originHeader, and 11 is the secureURI flag.
     */
    private fun readQueueItem(cursor: Cursor): QueueItem {
        val id = cursor.getLong(0)
        val title = cursor.getString(1)
        val address = cursor.getString(2)
        val fileName = cursor.getString(3)
        val smallImage = cursor.getString(4)
        val largeImage = cursor.getString(5)
        val listTitle = cursor.getString(6)
        val videoSize = getVideoSize(address)
        // As in the play-history reader, only 1 counts as secure.
        val secureUri = cursor.getInt(11) == 1
        return QueueItem(title, id, address, smallImage, largeImage, fileName, listTitle, videoSize, cursor.getString(7), cursor.getString(8), cursor.getString(9), cursor.getString(10), secureUri)
    }

    @JvmStatic
    fun getQueue(readableDatabase: SQLiteDatabase): ArrayList<QueueItem> {
        val list = ArrayList<QueueItem>()
        var cursor: Cursor? = null
        try {
            val cursorQuery = readableDatabase.query("QUEUE", queueColumns, null, null, null, null, "_id")
            cursor = cursorQuery
            while (cursorQuery.moveToNext()) {
                list.add(readQueueItem(cursorQuery))
            }
            return list
        } finally {
            closeCursor(cursor)
        }
    }

    /**
     * Lowercases before deriving the id, so "Host" and "host" map to the same SSLIGNORE row;
     * addSslIgnore and isSslIgnored both go through here and must stay matched.
     */
    private fun hashUrl(address: String): Long {
        return urlToId(address.lowercase(Locale.getDefault()))
    }

    @JvmStatic
    fun getUserAgentById(id: Long): UserAgent? {
        var cursor: Cursor? = null
        try {
            // Returns the first matching row or null when no row has that id.
            val cursorQuery = database.query("USERAGENT", arrayOf("_id", "name", "userAgent", "custom"), "_id=?", toIdArgs(id), null, null, null)
            cursor = cursorQuery
            return if (cursorQuery.moveToNext()) {
                readUserAgent(cursorQuery)
            } else {
                null
            }
        } finally {
            closeCursor(cursor)
        }
    }

    /**
     * Whitespace and control characters (anything <= ' ') are trimmed from both strings; any
     * custom value above 0 is treated as true.
     */
    private fun readUserAgent(cursor: Cursor): UserAgent {
        val id = cursor.getLong(0)
        val name = cursor.getString(1).trim { it <= ' ' }
        val userAgent = cursor.getString(2).trim { it <= ' ' }
        val custom = cursor.getInt(3)
        return UserAgent(id, name, userAgent, custom > 0)
    }

    @JvmStatic
    fun getUserAgentByString(userAgentString: String): UserAgent? {
        var cursor: Cursor? = null
        try {
            val cursorQuery = database.query("USERAGENT", arrayOf("_id", "name", "userAgent", "custom"), "userAgent=?", arrayOf(userAgentString), null, null, null)
            cursor = cursorQuery
            return if (cursorQuery.moveToNext()) {
                readUserAgent(cursorQuery)
            } else {
                null
            }
        } finally {
            closeCursor(cursor)
        }
    }

    @JvmStatic
    fun getUserAgents(): ArrayList<UserAgent> {
        var cursor: Cursor? = null
        val list = ArrayList<UserAgent>()
        try {
            // Sorted by name ignoring case, so "abc" and "ABC" sort together.
            val cursorQuery = database.query("USERAGENT", arrayOf("_id", "name", "userAgent", "custom"), null, null, null, null, "name COLLATE NOCASE ASC")
            cursor = cursorQuery
            while (cursorQuery.moveToNext()) {
                val userAgent = readUserAgent(cursorQuery)
                list.add(userAgent)
            }
            return list
        } finally {
            closeCursor(cursor)
        }
    }

    @JvmStatic
    fun getVideoSize(url: String): VideoSize? {
        val id = urlToId(url)
        var cursor: Cursor? = null
        return try {
            val cursorQuery = database.query("VIDEOSIZE", arrayOf("width", "height", "adaptive"), "_id=?", toIdArgs(id), null, null, null)
            cursor = cursorQuery
            if (cursorQuery.moveToNext()) {
                val width = cursorQuery.getInt(0)
                val height = cursorQuery.getInt(1)
                val adaptive = cursorQuery.getInt(2) == 1
                VideoSize(width, height, adaptive)
            } else {
                null
            }
        } catch (e: Throwable) {
            AppUtils.logException(e)
            Log.i(TAG, "Cursors ran out?", e)
            null
        } finally {
            closeCursor(cursor)
        }
    }

    @JvmStatic
    fun getSavedWebViews(): List<SavedWebView> {
        val list = ArrayList<SavedWebView>()
        var cursor: Cursor? = null
        // Holds the exception so the first cursor is closed before the diagnostic query opens a
        // new one.
        var exc: IllegalStateException? = null
        try {
            val cursorQuery = database.query("WEBVIEWS", webViewColumns, null, null, null, null, "_id")
            cursor = cursorQuery
            while (cursorQuery.moveToNext()) {
                val url = cursorQuery.getString(1)
                val data = cursorQuery.getBlob(2)
                val selected = cursorQuery.getInt(3)
                val savedWebView = SavedWebView(cursorQuery.getInt(0), url, data, selected > 0)
                list.add(savedWebView)
            }
        } catch (e: IllegalStateException) {
            exc = e
        } finally {
            closeCursor(cursor)
        }
        if (exc != null) {
            // Log the stored blob sizes to diagnose the failed read, then rethrow
            var maxLength = -1
            try {
                // SQL length(data) reports blob sizes without loading the blobs themselves.
                cursor = database.query("WEBVIEWS", arrayOf("url", "length(data)"), null, null, null, null, null)
                while (cursor.moveToNext()) {
                    val length = cursor.getInt(1)
                    if (length > maxLength) {
                        maxLength = length
                    }
                    val msg = "Size " + cursor.getString(0) + " = " + length
                    AppUtils.logMessage(msg)
                }
                // maxLength stays -1 when the table returns no rows; in every case the original
                // exception is wrapped and rethrown, so the method never returns normally after a
                // failed read.
                val message = "Large blob $maxLength"
                throw IllegalStateException(message, exc)
            } finally {
                closeCursor(cursor)
            }
        }
        return list
    }

    @JvmStatic
    fun isSslIgnored(host: String): Boolean {
        var cursor: Cursor? = null
        try {
            // count(*) always yields one row, so the moveToNext check is a guard; the result is
            // true when a row has the lowercased host's id.
            val cursorQuery = database.query("SSLIGNORE", arrayOf("count(*)"), "_id=?", toIdArgs(hashUrl(host)), null, null, null)
            cursor = cursorQuery
            if (!cursorQuery.moveToNext()) {
                return false
            }
            // Because the id is the primary key, the count is 0 or 1 under normal use.
            return cursorQuery.getInt(0) > 0
        } catch (e: Throwable) {
            AppUtils.logException(e)
            Log.w(TAG, "Ran out of cursors?", e)
            return false
        } finally {
            closeCursor(cursor)
        }
    }

    @JvmStatic
    fun isBadVideo(videoUrl: String): Boolean {
        val id = urlToId(videoUrl)
        var cursor: Cursor? = null
        return try {
            val cursorQuery = database.query("BAD_VIDEO", arrayOf("url"), "_id=?", toIdArgs(id), null, null, null)
            cursor = cursorQuery
            if (cursorQuery.moveToNext()) {
                true
            } else {
                false
            }
        } catch (e: Throwable) {
            AppUtils.logException(e)
            Log.i(TAG, "Cursors ran out?", e)
            false
        } finally {
            closeCursor(cursor)
        }
    }

    @JvmStatic
    @Synchronized
    fun open(databaseContext: Context) {
        val webVideoDbHelper = WebVideoDbHelper(databaseContext)
        helper = webVideoDbHelper
        val writableDatabase = webVideoDbHelper.writableDatabase
        if (writableDatabase != null) {
            database = writableDatabase
            val msg = "Db opened " + (database != null)
            AppUtils.logMessage(msg)
        } else {
            throw RuntimeException("Got a null DB, something must be really wrong")
        }
    }

    @JvmStatic
    fun clearHistory() {
        // Deletes every history row; most-visited counts are kept and cleared separately by
        // clearMostVisited.
        database.delete("HISTORY", null, null)
    }

    @JvmStatic
    fun clearMostVisited() {
        database.delete("MOSTVISITED", null, null)
    }

    @JvmStatic
    fun deleteBookmark(bookmark: Bookmark) {
        // The id is turned into a string by concatenation, which gives the same argument as
        // toIdArgs(bookmark.id).
        database.delete("BOOKMARK", "_id=?", arrayOf("" + bookmark.id))
    }

    @JvmStatic
    fun deleteHistoryById(itemId: Long) {
        database.delete("HISTORY", "_id=?", toIdArgs(itemId))
    }

    @JvmStatic
    fun deleteIptvById(itemId: Long) {
        database.delete("IPTV_LIST", "_id=?", toIdArgs(itemId))
    }

    @JvmStatic
    fun saveHistory(item: HistoryItem) {
        val address = item.url
        if (address.startsWith("http")) {
            try {
                val url = URL(address)
                val protocol = url.protocol.lowercase(Locale.getDefault())
                if (protocol.startsWith("http")) {
                    val latest = latestHistory
                    val contentValues = ContentValues()
                    // Reusing the latest row's id when the same URL is saved again makes the
                    // REPLACE insert update that entry's title and date, so reloading a page does
                    // not create consecutive duplicates.
                    if (latest != null && latest.url == address) {
                        contentValues.put("_id", latest.id)
                    }
                    contentValues.put("url", address)
                    contentValues.put("title", item.title)
                    contentValues.put("date", item.date)
                    database.insertWithOnConflict("HISTORY", null, contentValues, 5)
                    val port = url.port
                    val sb = StringBuilder()
                    sb.append(url.protocol)
                    sb.append("://")
                    sb.append(url.host)
                    sb.append(if (port < 0) "" else ":" + port)
                    // Every saved page also counts one visit for its origin, with the host used as
                    // the title.
                    saveMostVisited(MostVisitedItem(sb.toString(), url.host))
                    return
                }
                Log.i(TAG, "Not saving history for $url")
                return
            } catch (e: MalformedURLException) {
                Log.w(TAG, e)
                AppUtils.logException(e)
                return
            }
        }
        Log.i(TAG, "Not saving history for $address")
    }

    @JvmStatic
    fun deleteMostVisitedById(itemId: Long) {
        database.delete("MOSTVISITED", "_id=?", toIdArgs(itemId))
    }

    @JvmStatic
    fun saveIptvItem(text: String, text2: String?) {
        val contentValues = ContentValues()
        contentValues.put("address", text)
        contentValues.put("displayName", text2)
        database.insertWithOnConflict("IPTV_LIST", null, contentValues, 5)
    }

    @JvmStatic
    fun closeCursor(cursor: Cursor?) {
        cursor?.close()
    }

    @JvmStatic
    fun saveMostVisited(mostVisitedItem: MostVisitedItem) {
        var replace = mostVisitedItem.url.lowercase(Locale.getDefault()).trim { it <= ' ' }
        if (replace.endsWith("/")) {
            replace = replace.substring(0, replace.length - 1)
        }
        val mostVisited = findMostVisited(replace)
        val contentValues = ContentValues()
        // For an existing site only count is incremented; title and updated are left unchanged.
        if (mostVisited != null) {
            val id = mostVisited.id
            val newCount = mostVisited.count + 1
            contentValues.put("count", newCount)
            database.update("MOSTVISITED", contentValues, "_id=?", toIdArgs(id))
            return
        }
        // A new site starts at count 1, with added and updated both set to the current time.
        contentValues.put("count", 1)
        contentValues.put("added", System.currentTimeMillis())
        contentValues.put("url", replace)
        contentValues.put("title", mostVisitedItem.title)
        contentValues.put("updated", System.currentTimeMillis())
        database.insertWithOnConflict("MOSTVISITED", null, contentValues, 5)
    }

    @JvmStatic
    fun saveWebViews(webViewDataList: List<WebViewData>) {
        beginTransaction()
        clearWebViews()
        for (webViewData in webViewDataList) {
            var data = webViewData.data
            val contentValues = ContentValues()
            contentValues.put("url", webViewData.url)
            // Blobs over 1,000,000 bytes are stored as null, keeping the url and selected flag but
            // dropping the saved state for that view.
            if (data != null && data.size > 1000000) {
                data = null
            }
            contentValues.put("data", data)
            contentValues.put("selected", webViewData.selected)
            database.insertWithOnConflict("WEBVIEWS", null, contentValues, 5)
        }
        commitTransaction()
    }

    @JvmStatic
    fun addSslIgnore(host: String) {
        val contentValues = ContentValues()
        // The row id is derived from the lowercased host, so adding the same host twice replaces
        // one row.
        contentValues.put("_id", hashUrl(host))
        contentValues.put("host", host)
        database.insertWithOnConflict("SSLIGNORE", null, contentValues, 5)
    }

    @JvmStatic
    fun addBookmark(initialTitle: String?, initialUrl: String?) {
        val contentValues = ContentValues()
        contentValues.put("title", initialTitle)
        contentValues.put("address", initialUrl)
        database.insertWithOnConflict("BOOKMARK", null, contentValues, 5)
    }

    @JvmStatic
    fun saveUserAgent(savedUserAgent: UserAgentPreset): UserAgent? {
        WebVideoDbHelper.insertUserAgent(database, savedUserAgent)
        return getUserAgentByString(savedUserAgent.userAgentString)
    }

    @JvmStatic
    fun addBadVideo(videoUrl: String) {
        // The id comes from the URL as given, with no lowercasing, matching the lookup in
        // isBadVideo.
        val id = urlToId(videoUrl)
        val contentValues = ContentValues()
        contentValues.put("_id", id)
        contentValues.put("url", videoUrl)
        val currentTimeMillis = System.currentTimeMillis()
        contentValues.put("added", currentTimeMillis)
        contentValues.put("updated", currentTimeMillis)
        database.insertWithOnConflict("BAD_VIDEO", null, contentValues, 5)
        // Drop entries not updated in the last 30 days
        val cutoff = currentTimeMillis - 2592000000L
        // Pruning runs after the insert; the new row's updated is the current time, so it always
        // survives this delete.
        database.delete("BAD_VIDEO", "updated < ?", arrayOf(cutoff.toString()))
    }

    @JvmStatic
    fun insertUserAgent(db: SQLiteDatabase, name: String, userAgent: String, custom: Boolean) {
        val contentValues = ContentValues()
        contentValues.put("name", name)
        contentValues.put("userAgent", userAgent)
        contentValues.put("custom", custom)
        db.insertWithOnConflict("USERAGENT", null, contentValues, 5)
    }

    @JvmStatic
    fun updateIptvItem(itemId: Long, text: String, text2: String?) {
        val contentValues = ContentValues()
        contentValues.put("address", text)
        contentValues.put("displayName", text2)
        // Only address and displayName change; an unknown id updates no rows.
        database.update("IPTV_LIST", contentValues, "_id=?", toIdArgs(itemId))
    }

    @JvmStatic
    fun addUserAgent(name: String, userAgent: String, custom: Boolean) {
        insertUserAgent(database, name, userAgent, custom)
    }

    /**
     * Shared id transform for VIDEOSIZE and BAD_VIDEO; callers that must find each other's rows
     * need to pass identical strings.
     */
    private fun urlToId(videoUrl: String): Long {
        return StringUtils.crc32Of(videoUrl)
    }

    @JvmStatic
    fun saveVideoSize(videoUrl: String, width: Int, height: Int, adaptive: Boolean) {
        val id = urlToId(videoUrl)
        val contentValues = ContentValues()
        contentValues.put("_id", id)
        contentValues.put("url", videoUrl)
        contentValues.put("width", width)
        contentValues.put("height", height)
        val currentTimeMillis = System.currentTimeMillis()
        contentValues.put("added", currentTimeMillis)
        contentValues.put("updated", currentTimeMillis)
        contentValues.put("adaptive", adaptive)
        // REPLACE rewrites the whole row, so added is reset to now on every save, not kept from
        // the first save.
        database.insertWithOnConflict("VIDEOSIZE", null, contentValues, 5)
        // Drop entries not updated in the last 30 days
        val cutoff = currentTimeMillis - 2592000000L
        database.delete("VIDEOSIZE", "updated < ?", arrayOf(cutoff.toString()))
    }

    @JvmStatic
    fun beginTransaction() {
        database.beginTransaction()
    }

    @JvmStatic
    fun saveParsedVideoSize(videoUrl: String, widthAndHeight: MediaTypeUtils.WidthHeight?, adaptive: Boolean) {
        var parsedWidth = -1
        var parsedHeight = -1
        if (widthAndHeight == null) {
            Log.w(TAG, "Not saving because size is null for $videoUrl")
        } else {
            val width = widthAndHeight.width
            val height = widthAndHeight.height
            if (width == null || height == null) {
                Log.w(TAG, "Not saving because width or height is null for $videoUrl")
            } else {
                try {
                    parsedWidth = width.trim { it <= ' ' }.toInt()
                    try {
                        // Height is parsed only after width succeeds; a bad width leaves both
                        // dimensions at -1.
                        parsedHeight = height.trim { it <= ' ' }.toInt()
                    } catch (e: NumberFormatException) {
                        val msg = "Not saving size because height is not a number $parsedHeight"
                        Log.w(TAG, msg, e)
                        AppUtils.logException(e)
                    }
                } catch (e: NumberFormatException) {
                    val msg = "Not saving size because width is not a number $parsedWidth"
                    Log.w(TAG, msg, e)
                    AppUtils.logException(e)
                }
            }
        }
        // Because a row is written even for unknown sizes, a later getVideoSize returns a
        // VideoSize instead of null, and isValid is false for it.
        saveVideoSize(videoUrl, parsedWidth, parsedHeight, adaptive)
    }

    @JvmStatic
    fun clearSslIgnore() {
        database.delete("SSLIGNORE", null, null)
    }

    @JvmStatic
    fun clearWebViews() {
        database.delete("WEBVIEWS", null, null)
    }

    @JvmStatic
    @Throws(
        NoSuchPaddingException::class,
        UnsupportedEncodingException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        IllegalBlockSizeException::class,
        BadPaddingException::class,
        NoSuchProviderException::class,
        InvalidAlgorithmParameterException::class
    )
    /**
     * Uses the key and IV from EncryptionKeyStore; any cryptographic failure propagates to the
     * caller as one of the declared exceptions.
     */
    fun decryptString(toDecrypt: String): String {
        return CryptoUtil.decrypt(EncryptionKeyStore.getSecretKey(), EncryptionKeyStore.getIv(), toDecrypt)
    }

    @JvmStatic
    fun deleteUserAgent(userAgentId: Long) {
        // An unknown id deletes nothing.
        database.delete("USERAGENT", "_id=?", arrayOf(userAgentId.toString()))
    }

    @JvmStatic
    fun saveBookmark(bookmark: Bookmark) {
        val contentValues = ContentValues()
        // Saving with an existing id replaces that bookmark's title and address in place.
        contentValues.put("_id", bookmark.id)
        contentValues.put("title", bookmark.title)
        contentValues.put("address", bookmark.url)
        database.insertWithOnConflict("BOOKMARK", null, contentValues, 5)
    }

    @JvmStatic
    @Throws(
        NoSuchPaddingException::class,
        BadPaddingException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        IllegalBlockSizeException::class,
        UnsupportedEncodingException::class,
        NoSuchProviderException::class,
        InvalidAlgorithmParameterException::class
    )
    /**
     * Uses the same key and IV as decryptString, so output from this method can be passed back
     * through decryptString.
     */
    fun encryptString(password: String): String {
        return CryptoUtil.encrypt(EncryptionKeyStore.getSecretKey(), EncryptionKeyStore.getIv(), password)
    }

    @JvmStatic
    fun commitTransaction() {
        // Marking the transaction successful before ending it is what commits the changes;
        // endTransaction alone would roll them back.
        database.setTransactionSuccessful()
        database.endTransaction()
    }

    @JvmStatic
    fun searchBookmarks(search: String?): ArrayList<Bookmark> {
        var pattern: String?
        var selectionArgs: Array<String>?
        var selection: String? = "UPPER(title) LIKE ? or UPPER(address) LIKE ?"
        // Characters such as % and _ in the search text keep their LIKE wildcard meaning.
        if (search != null && !search.isBlank()) {
            val upperCase = search.uppercase(Locale.getDefault())
            pattern = "%$upperCase%"
            selectionArgs = arrayOf(pattern, pattern)
        } else {
            selection = null
            pattern = null
            selectionArgs = null
        }
        var list = arrayListOf<Bookmark>()
        var cursor: Cursor? = null
        try {
            // Results are sorted by title in both branches.
            val cursorQuery = database.query("BOOKMARK", arrayOf("_id", "title", "address"), selection, selectionArgs, null, null, "title")
            cursor = cursorQuery
            while (cursorQuery.moveToNext()) {
                list.add(Bookmark(cursorQuery.getLong(0), cursorQuery.getString(1), cursorQuery.getString(2)))
            }
            return list
        } finally {
            closeCursor(cursor)
        }
    }

    /**
     * Accessor for callers that cannot read the internal field directly; it fails the same way
     * before open.
     */
    fun getDatabase(): SQLiteDatabase {
        return database
    }

    private fun readDownload(cursor: Cursor): LegacyDownloadItem {
        val id = cursor.getLong(0)
        val fileName = cursor.getString(1)
        val url = cursor.getString(2)
        val webPageAddress = cursor.getString(3)
        val userAgent = cursor.getString(4)
        val referrer = cursor.getString(5)
        // Stored integer codes are mapped back to enum values by the fromCode helpers.
        val status = DownloadStatus.fromCode(cursor.getInt(6))
        val errorMessage = cursor.getString(7)
        val added = cursor.getLong(8)
        val updated = cursor.getLong(9)
        val fileType = DownloadMediaType.fromCode(cursor.getInt(10))
        return LegacyDownloadItem(id, fileName, url, fileType, webPageAddress, userAgent, referrer, status, errorMessage, added, updated)
    }

    /**
     * Finds the single entry with the newest date, or null when history is empty; it is re-queried
     * on every access.
     */
    private val latestHistory: HistoryItem?
        get() {
            var cursor: Cursor? = null
            try {
                val cursorQuery = database.query("HISTORY", historyColumns, null, null, null, null, "date desc LIMIT 1")
                cursor = cursorQuery
                return if (cursorQuery.moveToNext()) {
                    readHistoryItem(cursorQuery)
                } else {
                    null
                }
            } finally {
                closeCursor(cursor)
            }
        }

    @JvmStatic
    fun readHistoryItem(cursor: Cursor): HistoryItem {
        val id = cursor.getLong(0)
        val url = cursor.getString(1)
        return HistoryItem(id, url, cursor.getString(2), cursor.getLong(3))
    }

    @JvmStatic
    fun searchHistoryCursor(like: String?): Cursor {
        var selection: String?
        var selectionArgs: Array<String>?
        if (like == null || like.isBlank()) {
            selection = null
            selectionArgs = null
        } else {
            val lowerCase = like.lowercase(Locale.getDefault())
            val pattern = "%$lowerCase%"
            selectionArgs = arrayOf(pattern, pattern)
            selection = "lower(url) like ? OR lower(title) like ?"
        }
        return database.query("HISTORY", historyColumns, selection, selectionArgs, null, null, "date desc")
    }

    /**
     * Performs no context switch itself; the query runs on whichever dispatcher calls it.
     */
    suspend fun getVideoSizeAsync(videoUrl: String): VideoSize? {
        return getVideoSize(videoUrl)
    }

    /**
     * COMPLETE downloads whose file no longer exists on disk are left out of the result and only
     * logged; this method deletes no rows.
     */
    fun getDownloads(db: SQLiteDatabase): List<LegacyDownloadItem> {
        val downloads = ArrayList<LegacyDownloadItem>()
        val missing = ArrayList<LegacyDownloadItem>()
        var cursor: Cursor? = null
        try {
            val cursorQuery = db.query("DOWNLOADS", downloadColumns, null, null, null, null, null)
            cursor = cursorQuery
            while (cursorQuery.moveToNext()) {
                val download = readDownload(cursorQuery)
                if (download.status == DownloadStatus.COMPLETE && !File(download.file).exists()) {
                    missing.add(download)
                } else {
                    downloads.add(download)
                }
            }
        } finally {
            closeCursor(cursor)
        }
        for (download in missing) {
            Log.w(TAG, "Removing download " + download.file)
        }
        return downloads
    }

    @JvmStatic
    fun toIdArgs(id: Long): Array<String> {
        return arrayOf(id.toString())
    }

    @JvmStatic
    fun getIptvById(itemId: Long): IptvItem? {
        var cursor: Cursor? = null
        try {
            val cursorQuery = database.query("IPTV_LIST", arrayOf("_id", "address", "displayName"), "_id=?", toIdArgs(itemId), null, null, null)
            cursor = cursorQuery
            return if (cursorQuery.moveToNext()) {
                readIptvItem(cursorQuery)
            } else {
                null
            }
        } finally {
            closeCursor(cursor)
        }
    }

    /**
     * Reads _id, address and displayName by index in that order.
     */
    private fun readIptvItem(cursor: Cursor): IptvItem {
        val id = cursor.getLong(0)
        val address = cursor.getString(1)
        return IptvItem(id, address, cursor.getString(2))
    }

    /**
     * Reads from the database passed in, newest lastPlayed first; entries are always built with
     * selected set to false.
     */
    fun getPlayHistory(db: SQLiteDatabase): ArrayList<StoredQueueItem> {
        val list = ArrayList<StoredQueueItem>()
        var cursor: Cursor? = null
        try {
            val cursorQuery = db.query("PLAYHISTORY", playHistoryColumns, null, null, null, null, "lastPlayed DESC")
            cursor = cursorQuery
            while (cursorQuery.moveToNext()) {
                list.add(readPlayHistory(cursorQuery))
            }
            return list
        } finally {
            closeCursor(cursor)
        }
    }
}
