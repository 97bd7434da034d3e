/*
 * Implements DiscoveredServiceDao on a RoomDatabase. The constructor builds one insertion adapter
 * whose bind step copies an entity's eight fields into INSERT OR REPLACE, and insertServices runs
 * it inside a transaction. getServices runs a pooled query, looks up each column by name and turns
 * every cursor row into a DiscoveredService, newest update first.
 */
package unnamed;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room data access for DiscoveredService rows of CSDKDB, in the shape Room 2.6 generates.
 */
public final class DiscoveredServiceDao_Impl implements DiscoveredServiceDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<DiscoveredService> __insertionAdapterOfDiscoveredService;

  public DiscoveredServiceDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDiscoveredService = new EntityInsertionAdapter<DiscoveredService>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE matches OnConflictStrategy.REPLACE: a row with an existing uuid is deleted
        // and the new row inserted, so its added time is overwritten too.
        return "INSERT OR REPLACE INTO `DiscoveredService` (`uuid`,`serviceFilter`,`ipAddress`,`port`,`location`,`added`,`updated`,`addedManually`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final DiscoveredService entity) {
        // Indexes are 1-based and follow the column list above; uuid is non-null, so it needs no
        // null branch.
        statement.bindString(1, entity.getUuid());
        if (entity.getServiceFilter() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getServiceFilter());
        }
        if (entity.getIpAddress() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getIpAddress());
        }
        statement.bindLong(4, entity.getPort());
        if (entity.getLocation() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getLocation());
        }
        statement.bindLong(6, entity.getAdded());
        statement.bindLong(7, entity.getUpdated());
        // SQLite has no boolean type: true is stored as 1, and getServices reads any non-zero
        // value back as true.
        statement.bindLong(8, entity.getAddedManually() ? 1 : 0);
      }
    };
  }

  @Override
  public void insertServices(final DiscoveredService... services) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // One transaction per call: if any row throws, setTransactionSuccessful is skipped and
      // endTransaction rolls back every row of the call; an empty call writes nothing.
      __insertionAdapterOfDiscoveredService.insert(services);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<DiscoveredService> getServices() {
    final String _sql = "SELECT * FROM DiscoveredService ORDER BY updated DESC";
    // No bind arguments, since the SQL has no placeholders; the statement returns to the pool in
    // finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Looked up by name, so a missing column throws IllegalArgumentException instead of reading
      // the wrong one.
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfServiceFilter = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceFilter");
      final int _cursorIndexOfIpAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "ipAddress");
      final int _cursorIndexOfPort = CursorUtil.getColumnIndexOrThrow(_cursor, "port");
      final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
      final int _cursorIndexOfAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "added");
      final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
      final int _cursorIndexOfAddedManually = CursorUtil.getColumnIndexOrThrow(_cursor, "addedManually");
      final List<DiscoveredService> _result = new ArrayList<DiscoveredService>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        // Arguments follow the constructor order of DiscoveredService; nullable text columns map
        // SQL NULL to null.
        _result.add(new DiscoveredService(
            _cursor.getString(_cursorIndexOfUuid),
            _cursor.isNull(_cursorIndexOfServiceFilter) ? null : _cursor.getString(_cursorIndexOfServiceFilter),
            _cursor.isNull(_cursorIndexOfIpAddress) ? null : _cursor.getString(_cursorIndexOfIpAddress),
            _cursor.getInt(_cursorIndexOfPort),
            _cursor.isNull(_cursorIndexOfLocation) ? null : _cursor.getString(_cursorIndexOfLocation),
            _cursor.getLong(_cursorIndexOfAdded),
            _cursor.getLong(_cursorIndexOfUpdated),
            _cursor.getInt(_cursorIndexOfAddedManually) != 0));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Every field is a string, number or boolean that SQLite stores directly, so no type
    // converters are listed.
    return Collections.emptyList();
  }
}
