/*
 * Turns taps in a NavDrawerActivity's drawer into screen starts, a premium dialog or a store link,
 * and shows or hides some menu items. Two items finish outside the tap handler: the activity must
 * forward its permission and activity results to onRequestPermissionsResult and onActivityResult,
 * which match them by REQUEST_LOCAL_MEDIA and REQUEST_SETTINGS. updateMenuVisibility and
 * updateDonateVisibility read the app's state when they are called, so the activity calls them
 * again whenever that state may have changed.
 */
package com.bratavex.mirroring.bigscreen

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.Gravity
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.bratavex.mirroring.bigscreen.about.AboutActivity
import com.bratavex.mirroring.bigscreen.bookmarks.BookmarksActivity
import com.bratavex.mirroring.bigscreen.download.DownloadsActivity
import com.bratavex.mirroring.bigscreen.help.FAQActivity
import com.bratavex.mirroring.bigscreen.history.HistoryActivity
import com.bratavex.mirroring.bigscreen.iptv.IPTVListsActivity
import com.bratavex.mirroring.bigscreen.local.LocalActivity
import com.bratavex.mirroring.bigscreen.mostvisited.MostVisitedActivity
import com.bratavex.mirroring.bigscreen.queue.PlaylistsListActivity
import com.bratavex.mirroring.bigscreen.recentvideos.RecentVideosActivity
import com.google.android.material.navigation.NavigationView
import unnamed.AppUtils
import unnamed.PrefsHelper
import unnamed.PremiumDialogs

/**
 * Runs the drawer menu (res/menu/drawer.xml) of a NavDrawerActivity: each item opens the screen
 * it names; local media first asks for the storage permission; the premium and rate items hide
 * once they no longer apply.
 */
class NavDrawerHelper(
    private val activity: NavDrawerActivity,
    private val navigationView: NavigationView,
    private val drawerToggle: ActionBarDrawerToggle,
    private val drawerLayout: DrawerLayout
) : NavigationView.OnNavigationItemSelectedListener {

    /**
     * Constructing the helper is enough to route item taps; syncState makes the toggle icon match
     * whether the drawer is open right now.
     */
    init {
        navigationView.setNavigationItemSelectedListener(this)
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        drawerToggle.syncState()
    }

    override fun onNavigationItemSelected(item: android.view.MenuItem): Boolean {
        // The drawer closes before the item is handled, also for unmatched items that return
        // false.
        drawerLayout.closeDrawer(Gravity.LEFT)
        // The event carries the item's resource entry name (e.g. "nav_history"), not its numeric
        // id.
        AppUtils.logEvent("nav_drawer", activity.resources.getResourceEntryName(item.itemId), null)
        when (item.itemId) {
            R.id.nav_browser -> open(WebBrowser::class.java)
            R.id.nav_local_media -> openLocalMedia()
            R.id.nav_iptv -> open(IPTVListsActivity::class.java)
            R.id.nav_bookmarks -> open(BookmarksActivity::class.java)
            R.id.nav_playlists -> open(PlaylistsListActivity::class.java)
            R.id.nav_recent -> open(RecentVideosActivity::class.java)
            R.id.nav_downloads -> open(DownloadsActivity::class.java)
            R.id.nav_history -> open(HistoryActivity::class.java)
            R.id.nav_most_visited -> open(MostVisitedActivity::class.java)
            // Started for a result so that onActivityResult can rebuild this screen on return.
            R.id.nav_settings -> activity.startActivityForResult(Intent(activity, SettingsActivity::class.java), REQUEST_SETTINGS)
            R.id.nav_help -> open(FAQActivity::class.java)
            R.id.nav_about -> open(AboutActivity::class.java)
            R.id.nav_premium -> PremiumDialogs.showWhatIsPremiumDialog(activity, activity.app, "drawer", null, null)
            R.id.nav_rate -> {
                // The rate item hides for good once tapped, whether or not any app opens the store
                // link; openUrl only logs when none can.
                markRateUsed()
                com.bratavex.android.utils.DebugFlags.openUrl(activity, "market://details?id=" + activity.packageName)
            }
            else -> return false
        }
        return true
    }

    private fun open(screen: Class<out Activity>) {
        // Picking the screen already shown does nothing, so the same activity is not stacked on
        // itself.
        if (screen != activity.javaClass) {
            activity.startActivity(Intent(activity, screen))
        }
    }

    private fun openLocalMedia() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            open(LocalActivity::class.java)
        } else {
            // The answer comes to the activity, which must pass it to onRequestPermissionsResult
            // for LocalActivity to open.
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), REQUEST_LOCAL_MEDIA)
        }
    }

    /**
     * Lets the activity tell whether a permission result belongs to this helper before forwarding
     * it.
     */
    fun isPendingPermissionRequest(requestCode: Int): Boolean = requestCode == REQUEST_LOCAL_MEDIA

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only the first result is read, as the request names one permission; a denial or an empty
        // result (a cancelled request) opens nothing.
        if (requestCode == REQUEST_LOCAL_MEDIA && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            open(LocalActivity::class.java)
        }
    }

    /** Back from settings: theme and language may have changed, so the screen is rebuilt. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_SETTINGS) {
            // The result code is not looked at: coming back from settings by any way rebuilds the
            // screen.
            activity.recreate()
        }
    }

    fun updateMenuVisibility() {
        val menu = navigationView.menu
        // findItem returns null for items absent from the menu, and the safe calls then skip them.
        menu.findItem(R.id.nav_browser)?.isVisible = activity.app.canUseBrowser()
        menu.findItem(R.id.nav_rate)?.isVisible = !PrefsHelper.getPrefs(activity).getBoolean(RATE_USED_KEY, false)
    }

    fun updateDonateVisibility() {
        // The premium item shows only to users who are not premium yet.
        navigationView.menu.findItem(R.id.nav_premium)?.isVisible = !activity.isPremiumUser
    }

    fun markRateUsed() {
        // Saved before updateMenuVisibility, which reads the flag back from the preferences to
        // hide the rate item.
        PrefsHelper.putBoolean(activity, RATE_USED_KEY, true)
        updateMenuVisibility()
    }

    fun setSelectedItem(itemId: Int) {
        navigationView.setCheckedItem(itemId)
    }

    companion object {
        /**
         * Results are matched by these values alone, so they must differ from every other request
         * code the activity uses.
         */
        const val REQUEST_LOCAL_MEDIA = 4301
        const val REQUEST_SETTINGS = 4302
        private const val RATE_USED_KEY = "webvideo.rate_used"
    }
}
