/*
 * Seeds both data sources the local videos tab reads: Room played-media rows through the shared
 * WebVideoCasterApplication DAO, and video sizes through AppDatabase. It also registers a test
 * media provider holding one video. It then opens the tab from the home screen and checks the row
 * it renders. The shared stores are emptied before and after the test so seeded rows do not reach
 * other tests.
 */
package com.bratavex.mirroring.bigscreen.db;

import static com.bratavex.mirroring.bigscreen.Screens.dao;
import static com.bratavex.mirroring.bigscreen.Screens.idleUntil;
import static com.bratavex.mirroring.bigscreen.Screens.openFromHome;
import static com.bratavex.mirroring.bigscreen.Screens.row;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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

import unnamed.PlaybackProgress;

/** The videos tab reads the played position from Room and the resolution from the legacy store. */
@RunWith(RobolectricTestRunner.class)
public class StoresJobsTest {
    @Before
    @After
    public void clearStores() throws Exception {
        Screens.clearStores();
    }

    @Test
    public void videosTabShowsPlayedPositionAndSavedResolution() throws Exception {
        // Lets the local screen query the media provider.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Serves MediaStore queries under the "media" authority from TestMediaStore.
        Robolectric.setupContentProvider(TestMediaStore.class, "media");
        String path = "/sdcard/Movies/cat.mp4";
        LocalMediaJobsTest.addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, path, 1, 10);
        // The saved 1280x720 size is what the details text shows next to the mp4 extension.
        AppDatabase.saveVideoSize(path, 1280, 720, false);
        // A played position of 30000 ms out of 60000 ms, which the row shows as 0:30 of 1:00.
        dao(cont -> WebVideoCasterApplication.getDao().insertPlayedMediaAsync(new PlaybackProgress[]{new PlaybackProgress(0,
                "cat", path, "video/mp4", null, false, null, null, null, 30000, 60000, 5, null, 1, 1)}, cont));
        LocalActivity local = openFromHome(com.sollano.adsforcast.R.id.nova_btn_phonefile, LocalActivity.class);
        RecyclerView videos = local.findViewById(R.id.localVideoList);
        String progress = local.getString(R.string.Widget_MaterialProgressBar_ProgressBar_Large_NoPadding, "0:30", "1:00");
        // The list fills asynchronously, so the test waits until row 0 shows the formatted
        // progress; row() measures and lays out the list at 1080x1920 on each call.
        idleUntil(() -> progress.contentEquals(((TextView) row(videos, 0).findViewById(R.id.progress)).getText()));
        View first = row(videos, 0);
        assertEquals(progress, ((TextView) first.findViewById(R.id.progress)).getText().toString());
        assertEquals("mp4 (1280x720)", ((TextView) first.findViewById(R.id.details)).getText().toString());
    }
}
