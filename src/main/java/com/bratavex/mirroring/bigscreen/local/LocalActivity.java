/*
 * Hosts a four-page ViewPager whose pages TabsAdapter creates and records in the tabs array, which
 * is how the activity reaches them later. The search text from the SearchView and the order from
 * the sort popup are kept in fields exposed through the getters. Each change to them calls
 * refreshTabs to reload the pages that exist. The files page is either SAFFragment or
 * ExplorerFragment depending on useSaf, which is kept in preferences; getItemId and
 * getItemPosition make the pager swap that fragment when the mode is toggled.
 */
package com.bratavex.mirroring.bigscreen.local;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bratavex.android.utils.DebugFlags;
import com.bratavex.mirroring.bigscreen.NavDrawerActivity;
import com.bratavex.mirroring.bigscreen.R;

import unnamed.BaseLocalFragment;
import unnamed.ActivityLocalDrawerBinding;
import unnamed.PrefsHelper;

/**
 * Local media: tabs for the device's videos, audios and images, and a files tab that browses
 * folders either directly or through the storage access framework. The search text and the sort
 * order here apply to every tab.
 */
public class LocalActivity extends NavDrawerActivity {
    /**
     * The ordinal doubles as the popup menu item id and is turned back into a constant through
     * values(), so the order of these constants is what the menu ids mean.
     */
    public enum SortBy { NAME, SIZE, MOD_DATE, UNSORTED }

    private static final String PREF_USE_SAF = "webvideo.local.use_saf";
    /**
     * Matched in onRequestPermissionsResult to tell this request apart from any other.
     */
    private static final int REQUEST_STORAGE = 4213;
    /**
     * TAB_COUNT is both the number of pages and, in getItemId, the id of the files page in storage
     * access framework mode, since no page index reaches 4.
     */
    private static final int TAB_COUNT = 4;
    private static final int TAB_FILES = 3;

    private ActivityLocalDrawerBinding binding;
    private ImageView previewView;
    private String searchQuery;
    /**
     * The starting order is by modification date, descending.
     */
    private SortBy sortBy = SortBy.MOD_DATE;
    private boolean sortAscending = false;
    private boolean useSaf;
    /**
     * Filled in by instantiateItem. An entry stays null until the pager has created or restored
     * that page.
     */
    private final Fragment[] tabs = new Fragment[TAB_COUNT];

    @Nullable
    public ImageView getPreviewView() {
        return previewView;
    }

    /** The thumbnail of the item being played, shown by the playing screen; null clears it. */
    public void setPreviewView(@Nullable ImageView previewView) {
        this.previewView = previewView;
    }

    /** The search text of the tabs, or null when nothing is searched. */
    @Nullable
    public String getSearchQuery() {
        return searchQuery;
    }

    public SortBy getSortBy() {
        return sortBy;
    }

    public boolean isSortAscending() {
        return sortAscending;
    }

    /** True when the files tab browses through the storage access framework. */
    public boolean isUseSaf() {
        return useSaf;
    }

    @Override
    public View getContentView() {
        // binding stays null until this runs, and every other use of binding in this class depends
        // on it having run.
        binding = ActivityLocalDrawerBinding.inflate(getLayoutInflater());
        return binding.getRoot();
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_local_drawer;
    }

    @Override
    protected int getDrawerLayoutId() {
        return R.id.drawerLayout;
    }

    @Override
    protected int getNavigationViewId() {
        return R.id.navigationView;
    }

    @Override
    protected int getBannerLayoutId() {
        return R.id.bannerLinearLayout;
    }

    @Override
    protected int getCastButtonId() {
        return R.id.mediaRouteButton;
    }

    @Override
    protected int getMiniControllerId() {
        return R.id.miniController;
    }

    @Override
    protected int getToolbarId() {
        return R.id.toolbar;
    }

