/*
 * Implements the Room database declared by CSDKDB: it builds the SQLite open helper, creates,
 * drops and validates the DiscoveredService table, and hands out one lazily created DAO. When the
 * file opens, RoomOpenHelper compares the stored identity hash with the one given here and, on a
 * version change, runs migrations or the destructive path before checking the live schema in
 * onValidateSchema. onOpen stores the database handle and starts invalidation tracking.
 * clearAllTables empties the table, checkpoints the WAL and vacuums.
 */
package com.bratavex.connectsdk.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.DiscoveredServiceDao;
import unnamed.DiscoveredServiceDao_Impl;

@SuppressWarnings("unchecked")
public final class CSDKDB_Impl extends CSDKDB {
    /**
     * Volatile so that the unlocked first read in discoveredServiceDao sees a DAO that another
     * thread has fully published.
     */
    private volatile DiscoveredServiceDao _discoveredServiceDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The version given to the delegate matches the @Database version. The two hash strings
        // are the expected identity hash and the legacy hash, which RoomOpenHelper also accepts.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // This column set must stay identical to the map in onValidateSchema, because a
                // migrated database is checked against that map and not against this statement.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `DiscoveredService` (`uuid` TEXT NOT NULL, `serviceFilter` TEXT, `ipAddress` TEXT, `port` INTEGER NOT NULL, `location` TEXT, `added` INTEGER NOT NULL, `updated` INTEGER NOT NULL, `addedManually` INTEGER NOT NULL, PRIMARY KEY(`uuid`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Stores the identity hash in Room's bookkeeping table so that later opens can
                // detect a schema change.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '196de4765f2b55d6a16811b82701ce02')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `DiscoveredService`");
                // Callbacks registered on the builder are told about the drop during a destructive
                // migration.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The open handle is stored first, so the tracker set up next and the user onOpen
                // callbacks work against a ready database.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
                // Removes Room's FTS content-sync triggers before a migration runs.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // This map is the expected schema, compared with what SQLite reports after a
                // migration. A mismatch makes the open fail.
                final HashMap<String, TableInfo.Column> _columnsDiscoveredService = new HashMap<String, TableInfo.Column>(8);
                // The arguments are name, type, not-null, primary-key position and default. Only
                // uuid has position 1, so it is the sole key.
                _columnsDiscoveredService.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 1, null, 1));
                _columnsDiscoveredService.put("serviceFilter", new TableInfo.Column("serviceFilter", "TEXT", false, 0, null, 1));
                _columnsDiscoveredService.put("ipAddress", new TableInfo.Column("ipAddress", "TEXT", false, 0, null, 1));
                _columnsDiscoveredService.put("port", new TableInfo.Column("port", "INTEGER", true, 0, null, 1));
                _columnsDiscoveredService.put("location", new TableInfo.Column("location", "TEXT", false, 0, null, 1));
                _columnsDiscoveredService.put("added", new TableInfo.Column("added", "INTEGER", true, 0, null, 1));
                _columnsDiscoveredService.put("updated", new TableInfo.Column("updated", "INTEGER", true, 0, null, 1));
                _columnsDiscoveredService.put("addedManually", new TableInfo.Column("addedManually", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysDiscoveredService = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesDiscoveredService = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoDiscoveredService = new TableInfo("DiscoveredService", _columnsDiscoveredService, _foreignKeysDiscoveredService, _indicesDiscoveredService);
                // Reads the actual columns, foreign keys and indices of the table from the open
                // database.
                final TableInfo _existingDiscoveredService = TableInfo.read(_db, "DiscoveredService");
                if (!_infoDiscoveredService.equals(_existingDiscoveredService)) {
                    // Both descriptions go into the message, so a failing migration shows which
                    // column differs.
                    return new RoomOpenHelper.ValidationResult(false, "DiscoveredService(com.bratavex.connectsdk.db.DiscoveredService).\n"
                            + " Expected:\n" + _infoDiscoveredService + "\n"
                            + " Found:\n" + _existingDiscoveredService);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "196de4765f2b55d6a16811b82701ce02", "608d8ae80153f1b5b7ce7a110dca3719");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        // The factory from the builder configuration picks the concrete helper, which calls back
        // into _openCallback when the file opens.
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "DiscoveredService");
    }

    @Override
    public void clearAllTables() {
        // Throws if called on the main thread, because the delete and VACUUM block.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `DiscoveredService`");
            super.setTransactionSuccessful();
        } finally {
            // The transaction is ended first because VACUUM cannot run inside a transaction, hence
            // the inTransaction check. The FULL checkpoint first folds the WAL into the main file.
            super.endTransaction();
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public DiscoveredServiceDao discoveredServiceDao() {
        // Double-checked locking: once the DAO exists, the fast path skips the lock. The second
        // null test inside the lock stops two threads from each creating a DAO.
        if (_discoveredServiceDao != null) {
            return _discoveredServiceDao;
        } else {
            synchronized(this) {
                if(_discoveredServiceDao == null) {
                    _discoveredServiceDao = new DiscoveredServiceDao_Impl(this);
                }
                return _discoveredServiceDao;
            }
        }
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Tells Room which converter classes the DAO needs, so it can check at build time that
        // they were supplied.
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(DiscoveredServiceDao.class, DiscoveredServiceDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }
}
