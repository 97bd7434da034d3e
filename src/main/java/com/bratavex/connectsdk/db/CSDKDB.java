/*
 * Defines the Room database for one entity table, DiscoveredService, at schema version 2, with
 * HeaderCodec registered as its type converter. Callers reach the table through the abstract DAO
 * accessor, which the generated subclass implements, and MIGRATION_1_2 upgrades a version-1 file
 * in place.
 */
package com.bratavex.connectsdk.db;

import android.database.Cursor;
import android.util.Log;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import unnamed.DiscoveredService;
import unnamed.DiscoveredServiceDao;
import unnamed.AppUtils;
import unnamed.HeaderCodec;

@Database(entities = {DiscoveredService.class}, version = 2)
@TypeConverters({HeaderCodec.class})
public abstract class CSDKDB extends RoomDatabase {
    private static final String TAG = CSDKDB.class.getSimpleName();

    public abstract DiscoveredServiceDao discoveredServiceDao();
    public static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            try {
                // Existing rows get addedManually = 0, because a NOT NULL column added to a table
                // that already has rows needs a default.
                database.execSQL("ALTER TABLE DiscoveredService" +
                        " ADD COLUMN addedManually integer not null DEFAULT 0");

                Cursor cursor = database.query("select * from DiscoveredService");
                String[] columnNames = cursor.getColumnNames();
                for (String columnName : columnNames) {
                    Log.i(TAG, "Columns " + columnName);
                }
                cursor.close();
            } catch (Throwable t) {
                // The error is logged and then rethrown, so Room's open of the database fails
                // instead of going on.
                Log.w(TAG, t);
                AppUtils.logException(t);
                throw t;
            }
        }
    };

}
