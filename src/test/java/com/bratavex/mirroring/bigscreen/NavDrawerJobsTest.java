/*
 * Robolectric tests that drive the navigation drawer shared by the app's screens, and the settings
 * screen it opens. tapDrawerItem opens the drawer, fires a menu item, drains the main looper and
 * returns the activity that tap started. ITEMS and SCREENS are parallel arrays, so the item at
 * index i must start the class at index i. The settings tests look preferences up by their
 * string-resource keys, click them, and check the dependent preferences, stored flags, browser
 * component state and theme mode that change.
 */
package com.bratavex.mirroring.bigscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.GravityCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bratavex.mirroring.bigscreen.about.AboutActivity;
import com.bratavex.mirroring.bigscreen.bookmarks.BookmarksActivity;
import com.bratavex.mirroring.bigscreen.download.DownloadsActivity;
import com.bratavex.mirroring.bigscreen.help.FAQActivity;
import com.bratavex.mirroring.bigscreen.history.HistoryActivity;
import com.bratavex.mirroring.bigscreen.iptv.IPTVListsActivity;
import com.bratavex.mirroring.bigscreen.local.LocalActivity;
import com.bratavex.mirroring.bigscreen.mostvisited.MostVisitedActivity;
import com.bratavex.mirroring.bigscreen.queue.PlaylistsListActivity;
import com.bratavex.mirroring.bigscreen.recentvideos.RecentVideosActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppSettings;
import unnamed.PrefsHelper;

@RunWith(RobolectricTestRunner.class)
public class NavDrawerJobsTest {
    /**
     * ITEMS and SCREENS must keep the same length and order; a new drawer item needs its target
     * class at the same index, or the loop below compares the wrong pair.
     */
    private static final int[] ITEMS = {R.id.nav_browser, R.id.nav_local_media, R.id.nav_iptv, R.id.nav_bookmarks,
            R.id.nav_playlists, R.id.nav_recent, R.id.nav_downloads, R.id.nav_history, R.id.nav_most_visited,
            R.id.nav_settings, R.id.nav_help, R.id.nav_about};
    private static final Class<?>[] SCREENS = {WebBrowser.class, LocalActivity.class, IPTVListsActivity.class,
            BookmarksActivity.class, PlaylistsListActivity.class, RecentVideosActivity.class, DownloadsActivity.class,
            HistoryActivity.class, MostVisitedActivity.class, SettingsActivity.class, FAQActivity.class, AboutActivity.class};

