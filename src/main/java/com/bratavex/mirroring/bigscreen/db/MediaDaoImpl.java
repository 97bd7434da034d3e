/*
 * Maps five SQLite tables (Playlist, PlaylistItem, SAF_Root, DownloadItem and PlayedMedia) to
 * entity objects through Room, implementing AppDao. The constructor builds reusable insert, delete
 * and update adapters, plus shared statements for fixed SQL writes. Write methods acquire one of
 * these, bind values and run it inside a transaction that rolls back if any step throws. Read
 * methods acquire a pooled RoomSQLiteQuery, walk a Cursor column by column and build entities, in
 * blocking, suspending (Continuation) and LiveData forms. Header maps pass through one
 * HeaderCodec, and the two download enums pass through private name converters, so the write side
 * and the read side must stay symmetric.
 */
package com.bratavex.mirroring.bigscreen.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.paging.DataSource;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.paging.LimitOffsetDataSource;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.bratavex.mirroring.bigscreen.download.DownloadStatus;
import com.bratavex.mirroring.bigscreen.download.DownloadMediaType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kotlin.coroutines.Continuation;
import unnamed.DownloadItem;
import kotlin.jvm.functions.Function1;
import unnamed.HeaderCodec;
import unnamed.PlaybackProgress;
import unnamed.Playlist;
import unnamed.PlaylistItem;
import unnamed.SafRootEntity;
import kotlin.Unit;

