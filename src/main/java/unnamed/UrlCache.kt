/*
 * Keeps resolved URLs, keyed by a generated id, in two bounded in-memory maps backed by the SQLite
 * table ampsu. init must run first because every database path uses the lateinit db. Writes update
 * memory at once and hand persistence to taskQueue. Reads try memory and fall back to the table,
 * copying hits back into memory. Rows whose updated time (or added time, when updated is null) is
 * over three hours old are deleted after writes.
 */
package unnamed

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.bratavex.android.utils.DebugFlags
import java.util.Collections
import java.util.HashMap
import java.util.LinkedHashMap

object UrlCache {
    private val TAG: String = UrlCache::class.java.simpleName
    private val taskQueue = TaskQueue()
    private var dbHelper: CacheDatabaseHelper? = null
    private lateinit var db: SQLiteDatabase
    private val headerCodec = HeaderCodec()

    @Synchronized
    fun init(context: Context) {
        dbHelper = CacheDatabaseHelper(context)
        db = dbHelper!!.writableDatabase ?: throw RuntimeException("Got a null DB, something must be really wrong")
    }

    /**
     * Holds at most 5000 entries. This LinkedHashMap keeps insertion order, so when a put brings
     * the size to 5001, the earliest-inserted id is dropped, not the least recently read one.
     */
    private val urlCache = object : LinkedHashMap<String, ResolvedUrl>() {
        override fun removeEldestEntry(eldest: Map.Entry<String, ResolvedUrl>): Boolean {
            return size > 5000
        }
    }.run { Collections.synchronizedMap(this) }

    /**
     * Memory is updated before the database write is queued, so getUrl and findByUrl see the value
     * at once. A true nextUpdate skips the expiry sweep after the insert.
     */
    @JvmStatic
    fun cacheUrl(id: String, proxyUrl: ResolvedUrl, nextUpdate: Boolean) {
        putUrl(id, proxyUrl)

        taskQueue.execute {
            persistUrl(id, proxyUrl, nextUpdate)
        }
    }


    private fun persistUrl(id: String, proxyUrl: ResolvedUrl, nextUpdate: Boolean) {
        insertUrl(id, proxyUrl, nextUpdate)
    }

    @JvmStatic
    fun cacheUrls(generatedURLs: Map<String, ResolvedUrl>) {
        putUrlsInMemory(generatedURLs)

        taskQueue.execute {
            persistUrls(generatedURLs)
        }
    }

    private fun persistUrls(generatedURLs: Map<String, ResolvedUrl>) {
        insertUrls(generatedURLs)
    }

