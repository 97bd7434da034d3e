/*
 * Checks the Room schema and DAO queries of AppDB, including the upgrade of a version-4 file, and
 * the discovered-service table of CSDKDB. The AppDB tests open a file database named webvideoroom
 * through open(), which registers the four migrations from version 1 up to 5. close() releases it
 * after each test. The migration test writes the old schema with raw SQLite under the same file
 * name before open() runs, so Room finds version 4 and migrates it.
 */
package com.bratavex.mirroring.bigscreen.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.room.Room;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.DiscoveredService;
import unnamed.PlaybackProgress;
import unnamed.Playlist;
import unnamed.PlaylistItem;

import com.bratavex.connectsdk.db.CSDKDB;

@RunWith(RobolectricTestRunner.class)
public class AppDBTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by open(); stays null in the CSDKDB test, which builds its own in-memory database.
     */
    private AppDB db;

    private AppDB open() {
        // Uses the file name of the migration test's raw SQLite file, so Room opens and upgrades
        // that file when it exists.
        db = Room.databaseBuilder(context, AppDB.class, "webvideoroom")
                .addMigrations(AppDB.Companion.getMigration1To2(), AppDB.Companion.getMigration2To3(),
                        AppDB.Companion.getMigration3To4(), AppDB.Companion.getMigration4To5())
                .allowMainThreadQueries().build();
        return db;
    }

    @After
    public void close() {
        // Null when a test never called open().
        if (db != null) {
            db.close();
        }
    }

    /**
     * Positions do not come from this helper: after appending, u1 reads back as position 1 and u2
     * as 2. Every item carries a Referer header so header storage can be checked.
     */
    private static PlaylistItem item(long playlist, String url) {
        return new PlaylistItem(playlist, url, -1, url, "video/mp4", false, null,
                Collections.singletonMap("Referer", "https://page"), null, null, 0, 1, 1);
    }

    @Test
    public void storesAndFindsPlayedVideo() {
        AppDao dao = open().getDao();
        // lastPosition 65000 and a User-Agent header are stored so both can be checked after the
        // lookup by address.
        dao.insertPlayedMediaSync(new PlaybackProgress(0, "Clip", "http://127.0.0.1/a.mp4", "video/mp4",
                Collections.singletonMap("User-Agent", "UA"), false, null, "Page", "http://127.0.0.1/",
                65000, 120000, 5, null, 1, 1));
        PlaybackProgress found = dao.getPlayedMediaByAddress("http://127.0.0.1/a.mp4");
        assertEquals(65000, found.getLastPosition());
        assertEquals("UA", found.getHeaders().get("User-Agent"));
        // An address never stored yields null rather than an exception.
        assertNull(dao.getPlayedMediaByAddress("http://127.0.0.1/b.mp4"));
    }

    @Test
    public void playlistItemsAppendInOrderAndGoWithTheirPlaylist() {
        AppDao dao = open().getDao();
        // The returned row id ties the items to this playlist.
        long id = dao.insertPlaylist(new Playlist("P", 0, false, 1, 1));
        // The second append continues after the first, so u0, u1 and u2 get positions 0, 1 and 2.
        dao.appendPlaylistItems(Arrays.asList(item(id, "u0"), item(id, "u1")));
        dao.appendPlaylistItems(Collections.singletonList(item(id, "u2")));
        // With -1 as the current id the first item comes back, since the one after it is u1.
        PlaylistItem first = dao.getNextPlaylistItem(id, -1);
        PlaylistItem second = dao.getNextPlaylistItem(id, first.getId());
        assertEquals("u1", second.getVideoAddress());
        assertEquals(1, second.getPosition());
        assertEquals("u0", dao.getPreviousPlaylistItemByOffset(id, second.getId()).getVideoAddress());
        // The last item is u2 from the second append, at position 2.
        assertEquals(2, dao.findLastPlaylistItem(id).getPosition());
        assertEquals("https://page", second.getHeaders().get("Referer"));
        dao.deletePlaylist(id);
        // Deleting the playlist also removes its items.
        assertNull(dao.findLastPlaylistItem(id));
    }

    @Test
    public void version4FileMigratesToNullableTitle() {
        // Written at the path Room uses for webvideoroom, so open() below finds this file.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("webvideoroom"), null);
        // Version-4 schema: title is NOT NULL in Playlist, PlayListItem and PlayedMedia.
        old.execSQL("CREATE TABLE `Playlist` (`title` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `autoRemovePlayed` INTEGER NOT NULL, `added` INTEGER NOT NULL, `updated` INTEGER NOT NULL)");
        old.execSQL("CREATE TABLE `PlayListItem` (`playlistID` INTEGER NOT NULL, `title` TEXT NOT NULL, `position` INTEGER NOT NULL, `videoAddress` TEXT NOT NULL, `mimeType` TEXT, `secureURI` INTEGER NOT NULL, `poster` TEXT, `headers` TEXT, `pageTitle` TEXT, `webPageAddress` TEXT, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `added` INTEGER NOT NULL, `updated` INTEGER NOT NULL, FOREIGN KEY(`playlistID`) REFERENCES `Playlist`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        old.execSQL("CREATE TABLE `SAF_Root` (`title` TEXT NOT NULL, `uri` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `added` INTEGER NOT NULL, `updated` INTEGER NOT NULL)");
        old.execSQL("CREATE TABLE `DownloadItem` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `file` TEXT NOT NULL, `url` TEXT NOT NULL, `downloadType` TEXT NOT NULL, `webPageAddress` TEXT, `headers` TEXT, `status` TEXT NOT NULL, `errorMessage` TEXT, `downloadedBytes` INTEGER NOT NULL, `totalBytes` INTEGER, `added` INTEGER NOT NULL, `updated` INTEGER NOT NULL)");
        old.execSQL("CREATE TABLE `PlayedMedia` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `videoAddress` TEXT NOT NULL, `mimeType` TEXT, `headers` TEXT, `secureURI` INTEGER NOT NULL, `poster` TEXT, `pageTitle` TEXT, `webPageAddress` TEXT, `lastPosition` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `lastPlayed` INTEGER NOT NULL, `subtitleFile` TEXT, `added` INTEGER NOT NULL, `updated` INTEGER NOT NULL)");
        // Row id 7 with lastPosition 42 must survive the migration.
        old.execSQL("INSERT INTO PlayedMedia VALUES (7, 'Old', 'http://127.0.0.1/o.mp4', null, null, 0, null, null, null, 42, 100, 3, null, 1, 1)");
        // Version 4 makes Room run the migration from 4 to 5 on the next open.
        old.setVersion(4);
        old.close();
        AppDao dao = open().getDao();
        assertEquals(42, dao.getPlayedMediaByAddress("http://127.0.0.1/o.mp4").getLastPosition());
        // A null title can only be stored if the migration made the column nullable.
        dao.insertPlayedMediaSync(new PlaybackProgress(0, null, "http://127.0.0.1/n.mp4", null, null, false,
                null, null, null, 0, -1, 5, null, 1, 1));
        assertNull(dao.getPlayedMediaByAddress("http://127.0.0.1/n.mp4").getTitle());
    }

    @Test
    public void connectSdkDatabaseKeepsDiscoveredServices() {
        // In memory, so nothing is left on disk; it is closed at the end of the test because
        // close() handles only db.
        CSDKDB csdk = Room.inMemoryDatabaseBuilder(context, CSDKDB.class).allowMainThreadQueries().build();
        csdk.discoveredServiceDao().insertServices(new DiscoveredService("u1", "DIAL", "127.0.0.1", 8008, null, 1, 1, true));
        List<DiscoveredService> services = csdk.discoveredServiceDao().getServices();
        assertEquals(8008, services.get(0).getPort());
        csdk.close();
    }
}
