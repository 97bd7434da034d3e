/*
 * Serializes the rows of a fixed set of tables from two databases, the one reached through
 * AppDatabase.database and the Room one from WebVideoCasterApplication.getAppDb(), into one JSON
 * string, and restores such a string back into them. backupDatabase drives backupOldTable and
 * backupRoomTable, which query each table and turn the cursor into an array of row objects through
 * cursorToJson. restoreDatabase parses the string, works out its layout and hands each section to
 * restoreOldTables or restoreRoomTables. Those empty every listed local table and re-insert its
 * rows. No transaction wraps a restore, so a failure midway leaves the tables handled before it
 * already replaced.
 */
package unnamed

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.bratavex.mirroring.bigscreen.WebVideoCasterApplication
import com.bratavex.mirroring.bigscreen.db.AppDatabase
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import unnamed.AppUtils.logException

internal object DatabaseBackup {

    /**
     * Adds the table's rows under its own name. A table with no rows adds no key at all, so a
     * later restore leaves that table untouched. A JSONException from put is logged and reported,
     * and the backup goes on with the other tables.
     */
    @JvmStatic
    private fun backupOldTable(json: JSONObject, tableName: String) {
        val tableValues = queryOldTable(tableName)
        if (tableValues != null && tableValues.length() > 0) {
            try {
                json.put(tableName, tableValues)
            } catch (e: JSONException) {
                Log.w(this.getLogTag(), "Error making backup",  e)
                logException(e)
            }
        }
    }

    /**
     * Works like backupOldTable but reads through the Room database, so the key lands in whichever
     * section object the caller passes, here roomDB.
     */
    @JvmStatic
    private fun backupRoomTable(json: JSONObject, tableName: String) {
        val tableValues = queryRoomTable(tableName)
        if (tableValues != null && tableValues.length() > 0) {
            try {
                json.put(tableName, tableValues)
            } catch (e: JSONException) {
                Log.w(this.getLogTag(), "Error making backup",  e)
                logException(e)
            }
        }
    }