    private fun insertUrl(id: String, proxyUrl: ResolvedUrl, nextUpdate: Boolean) {
        var proxyUrl: ResolvedUrl? = proxyUrl
        try {
            // A negative id marks a value with no known row. If the table already has a row for
            // this genID, its _id is reused so the insert below replaces that row rather than
            // adding another.
            if (proxyUrl!!.id < 0) {
                val existing: ResolvedUrl? = queryUrl(id)
                if (existing != null) {
                    proxyUrl = ResolvedUrl(
                        proxyUrl.genId,
                        proxyUrl.url,
                        proxyUrl.headers,
                        existing.id
                    )
                }
            }
            val values = ContentValues()
            if (proxyUrl!!.id >= 0)
                values.put("_id", proxyUrl.id)

            values.put("genID", id)
            values.put("url", proxyUrl.url)
            if (proxyUrl.headers != null) {
                values.put("headers", headerCodec.encode(proxyUrl.headers))
            }
            values.put("added", System.currentTimeMillis())
            values.put("updated", System.currentTimeMillis())
            // When the values clash with an existing row on a unique key, CONFLICT_REPLACE
            // replaces that row instead of failing.
            db.insertWithOnConflict("ampsu", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        } finally {
            // This runs even if the insert throws. insertUrls passes true so that a batch sweeps
            // once at the end rather than after every row.
            if (!nextUpdate) deleteOldUrls()
        }
    }

    private fun insertUrls(generatedURLs: Map<String, ResolvedUrl>) {
        db.beginTransaction()
        for (id in generatedURLs.keys) {
            val proxyUrl: ResolvedUrl = generatedURLs[id] ?: continue
            insertUrl(id, proxyUrl, true)
        }
        deleteOldUrls()
        db.setTransactionSuccessful()
        db.endTransaction()
    }

    @JvmStatic
    fun deleteOldUrls() {
        // 3 hours limit
        val expireLimit = System.currentTimeMillis() - 3 * 60 * 60 * 1000
        // The limit is 3 * 60 * 60 * 1000 = 10,800,000 ms. At a current time of 20,000,000, rows
        // stamped before 9,200,000 are deleted.
        val expireLimitStr = expireLimit.toString()
        val deleted = db.delete(
            "ampsu",
            "updated < ? OR (updated IS NULL AND added < ?)",
            arrayOf(expireLimitStr, expireLimitStr)
        )

        if (DebugFlags.isDebugEnabled()) Log.i(TAG, "Deleted $deleted old urls")
    }

    /**
     * This is a reverse index from a URL to its generated id, bounded at 5000 in the same way. It
     * may still hold an id that urlCache has already evicted, and then findByUrl finds nothing.
     */
    private val idsWithURLKeys = object : LinkedHashMap<String?, String>() {
        override fun removeEldestEntry(eldest: Map.Entry<String?, String>?): Boolean {
            return size > 5000
        }
    }.run { Collections.synchronizedMap(this) }

    @JvmStatic
    fun findByUrl(url: String): ResolvedUrl? {
        // The lookup takes two steps: URL to id, then id to value. An unknown URL gives a null id,
        // and the second lookup then finds nothing.
        val tempId: String? = idsWithURLKeys[url]
        return urlCache[tempId]
    }

    @JvmStatic
    fun getUrl(id: String): ResolvedUrl? {
        var proxyUrl = urlCache[id]

        if (NullableChecks.isNull(proxyUrl)) {
            if (DebugFlags.isDebugEnabled()) Log.w(TAG, "Getting url from db")
            // A miss in memory falls through to the table, and a found row is copied back into
            // both maps.
            proxyUrl = queryUrl(id)

            if (proxyUrl != null)
                putUrl(id, proxyUrl)
        }

        return proxyUrl
    }

    private fun queryUrl(genId: String): ResolvedUrl? {
        var c: Cursor? = null

        try {
            val selectionArgs = arrayOf(genId)
            c = db.query(
                "ampsu",
                arrayOf("url", "genID", "headers", "_id"),
                "genID = ?",
                selectionArgs,
                null,
                null,
                null
            )

            // Reading a row refreshes its updated time, so entries still in use survive the
            // three-hour sweep. Cursor indices follow the projection: 0 url, 1 genID, 2 headers, 3
            // _id.
            if (c.moveToNext()) {
                val values = ContentValues()
                values.put("updated", System.currentTimeMillis())
                db.update("ampsu", values, "genID = ?", selectionArgs)

                val dbGenId: String = c.getString(1)
                val dbUrl: String = c.getString(0)
                val headers = headerCodec.decode(c.getString(2))


                val id = c.getLong(3)

                return ResolvedUrl(dbGenId, dbUrl, headers, id)
            }
        } finally {
            closeCursor(c)
        }

        return null
    }

    private fun putUrl(genId: String, proxyUrl: ResolvedUrl) {
        val dataMap: MutableMap<String, ResolvedUrl> = HashMap()
        dataMap[genId] = proxyUrl
        putUrlsInMemory(dataMap)
    }

    private fun putUrlsInMemory(generatedURLs: Map<String, ResolvedUrl>) {
        Log.i(TAG, "Adding url, size " + urlCache.size)

        urlCache.putAll(generatedURLs)

        for (genId in generatedURLs.keys) {
            // A later id with the same URL overwrites the earlier mapping.
            idsWithURLKeys[generatedURLs[genId]?.url] = genId
        }
    }

    fun closeCursor(cursor: Cursor?) {
        cursor?.close()
    }
}
