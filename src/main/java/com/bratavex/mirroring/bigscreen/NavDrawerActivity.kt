/*
 * Provides a base activity with a left navigation drawer whose subclasses supply the drawer and
 * navigation view ids. onCreate wires the views, an ActionBarDrawerToggle and a NavDrawerHelper,
 * and later callbacks (resume, activity and permission results, ad flow end) go to that helper to
 * refresh menu state. When the drawer is open and a stored flag is unset, a one-time snackbar
 * appears and browser registration is enabled, and its action turns registration back off. The
 * four public views and helper are set only in onCreate, so reading them earlier throws.
 */
package com.bratavex.mirroring.bigscreen

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.bratavex.android.utils.DebugFlags
import javax.annotation.OverridingMethodsMustInvokeSuper
import unnamed.AppSettings
import unnamed.AppUtils
import unnamed.PrefsHelper
import unnamed.UiUtils

abstract class NavDrawerActivity : BaseCastActivity() {
    lateinit var navDrawerItems: NavigationView
        private set
    lateinit var drawerLayout: DrawerLayout
        private set
    lateinit var drawerToggle: ActionBarDrawerToggle
        private set
    lateinit var navDrawerHelper: NavDrawerHelper
        private set

    /**
     * Runs only while the drawer is open and the shown flag is false. It shows the snackbar,
     * enables registration at once and then sets the flag, so the notice appears at most once. The
     * snackbar action later reverses the registration with state 2.
     */
    private fun checkBrowserComponentEnabled() {
        if (isNavDrawerOpen()) {
            val prefs = PrefsHelper.getPrefs(this)
            if (!prefs.getBoolean("webvideo.browser.component.shown", false)) {
                Snackbar.make(findViewById<View>(R.id.coordinator)!!, R.string.registered_as_browser, Snackbar.LENGTH_LONG)
                    .setAction(R.string.unregister_as_browser, object : View.OnClickListener {
                        override fun onClick(view: View) {
                            app.setBrowserComponentState(2)
                            setBrowserRegistration(false)
                        }
                    })
                    .setActionTextColor(ContextCompat.getColor(this, R.color.color_accent))
                    .apply {
                        val snackbarView = view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
                        snackbarView?.setTextColor(Color.WHITE)
                        // Passes the Snackbar itself, since inside apply "this" is the Snackbar,
                        // not the activity.
                        UiUtils.configureSnackbarText(this, 1)
                        show()
                    }
                enableBrowserRegistration()
                PrefsHelper.putBoolean(this, "webvideo.browser.component.shown", true)
            }
        }
    }

    /**
     * Checks the flag before calling in, and checkBrowserComponentEnabled checks it again.
     */
    private fun maybeCheckBrowserComponent() {
        if (!PrefsHelper.getPrefs(this).getBoolean("webvideo.browser.component.shown", false)) {
            checkBrowserComponentEnabled()
        }
    }

    /**
     * Keeps two settings in step: the home-screen setting and the boolean preference stored under
     * the key read from resources.
     */
    private fun setBrowserRegistration(enabled: Boolean) {
        AppSettings.setShowHomeScreen(enabled)
        AppSettings.putBooleanPref(this, getResources().getString(R.string.pref_browser_register_key), enabled)
    }

    /**
     * Ad state may change which menu entries apply, so the menu is refreshed before the ads are
     * set up again.
     */
    override fun onAdFlowFinished() {
        super.onAdFlowFinished()
        navDrawerHelper.updateMenuVisibility()
        setupAds()
    }

    protected fun checkBrowserComponent() {
        maybeCheckBrowserComponent()
    }

    fun enableBrowserRegistration() {
        app.setBrowserComponentState(1)
        setBrowserRegistration(true)
    }

    fun isNavDrawerOpen(): Boolean {
        return drawerLayout.isDrawerOpen(Gravity.LEFT)
    }

