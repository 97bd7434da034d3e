/*
 * Keeps the older on-device SQLite database of bookmarks, play history, video sizes, user agents,
 * downloads and browsing data, creating its tables and migrating them to the current schema.
 * onCreate builds every table at its latest shape. onUpgrade walks a fixed series of version
 * checks against oldVersion, so any older database reaches the same end state in one pass. Some
 * upgrades copy QUEUE, DOWNLOADS and PLAYHISTORY rows into the database reached through
 * WebVideoCasterApplication, then drop the old tables. That copying runs on an executor or an IO
 * coroutine after the checks are queued, so it can finish after onUpgrade returns. The companion's
 * table-existence checks let those background steps re-test state before acting.
 */
package unnamed

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import androidx.annotation.WorkerThread
import com.bratavex.android.utils.FileUtils
import com.bratavex.mirroring.bigscreen.WebVideoCasterApplication
import com.bratavex.mirroring.bigscreen.db.AppDatabase
import com.bratavex.mirroring.bigscreen.db.UserAgentPreset
import com.bratavex.mirroring.bigscreen.download.DownloadStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WebVideoDbHelper(context: Context) :
    SQLiteOpenHelper(
        context,
        DATABASE_NAME,
        null,
        DATABASE_VERSION
    ) {

    /**
     * Shared helpers used both by the migration steps and by the background copy jobs, which run
     * outside the upgrade call.
     */
    companion object TableHelper {
        /**
         * Raising this above the version stored on the device makes SQLiteOpenHelper call
         * onUpgrade with the stored value as oldVersion.
         */
        private const val DATABASE_VERSION = 37
        private const val DATABASE_NAME = "webvideo.db"

        val tag: String = WebVideoDbHelper::class.java.name

        /**
         * Writes one preset row through AppDatabase, passing the preset's label and string and
         * false as the final flag.
         */
        fun insertUserAgent(db: SQLiteDatabase, userAgent: UserAgentPreset) {
            AppDatabase.insertUserAgent(db, userAgent.label, userAgent.userAgentString, false)
        }

        /**
         * Moves the blocking sqlite_master lookup onto the IO dispatcher so the suspending caller
         * can poll it without blocking its own thread.
         */
        suspend fun checkRoomTableExists(tableName: String): Boolean {
            return withContext(IO) {
                return@withContext roomTableExists(tableName)
            }
        }

        /**
         * Runs the lookup against the database from getAppDb, not the helper's own database. An
         * index or trigger on a table shares its tbl_name, and DISTINCT folds those rows into one,
         * so the count is 0 or 1.
         */
        @WorkerThread
        fun roomTableExists(tableName: String): Boolean {
            val db = WebVideoCasterApplication.getAppDb()
            db.query("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", arrayOf(tableName))
                .use {
                    return it.count > 0
                }
        }

        /**
         * Same sqlite_master check as roomTableExists, but against the given helper database. A
         * null cursor from rawQuery yields false rather than throwing.
         */
        fun tableExists(db: SQLiteDatabase, tableName: String): Boolean {
            db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", arrayOf(tableName))
                ?.use {
                    return it.count > 0
                }
            return false
        }
    }


    /**
     * Inserts every UserAgentPreset value in enum declaration order. Only a newly built USERAGENT
     * table gets the full set.
     */
    private fun insertAllUserAgents(db: SQLiteDatabase) {
        for (userAgentSetting in UserAgentPreset.values()) {
            insertUserAgent(db, userAgentSetting)
        }
    }

    /**
     * The table is created before the presets are inserted, so the inserts always have a target.
     */
    private fun createUserAgentTable(db: SQLiteDatabase) {
        db.execSQL(
            "create table USERAGENT(_id integer primary key not null,name text,userAgent text,custom boolean);"
        )
        insertAllUserAgents(db)
    }

    /**
     * Hands the old queue rows to QueueHelper before dropping the table. If reading or migrating
     * throws SQLiteException, the drop is skipped and QUEUE stays, so the existence check in
     * onUpgrade finds it again on a later upgrade.
     */
    private fun dropQueueTable(db: SQLiteDatabase) {
        if (!tableExists(db, "QUEUE")) {
            return
        }
        try {
            val dbQueueItems = AppDatabase.getQueue(db)
            QueueHelper.migrateQueueList(dbQueueItems)
            db.execSQL("DROP TABLE IF EXISTS QUEUE")
        } catch (e: SQLiteException) {
            Log.w(tag, e)
            AppUtils.logException(e)
        }
    }

    /**
     * Builds every table at its newest schema for a fresh install. These definitions must match
     * what onUpgrade produces from older versions.
     */
    override fun onCreate(db: SQLiteDatabase) {
        try {
            db.execSQL(
                "create table BOOKMARK(_id integer primary key autoincrement not null,title text,address text);"
            )
            db.execSQL(
                "create table PLAYHISTORY(_id integer primary key not null,title text,address text not null,filename text,smallImage text,largeImage text,listTitle test,lastPlayed datetime,lastPosition real,duration integer default -1,webPageAddress text,userAgent text,referrer text,originHeader text,secureURI boolean DEFAULT FALSE);"
            )
            db.execSQL(
                "create table VIDEOSIZE(_id integer primary key not null,url text,width integer,height integer,added datetime,updated datetime,adaptive boolean  DEFAULT FALSE);"
            )
            // Creates USERAGENT and fills it with all presets at once, so a fresh install never
            // needs the per-version preset inserts in onUpgrade.
            createUserAgentTable(db)
            db.execSQL(
                "create table DOWNLOADS(_id integer primary key not null,file text not null,url text not null,fileType integer not null default 0,webPageAddress text,userAgent text,referrer text,status integer not null,errorMessage,added datetime not null,updated datetime not null);"
            )
            db.execSQL(
                "create table SSLIGNORE(_id integer primary key not null,host text);"
            )
            db.execSQL(
                "create table WEBVIEWS(_id integer primary key autoincrement not null,url text,selected boolean default false,data blob);"
            )
            db.execSQL(
                "create table HISTORY(_id integer primary key autoincrement not null,url text not null,title text,date datetime not null);"
            )
            db.execSQL(
                "create table MOSTVISITED(_id integer primary key autoincrement not null,url text unique not null,title text,count integer not null,added datetime not null,updated datetime not null);"
            )
            db.execSQL(
                "create table IPTV_LIST(_id integer primary key autoincrement not null,address text,displayName text);"
            )
            db.execSQL(
                "create table BAD_VIDEO(_id integer primary key not null,url text,added datetime,updated datetime);"
            )
        } catch (t: Throwable) {
            Log.w(tag, t)
            AppUtils.logException(t)
            throw t
        }
    }

    /**
     * Each block below tests oldVersion alone, never the versions already applied, so several
     * blocks can fire in one call. For example, oldVersion 20 runs the IPTV_LIST, PLAYHISTORY
     * column, VIDEOSIZE, BAD_VIDEO and later blocks in order.
     */
    @Suppress("LocalVariableName")
    override fun onUpgrade(
        db: SQLiteDatabase,
        oldVersion: Int,
        newVersion: Int
    ) {
        try {
            Log.w(
                tag,
                "Upgrading database from version $oldVersion to $newVersion, which will destroy all old data"
            )
            // Below version 2 there is no PLAYHISTORY table, so it is created at the full current
            // schema. The later PLAYHISTORY ALTERs are guarded by oldVersion >= 2 so they skip
            // this case.
            if (oldVersion < 2) {
                db.execSQL(
                    "create table PLAYHISTORY(_id integer primary key not null,title text,address text not null,filename text,smallImage text,largeImage text,listTitle test,lastPlayed datetime,lastPosition real,duration integer default -1,webPageAddress text,userAgent text,referrer text,originHeader text,secureURI boolean DEFAULT FALSE);"
                )
            } else if (oldVersion < 3) {
                // Existing rows first all get duration 0. Rows whose filename ends in m3u8 (LIKE
                // '%m3u8') are then set to -1, which is also the column default.
                db.execSQL("ALTER TABLE PLAYHISTORY ADD COLUMN duration INTEGER DEFAULT -1")
                db.execSQL("UPDATE PLAYHISTORY set duration=0 ")
                db.execSQL("UPDATE PLAYHISTORY set duration=-1 where filename like '%m3u8'")
            }
            if (oldVersion < 4) {
                db.execSQL(
                    "create table VIDEOSIZE(_id integer primary key not null,url text,width integer,height integer,added datetime,updated datetime,adaptive boolean  DEFAULT FALSE);"
                )
            }
            // Databases older than 5 get the whole preset list here. That is why every later
            // preset insert is limited to oldVersion in 5..N: for example, oldVersion 4 gets each
            // preset once from this call, not again from the range blocks.
            if (oldVersion < 5) {
                createUserAgentTable(db)
            }
            // With a null where clause, this update sets listTitle to an empty string on every
            // existing PLAYHISTORY row.
            if (oldVersion < 6) {
                val values = ContentValues()
                values.put("listTitle", "")
                db.updateWithOnConflict(
                    "PLAYHISTORY",
                    values,
                    null,
                    null,
                    SQLiteDatabase.CONFLICT_REPLACE
                )
            }
            // Versions 2 through 6 have a PLAYHISTORY table without webPageAddress. Version 1 was
            // just given the full table above.
            if (oldVersion < 7 && oldVersion >= 2) {
                db.execSQL("ALTER TABLE PLAYHISTORY ADD COLUMN webPageAddress TEXT")
            }
            // Below 10 the table is created whole, including fileType. Only version 10 needs the
            // column added, hence the else-if.
            if (oldVersion < 10) {
                db.execSQL(
                    "create table DOWNLOADS(_id integer primary key not null,file text not null,url text not null,fileType integer not null default 0,webPageAddress text,userAgent text,referrer text,status integer not null,errorMessage,added datetime not null,updated datetime not null);"
                )
            } else if (oldVersion < 11) {
                db.execSQL("ALTER TABLE DOWNLOADS ADD COLUMN fileType integer not null default 0")
            }
            if (oldVersion < 12) {
                db.execSQL(
                    "create table SSLIGNORE(_id integer primary key not null,host text);"
                )
            }
            // Each range block adds the presets that a database at that version lacks. For
            // example, oldVersion 13 skips this block but gets DESKTOP_MODE and every later
            // preset.
            if (oldVersion in 5..12) {
                insertUserAgent(db, UserAgentPreset.ANDROID_CHROME_56_UA)
            }
            if (oldVersion in 5..13) {
                insertUserAgent(db, UserAgentPreset.DESKTOP_MODE)
            }
            // Same create-or-alter pairing as DOWNLOADS: below 15 the full WEBVIEWS table is made,
            // and only version 15 needs the selected column.
            if (oldVersion < 15) {
                db.execSQL(
                    "create table WEBVIEWS(_id integer primary key autoincrement not null,url text,selected boolean default false,data blob);"
                )
            } else if (oldVersion < 16) {
                db.execSQL(
                    "ALTER TABLE WEBVIEWS ADD COLUMN selected BOOLEAN DEFAULT FALSE"
                )
            }
            if (oldVersion < 17) {
                db.execSQL(
                    "create table HISTORY(_id integer primary key autoincrement not null,url text not null,title text,date datetime not null);"
                )
            }
            if (oldVersion in 5..17) {
                insertUserAgent(db, UserAgentPreset.FIREFOX_56_WIN_10)
                insertUserAgent(db, UserAgentPreset.CHROME_61_WIN_10)
            }
            if (oldVersion < 19) {
                db.execSQL(
                    "create table MOSTVISITED(_id integer primary key autoincrement not null,url text unique not null,title text,count integer not null,added datetime not null,updated datetime not null);"
                )
            }
            if (oldVersion in 5..19) {
                insertUserAgent(db, UserAgentPreset.FIREFOX_56_ANDROID_8)
            }
            if (oldVersion < 21) {
                db.execSQL(
                    "create table IPTV_LIST(_id integer primary key autoincrement not null,address text,displayName text);"
                )
            }
            if (oldVersion < 22 && oldVersion >= 2) {
                db.execSQL("ALTER TABLE PLAYHISTORY ADD COLUMN userAgent TEXT")
                db.execSQL("ALTER TABLE PLAYHISTORY ADD COLUMN referrer TEXT")
                db.execSQL("ALTER TABLE PLAYHISTORY ADD COLUMN originHeader TEXT")
            }
            // VIDEOSIZE exists only from version 4, and the table created below 4 already has
            // these columns. updated is backfilled from added so existing rows are not left with a
            // null updated.
            if (oldVersion < 23 && oldVersion >= 4) {
                db.execSQL(
                    "ALTER TABLE VIDEOSIZE ADD COLUMN adaptive BOOLEAN DEFAULT FALSE"
                )
                db.execSQL("ALTER TABLE VIDEOSIZE ADD COLUMN updated DATE")
                db.execSQL(
                    "UPDATE VIDEOSIZE SET updated=added WHERE updated IS NULL"
                )
            }
            if (oldVersion < 24) {
                db.execSQL(
                    "create table BAD_VIDEO(_id integer primary key not null,url text,added datetime,updated datetime);"
                )
            }
            if (oldVersion in 5..24) {
                insertUserAgent(db, UserAgentPreset.IPAD_IOS12)
            }
            if (oldVersion < 26 && oldVersion >= 2) {
                db.execSQL(
                    "ALTER TABLE PLAYHISTORY ADD COLUMN secureURI BOOLEAN DEFAULT FALSE"
                )
            }
            // Runs on every upgrade, whatever the version. The move itself goes to the app
            // executor, and dropQueueTable re-checks that QUEUE still exists.
            if (tableExists(db, "QUEUE")) {
                AppUtils.appUtilsApplication.getExecutor().execute { dropQueueTable(db) }
            }
            if (oldVersion in 5..29) {
                insertUserAgent(db, UserAgentPreset.FIREFOX_74_OSX)
                insertUserAgent(db, UserAgentPreset.FIREFOX_76_Android_10)
            }
            if (oldVersion in 5..30) {
                insertUserAgent(db, UserAgentPreset.CHROME_83_OSX)
            }
            if (oldVersion in 5..31) {
                insertUserAgent(db, UserAgentPreset.CHROME_87_WIN_10_UA)
            }
            if (oldVersion in 5..32) {
                insertUserAgent(db, UserAgentPreset.SAFARI_14_OSX)
            }
            if (oldVersion in 5..33) {
                insertUserAgent(db, UserAgentPreset.ANDROID_CHROME_90_UA)
            }
            // The DOWNLOADS copy runs in a detached IO coroutine. It re-checks the table inside
            // because the check above ran before the launch.
            if (oldVersion < 35 && tableExists(db, "DOWNLOADS")) {
                CoroutineScope(IO).launch {
                    if (!tableExists(db, "DOWNLOADS")) {
                        return@launch
                    }
                    try {
                        val downloads: List<LegacyDownloadItem> = AppDatabase.getDownloads(db)
                        val convertedDownloads: MutableList<DownloadItem> = ArrayList()
                        for (download in downloads) {
                            var status = download.status
                            // Downloads that were in progress, paused, queued or scheduled are
                            // marked FAILED. Every other status is copied unchanged.
                            if (status == DownloadStatus.DOWNLOADING
                                || status == DownloadStatus.PAUSED
                                || status == DownloadStatus.QUEUED
                                || status == DownloadStatus.WORK_SCHEDULED
                            ) {
                                status = DownloadStatus.FAILED
                            }
                            val headers: HashMap<String, String> = HashMap()
                            // The old download row's userAgent and referrer become the User-Agent
                            // and Referer headers; blank or null values add no header.
                            if (!download.userAgent.isNullOrBlank()) {
                                headers["User-Agent"] = download.userAgent!!
                            }
                            if (!download.referrer.isNullOrBlank()) {
                                headers["Referer"] = download.referrer!!
                            }
                            convertedDownloads.add(
                                DownloadItem(
                                    0,
                                    download.file,
                                    download.url,
                                    download.downloadType,
                                    download.webPageAddress,
                                    headers,
                                    status,
                                    download.errorMessage,
                                    0,
                                    null,
                                    download.added,
                                    download.updated
                                )
                            )
                        }
                        // Rows go to the DAO only when there is at least one. The old table is
                        // dropped either way, unless an SQLiteException was thrown first.
                        if (convertedDownloads.isNotEmpty()) {
                            val dao = WebVideoCasterApplication.getDao()
                            dao.insertDownloadItems(*convertedDownloads.toTypedArray())
                        }
                        db.execSQL("DROP TABLE IF EXISTS DOWNLOADS")
                    } catch (e: SQLiteException) {
                        Log.w(tag, e)
                        AppUtils.logException(e)
                    }
                }
            }
            if (
                oldVersion < 36 && tableExists(db, "PLAYHISTORY")
            ) {
                // Same detached pattern as the DOWNLOADS copy: re-check the table, convert each
                // row, then hand the rows to the DAO.
                CoroutineScope(IO).launch {
                    if (!tableExists(db, "PLAYHISTORY")) {
                        return@launch
                    }
                    try {
                        val qPlayedMedia = AppDatabase.getPlayHistory(db)
                        val playedMedia = mutableListOf<PlaybackProgress>()
                        qPlayedMedia.forEach { qMediaHistory ->
                            val headers = hashMapOf<String, String>()
                            if (!qMediaHistory.userAgent.isNullOrBlank()) {
                                headers["User-Agent"] = qMediaHistory.userAgent!!
                            }
                            if (!qMediaHistory.referrer.isNullOrBlank()) {
                                headers["Referer"] = qMediaHistory.referrer!!
                            }
                            if (!qMediaHistory.originHeader.isNullOrBlank()) {
                                headers["Origin"] = qMediaHistory.originHeader!!
                            }
                            playedMedia.add(
                                PlaybackProgress(
                                    0,
                                    qMediaHistory.title,
                                    qMediaHistory.address,
                                    MediaTypeUtils.guessMimeType(FileUtils.getFileExtension(qMediaHistory.address)),
                                    headers,
                                    qMediaHistory.secureUri,
                                    qMediaHistory.largeImage,
                                    qMediaHistory.listTitle,
                                    qMediaHistory.webPageAddress,
                                    qMediaHistory.lastPosition.toLong(),
                                    qMediaHistory.duration.toLong(),
                                    qMediaHistory.lastPlayed,
                                    null,
                                    added = qMediaHistory.lastPlayed,
                                    updated = qMediaHistory.lastPlayed
                                )
                            )
                        }
                        if (playedMedia.isNotEmpty()) {
                            // attempts counts the 500 ms waits, at most 200 of them, so up to 100
                            // seconds. If the table is there at once the log shows 0, after k
                            // waits it shows k, and if it never appears it shows 201 from the
                            // final post-increment.
                            var attempts = 0
                            // Wait for Room to create the PlayedMedia table, polling every 500 ms
                            var exists = TableHelper.checkRoomTableExists("PlayedMedia")
                            while (!exists && attempts++ < 200) {
                                delay(500)
                                exists = TableHelper.checkRoomTableExists("PlayedMedia")
                            }
                            // A timeout is logged as an exception, and the insert below is still
                            // attempted.
                            if (!exists) {
                                AppUtils.logException(Exception("table never created"))
                            }
                            val dao = WebVideoCasterApplication.getDao()
                            dao.insertPlayedMediaAsync(*playedMedia.toTypedArray())
                            Log.w(tag, "Updated played media $attempts")
                        }
                        // Like the DOWNLOADS copy, the old table is dropped whether or not it held
                        // rows, unless an SQLiteException was thrown first.
                        db.execSQL("DROP TABLE IF EXISTS PLAYHISTORY");
                    } catch (e: SQLiteException) {
                        Log.w(tag, e)
                        AppUtils.logException(e)
                    }
                }
            }
            if (oldVersion in 5..36) {
                insertUserAgent(db, UserAgentPreset.ANDROID_CHROME_95_UA)
            }
        } catch (t: Throwable) {
            Log.w(tag, t)
            throw RuntimeException("Error converting from $oldVersion to $newVersion", t)
        }
    }
}