    @Override
    protected boolean isYoutubeShowing() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // With no saved choice, the storage access framework is used on Android 11 (API 30) and
        // later. The value is read before super.onCreate, so it is already set during everything
        // the superclass does at creation.
        useSaf = PrefsHelper.getPrefs(this).getBoolean(PREF_USE_SAF, Build.VERSION.SDK_INT >= Build.VERSION_CODES.R);
        super.onCreate(savedInstanceState);
        binding.videoPager.setAdapter(new TabsAdapter());
        // A limit of 3 with 4 pages keeps every page alive while another is shown, so refreshTabs
        // can reach all of them.
        binding.videoPager.setOffscreenPageLimit(TAB_COUNT - 1);
        binding.tabs.setupWithViewPager(binding.videoPager);
        // Both submitting and every change of the text go through setSearchQuery.
        binding.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                setSearchQuery(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                setSearchQuery(newText);
                return true;
            }
        });
        binding.menuButton.setOnClickListener(this::showSortMenu);
        // The answer arrives in onRequestPermissionsResult, which refreshes the pages if access
        // was granted.
        if (!DebugFlags.hasStoragePermission(this)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE);
        }
    }

    private void setSearchQuery(String query) {
        // An empty string counts as no search, so a cleared box and a null query are the same
        // state. An unchanged query returns without reloading.
        String newQuery = query == null || query.isEmpty() ? null : query;
        if (newQuery == null ? searchQuery == null : newQuery.equals(searchQuery)) return;
        searchQuery = newQuery;
        refreshTabs();
    }

    /** Picking the current order again flips between ascending and descending. */
    private void showSortMenu(View anchor) {
        PopupMenu popup = new PopupMenu(this, anchor);
        for (SortBy option : SortBy.values()) {
            popup.getMenu().add(Menu.NONE, option.ordinal(), option.ordinal(), option.name());
        }
        popup.setOnMenuItemClickListener(item -> {
            SortBy chosen = SortBy.values()[item.getItemId()];
            // Example: with NAME descending, choosing NAME gives NAME ascending; choosing SIZE
            // next keeps ascending and switches to SIZE.
            sortAscending = chosen == sortBy ? !sortAscending : sortAscending;
            sortBy = chosen;
            refreshTabs();
            return true;
        });
        popup.show();
    }

    /** Reloads every tab that exists, so each lists with the current search and sort. */
    private void refreshTabs() {
        for (Fragment tab : tabs) {
            // Pages the pager has not created yet, or that are not attached, are skipped.
            if (tab == null || !tab.isAdded()) continue;
            // The three media types are checked before BaseLocalFragment, so clearContent goes
            // only to pages that are none of them.
            if (tab instanceof VideosFragment) {
                ((VideosFragment) tab).refresh();
            } else if (tab instanceof AudiosFragment) {
                ((AudiosFragment) tab).forceRefresh();
            } else if (tab instanceof ImagesFragment) {
                ((ImagesFragment) tab).refresh();
            } else if (tab instanceof BaseLocalFragment) {
                ((BaseLocalFragment) tab).clearContent();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_STORAGE && DebugFlags.hasStoragePermission(this)) {
            refreshTabs();
        }
    }

    /** Back goes up a folder in the files tab while it has one to go back to. */
    @Override
    public void onBackPressed() {
        // tabs may hold null for a page not yet created. null fails the instanceof test below, so
        // back falls through to the default.
        Fragment current = tabs[binding.videoPager.getCurrentItem()];
        // An attached BaseLocalFragment that reports isReady() consumes the press, and the
        // activity stays open.
        if (current instanceof BaseLocalFragment && current.isAdded() && ((BaseLocalFragment) current).isReady()) {
            return;
        }
        super.onBackPressed();
    }

    /** Switches the files tab between direct browsing and the storage access framework. */
    public void toggleSafMode() {
        useSaf = !useSaf;
        PrefsHelper.putBoolean(this, PREF_USE_SAF, useSaf);
        // Makes the pager call getItemPosition, which marks the old files fragment stale, and
        // getItemId, which now names a different fragment.
        binding.videoPager.getAdapter().notifyDataSetChanged();
        invalidateOptionsMenu();
    }

    /** Asks before adding every file of the current folder to the queue. */
    public void showConfirmDialog() {
        Fragment current = tabs[binding.videoPager.getCurrentItem()];
        // Only folder-style pages get the dialog; on other pages the call does nothing. Confirming
        // calls reload on the page that was current when the dialog opened.
        if (!(current instanceof BaseLocalFragment)) return;
        new MaterialDialog.Builder(this)
                .content(R.string.local_confirm_queue_all)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .onPositive((dialog, which) -> ((BaseLocalFragment) current).reload())
                .show();
    }

    /**
     * FragmentPagerAdapter keeps the fragments it creates in the fragment manager, tagged by item
     * id, and reattaches them instead of calling getItem again.
     */
    private class TabsAdapter extends FragmentPagerAdapter {
        TabsAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public int getCount() {
            return TAB_COUNT;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return VideosFragment.Companion.newInstance();
                case 1:
                    return AudiosFragment.Companion.newInstance();
                case 2:
                    return ImagesFragment.Companion.newInstance();
                default:
                    // Position 3, the files page, falls here.
                    return useSaf ? SAFFragment.Factory.newFragment() : ExplorerFragment.Companion.newInstance();
            }
        }

        /** The files tab gets its own id per mode, so toggling the mode builds the other fragment. */
        @Override
        public long getItemId(int position) {
            // Example: position 3 gives id 4 with the storage access framework and 3 without;
            // positions 0 to 2 always keep their index. A new id makes the adapter look for a
            // different tag and build the fragment through getItem.
            return position == TAB_FILES && useSaf ? TAB_COUNT : position;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // With the framework on, an ExplorerFragment is the leftover page, and with it off a
            // SAFFragment is. POSITION_NONE makes the pager remove that page, while the media
            // pages always stay.
            boolean stale = useSaf ? object instanceof ExplorerFragment : object instanceof SAFFragment;
            return stale ? POSITION_NONE : POSITION_UNCHANGED;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Records the fragment whether it was just built or found again in the fragment
            // manager, so tabs is also filled after the activity is recreated.
            tabs[position] = fragment;
            return fragment;
        }

        /**
         * Positions 0 to 2 are the media pages and any other position is the files page, matching
         * getItem.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.local_tab_videos);
                case 1:
                    return getString(R.string.local_tab_audios);
                case 2:
                    return getString(R.string.local_tab_images);
                default:
                    return getString(R.string.local_tab_files);
            }
        }
    }
}
