/*
 * Robolectric tests of the local media screen. Media rows go into TestMediaStore, registered under
 * the media authority, and real files are written to the emulated storage. The screen is opened
 * from the home button, and Screens.idleUntil polls it until its lists show the expected rows.
 * Tests cover the video list's sorting, search and files-mode toggle, and the folder chips of the
 * video, audio and image pages with the bucket each remembers. They also cover the file explorer
 * with its last-folder preference and add-to-playlist, and a folder picked through the storage
 * access framework from TestDocuments.
 */
package com.bratavex.mirroring.bigscreen.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.bratavex.mirroring.bigscreen.R;
import com.bratavex.mirroring.bigscreen.queue.PlaylistsListActivity;
import com.google.android.material.navigation.NavigationView;
import com.bratavex.mirroring.bigscreen.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Objects;

import unnamed.PrefsHelper;

@RunWith(RobolectricTestRunner.class)
public class LocalMediaJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test: read permission is granted, and TestMediaStore answers the media
     * authority, so MediaStore collection URIs reach it.
     */
    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(TestMediaStore.class, "media");
    }

    /**
     * Inserts one row with the columns the screen reads. The display name is the last path
     * segment, the size is modified times 100 (cat.mp4 at 20 gets 2000, dog.mp4 at 10 gets 1000),
     * and the folder name is "folder" plus the bucket id, so bucket 1 is folder1.
     */
    public static void addMedia(Uri collection, String path, int bucket, long modified) {
        ContentValues v = new ContentValues();
        v.put("_data", path);
        v.put("_display_name", new File(path).getName());
        v.put("duration", 60000);
        v.put("date_modified", modified);
        v.put("_size", modified * 100);
        v.put("bucket_id", bucket);
        v.put("bucket_display_name", "folder" + bucket);
        RuntimeEnvironment.getApplication().getContentResolver().insert(collection, v);
    }

    static void idle() throws Exception {
        Screens.idle();
    }

    /**
     * Idles after opening so the first media loads have run.
     */
    private static LocalActivity openFromHome() throws Exception {
        LocalActivity local = Screens.openFromHome(com.sollano.adsforcast.R.id.nova_btn_phonefile, LocalActivity.class);
        idle();
        return local;
    }

    /**
     * measure(0, 0) passes an unspecified size, and the layout call binds the children. The result
     * joins the name of each laid-out child in on-screen order with single spaces, or is empty
     * when none is shown.
     */
    private static String names(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.append(((TextView) list.getChildAt(i).findViewById(com.sollano.adsforcast.R.id.name)).getText()).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void localMediaOpensFromHomeSearchesSortsAndTogglesTheFilesMode() throws Exception {
        // cat.mp4 is the newer of the two, and the default order puts it first.
        addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "/sdcard/Movies/cat.mp4", 1, 20);
        addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "/sdcard/Movies/dog.mp4", 1, 10);
        LocalActivity local = openFromHome();
        RecyclerView videos = local.findViewById(R.id.localVideoList);
        Screens.idleUntil(() -> names(videos).equals("cat.mp4 dog.mp4"));
        assertEquals("cat.mp4 dog.mp4", names(videos));

        // The popup item id here is the ordinal of SortBy.NAME, and the expected order then
        // becomes dog.mp4 before cat.mp4.
        local.findViewById(R.id.menu_button).performClick();
        Screens.popupClick(LocalActivity.SortBy.NAME.ordinal());
        Screens.idleUntil(() -> names(videos).equals("dog.mp4 cat.mp4"));
        assertEquals("dog.mp4 cat.mp4", names(videos));

        ((SearchView) local.findViewById(R.id.search_view)).setQuery("cat", true);
        Screens.idleUntil(() -> names(videos).equals("cat.mp4"));
        assertEquals("cat.mp4", names(videos));

        // The mode toggle belongs to the files page, index 3, so the pager moves there first.
        // Toggling must flip isUseSaf whichever value it started with.
        boolean saf = local.isUseSaf();
        ((ViewPager) local.findViewById(R.id.video_pager)).setCurrentItem(3);
        idle();
        shadowOf(local).clickMenuItem(R.id.action_toggle_mode);
        idle();
        assertEquals(!saf, local.isUseSaf());

        // The local media drawer entry on another screen also starts LocalActivity.
        PlaylistsListActivity other = Robolectric.buildActivity(PlaylistsListActivity.class).setup().get();
        ((NavigationView) other.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.nav_local_media, 0);
        assertEquals(LocalActivity.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void folderChipFiltersVideosAndAllFoldersForgetsTheFolder() throws Exception {
        // The folder list gets three chips: All folders plus one per bucket.
        addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "/sdcard/A/one.mp4", 1, 10);
        addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "/sdcard/B/two.mp4", 2, 20);
        LocalActivity local = openFromHome();
        RecyclerView videos = local.findViewById(R.id.localVideoList);
        Screens.idleUntil(() -> ((RecyclerView) local.findViewById(R.id.recyclerViewVertical)).getAdapter().getItemCount() == 3);
        RecyclerView folders = local.findViewById(R.id.recyclerViewVertical);
        folders.measure(0, 0);
        folders.layout(0, 0, 1080, 200);
        assertEquals(3, folders.getAdapter().getItemCount());
        // Chip 2 is bucket 2, so only two.mp4 shows and the bucket id is remembered as "2".
        folders.findViewHolderForAdapterPosition(2).itemView.performClick();
        Screens.idleUntil(() -> names(videos).equals("two.mp4"));
        assertEquals("two.mp4", names(videos));
        assertEquals("2", PrefsHelper.getPrefs(app).getString("pref.video.lastbucket", null));

        // The folder list is waited for, looked up and laid out again before chip 0, All folders,
        // is tapped. That lists both videos newest first and removes the remembered bucket.
        Screens.idleUntil(() -> ((RecyclerView) local.findViewById(R.id.recyclerViewVertical)).getAdapter().getItemCount() == 3);
        folders = local.findViewById(R.id.recyclerViewVertical);
        folders.measure(0, 0);
        folders.layout(0, 0, 1080, 200);
        folders.findViewHolderForAdapterPosition(0).itemView.performClick();
        Screens.idleUntil(() -> names(videos).equals("two.mp4 one.mp4"));
        assertEquals("two.mp4 one.mp4", names(videos));
        assertNull(PrefsHelper.getPrefs(app).getString("pref.video.lastbucket", null));

        // Tapping the first video row, two.mp4, brings up the play dialog.
        View row = videos.getChildAt(0).findViewById(com.sollano.adsforcast.R.id.local_videos_item_layout);
        row.performClick();
        Screens.assertPlayDialog();
    }

    @Test
    public void audioFolderChipIsRememberedUntilAllFolders() throws Exception {
        addMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "/sdcard/A/one.mp3", 1, 10);
        addMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "/sdcard/B/two.mp3", 2, 20);
        // Page 1 holds audio. Chip 2 is picked, then chip 0, checking that the remembered bucket
        // is set and then cleared.
        LocalActivity local = openFromHome();
        ((ViewPager) local.findViewById(R.id.video_pager)).setCurrentItem(1);
        for (int chip : new int[]{2, 0}) {
            pickFolderChip(local, R.id.bucket_recycler_view, chip, "pref.audios.lastbucket");
        }
    }

    /** Taps a chip of the folder list (0 is "All folders") and waits until its folder, or none, is remembered. */
    private void pickFolderChip(LocalActivity local, int listId, int chip, String prefKey) throws Exception {
        Screens.idleUntil(() -> ((RecyclerView) local.findViewById(listId)).getAdapter() != null
                && ((RecyclerView) local.findViewById(listId)).getAdapter().getItemCount() == 3);
        Screens.row(local.findViewById(listId), chip).performClick();
        // Chip positions equal bucket ids here because the data uses buckets 1 and 2 after the All
        // chip at 0. So chip 2 must save "2" and chip 0 must save nothing.
        String saved = chip == 0 ? null : String.valueOf(chip);
        Screens.idleUntil(() -> Objects.equals(saved, PrefsHelper.getPrefs(app).getString(prefKey, null)));
        assertEquals(saved, PrefsHelper.getPrefs(app).getString(prefKey, null));
    }

    @Test
    public void imageFolderChipIsRememberedUntilAllFoldersAndAnImagePlays() throws Exception {
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "/sdcard/A/one.jpg", 1, 10);
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "/sdcard/B/two.jpg", 2, 20);
        // Page 2 holds images: after chip 2 one image shows, after chip 0 both do.
        LocalActivity local = openFromHome();
        ((ViewPager) local.findViewById(R.id.video_pager)).setCurrentItem(2);
        RecyclerView images = local.findViewById(R.id.imagesList);
        for (int chip : new int[]{2, 0}) {
            pickFolderChip(local, R.id.folder_list, chip, "pref.images.lastbucket");
            int shown = chip == 0 ? 2 : 1;
            Screens.idleUntil(() -> images.getAdapter().getItemCount() == shown);
            assertEquals(shown, images.getAdapter().getItemCount());
        }
        Screens.row(images, 0).findViewById(R.id.image_layout).performClick();
        Screens.assertPlayDialog();
    }

    /**
     * Lays out each row in turn through Screens.row and returns the position of the first whose
     * title matches. It throws when no row matches, so a bare call asserts that the row exists.
     */
    private static int rowTitled(RecyclerView list, String title) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (title.contentEquals(((TextView) Screens.row(list, i).findViewById(R.id.title)).getText())) return i;
        }
        throw new AssertionError("No row " + title);
    }

    private static void write(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[100]);
        }
    }

    /** The names of the files in the playlists. */
    private static String queued() throws Exception {
        // Queries the PlaylistItem table through Screens.io, ordered by address, and returns the
        // file names separated by spaces, or an empty string when there are no rows.
        return Screens.io(() -> {
            try (android.database.Cursor c = com.bratavex.mirroring.bigscreen.WebVideoCasterApplication.getAppDb()
                    .query("select videoAddress from PlaylistItem order by videoAddress", null)) {
                StringBuilder all = new StringBuilder();
                while (c.moveToNext()) all.append(new File(c.getString(0)).getName()).append(' ');
                return all.toString().trim();
            }
        });
    }

    private static LocalActivity openFilesTab(boolean saf) throws Exception {
        // The preference is written before the activity opens so the screen reads it when created;
        // page 3 is the files tab.
        PrefsHelper.putBoolean(RuntimeEnvironment.getApplication(), "webvideo.local.use_saf", saf);
        LocalActivity local = openFromHome();
        ((ViewPager) local.findViewById(R.id.video_pager)).setCurrentItem(3);
        idle();
        return local;
    }

    @Test
    public void explorerOpensAFolderGoesBackPlaysAndRemembersTheLastFolder() throws Exception {
        // Movies holds a.mp4, b.txt and an empty sub folder.
        File dir = new File(Environment.getExternalStorageDirectory(), "Movies");
        write(new File(dir, "a.mp4"));
        write(new File(dir, "b.txt"));
        new File(dir, "sub").mkdirs();
        LocalActivity local = openFilesTab(false);
        // The home button lists storage roots, and at least two rows are expected before Movies is
        // found by its title.
        local.findViewById(R.id.homeButton).performClick();
        RecyclerView files = local.findViewById(R.id.explorerList);
        Screens.idleUntil(() -> files.getAdapter() != null && files.getAdapter().getItemCount() >= 2);
        Screens.row(files, rowTitled(files, "Movies")).performClick();
        // Inside Movies the list shows four rows for its three entries, and the folder's path is
        // stored as the last folder.
        Screens.idleUntil(() -> files.getAdapter() != null && files.getAdapter().getItemCount() == 4);
        assertEquals(4, files.getAdapter().getItemCount());
        assertEquals(dir.getPath(), PrefsHelper.getPrefs(app).getString("webvideo.explorer.last", null));

        // The empty sub folder shows one row, and the stored last folder follows into it and back
        // out after onBackPressed.
        Screens.row(files, rowTitled(files, "sub")).performClick();
        Screens.idleUntil(() -> files.getAdapter() != null && files.getAdapter().getItemCount() == 1);
        assertEquals(1, files.getAdapter().getItemCount());
        assertEquals(new File(dir, "sub").getPath(), PrefsHelper.getPrefs(app).getString("webvideo.explorer.last", null));

        local.onBackPressed();
        Screens.idleUntil(() -> files.getAdapter() != null && files.getAdapter().getItemCount() == 4);
        assertEquals(4, files.getAdapter().getItemCount());
        assertEquals(dir.getPath(), PrefsHelper.getPrefs(app).getString("webvideo.explorer.last", null));

        Screens.row(files, rowTitled(files, "a.mp4")).performClick();
        Screens.assertPlayDialog();

        // Confirming adds the current folder to a playlist: the positive button leads to a
        // playlist chooser, and its row 0 to a name prompt answered All. Both files, a.mp4 and
        // b.txt, are expected in the playlist.
        shadowOf(local).clickMenuItem(R.id.action_confirm);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Screens.idleUntil(() -> ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView() instanceof RecyclerView);
        RecyclerView playlists = (RecyclerView) ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView();
        Screens.idleUntil(() -> playlists.getAdapter() != null);
        Screens.row(playlists, 0).performClick();
        MaterialDialog name = (MaterialDialog) ShadowDialog.getLatestDialog();
        name.getInputEditText().setText("All");
        name.getActionButton(DialogAction.POSITIVE).performClick();
        Screens.idleUntil(() -> queued().equals("a.mp4 b.txt"));
        // The names are captured and the stores cleared before asserting, so the playlist rows are
        // gone even when the assert fails.
        String queued = queued();
        Screens.clearStores();
        assertEquals("a.mp4 b.txt", queued);
    }

    @Test
    public void pickedSafFolderIsListedAndKeptAsAShortcut() throws Exception {
        // Prints log output to standard output.
        org.robolectric.shadows.ShadowLog.stream = System.out;
        // The files go under the app's files directory, TestDocuments answers test.documents, and
        // a mounted primary volume is added to the StorageManager.
        File dir = new File(app.getFilesDir(), "shows");
        write(new File(dir, "one.mp4"));
        write(new File(dir, "two.mp4"));
        Robolectric.setupContentProvider(TestDocuments.class, "test.documents");
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("primary",
                Environment.getExternalStorageDirectory(), "Internal", Process.myUserHandle(), "mounted").setIsPrimary(true).build());
        LocalActivity local = openFilesTab(true);

        local.findViewById(R.id.pickFolderButton).performClick();
        Intent picker = shadowOf(local).getNextStartedActivityForResult().intent;
        // The picker is answered with a tree URI for the test.documents authority whose document
        // id is the folder path. The shortcut list then holds one row titled shows.
        shadowOf(local).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri("test.documents", dir.getPath())));
        Screens.idleUntil(() -> ((RecyclerView) local.findViewById(R.id.shortcutsList)).getAdapter().getItemCount() == 1);
        RecyclerView shortcuts = local.findViewById(R.id.shortcutsList);
        assertEquals("shows", ((TextView) Screens.row(shortcuts, 0).findViewById(R.id.title)).getText().toString());

        RecyclerView files = local.findViewById(R.id.safList);
        Screens.idleUntil(() -> files.getAdapter() != null);
        // This bare call fails unless one.mp4 is listed; tapping two.mp4 then brings up the play
        // dialog.
        rowTitled(files, "one.mp4");
        Screens.row(files, rowTitled(files, "two.mp4")).performClick();
        Screens.assertPlayDialog();
    }
}
