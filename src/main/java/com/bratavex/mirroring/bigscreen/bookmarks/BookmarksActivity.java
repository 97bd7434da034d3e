/*
 * Lists stored bookmarks in a ListView, filters them from a search box in the action bar, and adds
 * the page passed in the launching intent as a new bookmark. The adapter is built once in
 * onCreate; every later refresh goes through filterBookmarks, which refills that adapter from
 * AppDatabase and remembers the query so onResume and the add and edit paths can redo the same
 * search. Adding is gated on premium status, and non-premium users get a premium prompt whose
 * dismissal also refreshes the list.
 */
package com.bratavex.mirroring.bigscreen.bookmarks;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.bratavex.mirroring.bigscreen.NavDrawerActivity;
import com.bratavex.mirroring.bigscreen.db.AppDatabase;

import java.util.ArrayList;

import unnamed.AppSettings;
import unnamed.Bookmark;
import unnamed.PremiumDialogs;
import unnamed.UiUtils;

public class BookmarksActivity extends NavDrawerActivity {

    private ListView listView;
    private BookmarkAdapter adapter;
    /**
     * Query of the last refresh, reused by onResume and after saves; null until filterBookmarks
     * first runs.
     */
    private String currentQuery = null;

    private void loadBookmarks(String query) {
        ArrayList<Bookmark> bookmarks = AppDatabase.searchBookmarks(query);
        // The handler captures this query, so its own refreshes reuse it even after the search
        // text changes.
        adapter = new BookmarkAdapter(this, bookmarks, new BookmarkItemHandler(this, query));

        updateEmptyView(query);

        listView.setAdapter(adapter);
    }

    private void updateEmptyView(String query) {
        View emptyList = findViewById(2131362008);
        View emptyFilteredList = findViewById(2131362010);

        // With a null query the view named emptyFilteredList becomes the list's empty view and
        // emptyList is hidden; any non-null query, even an empty string from clearing the search
        // box, swaps the two.
        if (query == null) {
            emptyList.setVisibility(View.GONE);
            listView.setEmptyView(emptyFilteredList);
        } else {
            emptyFilteredList.setVisibility(View.GONE);
            listView.setEmptyView(emptyList);
        }
    }

    private void showAddBookmarkDialog() {

        PremiumDialogs.showPremiumRequired(this, "bookmark_screen", new PremiumDialogs.ConfirmListener() {
            @Override
            public void onConfirm() {
                // Rechecks status on confirm, since the prompt may end without the user becoming
                // premium.
                if (isPremiumUser()) {
                    addCurrentBookmark();
                }
            }
        }, getString(com.jirbo.adcolony.R.string.Base_Widget_AppCompat_ActionButton_Overflow), new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dismissal refreshes the list through onAdFlowFinished whether or not a bookmark
                // was added.
                BookmarksActivity.this.onAdFlowFinished();
            }
        });
    }

    @Override
    public void onAdFlowFinished() {
        super.onAdFlowFinished();
        filterBookmarks(currentQuery);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (AppSettings.isTrackUsage()) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The ListView must be found before loadBookmarks, which sets its adapter and empty view.
        listView = (ListView) findViewById(2131362007);
        loadBookmarks(null);
        getSupportActionBar().setTitle(com.sollano.adsforcast.R.string.Widget_Material3_Toolbar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(com.sollano.adsforcast.R.menu.bookmarks_options, menu);
        SearchView search = (SearchView) MenuItemCompat.getActionView(menu.findItem(2131362519));
        SearchManager systemService = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        if (systemService != null) {
            search.setSearchableInfo(systemService.getSearchableInfo(getComponentName()));
        }
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                BookmarksActivity.this.filterBookmarks(query);
                return true;
            }
            @Override
            public boolean onQueryTextSubmit(String query) {
                BookmarksActivity.this.filterBookmarks(query);
                return true;
            }
        });
        search.setIconifiedByDefault(true);
        ((ViewGroup.MarginLayoutParams) search.findViewById(com.connectsdk.R.id.search_edit_frame).getLayoutParams()).rightMargin = UiUtils.dpToPx(4);
        Drawable icon = menu.findItem(2131361893).getIcon();
        // mutate gives this icon its own drawable state, so the white tint (-1 is 0xFFFFFFFF) does
        // not spread to other users of the same resource.
        icon.mutate();
        icon.setColorFilter(-1, PorterDuff.Mode.SRC_ATOP);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the add-bookmark item is handled here; all other items go to the base class.
        if (item.getItemId() != 2131361893) {
            return super.onOptionsItemSelected(item);
        }

        if (isPremiumUser()) {
            addCurrentBookmark();
        } else {
            showAddBookmarkDialog();
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        getNavDrawerHelper().setSelectedItem(2131362660);

        // Reloads from the database on every return, so the list reflects rows changed while the
        // screen was paused.
        filterBookmarks(currentQuery);
    }

    public void addCurrentBookmark() {

        String url = null;
        String title = null;
        Intent intent = getIntent();
        // A missing intent or extra leaves the value null, and the dialog then opens with that
        // field empty.
        if (intent != null) {
            url = intent.getStringExtra("current_url");
            title = intent.getStringExtra("current_title");
        }


        BookmarkEditDialog.show(this, url, title, new BookmarkEditDialog.OnBookmarkSavedListener() {
            @Override
            public void onSaved(String title, String url) {
                AppDatabase.addBookmark(title, url);
                BookmarksActivity.this.filterBookmarks(currentQuery);
            }
        });
    }

    public void filterBookmarks(String query) {
        currentQuery = query;
        // adapter is null until onCreate runs loadBookmarks, so this must not be called earlier.
        adapter.clear();
        adapter.addAll(AppDatabase.searchBookmarks(query));
        updateEmptyView(query);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected int getBannerLayoutId() {
        return 2131361883;
    }

    @Override
    protected int getCastButtonId() {
        return -1;
    }

    @Override
    protected int getContentLayoutId() {
        return 2131558442;
    }

    @Override
    protected int getMiniControllerId() {
        return 2131362526;
    }

    @Override
    protected int getToolbarId() {
        return com.mopub.mobileadsadapters.R.id.toolbar;
    }

    @Override
    protected boolean isYoutubeShowing() {
        return false;
    }

    @Override
    protected int getDrawerLayoutId() {
        return 2131362224;
    }

    @Override
    protected int getNavigationViewId() {
        return 2131362665;
    }
}
