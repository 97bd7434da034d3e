/*
 * Hosts the app settings in a cast activity, giving the base class its layout, toolbar, banner,
 * cast button and mini controller ids. The activity adds a SettingsFragment at first launch, and
 * each nested preference screen opens as another SettingsFragment rooted at that screen's key and
 * placed on the back stack.
 */
package com.bratavex.mirroring.bigscreen

import android.os.Bundle
import android.view.MenuItem
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import com.bratavex.android.utils.DebugFlags

class SettingsActivity : BaseCastActivity(), PreferenceFragmentCompat.OnPreferenceStartScreenCallback {
    override fun getBannerLayoutId(): Int {
        return R.id.banner_layout
    }

    override fun getCastButtonId(): Int {
        return R.id.app_bar
    }

    override fun getContentLayoutId(): Int {
        return R.layout.activity_settings
    }

    override fun getMiniControllerId(): Int {
        return R.id.content_container
    }

    override fun getToolbarId(): Int {
        return R.id.toolbar
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        if (DebugFlags.mStatusBarTint) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.color_primary_dark))
        }
        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores the existing one, so adding again would stack a duplicate.
        if (bundle == null) getSupportFragmentManager().beginTransaction()
            .replace(R.id.settings_container, SettingsFragment()).commit()
        val supportActionBar = getSupportActionBar()
        if (supportActionBar != null) supportActionBar.setDisplayHomeAsUpEnabled(true)
    }

    override fun onPlayDeviceChosen() {
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        // Only this one item id is handled, acting as back. Every other item returns false and
        // never reaches super.
        if (menuItem.getItemId() != 16908332) return false
        onBackPressed()
        return true
    }

    override fun onPreferenceStartScreen(
        preferenceFragmentCompat: PreferenceFragmentCompat,
        preferenceScreen: PreferenceScreen
    ): Boolean {
        // The new fragment is rooted at the screen's key and is tagged and back-stacked under it,
        // so back returns to the parent screen. The method always returns true, marking the
        // request as handled even when nothing is shown.
        if (preferenceScreen != null) {
            val beginTransaction = getSupportFragmentManager().beginTransaction()
            val settingsFragment = SettingsFragment()
            val bundle = Bundle()
            bundle.putString(
                PreferenceFragmentCompat.ARG_PREFERENCE_ROOT,
                preferenceScreen.getKey()
            )
            settingsFragment.setArguments(bundle)
            beginTransaction.replace(
                R.id.settings_container,
                settingsFragment,
                preferenceScreen.getKey()
            )
            beginTransaction.addToBackStack(preferenceScreen.getKey())
            beginTransaction.commit()
        }
        return true
    }

    override fun isYoutubeShowing(): Boolean {
        return false
    }
}
