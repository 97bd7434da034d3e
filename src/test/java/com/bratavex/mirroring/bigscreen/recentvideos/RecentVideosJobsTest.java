/*
 * Exercises the recent-videos screen from start to finish. Four played entries are stored through
 * the DAO. The test then resumes one, renames through a row's popup menu, removes one, filters
 * with the search box, renames while filtered, and clears the whole history. Titles are read from
 * the rows as one comma-joined string, so the order is checked along with the names. Stores are
 * wiped before and after each test, so the seeded entries are the only ones.
 */
package com.bratavex.mirroring.bigscreen.recentvideos;

import static com.bratavex.mirroring.bigscreen.Screens.dao;
import static com.bratavex.mirroring.bigscreen.Screens.idle;
import static com.bratavex.mirroring.bigscreen.Screens.idleUntil;
import static com.bratavex.mirroring.bigscreen.Screens.openFromHome;
import static com.bratavex.mirroring.bigscreen.Screens.popupClick;
import static com.bratavex.mirroring.bigscreen.Screens.row;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bratavex.mirroring.bigscreen.R;
import com.bratavex.mirroring.bigscreen.Screens;
import com.bratavex.mirroring.bigscreen.WebVideoCasterApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import unnamed.PlaybackProgress;

@RunWith(RobolectricTestRunner.class)
public class RecentVideosJobsTest {
    @Before
    @After
    public void clearStores() throws Exception {
        Screens.clearStores();
    }

    /**
     * Each title is followed by a comma, so four rows give "cow,cat 2,dog,cat 1," with a trailing
     * comma.
     */
    private static String titles(RecyclerView list) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.append(((TextView) row(list, i).findViewById(R.id.titleText)).getText()).append(',');
        }
        return titles.toString();
    }

    /**
     * Opens the row's more button, picks the popup item by id, and idles so the chosen action
     * runs.
     */
    private static void menu(RecyclerView list, int position, int item) throws Exception {
        row(list, position).findViewById(R.id.moreButton).performClick();
        popupClick(item);
        idle();
    }

    @Test
    public void recentVideosResumeRenameRemoveSearchAndClear() throws Exception {
        String[] names = {"cat 1", "dog", "cat 2", "cow"};
        for (int i = 0; i < names.length; i++) {
            PlaybackProgress played = new PlaybackProgress(0, names[i], "http://127.0.0.1:1/" + i + ".mp4", "video/mp4",
                    null, false, null, null, null, 65000, 120000, i, null, i, i);
            dao(cont -> WebVideoCasterApplication.getDao().insertPlayedMediaAsync(new PlaybackProgress[]{played}, cont));
        }
        RecentVideosActivity screen = openFromHome(com.sollano.adsforcast.R.id.nova_btn_recentplay, RecentVideosActivity.class);
        RecyclerView list = screen.findViewById(R.id.recent_list);
        // The screen lists the entries in the reverse of the order they were inserted.
        assertEquals("cow,cat 2,dog,cat 1,", titles(list));

        row(list, 1).performClick();
        Screens.assertPlayDialog();

        // Renaming row 2 (dog) to cat 3 keeps that row in the same place, as the assertion below
        // shows.
        menu(list, 2, R.id.edit_menu);
        MaterialDialog rename = (MaterialDialog) ShadowDialog.getLatestDialog();
        rename.getInputEditText().setText("cat 3");
        rename.getActionButton(DialogAction.POSITIVE).performClick();
        idleUntil(() -> titles(list).contains("cat 3"));
        assertEquals("cow,cat 2,cat 3,cat 1,", titles(list));

        // Removing row 0 drops cow, leaving three rows.
        menu(list, 0, R.id.remove_menu);
        idleUntil(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("cat 2,cat 3,cat 1,", titles(list));

        SearchView search = screen.findViewById(R.id.search_view);
        // The query is typed one character at a time, as a user would. The list is checked only
        // after idling, once the last query "cat 2" has taken effect.
        for (String typed : new String[]{"", "c", "ca", "cat", "cat ", "cat 2"}) {
            search.setQuery(typed, false);
        }
        idle();
        assertEquals("cat 2,", titles(list));
        // The new name "cat 22" still contains the query "cat 2", so the renamed row stays in the
        // filtered list.
        menu(list, 0, R.id.edit_menu);
        rename = (MaterialDialog) ShadowDialog.getLatestDialog();
        rename.getInputEditText().setText("cat 22");
        rename.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals("cat 22,", titles(list));

        // The query is emptied before the toolbar logo click, whose confirmation dialog clears the
        // history.
        search.setQuery("", false);
        idle();
        screen.findViewById(R.id.toolbar_logo).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idleUntil(() -> list.getAdapter().getItemCount() == 0);
        // An empty history shows the list header.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.list_header).getVisibility());
    }
}