    /**
     * Builds one JSON object per row, keyed by column name, with every value read as text: a row
     * (id=3, title=null) becomes {"id":"3","title":""}. On an empty cursor moveToFirst leaves it
     * after the last row, so the loop never runs and an empty array is returned.
     */
    private fun cursorToJson(cursor: Cursor): JSONArray {
        val json = JSONArray()
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val columnCount = cursor.columnCount
            val row = JSONObject()
            for (i in 0 until columnCount) {
                val colName = cursor.getColumnName(i)
                if (colName != null) {
                    try {
                        // SQL NULL is stored as an empty string, so a restore writes "" back
                        // rather than NULL.
                        if (cursor.getString(i) != null) {
                            Log.d(AppDatabase.getLogTag(), cursor.getString(i))
                            row.put(cursor.getColumnName(i), cursor.getString(i))
                        } else {
                            row.put(cursor.getColumnName(i), "");
                        }
                    } catch (e: Exception) {
                        Log.w(AppDatabase.getLogTag(), e)
                    }
                }
            }
            json.put(row)
            cursor.moveToNext()
        }
        Log.d(this.getLogTag(), json.toString())
        return json
    }

    @JvmStatic
    private fun queryOldTable(tableName: String): JSONArray {
        // The table name goes straight into the SQL; the backup only passes names from its fixed
        // list.
        val query = "SELECT  * FROM $tableName";

        var cursor: Cursor? = null
        try {
            cursor = AppDatabase.database.rawQuery(query, null)
            // use closes the cursor once the rows are converted. The finally also passes it to
            // AppDatabase.closeCursor, with null if rawQuery itself threw.
            return cursor.use { cursorToJson(it) }
        } finally {
            AppDatabase.closeCursor(cursor)
        }
    }

    @JvmStatic
    private fun queryRoomTable(tableName: String): JSONArray {
        val query = "SELECT  * FROM $tableName";

        var cursor: Cursor? = null
        try {
            // Runs the same SELECT through the Room database's query, so these tables are read
            // from Room's database rather than AppDatabase.database.
            cursor = WebVideoCasterApplication.getAppDb().query(query, null)
            return cursor.use { cursorToJson(it) }
        } finally {
            AppDatabase.closeCursor(cursor)
        }
    }

    @JvmStatic
    fun restoreDatabase(dbJson: String): Boolean {
        try {
            var restored = false
            val db = JSONObject(dbJson)
            // An object with neither section key is treated as the older layout, and its top-level
            // keys are taken directly as table names.
            if (!db.has("oldDB") && !db.has("roomDB")) {
                //Old schema only
                return restoreOldTables(dbJson, db)
            } else {
                val oldDb = db.optJSONObject("oldDB")
                var oldDbResult: Boolean? = null
                if (oldDb != null) {
                    oldDbResult = restoreOldTables(dbJson, oldDb)
                }
                val roomDb = db.optJSONObject("roomDB")
                var roomDbResult: Boolean? = null
                if (roomDb != null) {
                    roomDbResult = restoreRoomTables(dbJson, roomDb)
                }
                // Succeeds when at least one present section restored. For example, an empty oldDB
                // object gives false (no keys) while a roomDB holding tables gives true, so the
                // whole call returns true.
                restored = (oldDbResult == true || roomDbResult == true)
                if (!restored) {
                    return false;
                }
            }
            return true
        } catch (e: JSONException) {
            Log.w(this.getLogTag(), "Unable to restore dbJson",  e)
            logException(e)
        }
        return false
    }

    @Throws(JSONException::class)
    private fun restoreOldTables(dbJson: String, db: JSONObject?): Boolean {
        if (db != null) {
            // names() is null for an object with no keys. That and a null section are the only
            // cases that return false, so a restore that inserts no row still returns true.
            val names = db.names()
            if (names != null) {
                val numNames = names.length()
                if (numNames > 0)  {
                    for (i in 0 until numNames) {
                        val tableName = names.getString(i)
                        if (db.has(tableName)) {
                            // getJSONArray throws if the value is not an array, and that aborts
                            // the whole restore through restoreDatabase.
                            val table = db.getJSONArray(tableName)
                            // A table saved as an empty array keeps its current local rows,
                            // because it is neither cleared nor filled.
                            if (table.length() > 0) {
                                Log.w(this.getLogTag(), "Deleting content of table $tableName")
                                //First delete the table
                                if (WebVideoDbHelper.tableExists(AppDatabase.database, tableName)) {
                                    AppDatabase.database.delete(tableName,null, null)
                                }
                                //Only proceed if table exists
                                if (WebVideoDbHelper.tableExists(AppDatabase.database, tableName)) {
                                    val numTables = table.length()
                                    if (numTables > 0)  {
                                        for (j in 0 until numTables) {
                                            val dbTable = table.getJSONObject(j)
                                            if (dbTable != null) {
                                                Log.w(
                                                    this.getLogTag(),
                                                    "Inserting record into table $tableName"
                                                )
                                                val columns = dbTable.names()
                                                val values = ContentValues()
                                                val numColumns = columns.length()
                                                if (numColumns > 0) {
                                                    for (k in 0 until numColumns) {
                                                        val colName = columns.getString(k)
                                                        // getString turns any JSON value into text, so every
                                                        // column is inserted as a string and SQLite's column
                                                        // affinity decides the stored type.
                                                        values.put(colName, dbTable.getString(colName))
                                                    }
                                                }

                                                // CONFLICT_REPLACE makes a row whose key repeats
                                                // within the array overwrite the earlier one instead
                                                // of failing.
                                                AppDatabase.database
                                                    .insertWithOnConflict(
                                                        tableName,
                                                        null,
                                                        values,
                                                        SQLiteDatabase.CONFLICT_REPLACE
                                                    )
                                            }
                                        }
                                    }

                                }
                            }
                        }
                    }
                }

            } else {
                Log.w(this.getLogTag(), "Json had no keys: $dbJson")
                return false
            }
        }
        else {
            Log.w(this.getLogTag(), "Json had no tables: $dbJson")
            return false
        }
        return true;
    }

    @Throws(JSONException::class)
    private fun restoreRoomTables(dbJson: String, db: JSONObject?): Boolean {
        if (db != null) {
            val names = db.names()
            if (names != null) {
                val numNames = names.length()
                if (numNames > 0)  {
                    for (i in 0 until numNames) {
                        val tableName = names.getString(i)
                        if (db.has(tableName)) {
                            val table = db.getJSONArray(tableName)
                            if (table.length() > 0) {
                                Log.w(this.getLogTag(), "Deleting content of table $tableName")
                                //First delete the room table
                                val roomDatabase = WebVideoCasterApplication.getAppDb()
                                // Uses roomTableExists rather than tableExists because these
                                // tables live in the Room database. They are cleared with a plain
                                // DELETE statement.
                                if (WebVideoDbHelper.roomTableExists(tableName)) {
                                    // The delete runs as a statement on the underlying database.
                                    roomDatabase.openHelper.writableDatabase.execSQL("DELETE from $tableName")
                                }

                                //Only proceed if room table exists
                                if (WebVideoDbHelper.roomTableExists(tableName)) {
                                    val numTables = table.length()
                                    if (numTables > 0)  {
                                        for (j in 0 until numTables) {
                                            val dbTable = table.getJSONObject(j)
                                            if (dbTable != null) {
                                                Log.w(
                                                    this.getLogTag(),
                                                    "Inserting record into table $tableName"
                                                )
                                                val columns = dbTable.names()
                                                val values = ContentValues()
                                                val numColumns = columns.length()
                                                if (numColumns > 0) {
                                                    for (k in 0 until numColumns) {
                                                        val colName = columns.getString(k)
                                                        values.put(colName, dbTable.getString(colName))
                                                    }
                                                }

                                                // The Room helper's insert takes the conflict
                                                // algorithm as its second argument, so duplicates
                                                // replace earlier rows as they do in
                                                // restoreOldTables.
                                                roomDatabase.openHelper.writableDatabase.insert(tableName, SQLiteDatabase.CONFLICT_REPLACE, values)
                                            }
                                        }
                                    }

                                }
                            }
                        }
                    }
                }

            } else {
                Log.w(this.getLogTag(), "Json had no keys: $dbJson")
                return false
            }
        }
        else {
            Log.w(this.getLogTag(), "Json had no tables: $dbJson")
            return false
        }
        return true;
    }

    @JvmStatic
    @Throws(JSONException::class)
    fun backupDatabase(): String? {
        // Produces {"oldDB": {table: [rows]}, "roomDB": {table: [rows]}}. Both section objects are
        // always present, even when every table in one is empty, so restoreDatabase takes the
        // sectioned path for this output.
        val json = JSONObject()

        val oldDb = JSONObject()
        backupOldTable(oldDb, "BOOKMARK")
        backupOldTable(oldDb, "VIDEOSIZE")
        backupOldTable(oldDb, "USERAGENT")
        backupOldTable(oldDb, "SSLIGNORE")
        backupOldTable(oldDb, "MOSTVISITED")
        backupOldTable(oldDb, "HISTORY")
        backupOldTable(oldDb, "IPTV_LIST")
        backupOldTable(oldDb, "BAD_VIDEO")


        val roomDb = JSONObject()
        backupRoomTable(roomDb, "Playlist")
        backupRoomTable(roomDb, "DownloadItem")
        backupRoomTable(roomDb, "PlayedMedia")
        backupRoomTable(roomDb, "PlaylistItem")

        json.put("oldDB",oldDb)
        json.put("roomDB",roomDb)

        try {
            // Indents by four spaces per level; a failure here is logged and turned into a null
            // result.
            return json.toString(4)
        }
        catch(e: JSONException) {
            Log.w(this.getLogTag(), "Error generating json",  e)
            logException(e)
            return null
        }
    }
}