    /** Opens the drawer of the screen and taps the item; returns the screen it starts, if any. */
    static Intent tapDrawerItem(NavDrawerActivity screen, int item) {
        // Opening without animation leaves the drawer fully open after one looper idle, which also
        // runs any posted layout work before the item fires.
        screen.getDrawerLayout().openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Firing the action through the navigation view's menu runs whatever selection listener
        // the screen attached to it, as a real tap would.
        screen.getNavDrawerItems().getMenu().performIdentifierAction(item, 0);
        // The second idle lets posted work, such as the drawer closing and the start of the next
        // screen, run before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity consumes the intent, so each call sees only what this tap
        // started; null means the tap started nothing.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void everyItemOpensItsScreenFromEveryDrawerScreen() {
        WebVideoCasterApplication app = (WebVideoCasterApplication) RuntimeEnvironment.getApplication();
        // The permission is granted on the application once, before any screen is built, so it
        // holds for every screen in the loop.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // BookmarksActivity comes first because the browser-registration check below must run on
        // the very first tap of the whole loop. SettingsActivity is only checked as a target.
        Class<?>[] drawerScreens = {BookmarksActivity.class, WebBrowser.class, LocalActivity.class, IPTVListsActivity.class,
                PlaylistsListActivity.class, RecentVideosActivity.class, DownloadsActivity.class, HistoryActivity.class,
                MostVisitedActivity.class, FAQActivity.class, AboutActivity.class};
        for (Class<?> drawerScreen : drawerScreens) {
            // The same screen instance receives all twelve taps, so each tap starts from whatever
            // state the previous one left.
            NavDrawerActivity screen = (NavDrawerActivity) Robolectric.buildActivity(drawerScreen.asSubclass(NavDrawerActivity.class)).setup().get();
            for (int i = 0; i < ITEMS.length; i++) {
                Intent next = tapDrawerItem(screen, ITEMS[i]);
                // Tapping the item of the screen already showing starts nothing. For example, on
                // HistoryActivity index 7 (nav_history) must return null, while index 0 must name
                // WebBrowser.
                if (SCREENS[i] == drawerScreen) {
                    assertNull(next);
                } else {
                    // The host's simple name is the failure message, so a failure tells which
                    // screen's drawer routed wrongly.
                    assertEquals(drawerScreen.getSimpleName(), SCREENS[i].getName(), next.getComponent().getClassName());
                }
                // The registration flag is checked only here, on the first drawer close; later
                // iterations would find the shown flag already set.
                if (drawerScreen == BookmarksActivity.class && i == 0) {
                    // the first closing drawer tells the app is registered as the browser; undo unregisters it
                    assertTrue(PrefsHelper.getPrefs(app).getBoolean("webvideo.browser.component.shown", false));
                    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                            app.getPackageManager().getComponentEnabledSetting(app.getBrowserComponent()));
                    // The snackbar's action is clicked through its Material view id; that undo
                    // must turn the browser component back to disabled.
                    screen.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
                    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            app.getPackageManager().getComponentEnabledSetting(app.getBrowserComponent()));
                }
            }
        }
    }

    @Test
    public void premiumAndRateItems() {
        NavDrawerActivity screen = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        // Premium shows a dialog in place and starts no activity, so the tap must return null.
        assertNull(tapDrawerItem(screen, R.id.nav_premium));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Intent rate = tapDrawerItem(screen, R.id.nav_rate);
        assertEquals("market://details?id=" + screen.getPackageName(), rate.getDataString());
    }

    private static PreferenceFragmentCompat settingsOf(SettingsActivity activity) {
        // The cast fails with ClassCastException if the container holds another fragment type.
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    /**
     * The key arrives as a string resource id and is resolved to its text. The generic return lets
     * callers assign to CheckBoxPreference or ListPreference without a cast, and it is null when
     * no preference has that key.
     */
    private static <T extends Preference> T pref(SettingsActivity activity, int key) {
        return settingsOf(activity).findPreference(activity.getString(key));
    }

    private static void confirmLatestDialog() {
        // Idling first lets the dialog show. The cast then assumes the latest dialog is a
        // MaterialDialog, and its positive button is clicked as a user would.
        shadowOf(Looper.getMainLooper()).idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void settingsFromDrawerHandleTheirPreferences() throws Exception {
        NavDrawerActivity screen = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        // The intent the drawer produced is passed in, so the settings screen starts exactly as
        // the drawer asked.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, tapDrawerItem(screen, R.id.nav_settings)).setup().get();
        // the video dialog disables starting the download; "never convert" unchecks and disables "always"
        CheckBoxPreference videoDialog = pref(activity, R.string.pref_video_dialog);
        videoDialog.performClick();
        // Compared against the state after the click rather than a fixed value, so it holds
        // whichever way the box started.
        assertEquals(!videoDialog.isChecked(), pref(activity, R.string.pref_video_start_download).isEnabled());
        pref(activity, R.string.pref_h265_convert_never).performClick();
        assertFalse(pref(activity, R.string.pref_h265_convert_always).isEnabled());
        // the rear controls follow their master switch; drawing over other apps waits for its permission
        CheckBoxPreference rearMaster = pref(activity, R.string.pref_rear_controls_enabled);
        rearMaster.performClick();
        assertEquals(rearMaster.isChecked(), pref(activity, R.string.pref_rear_controls).isEnabled());
        CheckBoxPreference drawOver = pref(activity, R.string.pref_allow_drawing_over_permission);
        drawOver.performClick();
        // The box stays unchecked after the click because the test never grants drawing over other
        // apps.
        assertFalse(drawOver.isChecked());
        // the app languages are listed by their display names, the device's chosen
        ListPreference language = pref(activity, R.string.pref_app_language);
        assertTrue(language.getEntries().length > 1);
        // The stored value is the display language of the default locale; for example, "English"
        // under en-US.
        assertEquals(java.util.Locale.getDefault().getDisplayLanguage(), language.getValue());
        pref(activity, R.string.pref_hls_js_core_hint).performClick();
        // The hint's click sets this flag in the app's shared preferences.
        assertTrue(PrefsHelper.getPrefs(activity).getBoolean("pref.manual.chromecast.hlsjs", false));
        // clearing on exit and clearing the history ask first, then clear the web data (cookies)
        pref(activity, R.string.pref_clear_on_exit).performClick();
        confirmLatestDialog();
        // The cookie is set after clear-on-exit was confirmed, so only clearing the history can
        // remove it.
        CookieManager.getInstance().setCookie("http://127.0.0.1/", "a=b");
        pref(activity, R.string.settings_clear_history).performClick();
        confirmLatestDialog();
        // Polls up to 100 times, 10 ms apart (about one second), until the cookie is gone.
        for (int i = 0; i < 100; i++) {
            try { // the app clears cookies on its own thread; Robolectric's cookie store is not thread-safe
                if (CookieManager.getInstance().getCookie("http://127.0.0.1/") == null) break;
            } catch (java.util.ConcurrentModificationException clearing) {
            }
            Thread.sleep(10);
        }
        assertNull(CookieManager.getInstance().getCookie("http://127.0.0.1/"));
        pref(activity, R.string.settings_data_reset).performClick();
        // Data reset reports only by toast, compared here with its resource text.
        assertEquals(activity.getString(R.string.settings_pref_data_reset_done), ShadowToast.getTextOfLatestToast());
        // the theme, last: the screens are rebuilt in it
        ((ListPreference) pref(activity, R.string.pref_theme)).callChangeListener("1");
        assertEquals(ThemeMode.DARK, AppSettings.getAppMode());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void browserRegistrationFollowsItsSettingAndNoUpdateIsOffered() {
        WebVideoCasterApplication app = (WebVideoCasterApplication) RuntimeEnvironment.getApplication();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBoxPreference box = pref(activity, R.string.pref_browser_enabled);
        // A fresh settings screen starts with the box checked; each click flips the browser
        // component between disabled and enabled.
        assertTrue(box.isChecked());
        box.performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(app.getBrowserComponent()));
        box.performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(app.getBrowserComponent()));
        // the Play Core stand-in has no update
        shadowOf(Looper.getMainLooper()).idle();
        // After the idle, update checks have finished and no update is reported.
        assertFalse(app.isUpdateAvailable(null));
    }
}
