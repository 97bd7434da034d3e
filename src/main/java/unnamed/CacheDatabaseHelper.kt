package unnamed

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The table "ampsu" that UrlCache keeps the urls of the local server in. */
class CacheDatabaseHelper(context: Context) : SQLiteOpenHelper(context, "urlcache.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE ampsu (_id INTEGER PRIMARY KEY AUTOINCREMENT, genID TEXT UNIQUE, url TEXT, headers TEXT, added INTEGER, updated INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS ampsu")
        onCreate(db)
    }
}
