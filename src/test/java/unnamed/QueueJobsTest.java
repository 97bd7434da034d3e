/*
 * Queues a phone video into a new playlist through the local media screen. A test media store
 * supplies one video, the video row's menu opens the playlist picker, and the first picker row
 * leads to a name prompt. The saved rows are then read back from the app database. Stores are
 * cleared both before and after the test, so rows left by other tests cannot change the query's
 * count.
 */
package unnamed;

import static com.bratavex.mirroring.bigscreen.Screens.idleUntil;
import static com.bratavex.mirroring.bigscreen.Screens.io;
import static com.bratavex.mirroring.bigscreen.Screens.openFromHome;
import static com.bratavex.mirroring.bigscreen.Screens.popupClick;
import static com.bratavex.mirroring.bigscreen.Screens.row;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.Cursor;
import android.provider.MediaStore;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bratavex.mirroring.bigscreen.R;
import com.bratavex.mirroring.bigscreen.Screens;
import com.bratavex.mirroring.bigscreen.WebVideoCasterApplication;
import com.bratavex.mirroring.bigscreen.local.LocalActivity;
import com.bratavex.mirroring.bigscreen.local.LocalMediaJobsTest;
import com.bratavex.mirroring.bigscreen.local.TestMediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QueueJobsTest {
    @Before
    @After
    public void clearStores() throws Exception {
        Screens.clearStores();
    }

    @Test
    public void localVideoIsQueuedIntoANewPlaylist() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // TestMediaStore answers for the "media" authority, and the video entry is added there
        // before the screen opens.
        Robolectric.setupContentProvider(TestMediaStore.class, "media");
        LocalMediaJobsTest.addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "/sdcard/Movies/cat.mp4", 1, 10);
        LocalActivity local = openFromHome(com.sollano.adsforcast.R.id.nova_btn_phonefile, LocalActivity.class);
        row(local.findViewById(R.id.localVideoList), 0).findViewById(R.id.more_button).performClick();
        popupClick(R.id.menu_source_url);
        // The playlist picker is a MaterialDialog whose custom view is a RecyclerView. Its adapter
        // is set later, hence the second wait.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView() instanceof RecyclerView);
        RecyclerView playlists = (RecyclerView) ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView();
        idleUntil(() -> playlists.getAdapter() != null);
        // The first row opens the name prompt, and "Later" becomes the new playlist's title.
        row(playlists, 0).performClick();
        MaterialDialog name = (MaterialDialog) ShadowDialog.getLatestDialog();
        name.getInputEditText().setText("Later");
        name.getActionButton(DialogAction.POSITIVE).performClick();
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        // The confirmation toast must show the string resource as it is named.
        assertEquals(local.getString(R.string.Base_Theme_AppCompat_Dialog), ShadowToast.getTextOfLatestToast());
        String queued = io(() -> {
            // Joins each item to its playlist. With cleared stores exactly one row is expected:
            // title Later, the video's path and position 0.
            try (Cursor c = WebVideoCasterApplication.getAppDb().query(
                    "select p.title, i.videoAddress, i.position from Playlist p join PlaylistItem i on i.playlistID = p.id", null)) {
                c.moveToFirst();
                return c.getCount() + " " + c.getString(0) + " " + c.getString(1) + " " + c.getInt(2);
            }
        });
        assertEquals("1 Later /sdcard/Movies/cat.mp4 0", queued);
    }
}