    /**
     * The helper handles the result first, and then the menu is refreshed with whatever state the
     * result changed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        navDrawerHelper.onActivityResult(requestCode, resultCode, data)
        navDrawerHelper.updateMenuVisibility()
    }

    override fun onConfigurationChanged(configuration: Configuration) {
        super.onConfigurationChanged(configuration)
        drawerToggle.onConfigurationChanged(configuration)
    }

    protected abstract fun getDrawerLayoutId(): Int

    protected abstract fun getNavigationViewId(): Int

    /**
     * Overrides must call super, because the helper and every view field are created here.
     */
    @OverridingMethodsMustInvokeSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        navDrawerItems = findViewById<NavigationView>(getNavigationViewId())
        drawerLayout = findViewById<DrawerLayout>(getDrawerLayoutId())
        // Both open and close clear the action bar title and invalidate the options menu so the
        // menu is rebuilt for the new drawer state.
        drawerToggle = object : ActionBarDrawerToggle(this, drawerLayout, R.string.TextAppearance_Material3_TitleLarge, R.string.TextAppearance_Material3_MaterialTimePicker_Title) {
            override fun onDrawerClosed(drawerView: View) {
                super.onDrawerClosed(drawerView)
                val supportActionBar = getSupportActionBar()
                if (supportActionBar != null) {
                    supportActionBar.setTitle("")
                }
                invalidateOptionsMenu()
            }

            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
                drawerView.bringToFront()
                val supportActionBar = getSupportActionBar()
                if (supportActionBar != null) {
                    supportActionBar.setTitle("")
                }
                invalidateOptionsMenu()
            }

            override fun onDrawerStateChanged(newState: Int) {
                // Acts only when the drawer starts settling, and branches on whether it counts as
                // open at that moment.
                if (newState == DrawerLayout.STATE_SETTLING) {
                    if (isNavDrawerOpen()) checkBrowserComponent() else onNavDrawerClosing()
                }
                super.onDrawerStateChanged(newState)
            }
        }
        drawerLayout.addDrawerListener(drawerToggle)
        // Built after the toggle exists because the helper receives it. Later lifecycle methods
        // use this field.
        navDrawerHelper = NavDrawerHelper(this, navDrawerItems, drawerToggle, drawerLayout)
        val prefs = PrefsHelper.getPrefs(this)
        // The default is true, so only a stored false skips the browser check.
        val drawerShown = prefs.getBoolean("webvideo.drawer.shown", true)
        if (!drawerShown) {
            PrefsHelper.putBoolean(this, "webvideo.drawer.shown", drawerShown)
        } else {
            maybeCheckBrowserComponent()
        }
        if (navDrawerItems == null) return
        val menu = navDrawerItems.getMenu()
        if (menu == null) return
        val localMediaItem = menu.findItem(R.id.nav_local_media)
        // The local media entry gets one of two titles, chosen by whether UiUtils reports a
        // tablet.
        if (UiUtils.isTablet(this)) {
            localMediaItem.setTitle(R.string.Widget_MaterialComponents_AppBarLayout_Primary)
        } else {
            localMediaItem.setTitle(R.string.Widget_MaterialComponents_ActionBar_Surface)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toggle handles the home/drawer button first; any other item goes to super.
        return if (drawerToggle.onOptionsItemSelected(item)) true else super.onOptionsItemSelected(item)
    }

    @RequiresApi(23)
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only request codes the helper reports as pending are handled here. The helper receives
        // the result only when the DebugFlags callback reports it granted, and all other codes go
        // to super.
        if (navDrawerHelper.isPendingPermissionRequest(requestCode)) {
            DebugFlags.dispatchPermissionResult(this, object : DebugFlags.PermissionCallback {
                override fun onResult(granted: Boolean) {
                    if (granted) {
                        navDrawerHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
                    }
                }
            }, requestCode, permissions, grantResults)
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Refreshes menu and donate visibility each time the activity comes back to the front.
     */
    override fun onResume() {
        super.onResume()
        navDrawerHelper.updateMenuVisibility()
        navDrawerHelper.updateDonateVisibility()
    }

    /**
     * Choosing a device marks the rate entry as used and logs the "rate_used" event with no extra
     * data.
     */
    override protected fun onPlayDeviceChosen() {
        navDrawerHelper.markRateUsed()
        AppUtils.logEvent("rate_used", null, null)
    }

    // Nothing to do when the drawer settles while closing.
    private fun onNavDrawerClosing() {
    }

}