/**
 * Holds only the database handle, one header codec and the adapters and statements built in the
 * constructor. All of them are final, so a method never swaps them out, and every method on one
 * instance shares the same compiled statements.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MediaDaoImpl implements AppDao {
  // Every adapter, shared statement, transaction and query below runs against this one handle. The
  // LiveData methods also use its invalidation tracker to learn when a table they read has been
  // written.
  private final RoomDatabase database;

  // Turns header maps into the text stored in the headers column of PlaylistItem, DownloadItem and
  // PlayedMedia, and turns that text back into maps on read. A stored row round-trips only if
  // encode and decode here stay inverse to each other.
  private final HeaderCodec converters = new HeaderCodec();

  // Upserts Playlist rows for insertPlaylist, which hands back the row id that SQLite reports for
  // the written row.
  private final EntityInsertionAdapter<Playlist> __insertionAdapterOfPlaylist;

  // Upserts PlaylistItem rows for insertPlaylistItems. The PlaylistItem delete and update adapters
  // further down address the same rows by id alone.
  private final EntityInsertionAdapter<PlaylistItem> __insertionAdapterOfPlaylistItem;

  // Upserts SAF_Root rows for insertSafRoot; the matching delete adapter removes them by id.
  private final EntityInsertionAdapter<SafRootEntity> __insertionAdapterOfSafRootEntity;

  // Upserts DownloadItem rows for insertDownloadItems, converting the type and status enums to
  // their names on the way in.
  private final EntityInsertionAdapter<DownloadItem> __insertionAdapterOfDownloadItem;

  // Writes PlaybackProgress objects into the PlayedMedia table, whatever the field name suggests.
  // Both insertPlayedMediaSync and insertPlayedMediaAsync go through it.
  private final EntityInsertionAdapter<PlaybackProgress> __insertionAdapterOfMediaItem;

  // Deletes a PlaylistItem row matched by id only; every other field of the passed object is
  // ignored, so a stale copy still deletes the right row.
  private final EntityDeletionOrUpdateAdapter<PlaylistItem> __deletionAdapterOfPlaylistItem;

  // Deletes a SAF_Root row matched by id only, for deleteSafRoot.
  private final EntityDeletionOrUpdateAdapter<SafRootEntity> __deletionAdapterOfSafRootEntity;

  // Deletes DownloadItem rows matched by id only. Its handleMultiple result is the affected-row
  // count that deleteDownloadItems returns.
  private final EntityDeletionOrUpdateAdapter<DownloadItem> __deletionAdapterOfDownloadItem;

  // Deletes a PlayedMedia row matched by id only, for deletePlayedMedia.
  private final EntityDeletionOrUpdateAdapter<PlaybackProgress> __deletionAdapterOfMediaItem;

  // Rewrites every column of an existing PlaylistItem row found by id. It is used by both the
  // blocking and the suspending batch update.
  private final EntityDeletionOrUpdateAdapter<PlaylistItem> __updateAdapterOfPlaylistItem;

  // Rewrites every column of an existing DownloadItem row found by id, for updateDownloadItem.
  private final EntityDeletionOrUpdateAdapter<DownloadItem> __updateAdapterOfDownloadItem;

  // Shared statement that deletes one Playlist row by id; deletePlaylist acquires it and releases
  // it after every run.
  private final SharedSQLiteStatement __preparedStmtOfDeletePlaylist;

  // Shared statement that sets the autoRemovePlayed flag of one playlist. It takes the flag first
  // and the id second.
  private final SharedSQLiteStatement __preparedStmtOfUpdatePlaylistAutoRemovePlayed;

  // Shared statement that deletes one PlaylistItem by raw id, without needing an entity object.
  private final SharedSQLiteStatement __preparedStmtOfDeletePlaylistItem;

  // Shared statement that sets one playlist's title. It takes the new title first and the id
  // second.
  private final SharedSQLiteStatement __preparedStmtOfUpdatePlaylistTitle;

  // Shared statement that empties PlaylistItem for every playlist at once.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllPlaylistItems;

  // Shared statement that empties the Playlist table; PlaylistItem rows are not part of its SQL.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllPlaylists;

  // Shared statement that empties DownloadItem.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllDownloadItems;

  // Shared statement that empties PlayedMedia.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllPlayedMedia;

  // Builds every adapter and shared statement against __db up front. No SQL runs here: each object
  // only holds its query text and binding rules until a method acquires it.
  public MediaDaoImpl(@NonNull final RoomDatabase __db) {
    this.database = __db;
    this.__insertionAdapterOfPlaylist = new EntityInsertionAdapter<Playlist>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // nullif(?, 0) turns a bound id of 0 into NULL, and for an integer primary key SQLite then
        // picks the key itself. A Playlist with id 0 is therefore inserted as a new row, while a
        // nonzero id replaces the row that already holds it. Example: with id 3, OR REPLACE
        // removes row 3 and writes the new values under id 3.
        return "INSERT OR REPLACE INTO `Playlist` (`title`,`id`,`autoRemovePlayed`,`added`,`updated`) VALUES (?,nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement stmt, @NonNull final Playlist value) {
        // A null title is bound as SQL NULL, because bindString refuses null. Every nullable
        // String field in these bind methods follows the same pattern.
        if (value.getTitle() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getTitle());
        }
        stmt.bindLong(2, value.getId());
        // SQLite has no boolean type, so the flag is stored as 1 or 0. The readers below turn any
        // nonzero value back into true.
        final int _tmp = value.getAutoRemovePlayed() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        // added and updated are bound exactly as the object holds them; nothing here stamps the
        // time, so callers must set both before inserting.
        stmt.bindLong(4, value.getAdded());
        stmt.bindLong(5, value.getUpdated());
      }
    };
    this.__insertionAdapterOfPlaylistItem = new EntityInsertionAdapter<PlaylistItem>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The id is the eleventh placeholder and the only one wrapped in nullif, so an item with
        // id 0 gets a fresh key while the other twelve columns are stored as given.
        return "INSERT OR REPLACE INTO `PlaylistItem` (`playlistID`,`title`,`position`,`videoAddress`,`mimeType`,`secureURI`,`poster`,`headers`,`pageTitle`,`webPageAddress`,`id`,`added`,`updated`) VALUES (?,?,?,?,?,?,?,?,?,?,nullif(?, 0),?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement stmt, @NonNull final PlaylistItem value) {
        // playlistID is bound as a plain long with no nullif. An item built with playlistID 0 is
        // stored with 0 and not with NULL.
        stmt.bindLong(1, value.getPlaylistID());
        if (value.getTitle() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTitle());
        }
        stmt.bindLong(3, value.getPosition());
        if (value.getVideoAddress() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getVideoAddress());
        }
        if (value.getMimeType() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getMimeType());
        }
        final int _tmp = value.getSecureURI() ? 1 : 0;
        stmt.bindLong(6, _tmp);
        if (value.getPoster() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getPoster());
        }
        // The header map goes through the shared codec, and whatever string comes back is stored.
        // A null result stores SQL NULL, which the readers later pass to decode as null.
        final String _tmp_1 = MediaDaoImpl.this.converters.encode(value.getHeaders());
        if (_tmp_1 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_1);
        }
        if (value.getPageTitle() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getPageTitle());
        }
        if (value.getWebPageAddress() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getWebPageAddress());
        }
        // Bound to the nullif placeholder: an id of 0 becomes NULL and gets a new key, while any
        // other value overwrites the row with that id.
        stmt.bindLong(11, value.getId());
        stmt.bindLong(12, value.getAdded());
        stmt.bindLong(13, value.getUpdated());
      }
    };
    this.__insertionAdapterOfSafRootEntity = new EntityInsertionAdapter<SafRootEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The id sits third in this column list. Both title and uri may be NULL, since bind checks
        // each of them for null before binding.
        return "INSERT OR REPLACE INTO `SAF_Root` (`title`,`uri`,`id`,`added`,`updated`) VALUES (?,?,nullif(?, 0),?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement stmt, @NonNull final SafRootEntity value) {
        if (value.getTitle() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getTitle());
        }
        if (value.getUri() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUri());
        }
        // An id of 0 turns into NULL through the nullif placeholder, so a root built with id 0 is
        // stored as a new row.
        stmt.bindLong(3, value.getId());
        stmt.bindLong(4, value.getAdded());
        stmt.bindLong(5, value.getUpdated());
      }
    };
    this.__insertionAdapterOfDownloadItem = new EntityInsertionAdapter<DownloadItem>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Here the id comes first and is the placeholder wrapped in nullif; all eleven other
        // columns bind positionally after it.
        return "INSERT OR REPLACE INTO `DownloadItem` (`id`,`file`,`url`,`downloadType`,`webPageAddress`,`headers`,`status`,`errorMessage`,`downloadedBytes`,`totalBytes`,`added`,`updated`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement stmt, @NonNull final DownloadItem value) {
        // Bound to the nullif placeholder, so a DownloadItem created with id 0 is inserted under a
        // newly assigned key.
        stmt.bindLong(1, value.getId());
        if (value.getFile() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getFile());
        }
        if (value.getUrl() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getUrl());
        }
        if (value.getDownloadType() == null) {
          stmt.bindNull(4);
        } else {
          // The media type is stored by constant name through typeToString, so renaming a
          // DownloadMediaType constant makes older rows unreadable.
          stmt.bindString(4, MediaDaoImpl.this.typeToString(value.getDownloadType()));
        }
        if (value.getWebPageAddress() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getWebPageAddress());
        }
        final String _tmp_1 = MediaDaoImpl.this.converters.encode(value.getHeaders());
        if (_tmp_1 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_1);
        }
        if (value.getStatus() == null) {
          stmt.bindNull(7);
        } else {
          // The status is stored by name through statusToString. A status with no matching case
          // throws, which aborts this insert and rolls back the batch it belongs to.
          stmt.bindString(7, MediaDaoImpl.this.statusToString(value.getStatus()));
        }
        if (value.getErrorMessage() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getErrorMessage());
        }
        // downloadedBytes is a primitive and is always written. totalBytes is the only numeric
        // column here that may be NULL.
        stmt.bindLong(9, value.getDownloadedBytes());
        // A null total stays NULL, which is distinct from 0. Reads check isNull and restore it as
        // a null Long, so an unknown total never turns into zero.
        if (value.getTotalBytes() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.getTotalBytes());
        }
        stmt.bindLong(11, value.getAdded());
        stmt.bindLong(12, value.getUpdated());
      }
    };
    this.__insertionAdapterOfMediaItem = new EntityInsertionAdapter<PlaybackProgress>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The id leads the column list and is wrapped in nullif, so progress saved with id 0
        // becomes a new PlayedMedia row. A nonzero id replaces the existing one.
        return "INSERT OR REPLACE INTO `PlayedMedia` (`id`,`title`,`videoAddress`,`mimeType`,`headers`,`secureURI`,`poster`,`pageTitle`,`webPageAddress`,`lastPosition`,`duration`,`lastPlayed`,`subtitleFile`,`added`,`updated`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement stmt, @NonNull final PlaybackProgress value) {
        stmt.bindLong(1, value.getId());
        if (value.getTitle() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTitle());
        }
        if (value.getVideoAddress() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getVideoAddress());
        }
        if (value.getMimeType() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getMimeType());
        }
        // Headers for played media are encoded with the same codec as for playlist items and
        // downloads, so the three tables share one stored text format.
        final String _tmp = MediaDaoImpl.this.converters.encode(value.getHeaders());
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp);
        }
        // The secure-URI flag is stored as 1 or 0, and the readers treat any nonzero value as
        // true.
        final int _tmp_1 = value.isSecureUri() ? 1 : 0;
        stmt.bindLong(6, _tmp_1);
        if (value.getPoster() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getPoster());
        }
        if (value.getPageTitle() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getPageTitle());
        }
        if (value.getWebPageAddress() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getWebPageAddress());
        }
        // lastPosition and duration are stored unchanged. countPlayedMedia filters on exactly
        // these two columns, so how callers fill them decides what that count includes.
        stmt.bindLong(10, value.getLastPosition());
        stmt.bindLong(11, value.getDuration());
        stmt.bindLong(12, value.getLastPlayed());
        // A missing subtitle file is stored as NULL and read back as null.
        if (value.getSubtitleFile() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getSubtitleFile());
        }
        stmt.bindLong(14, value.getAdded());
        stmt.bindLong(15, value.getUpdated());
      }
    };
    // Created but never kept
    new EntityDeletionOrUpdateAdapter<Playlist>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return "DELETE FROM `Playlist` WHERE `id` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement stmt, @NonNull final Playlist value) {
        stmt.bindLong(1, value.getId());
      }
    };
    // Delete adapter for PlaylistItem: handle binds only the entity's id and reports how many rows
    // went.
    this.__deletionAdapterOfPlaylistItem = new EntityDeletionOrUpdateAdapter<PlaylistItem>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // A row that no longer exists matches nothing, so the delete is a no-op rather than an
        // error.
        return "DELETE FROM `PlaylistItem` WHERE `id` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement stmt, @NonNull final PlaylistItem value) {
        stmt.bindLong(1, value.getId());
      }
    };
    // Delete adapter for SAF_Root rows keyed on the entity id.
    this.__deletionAdapterOfSafRootEntity = new EntityDeletionOrUpdateAdapter<SafRootEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return "DELETE FROM `SAF_Root` WHERE `id` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement stmt, @NonNull final SafRootEntity value) {
        stmt.bindLong(1, value.getId());
      }
    };
    // Delete adapter for DownloadItem rows; handleMultiple runs the statement once per element and
    // adds up the affected counts.
    this.__deletionAdapterOfDownloadItem = new EntityDeletionOrUpdateAdapter<DownloadItem>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return "DELETE FROM `DownloadItem` WHERE `id` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement stmt, @NonNull final DownloadItem value) {
        stmt.bindLong(1, value.getId());
      }
    };
    // Delete adapter for PlayedMedia rows keyed on the entity id.
    this.__deletionAdapterOfMediaItem = new EntityDeletionOrUpdateAdapter<PlaybackProgress>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return "DELETE FROM `PlayedMedia` WHERE `id` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement stmt, @NonNull final PlaybackProgress value) {
        stmt.bindLong(1, value.getId());
      }
    };
    // Update adapter that rewrites a PlaylistItem in place; handleMultiple applies it to each
    // element in turn.
    this.__updateAdapterOfPlaylistItem = new EntityDeletionOrUpdateAdapter<PlaylistItem>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // If no row has the id, nothing is written and the affected count is 0. A constraint
        // failure aborts the statement with an exception, and the enclosing method's transaction
        // then rolls back.
        return "UPDATE OR ABORT `PlaylistItem` SET `playlistID` = ?,`title` = ?,`position` = ?,`videoAddress` = ?,`mimeType` = ?,`secureURI` = ?,`poster` = ?,`headers` = ?,`pageTitle` = ?,`webPageAddress` = ?,`id` = ?,`added` = ?,`updated` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement stmt, @NonNull final PlaylistItem value) {
        // Indexes 1 to 13 follow the SET list in order; index 14 is the WHERE key.
        stmt.bindLong(1, value.getPlaylistID());
        if (value.getTitle() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTitle());
        }
        stmt.bindLong(3, value.getPosition());
        if (value.getVideoAddress() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getVideoAddress());
        }
        if (value.getMimeType() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getMimeType());
        }
        final int _tmp = value.getSecureURI() ? 1 : 0;
        stmt.bindLong(6, _tmp);
        if (value.getPoster() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getPoster());
        }
        final String _tmp_1 = MediaDaoImpl.this.converters.encode(value.getHeaders());
        if (_tmp_1 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_1);
        }
        if (value.getPageTitle() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getPageTitle());
        }
        if (value.getWebPageAddress() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getWebPageAddress());
        }
        // Index 11 sets id to the same value that index 14 matches on, so the row's id stays
        // unchanged through this adapter.
        stmt.bindLong(11, value.getId());
        stmt.bindLong(12, value.getAdded());
        stmt.bindLong(13, value.getUpdated());
        stmt.bindLong(14, value.getId());
      }
    };
    this.__updateAdapterOfDownloadItem = new EntityDeletionOrUpdateAdapter<DownloadItem>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // As in the PlaylistItem update, id is both the first SET value and the WHERE key, and
        // both come from the same object.
        return "UPDATE OR ABORT `DownloadItem` SET `id` = ?,`file` = ?,`url` = ?,`downloadType` = ?,`webPageAddress` = ?,`headers` = ?,`status` = ?,`errorMessage` = ?,`downloadedBytes` = ?,`totalBytes` = ?,`added` = ?,`updated` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement stmt, @NonNull final DownloadItem value) {
        // The id is bound to index 1 here and again to index 13 below, so the SET and WHERE values
        // always agree.
        stmt.bindLong(1, value.getId());
        if (value.getFile() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getFile());
        }
        if (value.getUrl() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getUrl());
        }
        if (value.getDownloadType() == null) {
          stmt.bindNull(4);
        } else {
          // The type name comes from typeToString, as in the insert adapter, so both write paths
          // store identical text for the same enum value.
          stmt.bindString(4, MediaDaoImpl.this.typeToString(value.getDownloadType()));
        }
        if (value.getWebPageAddress() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getWebPageAddress());
        }
        final String _tmp_1 = MediaDaoImpl.this.converters.encode(value.getHeaders());
        if (_tmp_1 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_1);
        }
        if (value.getStatus() == null) {
          stmt.bindNull(7);
        } else {
          // The status name comes from statusToString, the same mapping the insert adapter uses,
          // which stringToStatus reverses on read.
          stmt.bindString(7, MediaDaoImpl.this.statusToString(value.getStatus()));
        }
        if (value.getErrorMessage() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getErrorMessage());
        }
        stmt.bindLong(9, value.getDownloadedBytes());
        if (value.getTotalBytes() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.getTotalBytes());
        }
        stmt.bindLong(11, value.getAdded());
        stmt.bindLong(12, value.getUpdated());
        // Binds the WHERE key. If the object carries an id that no row has, the update changes
        // nothing.
        stmt.bindLong(13, value.getId());
      }
    };
    this.__preparedStmtOfDeletePlaylist = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // This removes only the Playlist row itself; PlaylistItem rows with that playlistID are
        // not part of this statement.
        final String _query = "DELETE from playlist where id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdatePlaylistAutoRemovePlayed = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The flag parameter comes first and the id second, matching the bind order in
        // setAutoRemovePlayed.
        final String _query = "UPDATE Playlist SET autoRemovePlayed=? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeletePlaylistItem = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Same SQL as the PlaylistItem delete adapter, but it is keyed by a raw id rather than an
        // entity object.
        final String _query = "DELETE from PlaylistItem where id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdatePlaylistTitle = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The title parameter comes first and the id second, matching renamePlaylist.
        final String _query = "UPDATE Playlist SET title=? WHERE id = ?";
        return _query;
      }
    };
    // Created but never kept
    new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE PlaylistItem SET title=? WHERE id = ?";
        return _query;
      }
    };
    // Created but never kept
    new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE PlaylistItem SET position=? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllPlaylistItems = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // With no WHERE clause, this removes the items of every playlist, not of a single one.
        final String _query = "DELETE FROM PlaylistItem";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllPlaylists = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Empties Playlist only; deleteAllPlaylistsAndItemsAsync is the method that covers both
        // tables.
        final String _query = "DELETE FROM Playlist";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllDownloadItems = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes every download row, whatever its status.
        final String _query = "DELETE FROM DownloadItem";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllPlayedMedia = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes all played-media rows, so countPlayedMedia drops to 0 afterwards.
        final String _query = "DELETE FROM PlayedMedia";
        return _query;
      }
    };
  }

  // Maps each DownloadStatus constant to its exact name. null passes through as null, though the
  // bind sites check for null before calling. A constant added to DownloadStatus without a case
  // here falls to default and throws IllegalArgumentException, failing that write.
  private String statusToString(final DownloadStatus _value) {
    if (_value == null) {
      return null;
    }
    switch (_value) {
      case QUEUED:
      return "QUEUED";
      case WORK_SCHEDULED:
      return "WORK_SCHEDULED";
      case DOWNLOADING:
      return "DOWNLOADING";
      case COMPLETE:
      return "COMPLETE";
      case PAUSED:
      return "PAUSED";
      case FAILED:
      return "FAILED";
      default:
      throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + _value);
    }
  }

  // Reverses statusToString with an exact, case-sensitive match. Example: "PAUSED" gives PAUSED,
  // but "paused" or any text not listed throws IllegalArgumentException. That makes the whole read
  // that met the row fail, not just the one item.
  private DownloadStatus stringToStatus(final String _value) {
    if (_value == null) {
      return null;
    }
    switch (_value) {
      case "QUEUED":
      return DownloadStatus.QUEUED;
      case "WORK_SCHEDULED":
      return DownloadStatus.WORK_SCHEDULED;
      case "DOWNLOADING":
      return DownloadStatus.DOWNLOADING;
      case "COMPLETE":
      return DownloadStatus.COMPLETE;
      case "PAUSED":
      return DownloadStatus.PAUSED;
      case "FAILED":
      return DownloadStatus.FAILED;
      default:
      throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + _value);
    }
  }

  // Stores a DownloadMediaType by constant name. Null maps to null, and a constant without a case throws,
  // failing the write that needed it.
  private String typeToString(final DownloadMediaType _value) {
    if (_value == null) {
      return null;
    }
    switch (_value) {
      case VIDEO:
      return "VIDEO";
      case IMAGE:
      return "IMAGE";
      case AUDIO:
      return "AUDIO";
      default:
      throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + _value);
    }
  }

  // Reverses typeToString with an exact match. "AUDIO" gives AUDIO, while "Audio" or an unlisted
  // name throws IllegalArgumentException out of the query that read it. A null column value comes
  // back as a null type.
  private DownloadMediaType stringToType(final String _value) {
    if (_value == null) {
      return null;
    }
    switch (_value) {
      case "VIDEO":
      return DownloadMediaType.VIDEO;
      case "IMAGE":
      return DownloadMediaType.IMAGE;
      case "AUDIO":
      return DownloadMediaType.AUDIO;
      default:
      throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + _value);
    }
  }

  // Returns an empty list: the header codec is created directly in a field here, so no converter
  // instance has to be handed in from outside for this DAO.
  @NonNull
  public static List<Class<?>> getRequiredTypeConverters() {
    return Collections.emptyList();
  }

  // Upserts one playlist and returns the row id SQLite reports. For an id of 0 that is the newly
  // assigned key, and the adapter does not write it back into the passed object, so callers need
  // the return value.
  @Override
  public long insertPlaylist(Playlist playlist) {
    long _rowId;
    // Fails fast when a suspending transaction is active in the caller's context but this thread
    // is not part of it, since the write would otherwise run outside that transaction.
    this.database.assertNotSuspendingTransaction();
    // begin, mark successful, end: if insertAndReturnId throws, setTransactionSuccessful is
    // skipped and endTransaction rolls the insert back.
    this.database.beginTransaction();
    try {
      _rowId = this.__insertionAdapterOfPlaylist.insertAndReturnId(playlist);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
    // The id is read inside the try, so when the insert fails the exception propagates and no id
    // is returned.
    return _rowId;
  }

  // Upserts the whole list in one transaction, so either every row lands or, if any insert throws,
  // none do. An empty list commits an empty transaction. Two items with the same nonzero id leave
  // the later one's values.
  @Override
  public void insertPlaylistItems(final List<PlaylistItem> list) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      this.__insertionAdapterOfPlaylistItem.insert(list);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  // Suspending upsert of a DownloadItem array. Passing true makes CoroutinesRoom run the Callable
  // on the transaction dispatcher, and the caller resumes with Unit once it finishes.
  @Override
  public Object insertDownloadItems(final DownloadItem[] items, final Continuation $completion) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The explicit transaction makes the array atomic: a throw from any element, such as an
        // unmapped enum, leaves none of them stored.
        database.beginTransaction();
        try {
          __insertionAdapterOfDownloadItem.insert(items);
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
        }
      }
    }, $completion);
  }

  // Blocking upsert of played-media rows; the varargs array is written element by element inside
  // one transaction.
  @Override
  public void insertPlayedMediaSync(final PlaybackProgress... list) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      this.__insertionAdapterOfMediaItem.insert(list);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  // Suspending delete of one SAF_Root by id. A root that is already gone makes the delete a silent
  // no-op.
  @Override
  public Object deleteSafRoot(final SafRootEntity root,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        database.beginTransaction();
        try {
          __deletionAdapterOfSafRootEntity.handle(root);
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
        }
      }
    }, $completion);
  }

  // Suspending batch delete that returns how many rows actually went. Example: three items, one of
  // them already deleted, resumes the caller with 2.
  @Override
  public Object deleteDownloadItems(final DownloadItem[] items, final Continuation $completion) {
    return CoroutinesRoom.execute(database, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        database.beginTransaction();
        try {
          // The running total starts at 0, so an empty array resumes with 0 after an empty
          // transaction.
          int _total = 0;
          _total += __deletionAdapterOfDownloadItem.handleMultiple(items);
          database.setTransactionSuccessful();
          return _total;
        } finally {
          database.endTransaction();
        }
      }
    }, $completion);
  }

  // Suspending delete of one PlayedMedia row by id.
  @Override
  public Object deletePlayedMedia(final PlaybackProgress item,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        database.beginTransaction();
        try {
          __deletionAdapterOfMediaItem.handle(item);
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
        }
      }
    }, $completion);
  }

  // Blocking batch update by id, where all rows change together or none do. Items whose id matches
  // no row are skipped without error.
  @Override
  public void updatePlaylistItems(final PlaylistItem... list) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      this.__updateAdapterOfPlaylistItem.handleMultiple(list);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  // Suspending form of updatePlaylistItems, run on the transaction dispatcher with the same
  // all-or-nothing batch.
  @Override
  public Object updatePlaylistItemsAsync(final PlaylistItem[] items,
      final Continuation $completion) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        database.beginTransaction();
        try {
          __updateAdapterOfPlaylistItem.handleMultiple(items);
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
        }
      }
    }, $completion);
  }

  // Writes every column from the passed object, not just the changed ones, so the object must
  // carry the row's current values for any field it isn't meant to change.
  @Override
  public Object updateDownloadItem(final DownloadItem item,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        database.beginTransaction();
        try {
          __updateAdapterOfDownloadItem.handle(item);
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
        }
      }
    }, $completion);
  }

  // Blocking delete of one playlist by id. A missing id deletes nothing and raises no error.
  @Override
  public void deletePlaylist(final long playlistId) {
    this.database.assertNotSuspendingTransaction();
    // acquire hands out the shared compiled statement, or a separate one while the shared one is
    // in use. Binding happens before the transaction opens.
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfDeletePlaylist.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, playlistId);
    this.database.beginTransaction();
    try {
      // executeUpdateDelete returns the number of deleted rows, but that count is discarded here.
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      // The release sits in finally after endTransaction, so the statement goes back for reuse
      // even when the delete throws.
      this.__preparedStmtOfDeletePlaylist.release(_stmt);
    }
  }

  // Blocking write of one playlist's autoRemovePlayed flag. An unknown id changes nothing.
  @Override
  public void setAutoRemovePlayed(final long playlistId, final boolean autoRemove) {
    this.database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfUpdatePlaylistAutoRemovePlayed.acquire();
    int _argIndex = 1;
    // Converts the boolean to the same 1 or 0 the Playlist insert adapter stores.
    final int _tmp = autoRemove ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, playlistId);
    this.database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.__preparedStmtOfUpdatePlaylistAutoRemovePlayed.release(_stmt);
    }
  }

  // Blocking delete of one PlaylistItem through the id-keyed delete adapter.
  @Override
  public void deletePlaylistItem(final PlaylistItem item) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      this.__deletionAdapterOfPlaylistItem.handle(item);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  // Same effect as deletePlaylistItem, but it takes the bare id, so callers without a full
  // PlaylistItem can delete.
  @Override
  public void deletePlaylistItemById(final long itemId) {
    this.database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfDeletePlaylistItem.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, itemId);
    this.database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.__preparedStmtOfDeletePlaylistItem.release(_stmt);
    }
  }

  // Blocking rename. A null name stores a NULL title, and the title-ordered playlist queries then
  // list that playlist first, since SQLite sorts NULL before any text in ascending order.
  @Override
  public void renamePlaylist(final long playlistId, final String newName) {
    this.database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfUpdatePlaylistTitle.acquire();
    int _argIndex = 1;
    if (newName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, newName);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, playlistId);
    this.database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.__preparedStmtOfUpdatePlaylistTitle.release(_stmt);
    }
  }

  // Suspending clear of PlaylistItem. The statement is acquired inside the Callable, so acquire,
  // run and release all happen on the dispatcher thread.
  @Override
  public Object deleteAllPlaylistItems(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllPlaylistItems.acquire();
        database.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
          __preparedStmtOfDeleteAllPlaylistItems.release(_stmt);
        }
      }
    }, $completion);
  }

  // Suspending clear of Playlist; the PlaylistItem table is left as it is.
  @Override
  public Object deleteAllPlaylists(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllPlaylists.acquire();
        database.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
          __preparedStmtOfDeleteAllPlaylists.release(_stmt);
        }
      }
    }, $completion);
  }

  // Suspending clear of DownloadItem; observeDownloadItem observers then receive null.
  @Override
  public Object deleteAllDownloadItems(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllDownloadItems.acquire();
        database.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
          __preparedStmtOfDeleteAllDownloadItems.release(_stmt);
        }
      }
    }, $completion);
  }

  // Suspending clear of PlayedMedia, which also drops countPlayedMedia and its LiveData to 0.
  @Override
  public Object deleteAllPlayedMedia(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllPlayedMedia.acquire();
        database.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
          __preparedStmtOfDeleteAllPlayedMedia.release(_stmt);
        }
      }
    }, $completion);
  }

  // The Callable reruns whenever the invalidation tracker reports a write to the listed table
  // while the LiveData is active. The false means a refresh runs outside any transaction.
  @Override
  public LiveData<List<Playlist>> getPlaylistsLiveData() {
    // BINARY collation compares bytes, so uppercase sorts before lowercase. Example: "Zoo",
    // "apple" and a NULL title come back as NULL, "Zoo", "apple".
    final String _sql = "SELECT * FROM playlist ORDER BY title ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return database.getInvalidationTracker().createLiveData(new String[]{"playlist"}, false, new Callable<List<Playlist>>() {
      @Override
      public List<Playlist> call() throws Exception {
        // Each refresh reruns the same bound query and builds a brand-new list rather than
        // patching the last one.
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          // Columns are looked up by name once per run, so their order in the table is irrelevant.
          // A missing column throws IllegalArgumentException.
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAutoRemovePlayed = CursorUtil.getColumnIndexOrThrow(_cursor, "autoRemovePlayed");
          final int _cursorIndexOfAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "added");
          final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
          // getCount presizes the list to the exact number of rows, so adding them never resizes
          // it.
          final List<Playlist> _result = new ArrayList<Playlist>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Playlist _item;
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final boolean _tmpAutoRemovePlayed;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfAutoRemovePlayed);
            // Any nonzero stored value reads as true; for example, 2 becomes true just as 1 does.
            _tmpAutoRemovePlayed = _tmp != 0;
            final long _tmpAdded;
            _tmpAdded = _cursor.getLong(_cursorIndexOfAdded);
            final long _tmpUpdated;
            _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
            _item = new Playlist(_tmpTitle,_tmpId,_tmpAutoRemovePlayed,_tmpAdded,_tmpUpdated);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor closes in finally on every run, even when a column lookup or constructor
          // throws.
          _cursor.close();
        }
      }

      // The pooled query must outlive every refresh, so it returns to the pool only when this
      // Callable is finalized, not after a single run.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Emits the playlist with that id, or null once it is absent or deleted. Any write to the
  // playlist table triggers a rerun, even one touching other rows.
  @Override
  public LiveData<Playlist> getPlaylistLiveData(final long playlistId) {
    final String _sql = "SELECT * from playlist where id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, playlistId);
    return database.getInvalidationTracker().createLiveData(new String[]{"playlist"}, false, new Callable<Playlist>() {
      @Override
      public Playlist call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAutoRemovePlayed = CursorUtil.getColumnIndexOrThrow(_cursor, "autoRemovePlayed");
          final int _cursorIndexOfAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "added");
          final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
          final Playlist _result;
          // moveToFirst is false on an empty result, which is how a missing id becomes a null
          // value for observers.
          if(_cursor.moveToFirst()) {
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final boolean _tmpAutoRemovePlayed;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfAutoRemovePlayed);
            _tmpAutoRemovePlayed = _tmp != 0;
            final long _tmpAdded;
            _tmpAdded = _cursor.getLong(_cursorIndexOfAdded);
            final long _tmpUpdated;
            _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
            _result = new Playlist(_tmpTitle,_tmpId,_tmpAutoRemovePlayed,_tmpAdded,_tmpUpdated);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Blocking single lookup with no LIMIT; only the first row is read. The query is used once, so
  // it is released in finally right after the cursor.
  @Override
  public Playlist getPlaylist(final long id) {
    final String _sql = "SELECT * FROM playlist where id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfAutoRemovePlayed = CursorUtil.getColumnIndexOrThrow(_cursor, "autoRemovePlayed");
      final int _cursorIndexOfAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "added");
      final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
      final Playlist _result;
      if(_cursor.moveToFirst()) {
        final String _tmpTitle;
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final boolean _tmpAutoRemovePlayed;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfAutoRemovePlayed);
        _tmpAutoRemovePlayed = _tmp != 0;
        final long _tmpAdded;
        _tmpAdded = _cursor.getLong(_cursorIndexOfAdded);
        final long _tmpUpdated;
        _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
        _result = new Playlist(_tmpTitle,_tmpId,_tmpAutoRemovePlayed,_tmpAdded,_tmpUpdated);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Emits the items of one playlist, lowest position first. Example: positions 4, 1, 7 arrive as
  // 1, 4, 7. Items sharing a position come in an order SQLite leaves unspecified.
  @Override
  public LiveData<List<PlaylistItem>> getPlaylistItemsLiveData(final long playlistId) {
    final String _sql = "SELECT * FROM playlistitem WHERE playlistID = ? ORDER BY position ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, playlistId);
    // The LiveData watches only playlistitem, so renaming or deleting the parent playlist does not
    // by itself trigger a refresh.
    return database.getInvalidationTracker().createLiveData(new String[]{"playlistitem"}, false, new Callable<List<PlaylistItem>>() {
      @Override
      public List<PlaylistItem> call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlistID");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
          final int _cursorIndexOfVideoAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "videoAddress");
          final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
          final int _cursorIndexOfSecureUri = CursorUtil.getColumnIndexOrThrow(_cursor, "secureURI");
          final int _cursorIndexOfPoster = CursorUtil.getColumnIndexOrThrow(_cursor, "poster");
          final int _cursorIndexOfHeaders = CursorUtil.getColumnIndexOrThrow(_cursor, "headers");
          final int _cursorIndexOfPageTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "pageTitle");
          final int _cursorIndexOfWebPageAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "webPageAddress");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "added");
          final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
          final List<PlaylistItem> _result = new ArrayList<PlaylistItem>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final PlaylistItem _item;
            final long _tmpPlaylistId;
            _tmpPlaylistId = _cursor.getLong(_cursorIndexOfPlaylistId);
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final int _tmpPosition;
            _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
            final String _tmpVideoAddress;
            if (_cursor.isNull(_cursorIndexOfVideoAddress)) {
              _tmpVideoAddress = null;
            } else {
              _tmpVideoAddress = _cursor.getString(_cursorIndexOfVideoAddress);
            }
            final String _tmpMimeType;
            if (_cursor.isNull(_cursorIndexOfMimeType)) {
              _tmpMimeType = null;
            } else {
              _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
            }
            final boolean _tmpSecureUri;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfSecureUri);
            _tmpSecureUri = _tmp != 0;
            final String _tmpPoster;
            if (_cursor.isNull(_cursorIndexOfPoster)) {
              _tmpPoster = null;
            } else {
              _tmpPoster = _cursor.getString(_cursorIndexOfPoster);
            }
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfHeaders)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfHeaders);
            }
            final Map<String, String> _tmpHeaders;
            // The stored header text is handed to decode as is, including null when the column is
            // NULL.
            _tmpHeaders = converters.decode(_tmp_1);
            final String _tmpPageTitle;
            if (_cursor.isNull(_cursorIndexOfPageTitle)) {
              _tmpPageTitle = null;
            } else {
              _tmpPageTitle = _cursor.getString(_cursorIndexOfPageTitle);
            }
            final String _tmpWebPageAddress;
            if (_cursor.isNull(_cursorIndexOfWebPageAddress)) {
              _tmpWebPageAddress = null;
            } else {
              _tmpWebPageAddress = _cursor.getString(_cursorIndexOfWebPageAddress);
            }
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpAdded;
            _tmpAdded = _cursor.getLong(_cursorIndexOfAdded);
            final long _tmpUpdated;
            _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
            // The constructor arguments follow the entity's parameter order, which differs from
            // the read order above only in name, not in position.
            _item = new PlaylistItem(_tmpPlaylistId,_tmpTitle,_tmpPosition,_tmpVideoAddress,_tmpMimeType,_tmpSecureUri,_tmpPoster,_tmpHeaders,_tmpPageTitle,_tmpWebPageAddress,_tmpId,_tmpAdded,_tmpUpdated);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Suspending form of the item list. false keeps it off the transaction dispatcher. The
  // cancellation signal is given to CoroutinesRoom.execute, while DBUtil.query itself is passed
  // null.
  @Override
  public Object getPlaylistItemsAsync(final long playlistId,
      final Continuation<? super List<PlaylistItem>> $completion) {
    final String _sql = "SELECT * FROM playlistitem WHERE playlistID = ? ORDER BY position ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, playlistId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<List<PlaylistItem>>() {
      @Override
      public List<PlaylistItem> call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlistID");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
          final int _cursorIndexOfVideoAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "videoAddress");
          final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
          final int _cursorIndexOfSecureUri = CursorUtil.getColumnIndexOrThrow(_cursor, "secureURI");
          final int _cursorIndexOfPoster = CursorUtil.getColumnIndexOrThrow(_cursor, "poster");
          final int _cursorIndexOfHeaders = CursorUtil.getColumnIndexOrThrow(_cursor, "headers");
          final int _cursorIndexOfPageTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "pageTitle");
          final int _cursorIndexOfWebPageAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "webPageAddress");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "added");
          final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
          final List<PlaylistItem> _result = new ArrayList<PlaylistItem>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final PlaylistItem _item;
            final long _tmpPlaylistId;
            _tmpPlaylistId = _cursor.getLong(_cursorIndexOfPlaylistId);
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final int _tmpPosition;
            _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
            final String _tmpVideoAddress;
            if (_cursor.isNull(_cursorIndexOfVideoAddress)) {
              _tmpVideoAddress = null;
            } else {
              _tmpVideoAddress = _cursor.getString(_cursorIndexOfVideoAddress);
            }
            final String _tmpMimeType;
            if (_cursor.isNull(_cursorIndexOfMimeType)) {
              _tmpMimeType = null;
            } else {
              _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
            }
            final boolean _tmpSecureUri;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfSecureUri);
            _tmpSecureUri = _tmp != 0;
            final String _tmpPoster;
            if (_cursor.isNull(_cursorIndexOfPoster)) {
              _tmpPoster = null;
            } else {
              _tmpPoster = _cursor.getString(_cursorIndexOfPoster);
            }
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfHeaders)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfHeaders);
            }
            final Map<String, String> _tmpHeaders;
            _tmpHeaders = converters.decode(_tmp_1);
            final String _tmpPageTitle;
            if (_cursor.isNull(_cursorIndexOfPageTitle)) {
              _tmpPageTitle = null;
            } else {
              _tmpPageTitle = _cursor.getString(_cursorIndexOfPageTitle);
            }
            final String _tmpWebPageAddress;
            if (_cursor.isNull(_cursorIndexOfWebPageAddress)) {
              _tmpWebPageAddress = null;
            } else {
              _tmpWebPageAddress = _cursor.getString(_cursorIndexOfWebPageAddress);
            }
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpAdded;
            _tmpAdded = _cursor.getLong(_cursorIndexOfAdded);
            final long _tmpUpdated;
            _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
            _item = new PlaylistItem(_tmpPlaylistId,_tmpTitle,_tmpPosition,_tmpVideoAddress,_tmpMimeType,_tmpSecureUri,_tmpPoster,_tmpHeaders,_tmpPageTitle,_tmpWebPageAddress,_tmpId,_tmpAdded,_tmpUpdated);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // This query runs once per call, so it goes back to the pool right after the cursor
          // closes instead of waiting for finalization.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns the item only when both its playlist and its own id match. An id that belongs to
  // another playlist gives null.
  @Override
  public PlaylistItem findPlaylistItem(final long playlistId, final long itemId) {
    final String _sql = "SELECT * FROM playlistitem WHERE playlistID = ? AND id=? ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, playlistId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, itemId);
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlistID");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
      final int _cursorIndexOfVideoAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "videoAddress");
      final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
      final int _cursorIndexOfSecureUri = CursorUtil.getColumnIndexOrThrow(_cursor, "secureURI");
      final int _cursorIndexOfPoster = CursorUtil.getColumnIndexOrThrow(_cursor, "poster");
      final int _cursorIndexOfHeaders = CursorUtil.getColumnIndexOrThrow(_cursor, "headers");
      final int _cursorIndexOfPageTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "pageTitle");
      final int _cursorIndexOfWebPageAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "webPageAddress");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "added");
      final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
      final PlaylistItem _result;
      if(_cursor.moveToFirst()) {
        final long _tmpPlaylistId;
        _tmpPlaylistId = _cursor.getLong(_cursorIndexOfPlaylistId);
        final String _tmpTitle;
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        final int _tmpPosition;
        _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
        final String _tmpVideoAddress;
        if (_cursor.isNull(_cursorIndexOfVideoAddress)) {
          _tmpVideoAddress = null;
        } else {
          _tmpVideoAddress = _cursor.getString(_cursorIndexOfVideoAddress);
        }
        final String _tmpMimeType;
        if (_cursor.isNull(_cursorIndexOfMimeType)) {
          _tmpMimeType = null;
        } else {
          _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
        }
        final boolean _tmpSecureUri;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSecureUri);
        _tmpSecureUri = _tmp != 0;
        final String _tmpPoster;
        if (_cursor.isNull(_cursorIndexOfPoster)) {
          _tmpPoster = null;
        } else {
          _tmpPoster = _cursor.getString(_cursorIndexOfPoster);
        }
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfHeaders)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfHeaders);
        }
        final Map<String, String> _tmpHeaders;
        _tmpHeaders = converters.decode(_tmp_1);
        final String _tmpPageTitle;
        if (_cursor.isNull(_cursorIndexOfPageTitle)) {
          _tmpPageTitle = null;
        } else {
          _tmpPageTitle = _cursor.getString(_cursorIndexOfPageTitle);
        }
        final String _tmpWebPageAddress;
        if (_cursor.isNull(_cursorIndexOfWebPageAddress)) {
          _tmpWebPageAddress = null;
        } else {
          _tmpWebPageAddress = _cursor.getString(_cursorIndexOfWebPageAddress);
        }
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpAdded;
        _tmpAdded = _cursor.getLong(_cursorIndexOfAdded);
        final long _tmpUpdated;
        _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
        _result = new PlaylistItem(_tmpPlaylistId,_tmpTitle,_tmpPosition,_tmpVideoAddress,_tmpMimeType,_tmpSecureUri,_tmpPoster,_tmpHeaders,_tmpPageTitle,_tmpWebPageAddress,_tmpId,_tmpAdded,_tmpUpdated);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Suspending form of findPlaylistItem with the same two-key match and null when nothing matches.
  @Override
  public Object findPlaylistItemAsync(final long playlistId, final long itemId,
      final Continuation<? super PlaylistItem> $completion) {
    final String _sql = "SELECT * FROM playlistitem WHERE playlistID = ? AND id=? ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, playlistId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, itemId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<PlaylistItem>() {
      @Override
      public PlaylistItem call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlistID");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
          final int _cursorIndexOfVideoAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "videoAddress");
          final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
          final int _cursorIndexOfSecureUri = CursorUtil.getColumnIndexOrThrow(_cursor, "secureURI");
          final int _cursorIndexOfPoster = CursorUtil.getColumnIndexOrThrow(_cursor, "poster");
          final int _cursorIndexOfHeaders = CursorUtil.getColumnIndexOrThrow(_cursor, "headers");
          final int _cursorIndexOfPageTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "pageTitle");
          final int _cursorIndexOfWebPageAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "webPageAddress");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "added");
          final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
          final PlaylistItem _result;
          if(_cursor.moveToFirst()) {
            final long _tmpPlaylistId;
            _tmpPlaylistId = _cursor.getLong(_cursorIndexOfPlaylistId);
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final int _tmpPosition;
            _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
            final String _tmpVideoAddress;
            if (_cursor.isNull(_cursorIndexOfVideoAddress)) {
              _tmpVideoAddress = null;
            } else {
              _tmpVideoAddress = _cursor.getString(_cursorIndexOfVideoAddress);
            }
            final String _tmpMimeType;
            if (_cursor.isNull(_cursorIndexOfMimeType)) {
              _tmpMimeType = null;
            } else {
              _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
            }
            final boolean _tmpSecureUri;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfSecureUri);
            _tmpSecureUri = _tmp != 0;
            final String _tmpPoster;
            if (_cursor.isNull(_cursorIndexOfPoster)) {
              _tmpPoster = null;
            } else {
              _tmpPoster = _cursor.getString(_cursorIndexOfPoster);
            }
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfHeaders)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfHeaders);
            }
            final Map<String, String> _tmpHeaders;
            _tmpHeaders = converters.decode(_tmp_1);
            final String _tmpPageTitle;
            if (_cursor.isNull(_cursorIndexOfPageTitle)) {
              _tmpPageTitle = null;
            } else {
              _tmpPageTitle = _cursor.getString(_cursorIndexOfPageTitle);
            }
            final String _tmpWebPageAddress;
            if (_cursor.isNull(_cursorIndexOfWebPageAddress)) {
              _tmpWebPageAddress = null;
            } else {
              _tmpWebPageAddress = _cursor.getString(_cursorIndexOfWebPageAddress);
            }
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpAdded;
            _tmpAdded = _cursor.getLong(_cursorIndexOfAdded);
            final long _tmpUpdated;
            _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
            _result = new PlaylistItem(_tmpPlaylistId,_tmpTitle,_tmpPosition,_tmpVideoAddress,_tmpMimeType,_tmpSecureUri,_tmpPoster,_tmpHeaders,_tmpPageTitle,_tmpWebPageAddress,_tmpId,_tmpAdded,_tmpUpdated);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Emits all SAF roots sorted by title, refreshed on any SAF_Root write.
  @Override
  public LiveData<List<SafRootEntity>> getSafRootsLiveData() {
    final String _sql = "SELECT * FROM SAF_Root ORDER BY title ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return database.getInvalidationTracker().createLiveData(new String[]{"SAF_Root"}, false, new Callable<List<SafRootEntity>>() {
      @Override
      public List<SafRootEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "added");
          final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
          final List<SafRootEntity> _result = new ArrayList<SafRootEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final SafRootEntity _item;
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final String _tmpUri;
            if (_cursor.isNull(_cursorIndexOfUri)) {
              _tmpUri = null;
            } else {
              _tmpUri = _cursor.getString(_cursorIndexOfUri);
            }
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpAdded;
            _tmpAdded = _cursor.getLong(_cursorIndexOfAdded);
            final long _tmpUpdated;
            _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
            // Title and uri can be null here when NULL was stored, because each column is checked
            // with isNull first.
            _item = new SafRootEntity(_tmpTitle,_tmpUri,_tmpId,_tmpAdded,_tmpUpdated);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Blocking snapshot of the same title-ordered SAF root list, with no observation afterwards.
  @Override
  public List<SafRootEntity> getSafRoots() {
    final String _sql = "SELECT * FROM SAF_Root ORDER BY title ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "added");
      final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
      final List<SafRootEntity> _result = new ArrayList<SafRootEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final SafRootEntity _item;
        final String _tmpTitle;
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        final String _tmpUri;
        if (_cursor.isNull(_cursorIndexOfUri)) {
          _tmpUri = null;
        } else {
          _tmpUri = _cursor.getString(_cursorIndexOfUri);
        }
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpAdded;
        _tmpAdded = _cursor.getLong(_cursorIndexOfAdded);
        final long _tmpUpdated;
        _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
        _item = new SafRootEntity(_tmpTitle,_tmpUri,_tmpId,_tmpAdded,_tmpUpdated);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Emits every download, newest added first. added comes from the caller, so the order is only as
  // good as the values callers set.
  @Override
  public LiveData<List<DownloadItem>> getDownloadItemsLiveData() {
    final String _sql = "SELECT * FROM DownloadItem ORDER BY added DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return database.getInvalidationTracker().createLiveData(new String[]{"DownloadItem"}, false, new Callable<List<DownloadItem>>() {
      @Override
      public List<DownloadItem> call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfFile = CursorUtil.getColumnIndexOrThrow(_cursor, "file");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfDownloadType = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadType");
          final int _cursorIndexOfWebPageAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "webPageAddress");
          final int _cursorIndexOfHeaders = CursorUtil.getColumnIndexOrThrow(_cursor, "headers");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "errorMessage");
          final int _cursorIndexOfDownloadedBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadedBytes");
          final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "totalBytes");
          final int _cursorIndexOfAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "added");
          final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
          final List<DownloadItem> _result = new ArrayList<DownloadItem>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final DownloadItem _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpFile;
            if (_cursor.isNull(_cursorIndexOfFile)) {
              _tmpFile = null;
            } else {
              _tmpFile = _cursor.getString(_cursorIndexOfFile);
            }
            final String _tmpUrl;
            if (_cursor.isNull(_cursorIndexOfUrl)) {
              _tmpUrl = null;
            } else {
              _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            }
            // downloadType is read without an isNull check. If the cursor yields null,
            // stringToType passes it through as null, but unknown text throws and fails the whole
            // list.
            final DownloadMediaType _tmpDownloadType;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfDownloadType);
            _tmpDownloadType = stringToType(_tmp);
            final String _tmpWebPageAddress;
            if (_cursor.isNull(_cursorIndexOfWebPageAddress)) {
              _tmpWebPageAddress = null;
            } else {
              _tmpWebPageAddress = _cursor.getString(_cursorIndexOfWebPageAddress);
            }
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfHeaders)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfHeaders);
            }
            final Map<String, String> _tmpHeaders;
            _tmpHeaders = converters.decode(_tmp_1);
            final DownloadStatus _tmpStatus;
            final String _tmp_2;
            // Status is also converted by name. One row with unmapped status text makes this
            // refresh throw instead of emitting a partial list.
            _tmp_2 = _cursor.getString(_cursorIndexOfStatus);
            _tmpStatus = stringToStatus(_tmp_2);
            final String _tmpErrorMessage;
            if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
              _tmpErrorMessage = null;
            } else {
              _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            }
            final long _tmpDownloadedBytes;
            _tmpDownloadedBytes = _cursor.getLong(_cursorIndexOfDownloadedBytes);
            // A NULL total is restored as a null Long, matching how the insert adapter writes an
            // unknown total.
            final Long _tmpTotalBytes;
            if (_cursor.isNull(_cursorIndexOfTotalBytes)) {
              _tmpTotalBytes = null;
            } else {
              _tmpTotalBytes = _cursor.getLong(_cursorIndexOfTotalBytes);
            }
            final long _tmpAdded;
            _tmpAdded = _cursor.getLong(_cursorIndexOfAdded);
            final long _tmpUpdated;
            _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
            _item = new DownloadItem(_tmpId,_tmpFile,_tmpUrl,_tmpDownloadType,_tmpWebPageAddress,_tmpHeaders,_tmpStatus,_tmpErrorMessage,_tmpDownloadedBytes,_tmpTotalBytes,_tmpAdded,_tmpUpdated);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Suspending snapshot of the download list in the same newest-first order, with the query
  // released as soon as it has run.
  @Override
  public Object getDownloadItemsAsync(
      final Continuation<? super List<DownloadItem>> $completion) {
    final String _sql = "SELECT * FROM DownloadItem ORDER BY added DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<List<DownloadItem>>() {
      @Override
      public List<DownloadItem> call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfFile = CursorUtil.getColumnIndexOrThrow(_cursor, "file");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfDownloadType = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadType");
          final int _cursorIndexOfWebPageAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "webPageAddress");
          final int _cursorIndexOfHeaders = CursorUtil.getColumnIndexOrThrow(_cursor, "headers");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "errorMessage");
          final int _cursorIndexOfDownloadedBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadedBytes");
          final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "totalBytes");
          final int _cursorIndexOfAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "added");
          final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
          final List<DownloadItem> _result = new ArrayList<DownloadItem>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final DownloadItem _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpFile;
            if (_cursor.isNull(_cursorIndexOfFile)) {
              _tmpFile = null;
            } else {
              _tmpFile = _cursor.getString(_cursorIndexOfFile);
            }
            final String _tmpUrl;
            if (_cursor.isNull(_cursorIndexOfUrl)) {
              _tmpUrl = null;
            } else {
              _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            }
            final DownloadMediaType _tmpDownloadType;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfDownloadType);
            _tmpDownloadType = stringToType(_tmp);
            final String _tmpWebPageAddress;
            if (_cursor.isNull(_cursorIndexOfWebPageAddress)) {
              _tmpWebPageAddress = null;
            } else {
              _tmpWebPageAddress = _cursor.getString(_cursorIndexOfWebPageAddress);
            }
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfHeaders)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfHeaders);
            }
            final Map<String, String> _tmpHeaders;
            _tmpHeaders = converters.decode(_tmp_1);
            final DownloadStatus _tmpStatus;
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfStatus);
            _tmpStatus = stringToStatus(_tmp_2);
            final String _tmpErrorMessage;
            if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
              _tmpErrorMessage = null;
            } else {
              _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            }
            final long _tmpDownloadedBytes;
            _tmpDownloadedBytes = _cursor.getLong(_cursorIndexOfDownloadedBytes);
            final Long _tmpTotalBytes;
            if (_cursor.isNull(_cursorIndexOfTotalBytes)) {
              _tmpTotalBytes = null;
            } else {
              _tmpTotalBytes = _cursor.getLong(_cursorIndexOfTotalBytes);
            }
            final long _tmpAdded;
            _tmpAdded = _cursor.getLong(_cursorIndexOfAdded);
            final long _tmpUpdated;
            _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
            _item = new DownloadItem(_tmpId,_tmpFile,_tmpUrl,_tmpDownloadType,_tmpWebPageAddress,_tmpHeaders,_tmpStatus,_tmpErrorMessage,_tmpDownloadedBytes,_tmpTotalBytes,_tmpAdded,_tmpUpdated);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Suspending lookup of one download by id that resumes with null when no row has it.
  @Override
  public Object getDownloadItemAsync(final long downloadId,
      final Continuation<? super DownloadItem> $completion) {
    final String _sql = "SELECT * FROM DownloadItem where id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, downloadId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<DownloadItem>() {
      @Override
      public DownloadItem call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfFile = CursorUtil.getColumnIndexOrThrow(_cursor, "file");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfDownloadType = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadType");
          final int _cursorIndexOfWebPageAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "webPageAddress");
          final int _cursorIndexOfHeaders = CursorUtil.getColumnIndexOrThrow(_cursor, "headers");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "errorMessage");
          final int _cursorIndexOfDownloadedBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadedBytes");
          final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "totalBytes");
          final int _cursorIndexOfAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "added");
          final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
          final DownloadItem _result;
          if(_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpFile;
            if (_cursor.isNull(_cursorIndexOfFile)) {
              _tmpFile = null;
            } else {
              _tmpFile = _cursor.getString(_cursorIndexOfFile);
            }
            final String _tmpUrl;
            if (_cursor.isNull(_cursorIndexOfUrl)) {
              _tmpUrl = null;
            } else {
              _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            }
            final DownloadMediaType _tmpDownloadType;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfDownloadType);
            _tmpDownloadType = stringToType(_tmp);
            final String _tmpWebPageAddress;
            if (_cursor.isNull(_cursorIndexOfWebPageAddress)) {
              _tmpWebPageAddress = null;
            } else {
              _tmpWebPageAddress = _cursor.getString(_cursorIndexOfWebPageAddress);
            }
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfHeaders)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfHeaders);
            }
            final Map<String, String> _tmpHeaders;
            _tmpHeaders = converters.decode(_tmp_1);
            final DownloadStatus _tmpStatus;
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfStatus);
            _tmpStatus = stringToStatus(_tmp_2);
            final String _tmpErrorMessage;
            if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
              _tmpErrorMessage = null;
            } else {
              _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            }
            final long _tmpDownloadedBytes;
            _tmpDownloadedBytes = _cursor.getLong(_cursorIndexOfDownloadedBytes);
            final Long _tmpTotalBytes;
            if (_cursor.isNull(_cursorIndexOfTotalBytes)) {
              _tmpTotalBytes = null;
            } else {
              _tmpTotalBytes = _cursor.getLong(_cursorIndexOfTotalBytes);
            }
            final long _tmpAdded;
            _tmpAdded = _cursor.getLong(_cursorIndexOfAdded);
            final long _tmpUpdated;
            _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
            _result = new DownloadItem(_tmpId,_tmpFile,_tmpUrl,_tmpDownloadType,_tmpWebPageAddress,_tmpHeaders,_tmpStatus,_tmpErrorMessage,_tmpDownloadedBytes,_tmpTotalBytes,_tmpAdded,_tmpUpdated);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Emits one download, or null once it is deleted. Any DownloadItem write reruns it, including
  // progress updates to other downloads.
  @Override
  public LiveData<DownloadItem> observeDownloadItem(final long downloadId) {
    final String _sql = "SELECT * FROM DownloadItem where id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, downloadId);
    return database.getInvalidationTracker().createLiveData(new String[]{"DownloadItem"}, false, new Callable<DownloadItem>() {
      @Override
      public DownloadItem call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfFile = CursorUtil.getColumnIndexOrThrow(_cursor, "file");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfDownloadType = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadType");
          final int _cursorIndexOfWebPageAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "webPageAddress");
          final int _cursorIndexOfHeaders = CursorUtil.getColumnIndexOrThrow(_cursor, "headers");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "errorMessage");
          final int _cursorIndexOfDownloadedBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadedBytes");
          final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "totalBytes");
          final int _cursorIndexOfAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "added");
          final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
          final DownloadItem _result;
          if(_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpFile;
            if (_cursor.isNull(_cursorIndexOfFile)) {
              _tmpFile = null;
            } else {
              _tmpFile = _cursor.getString(_cursorIndexOfFile);
            }
            final String _tmpUrl;
            if (_cursor.isNull(_cursorIndexOfUrl)) {
              _tmpUrl = null;
            } else {
              _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            }
            final DownloadMediaType _tmpDownloadType;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfDownloadType);
            _tmpDownloadType = stringToType(_tmp);
            final String _tmpWebPageAddress;
            if (_cursor.isNull(_cursorIndexOfWebPageAddress)) {
              _tmpWebPageAddress = null;
            } else {
              _tmpWebPageAddress = _cursor.getString(_cursorIndexOfWebPageAddress);
            }
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfHeaders)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfHeaders);
            }
            final Map<String, String> _tmpHeaders;
            _tmpHeaders = converters.decode(_tmp_1);
            final DownloadStatus _tmpStatus;
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfStatus);
            _tmpStatus = stringToStatus(_tmp_2);
            final String _tmpErrorMessage;
            if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
              _tmpErrorMessage = null;
            } else {
              _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            }
            final long _tmpDownloadedBytes;
            _tmpDownloadedBytes = _cursor.getLong(_cursorIndexOfDownloadedBytes);
            final Long _tmpTotalBytes;
            if (_cursor.isNull(_cursorIndexOfTotalBytes)) {
              _tmpTotalBytes = null;
            } else {
              _tmpTotalBytes = _cursor.getLong(_cursorIndexOfTotalBytes);
            }
            final long _tmpAdded;
            _tmpAdded = _cursor.getLong(_cursorIndexOfAdded);
            final long _tmpUpdated;
            _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
            _result = new DownloadItem(_tmpId,_tmpFile,_tmpUrl,_tmpDownloadType,_tmpWebPageAddress,_tmpHeaders,_tmpStatus,_tmpErrorMessage,_tmpDownloadedBytes,_tmpTotalBytes,_tmpAdded,_tmpUpdated);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // withTransaction runs AppDao's default body as a suspending transaction. DAO calls it makes on
  // this instance join that transaction, and if the body throws, all of them roll back.
  @Override
  public Object updateDownloadItemWithTime(final DownloadItem download, final long updated,
      final Continuation<? super Unit> $completion) {
    return RoomDatabaseKt.withTransaction(database, new Function1<Continuation<? super Unit>, Object>() {
      @Override
      public Object invoke(Continuation<? super Unit> __cont) {
        return AppDao.DefaultImpls.updateDownloadItemWithTime(MediaDaoImpl.this, download, updated, __cont);
      }
    }, $completion);
  }

  // Runs AppDao's default updateDownloadItems body inside one suspending transaction.
  @Override
  public Object updateDownloadItems(final DownloadItem[] items, final Continuation $completion) {
    return RoomDatabaseKt.withTransaction(database, new Function1<Continuation<? super Unit>, Object>() {
      @Override
      public Object invoke(Continuation<? super Unit> __cont) {
        // MediaDaoImpl.this is the receiver, so the default body's calls reach this class's
        // adapters inside the open transaction rather than some other implementation.
        return AppDao.DefaultImpls.updateDownloadItems(MediaDaoImpl.this, items, __cont);
      }
    }, $completion);
  }

  // Each create() builds a new LimitOffsetDataSource, and all of them share the one query acquired
  // here. A source reads pages with LIMIT and OFFSET and is invalidated on any playlist write,
  // after which the pager asks for a new one.
  @Override
  public DataSource.Factory<Integer, Playlist> getPlaylistsFactory() {
    final String _sql = "SELECT * FROM playlist ORDER BY title ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new DataSource.Factory<Integer, Playlist>() {
      @Override
      @NonNull
      public LimitOffsetDataSource<Playlist> create() {
        // false runs page loads outside a transaction, and true registers the table observer at
        // once. Example: with a page size of 20, the second load reads LIMIT 20 OFFSET 20.
        return new LimitOffsetDataSource<Playlist>(database, _statement, false, true, "playlist") {
          @Override
          @NonNull
          protected List<Playlist> convertRows(@NonNull final Cursor cursor) {
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(cursor, "title");
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            final int _cursorIndexOfAutoRemovePlayed = CursorUtil.getColumnIndexOrThrow(cursor, "autoRemovePlayed");
            final int _cursorIndexOfAdded = CursorUtil.getColumnIndexOrThrow(cursor, "added");
            final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(cursor, "updated");
            final List<Playlist> _result = new ArrayList<Playlist>(cursor.getCount());
            while(cursor.moveToNext()) {
              final Playlist _item;
              final String _tmpTitle;
              if (cursor.isNull(_cursorIndexOfTitle)) {
                _tmpTitle = null;
              } else {
                _tmpTitle = cursor.getString(_cursorIndexOfTitle);
              }
              final long _tmpId;
              _tmpId = cursor.getLong(_cursorIndexOfId);
              final boolean _tmpAutoRemovePlayed;
              final int _tmp;
              _tmp = cursor.getInt(_cursorIndexOfAutoRemovePlayed);
              _tmpAutoRemovePlayed = _tmp != 0;
              final long _tmpAdded;
              _tmpAdded = cursor.getLong(_cursorIndexOfAdded);
              final long _tmpUpdated;
              _tmpUpdated = cursor.getLong(_cursorIndexOfUpdated);
              _item = new Playlist(_tmpTitle,_tmpId,_tmpAutoRemovePlayed,_tmpAdded,_tmpUpdated);
              _result.add(_item);
            }
            return _result;
          }
        };
      }
    };
  }

  // Runs AppDao's default append body inside one blocking transaction. Everything it does through
  // this DAO commits together or, on an exception, rolls back together, and nested DAO
  // transactions join this one.
  @Override
  public void appendPlaylistItems(final List<PlaylistItem> items) {
    this.database.beginTransaction();
    try {
      AppDao.DefaultImpls.appendPlaylistItems(MediaDaoImpl.this, items);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  // Blocking upsert of one SAF root. An id of 0 inserts a new row and a nonzero id replaces the
  // existing one.
  @Override
  public void insertSafRoot(final SafRootEntity safRootEntity) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      this.__insertionAdapterOfSafRootEntity.insert(safRootEntity);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  // Runs AppDao's default body in one suspending transaction, so the deletes it issues all commit
  // together or all roll back.
  @Override
  public Object deleteAllPlaylistsAndItemsAsync(
      final Continuation<? super Unit> $completion) {
    return RoomDatabaseKt.withTransaction(database, new Function1<Continuation<? super Unit>, Object>() {
      @Override
      public Object invoke(Continuation<? super Unit> __cont) {
        return AppDao.DefaultImpls.deleteAllPlaylistsAndItemsAsync(MediaDaoImpl.this, __cont);
      }
    }, $completion);
  }

  // Returns the item directly before a position: the highest position strictly below it. Example:
  // positions 0, 2 and 5 with position 5 give the item at 2, while position 0 gives null.
  @Override
  public PlaylistItem findPreviousPlaylistItem(final long playlistId, final int position) {
    // The comparison is strict, so an item at exactly the given position is never returned, even
    // when several items share it.
    final String _sql = "SELECT * FROM playlistitem WHERE playlistID = ? AND position<? ORDER BY position DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, playlistId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, position);
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlistID");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
      final int _cursorIndexOfVideoAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "videoAddress");
      final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
      final int _cursorIndexOfSecureUri = CursorUtil.getColumnIndexOrThrow(_cursor, "secureURI");
      final int _cursorIndexOfPoster = CursorUtil.getColumnIndexOrThrow(_cursor, "poster");
      final int _cursorIndexOfHeaders = CursorUtil.getColumnIndexOrThrow(_cursor, "headers");
      final int _cursorIndexOfPageTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "pageTitle");
      final int _cursorIndexOfWebPageAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "webPageAddress");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "added");
      final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
      final PlaylistItem _result;
      if(_cursor.moveToFirst()) {
        final long _tmpPlaylistId;
        _tmpPlaylistId = _cursor.getLong(_cursorIndexOfPlaylistId);
        final String _tmpTitle;
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        final int _tmpPosition;
        _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
        final String _tmpVideoAddress;
        if (_cursor.isNull(_cursorIndexOfVideoAddress)) {
          _tmpVideoAddress = null;
        } else {
          _tmpVideoAddress = _cursor.getString(_cursorIndexOfVideoAddress);
        }
        final String _tmpMimeType;
        if (_cursor.isNull(_cursorIndexOfMimeType)) {
          _tmpMimeType = null;
        } else {
          _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
        }
        final boolean _tmpSecureUri;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSecureUri);
        _tmpSecureUri = _tmp != 0;
        final String _tmpPoster;
        if (_cursor.isNull(_cursorIndexOfPoster)) {
          _tmpPoster = null;
        } else {
          _tmpPoster = _cursor.getString(_cursorIndexOfPoster);
        }
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfHeaders)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfHeaders);
        }
        final Map<String, String> _tmpHeaders;
        _tmpHeaders = converters.decode(_tmp_1);
        final String _tmpPageTitle;
        if (_cursor.isNull(_cursorIndexOfPageTitle)) {
          _tmpPageTitle = null;
        } else {
          _tmpPageTitle = _cursor.getString(_cursorIndexOfPageTitle);
        }
        final String _tmpWebPageAddress;
        if (_cursor.isNull(_cursorIndexOfWebPageAddress)) {
          _tmpWebPageAddress = null;
        } else {
          _tmpWebPageAddress = _cursor.getString(_cursorIndexOfWebPageAddress);
        }
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpAdded;
        _tmpAdded = _cursor.getLong(_cursorIndexOfAdded);
        final long _tmpUpdated;
        _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
        _result = new PlaylistItem(_tmpPlaylistId,_tmpTitle,_tmpPosition,_tmpVideoAddress,_tmpMimeType,_tmpSecureUri,_tmpPoster,_tmpHeaders,_tmpPageTitle,_tmpWebPageAddress,_tmpId,_tmpAdded,_tmpUpdated);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the item with the highest position in the playlist, or null when the playlist has no
  // items. Example: positions 1, 3 and 3 return one of the two items at 3.
  @Override
  public PlaylistItem findLastPlaylistItem(final long playlistId) {
    final String _sql = "SELECT * FROM PlaylistItem WHERE playlistID = ? ORDER BY position DESC LIMIT 1  ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, playlistId);
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlistID");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
      final int _cursorIndexOfVideoAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "videoAddress");
      final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
      final int _cursorIndexOfSecureUri = CursorUtil.getColumnIndexOrThrow(_cursor, "secureURI");
      final int _cursorIndexOfPoster = CursorUtil.getColumnIndexOrThrow(_cursor, "poster");
      final int _cursorIndexOfHeaders = CursorUtil.getColumnIndexOrThrow(_cursor, "headers");
      final int _cursorIndexOfPageTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "pageTitle");
      final int _cursorIndexOfWebPageAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "webPageAddress");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "added");
      final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
      final PlaylistItem _result;
      if(_cursor.moveToFirst()) {
        final long _tmpPlaylistId;
        _tmpPlaylistId = _cursor.getLong(_cursorIndexOfPlaylistId);
        final String _tmpTitle;
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        final int _tmpPosition;
        _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
        final String _tmpVideoAddress;
        if (_cursor.isNull(_cursorIndexOfVideoAddress)) {
          _tmpVideoAddress = null;
        } else {
          _tmpVideoAddress = _cursor.getString(_cursorIndexOfVideoAddress);
        }
        final String _tmpMimeType;
        if (_cursor.isNull(_cursorIndexOfMimeType)) {
          _tmpMimeType = null;
        } else {
          _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
        }
        final boolean _tmpSecureUri;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSecureUri);
        _tmpSecureUri = _tmp != 0;
        final String _tmpPoster;
        if (_cursor.isNull(_cursorIndexOfPoster)) {
          _tmpPoster = null;
        } else {
          _tmpPoster = _cursor.getString(_cursorIndexOfPoster);
        }
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfHeaders)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfHeaders);
        }
        final Map<String, String> _tmpHeaders;
        _tmpHeaders = converters.decode(_tmp_1);
        final String _tmpPageTitle;
        if (_cursor.isNull(_cursorIndexOfPageTitle)) {
          _tmpPageTitle = null;
        } else {
          _tmpPageTitle = _cursor.getString(_cursorIndexOfPageTitle);
        }
        final String _tmpWebPageAddress;
        if (_cursor.isNull(_cursorIndexOfWebPageAddress)) {
          _tmpWebPageAddress = null;
        } else {
          _tmpWebPageAddress = _cursor.getString(_cursorIndexOfWebPageAddress);
        }
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpAdded;
        _tmpAdded = _cursor.getLong(_cursorIndexOfAdded);
        final long _tmpUpdated;
        _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
        _result = new PlaylistItem(_tmpPlaylistId,_tmpTitle,_tmpPosition,_tmpVideoAddress,_tmpMimeType,_tmpSecureUri,_tmpPoster,_tmpHeaders,_tmpPageTitle,_tmpWebPageAddress,_tmpId,_tmpAdded,_tmpUpdated);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the item directly after a position: the lowest position strictly above it. Example:
  // positions 0, 2 and 5 with position 2 give the item at 5, while position 5 gives null.
  @Override
  public PlaylistItem findNextPlaylistItem(final long playlistId, final int position) {
    final String _sql = "SELECT * FROM playlistitem WHERE playlistID = ? AND position>? ORDER BY position ASC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, playlistId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, position);
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlistID");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
      final int _cursorIndexOfVideoAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "videoAddress");
      final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
      final int _cursorIndexOfSecureUri = CursorUtil.getColumnIndexOrThrow(_cursor, "secureURI");
      final int _cursorIndexOfPoster = CursorUtil.getColumnIndexOrThrow(_cursor, "poster");
      final int _cursorIndexOfHeaders = CursorUtil.getColumnIndexOrThrow(_cursor, "headers");
      final int _cursorIndexOfPageTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "pageTitle");
      final int _cursorIndexOfWebPageAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "webPageAddress");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "added");
      final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
      final PlaylistItem _result;
      if(_cursor.moveToFirst()) {
        final long _tmpPlaylistId;
        _tmpPlaylistId = _cursor.getLong(_cursorIndexOfPlaylistId);
        final String _tmpTitle;
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        final int _tmpPosition;
        _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
        final String _tmpVideoAddress;
        if (_cursor.isNull(_cursorIndexOfVideoAddress)) {
          _tmpVideoAddress = null;
        } else {
          _tmpVideoAddress = _cursor.getString(_cursorIndexOfVideoAddress);
        }
        final String _tmpMimeType;
        if (_cursor.isNull(_cursorIndexOfMimeType)) {
          _tmpMimeType = null;
        } else {
          _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
        }
        final boolean _tmpSecureUri;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSecureUri);
        _tmpSecureUri = _tmp != 0;
        final String _tmpPoster;
        if (_cursor.isNull(_cursorIndexOfPoster)) {
          _tmpPoster = null;
        } else {
          _tmpPoster = _cursor.getString(_cursorIndexOfPoster);
        }
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfHeaders)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfHeaders);
        }
        final Map<String, String> _tmpHeaders;
        _tmpHeaders = converters.decode(_tmp_1);
        final String _tmpPageTitle;
        if (_cursor.isNull(_cursorIndexOfPageTitle)) {
          _tmpPageTitle = null;
        } else {
          _tmpPageTitle = _cursor.getString(_cursorIndexOfPageTitle);
        }
        final String _tmpWebPageAddress;
        if (_cursor.isNull(_cursorIndexOfWebPageAddress)) {
          _tmpWebPageAddress = null;
        } else {
          _tmpWebPageAddress = _cursor.getString(_cursorIndexOfWebPageAddress);
        }
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpAdded;
        _tmpAdded = _cursor.getLong(_cursorIndexOfAdded);
        final long _tmpUpdated;
        _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
        _result = new PlaylistItem(_tmpPlaylistId,_tmpTitle,_tmpPosition,_tmpVideoAddress,_tmpMimeType,_tmpSecureUri,_tmpPoster,_tmpHeaders,_tmpPageTitle,_tmpWebPageAddress,_tmpId,_tmpAdded,_tmpUpdated);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Suspending navigation through AppDao's default body, run inside withTransaction so its several
  // lookups see one consistent state.
  @Override
  public Object getNextPlaylistItemAsync(final long playlistId, final long itemId,
      final Continuation<? super PlaylistItem> $completion) {
    return RoomDatabaseKt.withTransaction(database, new Function1<Continuation<? super PlaylistItem>, Object>() {
      @Override
      public Object invoke(Continuation<? super PlaylistItem> __cont) {
        return AppDao.DefaultImpls.getNextPlaylistItemAsync(MediaDaoImpl.this, playlistId, itemId, __cont);
      }
    }, $completion);
  }

  // Blocking navigation through AppDao's default body. The result is captured before the
  // transaction is marked successful, and the finally block then commits.
  @Override
  public PlaylistItem getNextPlaylistItem(final long playlistId, final long itemId) {
    this.database.beginTransaction();
    try {
      final PlaylistItem _result = AppDao.DefaultImpls.getNextPlaylistItem(MediaDaoImpl.this, playlistId, itemId);
      this.database.setTransactionSuccessful();
      return _result;
    } finally {
      this.database.endTransaction();
    }
  }

  // Blocking lookup through AppDao's default body, with the same capture-then-commit order as
  // getNextPlaylistItem.
  @Override
  public PlaylistItem getPreviousPlaylistItemByOffset(final long playlistId, final long itemId) {
    this.database.beginTransaction();
    try {
      final PlaylistItem _result = AppDao.DefaultImpls.getPreviousPlaylistItemByOffset(MediaDaoImpl.this, playlistId, itemId);
      this.database.setTransactionSuccessful();
      return _result;
    } finally {
      this.database.endTransaction();
    }
  }

  // Suspending upsert of played-media rows, run in one transaction on the transaction dispatcher.
  @Override
  public Object insertPlayedMediaAsync(final PlaybackProgress[] items,
      final Continuation $completion) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        database.beginTransaction();
        try {
          __insertionAdapterOfMediaItem.insert(items);
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
        }
      }
    }, $completion);
  }

  // Emits rows where any of four uppercased columns matches the pattern, newest added first. The
  // query is bound as given, so callers supply the wildcards. Example: "%CAT%" matches a title
  // "Funny cat".
  @Override
  public LiveData<List<PlaybackProgress>> searchPlayedMediaByQuery(final String query) {
    final String _sql = "SELECT * FROM PlayedMedia WHERE UPPER(title) LIKE ? OR UPPER(videoAddress) LIKE ? OR UPPER(pageTitle) LIKE ? OR UPPER(webPageAddress) LIKE ? ORDER BY added DESC ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    // The same pattern fills all four placeholders. A null query binds NULL four times, and since
    // LIKE NULL is never true, nothing matches.
    if (query == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, query);
    }
    _argIndex = 2;
    if (query == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, query);
    }
    _argIndex = 3;
    if (query == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, query);
    }
    _argIndex = 4;
    if (query == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, query);
    }
    // Refreshes on any PlayedMedia write, so a search result can change without a new query
    // string.
    return database.getInvalidationTracker().createLiveData(new String[]{"PlayedMedia"}, false, new Callable<List<PlaybackProgress>>() {
      @Override
      public List<PlaybackProgress> call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfVideoAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "videoAddress");
          final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
          final int _cursorIndexOfHeaders = CursorUtil.getColumnIndexOrThrow(_cursor, "headers");
          final int _cursorIndexOfSecureUri = CursorUtil.getColumnIndexOrThrow(_cursor, "secureURI");
          final int _cursorIndexOfPoster = CursorUtil.getColumnIndexOrThrow(_cursor, "poster");
          final int _cursorIndexOfPageTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "pageTitle");
          final int _cursorIndexOfWebPageAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "webPageAddress");
          final int _cursorIndexOfLastPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "lastPosition");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfLastPlayed = CursorUtil.getColumnIndexOrThrow(_cursor, "lastPlayed");
          final int _cursorIndexOfSubtitleFile = CursorUtil.getColumnIndexOrThrow(_cursor, "subtitleFile");
          final int _cursorIndexOfAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "added");
          final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
          final List<PlaybackProgress> _result = new ArrayList<PlaybackProgress>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final PlaybackProgress _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final String _tmpVideoAddress;
            if (_cursor.isNull(_cursorIndexOfVideoAddress)) {
              _tmpVideoAddress = null;
            } else {
              _tmpVideoAddress = _cursor.getString(_cursorIndexOfVideoAddress);
            }
            final String _tmpMimeType;
            if (_cursor.isNull(_cursorIndexOfMimeType)) {
              _tmpMimeType = null;
            } else {
              _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
            }
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfHeaders)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfHeaders);
            }
            final Map<String, String> _tmpHeaders;
            _tmpHeaders = converters.decode(_tmp);
            final boolean _tmpSecureUri;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfSecureUri);
            _tmpSecureUri = _tmp_1 != 0;
            final String _tmpPoster;
            if (_cursor.isNull(_cursorIndexOfPoster)) {
              _tmpPoster = null;
            } else {
              _tmpPoster = _cursor.getString(_cursorIndexOfPoster);
            }
            final String _tmpPageTitle;
            if (_cursor.isNull(_cursorIndexOfPageTitle)) {
              _tmpPageTitle = null;
            } else {
              _tmpPageTitle = _cursor.getString(_cursorIndexOfPageTitle);
            }
            final String _tmpWebPageAddress;
            if (_cursor.isNull(_cursorIndexOfWebPageAddress)) {
              _tmpWebPageAddress = null;
            } else {
              _tmpWebPageAddress = _cursor.getString(_cursorIndexOfWebPageAddress);
            }
            final long _tmpLastPosition;
            _tmpLastPosition = _cursor.getLong(_cursorIndexOfLastPosition);
            final long _tmpDuration;
            _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
            final long _tmpLastPlayed;
            _tmpLastPlayed = _cursor.getLong(_cursorIndexOfLastPlayed);
            final String _tmpSubtitleFile;
            if (_cursor.isNull(_cursorIndexOfSubtitleFile)) {
              _tmpSubtitleFile = null;
            } else {
              _tmpSubtitleFile = _cursor.getString(_cursorIndexOfSubtitleFile);
            }
            final long _tmpAdded;
            _tmpAdded = _cursor.getLong(_cursorIndexOfAdded);
            final long _tmpUpdated;
            _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
            _item = new PlaybackProgress(_tmpId,_tmpTitle,_tmpVideoAddress,_tmpMimeType,_tmpHeaders,_tmpSecureUri,_tmpPoster,_tmpPageTitle,_tmpWebPageAddress,_tmpLastPosition,_tmpDuration,_tmpLastPlayed,_tmpSubtitleFile,_tmpAdded,_tmpUpdated);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Suspending lookup of progress for one video address. If several rows share it, the one with
  // the largest updated wins; a null address matches nothing and resumes with null.
  @Override
  public Object getPlayedMediaByAddressAsync(final String address,
      final Continuation<? super PlaybackProgress> $completion) {
    final String _sql = "SELECT * FROM PlayedMedia WHERE videoAddress=? ORDER BY updated DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (address == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, address);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<PlaybackProgress>() {
      @Override
      public PlaybackProgress call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfVideoAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "videoAddress");
          final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
          final int _cursorIndexOfHeaders = CursorUtil.getColumnIndexOrThrow(_cursor, "headers");
          final int _cursorIndexOfSecureUri = CursorUtil.getColumnIndexOrThrow(_cursor, "secureURI");
          final int _cursorIndexOfPoster = CursorUtil.getColumnIndexOrThrow(_cursor, "poster");
          final int _cursorIndexOfPageTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "pageTitle");
          final int _cursorIndexOfWebPageAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "webPageAddress");
          final int _cursorIndexOfLastPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "lastPosition");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfLastPlayed = CursorUtil.getColumnIndexOrThrow(_cursor, "lastPlayed");
          final int _cursorIndexOfSubtitleFile = CursorUtil.getColumnIndexOrThrow(_cursor, "subtitleFile");
          final int _cursorIndexOfAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "added");
          final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
          final PlaybackProgress _result;
          if(_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final String _tmpVideoAddress;
            if (_cursor.isNull(_cursorIndexOfVideoAddress)) {
              _tmpVideoAddress = null;
            } else {
              _tmpVideoAddress = _cursor.getString(_cursorIndexOfVideoAddress);
            }
            final String _tmpMimeType;
            if (_cursor.isNull(_cursorIndexOfMimeType)) {
              _tmpMimeType = null;
            } else {
              _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
            }
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfHeaders)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfHeaders);
            }
            final Map<String, String> _tmpHeaders;
            _tmpHeaders = converters.decode(_tmp);
            final boolean _tmpSecureUri;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfSecureUri);
            _tmpSecureUri = _tmp_1 != 0;
            final String _tmpPoster;
            if (_cursor.isNull(_cursorIndexOfPoster)) {
              _tmpPoster = null;
            } else {
              _tmpPoster = _cursor.getString(_cursorIndexOfPoster);
            }
            final String _tmpPageTitle;
            if (_cursor.isNull(_cursorIndexOfPageTitle)) {
              _tmpPageTitle = null;
            } else {
              _tmpPageTitle = _cursor.getString(_cursorIndexOfPageTitle);
            }
            final String _tmpWebPageAddress;
            if (_cursor.isNull(_cursorIndexOfWebPageAddress)) {
              _tmpWebPageAddress = null;
            } else {
              _tmpWebPageAddress = _cursor.getString(_cursorIndexOfWebPageAddress);
            }
            final long _tmpLastPosition;
            _tmpLastPosition = _cursor.getLong(_cursorIndexOfLastPosition);
            final long _tmpDuration;
            _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
            final long _tmpLastPlayed;
            _tmpLastPlayed = _cursor.getLong(_cursorIndexOfLastPlayed);
            final String _tmpSubtitleFile;
            if (_cursor.isNull(_cursorIndexOfSubtitleFile)) {
              _tmpSubtitleFile = null;
            } else {
              _tmpSubtitleFile = _cursor.getString(_cursorIndexOfSubtitleFile);
            }
            final long _tmpAdded;
            _tmpAdded = _cursor.getLong(_cursorIndexOfAdded);
            final long _tmpUpdated;
            _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
            _result = new PlaybackProgress(_tmpId,_tmpTitle,_tmpVideoAddress,_tmpMimeType,_tmpHeaders,_tmpSecureUri,_tmpPoster,_tmpPageTitle,_tmpWebPageAddress,_tmpLastPosition,_tmpDuration,_tmpLastPlayed,_tmpSubtitleFile,_tmpAdded,_tmpUpdated);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // LiveData form of the same lookup that reruns on every PlayedMedia write and emits null when no
  // row matches.
  @Override
  public LiveData<PlaybackProgress> getPlayedMediaByAddressLiveData(final String address) {
    final String _sql = "SELECT * FROM PlayedMedia WHERE videoAddress=? ORDER BY updated DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (address == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, address);
    }
    return database.getInvalidationTracker().createLiveData(new String[]{"PlayedMedia"}, false, new Callable<PlaybackProgress>() {
      @Override
      public PlaybackProgress call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfVideoAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "videoAddress");
          final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
          final int _cursorIndexOfHeaders = CursorUtil.getColumnIndexOrThrow(_cursor, "headers");
          final int _cursorIndexOfSecureUri = CursorUtil.getColumnIndexOrThrow(_cursor, "secureURI");
          final int _cursorIndexOfPoster = CursorUtil.getColumnIndexOrThrow(_cursor, "poster");
          final int _cursorIndexOfPageTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "pageTitle");
          final int _cursorIndexOfWebPageAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "webPageAddress");
          final int _cursorIndexOfLastPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "lastPosition");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfLastPlayed = CursorUtil.getColumnIndexOrThrow(_cursor, "lastPlayed");
          final int _cursorIndexOfSubtitleFile = CursorUtil.getColumnIndexOrThrow(_cursor, "subtitleFile");
          final int _cursorIndexOfAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "added");
          final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
          final PlaybackProgress _result;
          if(_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final String _tmpVideoAddress;
            if (_cursor.isNull(_cursorIndexOfVideoAddress)) {
              _tmpVideoAddress = null;
            } else {
              _tmpVideoAddress = _cursor.getString(_cursorIndexOfVideoAddress);
            }
            final String _tmpMimeType;
            if (_cursor.isNull(_cursorIndexOfMimeType)) {
              _tmpMimeType = null;
            } else {
              _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
            }
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfHeaders)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfHeaders);
            }
            final Map<String, String> _tmpHeaders;
            _tmpHeaders = converters.decode(_tmp);
            final boolean _tmpSecureUri;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfSecureUri);
            _tmpSecureUri = _tmp_1 != 0;
            final String _tmpPoster;
            if (_cursor.isNull(_cursorIndexOfPoster)) {
              _tmpPoster = null;
            } else {
              _tmpPoster = _cursor.getString(_cursorIndexOfPoster);
            }
            final String _tmpPageTitle;
            if (_cursor.isNull(_cursorIndexOfPageTitle)) {
              _tmpPageTitle = null;
            } else {
              _tmpPageTitle = _cursor.getString(_cursorIndexOfPageTitle);
            }
            final String _tmpWebPageAddress;
            if (_cursor.isNull(_cursorIndexOfWebPageAddress)) {
              _tmpWebPageAddress = null;
            } else {
              _tmpWebPageAddress = _cursor.getString(_cursorIndexOfWebPageAddress);
            }
            final long _tmpLastPosition;
            _tmpLastPosition = _cursor.getLong(_cursorIndexOfLastPosition);
            final long _tmpDuration;
            _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
            final long _tmpLastPlayed;
            _tmpLastPlayed = _cursor.getLong(_cursorIndexOfLastPlayed);
            final String _tmpSubtitleFile;
            if (_cursor.isNull(_cursorIndexOfSubtitleFile)) {
              _tmpSubtitleFile = null;
            } else {
              _tmpSubtitleFile = _cursor.getString(_cursorIndexOfSubtitleFile);
            }
            final long _tmpAdded;
            _tmpAdded = _cursor.getLong(_cursorIndexOfAdded);
            final long _tmpUpdated;
            _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
            _result = new PlaybackProgress(_tmpId,_tmpTitle,_tmpVideoAddress,_tmpMimeType,_tmpHeaders,_tmpSecureUri,_tmpPoster,_tmpPageTitle,_tmpWebPageAddress,_tmpLastPosition,_tmpDuration,_tmpLastPlayed,_tmpSubtitleFile,_tmpAdded,_tmpUpdated);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Blocking form of the same newest-by-updated lookup, releasing its query in finally right after
  // use.
  @Override
  public PlaybackProgress getPlayedMediaByAddress(final String address) {
    final String _sql = "SELECT * FROM PlayedMedia WHERE videoAddress=? ORDER BY updated DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (address == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, address);
    }
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfVideoAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "videoAddress");
      final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
      final int _cursorIndexOfHeaders = CursorUtil.getColumnIndexOrThrow(_cursor, "headers");
      final int _cursorIndexOfSecureUri = CursorUtil.getColumnIndexOrThrow(_cursor, "secureURI");
      final int _cursorIndexOfPoster = CursorUtil.getColumnIndexOrThrow(_cursor, "poster");
      final int _cursorIndexOfPageTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "pageTitle");
      final int _cursorIndexOfWebPageAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "webPageAddress");
      final int _cursorIndexOfLastPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "lastPosition");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfLastPlayed = CursorUtil.getColumnIndexOrThrow(_cursor, "lastPlayed");
      final int _cursorIndexOfSubtitleFile = CursorUtil.getColumnIndexOrThrow(_cursor, "subtitleFile");
      final int _cursorIndexOfAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "added");
      final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
      final PlaybackProgress _result;
      if(_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpTitle;
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        final String _tmpVideoAddress;
        if (_cursor.isNull(_cursorIndexOfVideoAddress)) {
          _tmpVideoAddress = null;
        } else {
          _tmpVideoAddress = _cursor.getString(_cursorIndexOfVideoAddress);
        }
        final String _tmpMimeType;
        if (_cursor.isNull(_cursorIndexOfMimeType)) {
          _tmpMimeType = null;
        } else {
          _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfHeaders)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfHeaders);
        }
        final Map<String, String> _tmpHeaders;
        _tmpHeaders = converters.decode(_tmp);
        final boolean _tmpSecureUri;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfSecureUri);
        _tmpSecureUri = _tmp_1 != 0;
        final String _tmpPoster;
        if (_cursor.isNull(_cursorIndexOfPoster)) {
          _tmpPoster = null;
        } else {
          _tmpPoster = _cursor.getString(_cursorIndexOfPoster);
        }
        final String _tmpPageTitle;
        if (_cursor.isNull(_cursorIndexOfPageTitle)) {
          _tmpPageTitle = null;
        } else {
          _tmpPageTitle = _cursor.getString(_cursorIndexOfPageTitle);
        }
        final String _tmpWebPageAddress;
        if (_cursor.isNull(_cursorIndexOfWebPageAddress)) {
          _tmpWebPageAddress = null;
        } else {
          _tmpWebPageAddress = _cursor.getString(_cursorIndexOfWebPageAddress);
        }
        final long _tmpLastPosition;
        _tmpLastPosition = _cursor.getLong(_cursorIndexOfLastPosition);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        final long _tmpLastPlayed;
        _tmpLastPlayed = _cursor.getLong(_cursorIndexOfLastPlayed);
        final String _tmpSubtitleFile;
        if (_cursor.isNull(_cursorIndexOfSubtitleFile)) {
          _tmpSubtitleFile = null;
        } else {
          _tmpSubtitleFile = _cursor.getString(_cursorIndexOfSubtitleFile);
        }
        final long _tmpAdded;
        _tmpAdded = _cursor.getLong(_cursorIndexOfAdded);
        final long _tmpUpdated;
        _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
        _result = new PlaybackProgress(_tmpId,_tmpTitle,_tmpVideoAddress,_tmpMimeType,_tmpHeaders,_tmpSecureUri,_tmpPoster,_tmpPageTitle,_tmpWebPageAddress,_tmpLastPosition,_tmpDuration,_tmpLastPlayed,_tmpSubtitleFile,_tmpAdded,_tmpUpdated);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Suspending list of all progress rows for one web page. There is no ORDER BY, so their order is
  // whatever SQLite returns, and a null address yields an empty list.
  @Override
  public Object getPlayedMediaByWebPage(final String address,
      final Continuation<? super List<PlaybackProgress>> $completion) {
    final String _sql = "SELECT * FROM PlayedMedia WHERE webPageAddress=? ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (address == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, address);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<List<PlaybackProgress>>() {
      @Override
      public List<PlaybackProgress> call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfVideoAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "videoAddress");
          final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
          final int _cursorIndexOfHeaders = CursorUtil.getColumnIndexOrThrow(_cursor, "headers");
          final int _cursorIndexOfSecureUri = CursorUtil.getColumnIndexOrThrow(_cursor, "secureURI");
          final int _cursorIndexOfPoster = CursorUtil.getColumnIndexOrThrow(_cursor, "poster");
          final int _cursorIndexOfPageTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "pageTitle");
          final int _cursorIndexOfWebPageAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "webPageAddress");
          final int _cursorIndexOfLastPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "lastPosition");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfLastPlayed = CursorUtil.getColumnIndexOrThrow(_cursor, "lastPlayed");
          final int _cursorIndexOfSubtitleFile = CursorUtil.getColumnIndexOrThrow(_cursor, "subtitleFile");
          final int _cursorIndexOfAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "added");
          final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
          final List<PlaybackProgress> _result = new ArrayList<PlaybackProgress>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final PlaybackProgress _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final String _tmpVideoAddress;
            if (_cursor.isNull(_cursorIndexOfVideoAddress)) {
              _tmpVideoAddress = null;
            } else {
              _tmpVideoAddress = _cursor.getString(_cursorIndexOfVideoAddress);
            }
            final String _tmpMimeType;
            if (_cursor.isNull(_cursorIndexOfMimeType)) {
              _tmpMimeType = null;
            } else {
              _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
            }
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfHeaders)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfHeaders);
            }
            final Map<String, String> _tmpHeaders;
            _tmpHeaders = converters.decode(_tmp);
            final boolean _tmpSecureUri;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfSecureUri);
            _tmpSecureUri = _tmp_1 != 0;
            final String _tmpPoster;
            if (_cursor.isNull(_cursorIndexOfPoster)) {
              _tmpPoster = null;
            } else {
              _tmpPoster = _cursor.getString(_cursorIndexOfPoster);
            }
            final String _tmpPageTitle;
            if (_cursor.isNull(_cursorIndexOfPageTitle)) {
              _tmpPageTitle = null;
            } else {
              _tmpPageTitle = _cursor.getString(_cursorIndexOfPageTitle);
            }
            final String _tmpWebPageAddress;
            if (_cursor.isNull(_cursorIndexOfWebPageAddress)) {
              _tmpWebPageAddress = null;
            } else {
              _tmpWebPageAddress = _cursor.getString(_cursorIndexOfWebPageAddress);
            }
            final long _tmpLastPosition;
            _tmpLastPosition = _cursor.getLong(_cursorIndexOfLastPosition);
            final long _tmpDuration;
            _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
            final long _tmpLastPlayed;
            _tmpLastPlayed = _cursor.getLong(_cursorIndexOfLastPlayed);
            final String _tmpSubtitleFile;
            if (_cursor.isNull(_cursorIndexOfSubtitleFile)) {
              _tmpSubtitleFile = null;
            } else {
              _tmpSubtitleFile = _cursor.getString(_cursorIndexOfSubtitleFile);
            }
            final long _tmpAdded;
            _tmpAdded = _cursor.getLong(_cursorIndexOfAdded);
            final long _tmpUpdated;
            _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
            _item = new PlaybackProgress(_tmpId,_tmpTitle,_tmpVideoAddress,_tmpMimeType,_tmpHeaders,_tmpSecureUri,_tmpPoster,_tmpPageTitle,_tmpWebPageAddress,_tmpLastPosition,_tmpDuration,_tmpLastPlayed,_tmpSubtitleFile,_tmpAdded,_tmpUpdated);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Emits how many PlayedMedia rows pass the filter, refreshed on any write to that table.
  @Override
  public LiveData<Integer> countPlayedMediaLiveData() {
    // A row counts when lastPosition exceeds 60000 or duration is negative. Example: (75000,
    // 300000) counts, (30000, -1) counts, and (30000, 120000) does not.
    final String _sql = "SELECT count(*) FROM PlayedMedia WHERE lastPosition > 60000 OR duration < 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return database.getInvalidationTracker().createLiveData(new String[]{"PlayedMedia"}, false, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final Integer _result;
          if(_cursor.moveToFirst()) {
            final Integer _tmp;
            // count(*) always yields one non-null row, so an empty table gives 0 and the null
            // branches are not reached for this query.
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Suspending one-shot form of the same count, releasing its query after the single run.
  @Override
  public Object countPlayedMedia(final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT count(*) FROM PlayedMedia WHERE lastPosition > 60000 OR duration < 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final Integer _result;
          if(_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }
}
