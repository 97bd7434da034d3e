/*
 * Builds the SQLite open helper for the app database and attaches the callbacks RoomOpenHelper
 * runs around it. createAllTables runs for a new file, dropAllTables runs on a destructive
 * fallback, onOpen runs on every open, and onValidateSchema runs after migrations to compare each
 * table with what the entities expect. The identity hash stored in room_master_table is what each
 * later open is checked against. The invalidation tracker watches the same five tables that are
 * created, cleared and validated here. getDao builds the DAO lazily under a lock and caches it for
 * every later caller.
 */
package com.bratavex.mirroring.bigscreen.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Concrete database for AppDB (schema version 5), in the shape Room 2.6 generates: creates and
 * validates the five tables, turns foreign keys on so deleting a playlist deletes its items, and
 * hands out one MediaDaoImpl.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDB_Impl extends AppDB {
  // Written into room_master_table by createAllTables and passed to RoomOpenHelper as both the
  // identity and the legacy hash. On open, Room compares it with the stored value and refuses a
  // file whose hash differs, so it must change whenever the table definitions below change.
  private static final String IDENTITY_HASH = "3f1c5b0e7d2a4c6e8b9a0d1e2f3a4b5c";

  // Assigned only under the lock in getDao. Being volatile, a thread that reads it as non-null
  // outside the lock also sees a fully built DAO.
  private volatile AppDao _appDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The 5 given to the delegate is the schema version. RoomOpenHelper compares it with the
    // file's version to choose between creating, migrating, or dropping and recreating the tables.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(5) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // IF NOT EXISTS lets this run over a file that already holds some of the tables.
        // Validation below matches columns by name, so the column order in these statements is not
        // checked.
        db.execSQL("CREATE TABLE IF NOT EXISTS `Playlist` (`title` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `autoRemovePlayed` INTEGER NOT NULL, `added` INTEGER NOT NULL, `updated` INTEGER NOT NULL)");
        // The ON DELETE CASCADE on playlistID only acts while the connection has foreign keys
        // switched on, which onOpen does.
        db.execSQL("CREATE TABLE IF NOT EXISTS `PlaylistItem` (`playlistID` INTEGER NOT NULL, `title` TEXT NOT NULL, `position` INTEGER NOT NULL, `videoAddress` TEXT NOT NULL, `mimeType` TEXT, `secureURI` INTEGER NOT NULL, `poster` TEXT, `headers` TEXT, `pageTitle` TEXT, `webPageAddress` TEXT, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `added` INTEGER NOT NULL, `updated` INTEGER NOT NULL, FOREIGN KEY(`playlistID`) REFERENCES `Playlist`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE TABLE IF NOT EXISTS `SAF_Root` (`title` TEXT NOT NULL, `uri` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `added` INTEGER NOT NULL, `updated` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `DownloadItem` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `file` TEXT NOT NULL, `url` TEXT NOT NULL, `downloadType` TEXT NOT NULL, `webPageAddress` TEXT, `headers` TEXT, `status` TEXT NOT NULL, `errorMessage` TEXT, `downloadedBytes` INTEGER NOT NULL, `totalBytes` INTEGER, `added` INTEGER NOT NULL, `updated` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `PlayedMedia` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT, `videoAddress` TEXT NOT NULL, `mimeType` TEXT, `headers` TEXT, `secureURI` INTEGER NOT NULL, `poster` TEXT, `pageTitle` TEXT, `webPageAddress` TEXT, `lastPosition` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `lastPlayed` INTEGER NOT NULL, `subtitleFile` TEXT, `added` INTEGER NOT NULL, `updated` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 holds the hash. INSERT OR REPLACE overwrites that row rather than adding a second
        // one when the tables are recreated.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // room_master_table is not dropped here; the createAllTables call that RoomOpenHelper
        // makes after this replaces its hash row.
        db.execSQL("DROP TABLE IF EXISTS `Playlist`");
        db.execSQL("DROP TABLE IF EXISTS `PlaylistItem`");
        db.execSQL("DROP TABLE IF EXISTS `SAF_Root`");
        db.execSQL("DROP TABLE IF EXISTS `DownloadItem`");
        db.execSQL("DROP TABLE IF EXISTS `PlayedMedia`");
        // mCallbacks is the callback list from the database builder and is null when none were
        // added. It is read into a local once and null-checked.
        final List<? extends Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (Callback _callback : _callbacks) {
            // Each builder callback hears of the wipe after all five tables are gone.
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        // Runs only for a brand-new file, after createAllTables, so the callbacks see the freshly
        // created, empty tables.
        final List<? extends Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // The open connection is stored first, so the steps below and the callbacks find it
        // already set.
        mDatabase = db;
        db.execSQL("PRAGMA foreign_keys = ON");
        // Prepares the InvalidationTracker on this connection before any builder callback can
        // write through it.
        internalInitInvalidationTracker(db);
        final List<? extends Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Removes Room's FTS sync triggers before migrations run; none of the tables declared here
        // are FTS tables.
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Left empty: with no FTS tables or views, there are no triggers to recreate after a
      // migration.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // Checks the tables in the order Playlist, PlaylistItem, SAF_Root, DownloadItem, PlayedMedia
      // and returns the first mismatch, so a file with several wrong tables reports only the
      // earliest. An invalid result makes Room fail the open with the Expected/Found text built in
      // check.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        // Each column gives its name, declared type, NOT NULL flag, primary-key position (1 for
        // id, 0 for the rest) and default value. The map capacity equals the column count: 5 here,
        // 13 for PlaylistItem.
        final HashMap<String, TableInfo.Column> _columnsPlaylist = new HashMap<String, TableInfo.Column>(5);
        _columnsPlaylist.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaylist.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaylist.put("autoRemovePlayed", new TableInfo.Column("autoRemovePlayed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaylist.put("added", new TableInfo.Column("added", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaylist.put("updated", new TableInfo.Column("updated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Playlist expects no foreign keys, so a key found in the file makes this check fail.
        final RoomOpenHelper.ValidationResult _playlist = check(db, "Playlist", _columnsPlaylist, new HashSet<TableInfo.ForeignKey>(0));
        if (!_playlist.isValid) {
          return _playlist;
        }
        final HashMap<String, TableInfo.Column> _columnsPlaylistItem = new HashMap<String, TableInfo.Column>(13);
        _columnsPlaylistItem.put("playlistID", new TableInfo.Column("playlistID", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaylistItem.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaylistItem.put("position", new TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaylistItem.put("videoAddress", new TableInfo.Column("videoAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaylistItem.put("mimeType", new TableInfo.Column("mimeType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaylistItem.put("secureURI", new TableInfo.Column("secureURI", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaylistItem.put("poster", new TableInfo.Column("poster", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaylistItem.put("headers", new TableInfo.Column("headers", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaylistItem.put("pageTitle", new TableInfo.Column("pageTitle", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaylistItem.put("webPageAddress", new TableInfo.Column("webPageAddress", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaylistItem.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaylistItem.put("added", new TableInfo.Column("added", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaylistItem.put("updated", new TableInfo.Column("updated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPlaylistItem = new HashSet<TableInfo.ForeignKey>(1);
        // The argument order is referenced table, ON DELETE, ON UPDATE, child columns, parent
        // columns, matching the clause in createAllTables. Swapping CASCADE and NO ACTION here
        // would make every migrated file fail validation.
        _foreignKeysPlaylistItem.add(new TableInfo.ForeignKey("Playlist", "CASCADE", "NO ACTION", Arrays.asList("playlistID"), Arrays.asList("id")));
        final RoomOpenHelper.ValidationResult _playlistItem = check(db, "PlaylistItem", _columnsPlaylistItem, _foreignKeysPlaylistItem);
        if (!_playlistItem.isValid) {
          return _playlistItem;
        }
        final HashMap<String, TableInfo.Column> _columnsSafRoot = new HashMap<String, TableInfo.Column>(5);
        _columnsSafRoot.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSafRoot.put("uri", new TableInfo.Column("uri", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSafRoot.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSafRoot.put("added", new TableInfo.Column("added", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSafRoot.put("updated", new TableInfo.Column("updated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final RoomOpenHelper.ValidationResult _safRoot = check(db, "SAF_Root", _columnsSafRoot, new HashSet<TableInfo.ForeignKey>(0));
        if (!_safRoot.isValid) {
          return _safRoot;
        }
        final HashMap<String, TableInfo.Column> _columnsDownloadItem = new HashMap<String, TableInfo.Column>(12);
        _columnsDownloadItem.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadItem.put("file", new TableInfo.Column("file", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadItem.put("url", new TableInfo.Column("url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadItem.put("downloadType", new TableInfo.Column("downloadType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadItem.put("webPageAddress", new TableInfo.Column("webPageAddress", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadItem.put("headers", new TableInfo.Column("headers", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadItem.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadItem.put("errorMessage", new TableInfo.Column("errorMessage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadItem.put("downloadedBytes", new TableInfo.Column("downloadedBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadItem.put("totalBytes", new TableInfo.Column("totalBytes", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadItem.put("added", new TableInfo.Column("added", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadItem.put("updated", new TableInfo.Column("updated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final RoomOpenHelper.ValidationResult _downloadItem = check(db, "DownloadItem", _columnsDownloadItem, new HashSet<TableInfo.ForeignKey>(0));
        if (!_downloadItem.isValid) {
          return _downloadItem;
        }
        final HashMap<String, TableInfo.Column> _columnsPlayedMedia = new HashMap<String, TableInfo.Column>(15);
        _columnsPlayedMedia.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlayedMedia.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlayedMedia.put("videoAddress", new TableInfo.Column("videoAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlayedMedia.put("mimeType", new TableInfo.Column("mimeType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlayedMedia.put("headers", new TableInfo.Column("headers", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlayedMedia.put("secureURI", new TableInfo.Column("secureURI", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlayedMedia.put("poster", new TableInfo.Column("poster", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlayedMedia.put("pageTitle", new TableInfo.Column("pageTitle", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlayedMedia.put("webPageAddress", new TableInfo.Column("webPageAddress", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlayedMedia.put("lastPosition", new TableInfo.Column("lastPosition", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlayedMedia.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlayedMedia.put("lastPlayed", new TableInfo.Column("lastPlayed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlayedMedia.put("subtitleFile", new TableInfo.Column("subtitleFile", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlayedMedia.put("added", new TableInfo.Column("added", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlayedMedia.put("updated", new TableInfo.Column("updated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The last table's result, valid or not, becomes the method's result.
        return check(db, "PlayedMedia", _columnsPlayedMedia, new HashSet<TableInfo.ForeignKey>(0));
      }

      // Compares one table as found in the file with the entity's expected columns and keys.
      private RoomOpenHelper.ValidationResult check(final SupportSQLiteDatabase db, final String table,
          final HashMap<String, TableInfo.Column> columns, final HashSet<TableInfo.ForeignKey> foreignKeys) {
        // No table expects any index, so the expected TableInfo carries an empty index set.
        final TableInfo _info = new TableInfo(table, columns, foreignKeys, new HashSet<TableInfo.Index>(0));
        final TableInfo _existing = TableInfo.read(db, table);
        // Equality covers the table name, the columns keyed by name, the foreign keys and, when
        // both sides have them, the indices.
        if (!_info.equals(_existing)) {
          return new RoomOpenHelper.ValidationResult(false, table + "(" + table + ").\n"
              + " Expected:\n" + _info + "\n"
              + " Found:\n" + _existing);
        }
        // A valid result carries no message.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    // The helper receives the app context, the file name given to the builder and the callback
    // above. The factory chosen in the builder decides which SQLite implementation opens the file.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // With no FTS shadow tables and no views, both maps are empty and only the five base tables
    // are tracked. A write to any of them notifies the observers registered for that table.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Playlist", "PlaylistItem", "SAF_Root", "DownloadItem", "PlayedMedia");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Defers foreign-key checks to commit, so the order of the DELETEs inside this transaction
      // does not matter; all five tables end empty before the commit is checked.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      _db.execSQL("DELETE FROM `Playlist`");
      _db.execSQL("DELETE FROM `PlaylistItem`");
      _db.execSQL("DELETE FROM `SAF_Root`");
      _db.execSQL("DELETE FROM `DownloadItem`");
      _db.execSQL("DELETE FROM `PlayedMedia`");
      super.setTransactionSuccessful();
    } finally {
      // endTransaction runs even if a DELETE threw. The checkpoint cursor is closed at once.
      // VACUUM, which cannot run inside a transaction, is skipped when the caller still holds an
      // outer one.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Pairs the DAO interface with the converter classes MediaDaoImpl reports, so Room can check
    // that the builder supplied them.
    _typeConvertersMap.put(AppDao.class, MediaDaoImpl.getRequiredTypeConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migrations are declared, so this spec set and the migration list below are both
    // empty.
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return new ArrayList<Migration>();
  }

  @Override
  public AppDao getDao() {
    // Fast path: once the DAO exists, it is returned without taking the lock.
    if (_appDao != null) {
      return _appDao;
    } else {
      synchronized (this) {
        // Checked again inside the lock, so two threads that both passed the first check still
        // create only one MediaDaoImpl.
        if (_appDao == null) {
          _appDao = new MediaDaoImpl(this);
        }
        return _appDao;
      }
    }
  }
}
