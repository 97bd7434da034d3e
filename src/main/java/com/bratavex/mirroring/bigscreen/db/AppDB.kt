/*
 * Declares the Room database for playlists, playlist items, SAF roots, downloads and playback
 * progress at schema version 5, storing header maps through HeaderCodec, and supplies the step
 * migrations from version 1 up to 5. The first two steps only create new tables. Step 3→4 rebuilds
 * DownloadItem and PlayListItem so that separate header columns collapse into one encoded headers
 * column, and it adds PlayedMedia. Step 4→5 rebuilds PlayedMedia so that title may be null. Both
 * rebuild helpers follow the same order inside a transaction: rename to <name>_temp, create the
 * new schema, copy rows by column name, then drop the temp table.
 */
package com.bratavex.mirroring.bigscreen.db

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import org.json.JSONObject
import java.util.LinkedHashMap
import unnamed.DownloadItem
import unnamed.HeaderCodec
import unnamed.PlaybackProgress
import unnamed.Playlist
import unnamed.PlaylistItem
import unnamed.SafRootEntity
import unnamed.getLogTag

@Database(
    entities = [
        Playlist::class,
        PlaylistItem::class,
        SafRootEntity::class,
        DownloadItem::class,
        PlaybackProgress::class
    ],
    version = 5
)@TypeConverters(HeaderCodec::class)
abstract class AppDB : RoomDatabase() {
    abstract val dao: AppDao

