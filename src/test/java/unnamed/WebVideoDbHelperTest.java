/*
 * Runs WebVideoDbHelper.onUpgrade on hand-built old schemas and checks the result. One test
 * upgrades 36 to 37 with a one-row legacy QUEUE table and expects the table dropped and its
 * address copied into Room's PlaylistItem table. The other upgrades an in-memory database holding
 * only BOOKMARK from 1 to 37. Both poll after onUpgrade returns, running main-looper tasks, so
 * work the migration posts can finish before the assertions.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.bratavex.mirroring.bigscreen.WebVideoCasterApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebVideoDbHelperTest {
    @Test
    public void upgradeMovesTheLegacyQueueIntoARoomPlaylist() throws Exception {
        WebVideoDbHelper helper = new WebVideoDbHelper(RuntimeEnvironment.getApplication());
        // Opening the database runs the helper's own creation first. QUEUE is then made by hand,
        // which would throw if that creation had already made it.
        SQLiteDatabase db = helper.getWritableDatabase();
        db.execSQL("create table QUEUE(_id integer primary key not null,title text,address text not null,filename text,smallImage text,largeImage text,listTitle text,webPageAddress text,userAgent text,referrer text,originHeader text,secureURI boolean default false)");
        db.execSQL("insert into QUEUE(title,address,filename,webPageAddress,userAgent,secureURI) values('Clip','http://127.0.0.1/clip.mp4','clip.mp4','http://127.0.0.1/page','UA',0)");
        helper.onUpgrade(db, 36, 37);
        // Up to 300 passes of idling the main looper and sleeping 10 ms, ending as soon as QUEUE
        // is gone; on timeout the assertFalse below fails.
        for (int i = 0; i < 300 && WebVideoDbHelper.TableHelper.tableExists(db, "QUEUE"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(WebVideoDbHelper.TableHelper.tableExists(db, "QUEUE"));
        // The copied row is read from the application's Room database, not from db, and
        // try-with-resources closes the cursor.
        try (Cursor c = WebVideoCasterApplication.getAppDb().query("select videoAddress from PlaylistItem", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("http://127.0.0.1/clip.mp4", c.getString(0));
        }
    }

    @Test
    public void upgradeFromTheFirstVersionReachesTheCurrentTables() throws Exception {
        WebVideoDbHelper helper = new WebVideoDbHelper(RuntimeEnvironment.getApplication());
        // A fresh in-memory database, so the upgrade starts from only the version-1 BOOKMARK table
        // rather than from tables the helper creates.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("create table BOOKMARK(_id integer primary key autoincrement not null,title text,address text);");
        helper.onUpgrade(db, 1, 37);
        // Waits while either PLAYHISTORY or DOWNLOADS still exists; at version 37 both are
        // expected gone and VIDEOSIZE present.
        for (int i = 0; i < 300 && (WebVideoDbHelper.TableHelper.tableExists(db, "PLAYHISTORY")
                || WebVideoDbHelper.TableHelper.tableExists(db, "DOWNLOADS")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(WebVideoDbHelper.TableHelper.tableExists(db, "PLAYHISTORY"));
        assertTrue(WebVideoDbHelper.TableHelper.tableExists(db, "VIDEOSIZE"));
    }
}
