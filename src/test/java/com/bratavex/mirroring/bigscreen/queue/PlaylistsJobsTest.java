package com.bratavex.mirroring.bigscreen.queue;

import static com.bratavex.mirroring.bigscreen.Screens.dao;
import static com.bratavex.mirroring.bigscreen.Screens.idle;
import static com.bratavex.mirroring.bigscreen.Screens.idleUntil;
import static com.bratavex.mirroring.bigscreen.Screens.io;
import static com.bratavex.mirroring.bigscreen.Screens.menuClick;
import static com.bratavex.mirroring.bigscreen.Screens.openFromHome;
import static com.bratavex.mirroring.bigscreen.Screens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bratavex.mirroring.bigscreen.R;
import com.bratavex.mirroring.bigscreen.WebVideoCasterApplication;
import com.bratavex.mirroring.bigscreen.db.AppDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.Playlist;
import unnamed.PlaylistItem;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsJobsTest {
    static void answer(String text) throws Exception {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText(text);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    static List<PlaylistItem> items(long playlist) throws Exception {
        return dao(cont -> WebVideoCasterApplication.getDao().getPlaylistItemsAsync(playlist, cont));
    }

    private static String titles(RecyclerView list, int id) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.append(((TextView) row(list, i).findViewById(id)).getText()).append(' ');
        }
        return titles.toString().trim();
    }

    /** Presses on the view, moves by (dx, dy) in ten steps and lets go. */
    private static void drag(RecyclerView list, View from, float dx, float dy) throws Exception {
        int[] listAt = new int[2];
        int[] viewAt = new int[2];
        list.getLocationInWindow(listAt);
        from.getLocationInWindow(viewAt);
        float x = viewAt[0] - listAt[0] + from.getWidth() / 2f;
        float y = viewAt[1] - listAt[1] + from.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            row(list, 0);
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + dx * step / 10, y + dy * step / 10, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void playlistIsCreatedRenamedPlayedAndDeleted() throws Exception {
        PlaylistsListActivity screen = openFromHome(com.sollano.adsforcast.R.id.nova_btn_playlist, PlaylistsListActivity.class);
        RecyclerView list = screen.findViewById(R.id.drawer_recycler);
        screen.findViewById(R.id.drawer_icon).performClick();
        answer("Mine");
        assertEquals("Mine", titles(list, R.id.title));

        row(list, 0).findViewById(R.id.more).performClick();
        menuClick(R.id.rename);
        answer("Ours");
        assertEquals("Ours", titles(list, R.id.title));

        row(list, 0).findViewById(R.id.more).performClick();
        menuClick(R.id.play);
        idle();
        assertEquals(screen.getString(R.string.Widget_MaterialComponents_CircularProgressIndicator_Medium),
                ShadowToast.getTextOfLatestToast());

        row(list, 0).findViewById(R.id.more).performClick();
        menuClick(R.id.delete);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idleUntil(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.drawer_header_container).getVisibility());
    }

    @Test
    public void playlistItemsPlayReorderByDragRemoveBySwipeAndShuffle() throws Exception {
        AppDao dao = WebVideoCasterApplication.getDao();
        long id = io(() -> dao.insertPlaylist(new Playlist("P", 0, false, 1, 1)));
        List<PlaylistItem> added = new ArrayList<>();
        for (String name : new String[]{"a", "b", "c", "d"}) {
            String url = "http://127.0.0.1:1/" + name + ".mp4";
            added.add(new PlaylistItem(id, name, -1, url, "video/mp4", false, null, null, null, null, 0, 1, 1));
        }
        io(() -> {
            dao.appendPlaylistItems(added);
            return null;
        });
        PlaylistsListActivity lists = openFromHome(com.sollano.adsforcast.R.id.nova_btn_playlist, PlaylistsListActivity.class);
        row(lists.findViewById(R.id.drawer_recycler), 0).performClick();
        Intent open = shadowOf(lists).getNextStartedActivity();
        PlaylistItemsActivity screen = Robolectric.buildActivity(PlaylistItemsActivity.class, open).setup().get();
        idle();
        RecyclerView list = screen.findViewById(R.id.playlist_items_list);
        assertEquals("a b c d", titles(list, R.id.title_text));

        View first = row(list, 0);
        drag(list, first.findViewById(R.id.drag_handle), 0, first.getHeight() * 1.6f);
        idleUntil(() -> items(id).get(0).getTitle().equals("b"));
        assertEquals("b a c d", titles(list, R.id.title_text));

        drag(list, row(list, 1).findViewById(R.id.title_text), 900, 0);
        idleUntil(() -> items(id).size() == 3 && list.getAdapter().getItemCount() == 3);
        assertEquals("b c d", titles(list, R.id.title_text));

        screen.findViewById(R.id.shuffle_button).performClick();
        idle();
        Set<Integer> positions = new HashSet<>();
        List<PlaylistItem> shuffled = items(id);
        for (PlaylistItem item : shuffled) positions.add(item.getPosition());
        assertEquals(Set.of(0, 1, 2), positions);

        row(list, 0).findViewById(R.id.item_frame).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