    companion object {
        private val TAG = AppDB::class.java.simpleName

        private val MIGRATION_1_2: Migration = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Create-only step that leaves existing data alone; IF NOT EXISTS lets it run even
                // when the table is already present.
                database.execSQL("CREATE TABLE IF NOT EXISTS `SAF_Root` (`title` TEXT NOT NULL, `uri` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `added` INTEGER NOT NULL, `updated` INTEGER NOT NULL)")
            }
        }
        private val MIGRATION_2_3: Migration = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // This DownloadItem schema still has separate userAgent and referrer columns,
                // which the 3→4 step later folds into headers.
                database.execSQL("CREATE TABLE IF NOT EXISTS `DownloadItem` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `file` TEXT NOT NULL, `url` TEXT NOT NULL, `downloadType` TEXT NOT NULL, `webPageAddress` TEXT, `userAgent` TEXT, `referrer` TEXT, `status` TEXT NOT NULL, `errorMessage` TEXT, `downloadedBytes` INTEGER NOT NULL, `totalBytes` INTEGER, `added` INTEGER NOT NULL, `updated` INTEGER NOT NULL)")
            }
        }
        private val MIGRATION_3_4: Migration = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // DownloadItem loses its userAgent and referrer columns; their values move into
                // the encoded headers column.
                copyTableWithHeaders(
                    database,
                    "DownloadItem",
                    "CREATE TABLE IF NOT EXISTS `DownloadItem` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `file` TEXT NOT NULL, `url` TEXT NOT NULL, `downloadType` TEXT NOT NULL, `webPageAddress` TEXT, `headers` TEXT, `status` TEXT NOT NULL, `errorMessage` TEXT, `downloadedBytes` INTEGER NOT NULL, `totalBytes` INTEGER, `added` INTEGER NOT NULL, `updated` INTEGER NOT NULL)"
                );
                // PlayListItem gets the same rebuild; any old userAgent, referrer or originHeader
                // columns are folded into headers.
                copyTableWithHeaders(
                    database,
                    "PlayListItem",
                    "CREATE TABLE IF NOT EXISTS `PlayListItem` (`playlistID` INTEGER NOT NULL, `title` TEXT NOT NULL, `position` INTEGER NOT NULL, `videoAddress` TEXT NOT NULL, `mimeType` TEXT, `secureURI` INTEGER NOT NULL, `poster` TEXT, `headers` TEXT, `pageTitle` TEXT, `webPageAddress` TEXT, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `added` INTEGER NOT NULL, `updated` INTEGER NOT NULL, FOREIGN KEY(`playlistID`) REFERENCES `Playlist`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )"
                );
                // PlayedMedia is new at this step, so a plain create is enough; the 4→5 step
                // rebuilds it again.
                database.execSQL("CREATE TABLE IF NOT EXISTS `PlayedMedia` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `videoAddress` TEXT NOT NULL, `mimeType` TEXT, `headers` TEXT, `secureURI` INTEGER NOT NULL, `poster` TEXT, `pageTitle` TEXT, `webPageAddress` TEXT, `lastPosition` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `lastPlayed` INTEGER NOT NULL, `subtitleFile` TEXT, `added` INTEGER NOT NULL, `updated` INTEGER NOT NULL)")
            }
        }
        private val MIGRATION_4_5: Migration = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                copyPlayedMediaTable(database)
            }
        }

        /**
         * Public accessors so the database builder can register the steps; Room chains them, e.g.
         * a version 2 database runs 2→3, 3→4 and 4→5 in that order.
         */
        val migration1To2: Migration
            get() = MIGRATION_1_2
        val migration2To3: Migration
            get() = MIGRATION_2_3
        val migration3To4: Migration
            get() = MIGRATION_3_4
        val migration4To5: Migration
            get() = MIGRATION_4_5

        /**
         * SQLite's ALTER TABLE cannot relax a NOT NULL column, so making title nullable takes the
         * rename, create, copy and drop sequence.
         */
        private fun copyPlayedMediaTable(db: SupportSQLiteDatabase) {
            db.beginTransaction()
            // 1. Rename current table
            db.execSQL("ALTER TABLE " + "PlayedMedia" + " RENAME TO " + "PlayedMedia_temp")
            // 2. Create new table
            val ddl = "CREATE TABLE IF NOT EXISTS `" + "PlayedMedia" + "` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT, `videoAddress` TEXT NOT NULL, `mimeType` TEXT, `headers` TEXT, `secureURI` INTEGER NOT NULL, `poster` TEXT, `pageTitle` TEXT, `webPageAddress` TEXT, `lastPosition` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `lastPlayed` INTEGER NOT NULL, `subtitleFile` TEXT, `added` INTEGER NOT NULL, `updated` INTEGER NOT NULL)"
            db.execSQL(ddl)
            // 3. Copy old table into new
            val query = "SELECT  * FROM " + "PlayedMedia_temp"
            var c: Cursor? = null
            try {
                c = db.query(query)

                // On an empty table isAfterLast is already true, so the loop body never runs and
                // only the schema changes.
                c.moveToFirst()
                while (!c.isAfterLast) {
                    val cv = ContentValues()
                    // Each value is read as a string and copied under its own column name, so the
                    // new table must keep the old column names. SQLite's type affinity stores
                    // numeric text back as integers in INTEGER columns. A column that fails to
                    // read is logged and left out of that row instead of aborting the migration.
                    for (i in 0 until c.columnCount) {
                        if (c.getColumnName(i) != null) {
                            try {
                                if (c.getString(i) != null) {
                                    cv.put(c.getColumnName(i), c.getString(i))
                                } else {
                                    cv.putNull(c.getColumnName(i))
                                }
                            } catch (e: Exception) {
                                Log.w(TAG, e)
                            }
                        }
                    }

                    // CONFLICT_REPLACE keeps each copied id; a primary-key clash overwrites the
                    // row instead of failing.
                    db.insert("PlayedMedia", SQLiteDatabase.CONFLICT_REPLACE, cv)
                    c.moveToNext()
                }
            } finally {
                c?.close()
            }
            // The temp table is dropped only after every row is copied. Marking success then
            // commits the rename, create, copy and drop together.
            db.execSQL("DROP TABLE IF EXISTS " + "PlayedMedia" + "_temp")
            db.setTransactionSuccessful()
            db.endTransaction()
        }

        // Recreates the table and folds the old header columns into the "headers" column
        private fun copyTableWithHeaders(
            db: SupportSQLiteDatabase,
            tableName: String,
            targetTableDDL: String
        ) {
            // tableName is spliced into the SQL unquoted, so it must be a plain identifier that
            // the target DDL also creates.
            db.beginTransaction()
            // 1. Rename current table
            db.execSQL("ALTER TABLE " + tableName + " RENAME TO " + tableName + "_temp")

            // 2. Create new table
            db.execSQL(targetTableDDL)

            // 3. Copy old table into new
            val query = "SELECT * from " + tableName + "_temp"
            val cursor = db.query(query)
            // One codec instance encodes the header map of every row.
            val headerCodec = HeaderCodec()
            try {
                cursor.moveToFirst()
                while (!cursor.isAfterLast) {
                    val totalColumns = cursor.columnCount
                    val rowObject = JSONObject()
                    val cv = ContentValues()
                    // LinkedHashMap keeps headers in column order, so the encoded text follows the
                    // old table's column sequence.
                    val headers: MutableMap<String, String> = LinkedHashMap()
                    for (i in 0 until totalColumns) {
                        val columnName = cursor.getColumnName(i)
                        if (columnName != null) {
                            try {
                                val value = cursor.getString(i)
                                // Names match case-insensitively, and these three columns are
                                // never copied as columns; they only feed the header map under the
                                // standard header names.
                                if (columnName.equals("userAgent", true)) {
                                    headers["User-Agent"] = value
                                } else if (columnName.equals("referrer", true)
                                ) {
                                    headers["Referer"] = value
                                } else if (columnName.equals("originHeader", true)
                                ) {
                                    headers["Origin"] = value
                                } else if (value != null) {
                                    Log.d(TAG, value)
                                    cv.put(columnName, value)
                                } else {
                                    cv.putNull(columnName)
                                }
                            } catch (e: Exception) {
                                Log.w(TAG, e)
                            }
                        }
                    }
                    // Every copied row gets headers set from the codec, even when the old table
                    // had none of the three columns and the map is empty.
                    cv.put("headers", headerCodec.encode(headers))
                    // The row goes into the freshly created table of the same name;
                    // CONFLICT_REPLACE lets a duplicate id overwrite instead of aborting the copy.
                    db.insert(tableName, SQLiteDatabase.CONFLICT_REPLACE, cv)
                    cursor.moveToNext()
                }
            } finally {
                cursor.close()
            }
            db.execSQL("DROP TABLE IF EXISTS " + tableName + "_temp")
            db.setTransactionSuccessful()
            db.endTransaction()
            return
        }
    }
}
