/*
 * Checks that UrlCache.deleteOldUrls drops a cached URL row added four hours ago and keeps one
 * added a minute ago. It also checks that getUrl returns the kept URL with its stored JSON headers
 * as a map. Rows are written straight into the ampsu table through CacheDatabaseHelper, so their
 * timestamps can be set in the past.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlCacheTest {

    @Test
    public void rowsOlderThanThreeHoursExpire() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        UrlCache.INSTANCE.init(context);
        SQLiteDatabase db = new CacheDatabaseHelper(context).getWritableDatabase();
        // One instant is shared by both rows, so their ages are exact relative to each other.
        long now = System.currentTimeMillis();
        // 4 × 60 × 60 × 1000 = 14,400,000 ms, beyond three hours (10,800,000 ms), while the other
        // row is 60,000 ms old.
        insert(db, "old", "http://127.0.0.1/old.mp4", now - 4 * 60 * 60 * 1000L);
        insert(db, "new", "http://127.0.0.1/new.mp4", now - 60 * 1000L);

        UrlCache.deleteOldUrls();

        assertNull(UrlCache.getUrl("old"));
        ResolvedUrl fresh = UrlCache.getUrl("new");
        assertEquals("http://127.0.0.1/new.mp4", fresh.getUrl());
        // The headers column's JSON text comes back as a map keyed by header name.
        assertEquals("https://127.0.0.1/", fresh.getHeaders().get("Referer"));
    }

    /**
     * Column names and the table name must match the schema CacheDatabaseHelper creates, or the
     * insert writes nothing.
     */
    private static void insert(SQLiteDatabase db, String genId, String url, long time) {
        ContentValues values = new ContentValues();
        values.put("genID", genId);
        values.put("url", url);
        values.put("headers", "{\"Referer\":\"https://127.0.0.1/\"}");
        values.put("added", time);
        values.put("updated", time);
        db.insert("ampsu", null, values);
    }
}
