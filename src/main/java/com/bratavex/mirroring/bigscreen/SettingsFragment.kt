/*
 * Builds a settings screen from an XML preference resource and attaches click and change listeners
 * that keep related checkboxes consistent, gate some toggles behind permission or premium checks,
 * and confirm destructive actions in dialogs. The companion object wipes WebView state: cache,
 * form data, history, web storage, cookies and the stored SSL-ignore entries. Cookie removal runs
 * either on a background executor or synchronously, depending on the platform flags. Listener
 * registration happens in onResume and is undone in onPause, so preference changes reload app
 * settings only while the screen is visible. A permission result can re-check the permission
 * toggles, using flags set when a click was refused.
 */
package com.bratavex.mirroring.bigscreen

import android.app.Activity
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.ValueCallback
import android.webkit.WebStorage
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager

import com.afollestad.materialdialogs.MaterialDialog
import com.connectsdk.R
import com.google.firebase.analytics.FirebaseAnalytics
import com.bratavex.android.utils.DebugFlags
import com.bratavex.android.utils.DialogHelper
import com.bratavex.android.utils.WorkArounds
import com.bratavex.mirroring.bigscreen.db.AppDatabase

import java.util.ArrayList
import java.util.Locale

import unnamed.AppSettings
import unnamed.AppUtils
import unnamed.CastServerFactory
import unnamed.ConvertPreferences
import unnamed.PhoneAudioHost
import unnamed.PrefsHelper
import unnamed.PremiumDialogs
import unnamed.UiUtils
import unnamed.getLogTag

class SettingsFragment : PreferenceFragmentCompat(),
    SharedPreferences.OnSharedPreferenceChangeListener,
    PhoneAudioHost.StatusListener {
    /** Handles cleanup of all WebView state. */
    companion object WebDataCleaner {
        /**
         * Starts a CookieSyncManager sync session, removes every cookie and the session cookies,
         * then stops the session and forces a final sync so the removal is written out.
         */
        fun clearCookiesLegacy(context: Activity) {
            val cookieSyncMngr = CookieSyncManager.createInstance(context)
            cookieSyncMngr.startSync()
            val cookieManager = CookieManager.getInstance()
            cookieManager.removeAllCookie()
            cookieManager.removeSessionCookie()
            cookieSyncMngr.stopSync()
            cookieSyncMngr.sync()
        }

        /**
         * When DebugFlags.isLollipop is set, the removal is asynchronous: the callback receives
         * the result and flush() persists it. Otherwise the synchronous removeAllCookie is used
         * and the callback is not invoked at all.
         */
        fun removeAllCookies(callback: ValueCallback<Boolean?>?) {
            if (DebugFlags.isLollipop) {
                CookieManager.getInstance().removeAllCookies(callback)
                CookieManager.getInstance().flush()
            } else {
                CookieManager.getInstance().removeAllCookie()
            }
        }

        /**
         * Clears per-WebView data through a temporary WebView, then process-wide web storage,
         * cookies and SSL-ignore entries. If createSafeWebView returns null, only the cache, form,
         * history and SSL-preference step is skipped. With IS_KITKAT set, cookie removal is queued
         * on the application's cached executor, so clearSslIgnore can run before it finishes.
         */
        fun clearAllWebData(activity: Activity, callback: ValueCallback<Boolean?>?) {
            val webView = WorkArounds.createSafeWebView(activity)
            if (webView != null) {
                webView.clearCache(true)
                webView.clearFormData()
                webView.clearHistory()
                webView.clearSslPreferences()
                WorkArounds.releaseWebView(webView)
            }
            WebStorage.getInstance().deleteAllData()
            if (DebugFlags.IS_KITKAT) {
                Log.i(getLogTag(), "Kitkat clear")
                val executorService = WebVideoCasterApplication.cachedExecutor
                executorService.execute(Runnable { clearCookiesSafely(callback) })
            } else {
                clearCookiesLegacy(activity)
            }
            AppDatabase.clearSslIgnore()
        }

        /**
         * Runs on the executor thread. If CookieManager throws IllegalStateException there, the
         * same removal is retried on the UI thread, and the callback is handed along so it still
         * receives the result.
         */
        private fun clearCookiesSafely(callback: ValueCallback<Boolean?>?) {
            try {
                removeAllCookies(callback)
            } catch (ex: IllegalStateException) {
                Log.w(getLogTag(), ex)
                UiUtils.runOnUiThread(Runnable { removeAllCookiesNow(callback) })
            }
        }

        private fun removeAllCookiesNow(callback: ValueCallback<Boolean?>?) {
            removeAllCookies(callback)
        }
    }

    /**
     * Set in the click listener when a permission toggle is refused for lack of permission. Read
     * in onRequestPermissionsResult to decide the checkbox state after a grant.
     */
    private var mPermissionPref: CheckBoxPreference? = null
    private var mPermissionRequested = false
    private var mSecondPermissionPref: CheckBoxPreference? = null
    private var mSecondaryPermissionPending = false
    private var mAlwaysConvertPref: CheckBoxPreference? = null
    private var mNeverConvertPref: CheckBoxPreference? = null
    /**
     * Casts the host activity's application. This throws while the fragment is detached, because
     * activity is then null, so it may only be read while attached.
     */
    private val casterApplication: WebVideoCasterApplication
        get() {
            return (activity?.application) as WebVideoCasterApplication
        }

    /**
     * The "never" state wins. For example, always=true and never=true become always=false (and
     * disabled) with never=true. With save set, that pair (false, true) is written through
     * ConvertPreferences. If either preference is missing, nothing changes and nothing is saved.
     */
    private fun syncTogglePrefs(save: Boolean) {
        val alwaysPref = mAlwaysConvertPref
        val neverPref = mNeverConvertPref
        if (alwaysPref == null || neverPref == null) return

        if (neverPref.isChecked) {
            alwaysPref.isChecked = false
            alwaysPref.isEnabled = false
        } else {
            alwaysPref.isEnabled = true
            neverPref.isEnabled = true
        }

        if (save) {
            ConvertPreferences.setConvertChoice(
                requireActivity(),
                alwaysPref.isChecked,
                neverPref.isChecked
            )
        }
    }

    private var mRearControlsPref: CheckBoxPreference? = null
    private var mRearControlsEnabledPref: CheckBoxPreference? = null
    /**
     * With no dependent preference this does nothing. With no master preference, the dependent is
     * disabled, since a missing master counts as unchecked.
     */
    private fun updateDependentState() {
        val dependent = mRearControlsPref ?: return
        val master = mRearControlsEnabledPref
        val enabled = master?.isChecked ?: false
        dependent.isEnabled = enabled
    }

    /**
     * If either preference is missing, enabled states stay as they are.
     */
    private fun setDependentEnabled(
        parentPref: CheckBoxPreference?,
        dependentPref: CheckBoxPreference?
    ) {
        if (parentPref == null || dependentPref == null) return
        // Enable only if `parentPref` is unchecked.
        if (parentPref.isChecked) {
            dependentPref.isEnabled = false
        } else {
            dependentPref.isEnabled = true
        }
    }

    /**
     * The positive button hands the activity to the application's clearAppData. The dialog is
     * shown only if UiUtils reports the activity alive, and it is dropped silently when the
     * fragment is detached.
     */
    protected fun showClearDialog() {
        val activity = activity
        if (activity == null) return

        val builder = MaterialDialog.Builder(activity)
            .title(R.string.settings_clear_warning)
            .content(R.string.settings_clear_message)
            .positiveText(R.string.clear)
            .negativeText(R.string.dialog_button_cancel)
            .onPositive { _, _ -> casterApplication.clearAppData(activity) }
            .onNegative { dialog, _ -> dialog.dismiss() }
        if (UiUtils.isActivityAlive(activity)) builder.show()
    }

    /**
     * In androidx, a CheckBoxPreference toggles before its click listener runs, so every click
     * listener below sees the new checked state.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        try {
            setPreferencesFromResource(R.xml.settings, rootKey)
        } catch (ex: RuntimeException) {
            Log.w(getLogTag(), ex)
            val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
            val prefsMap = prefs.all
            val forwardKey = getString(R.string.pref_key_forward)
            var cleared = false
            if (prefsMap[forwardKey] is Int) {
                prefs.edit().remove(forwardKey).apply()
                cleared = true
            }
            val rewindKey = getString(R.string.pref_key_rewind)
            if (prefsMap[rewindKey] is Int) {
                prefs.edit().remove(rewindKey).apply()
                cleared = true
            }
            if (cleared) {
                addPreferencesFromResource(R.xml.settings)
            } else {
                // No stored Int was found, so every stored entry is dumped as key:value:type
                // followed by a space, for example "a:1:Integer b:true:Boolean ". The dump is
                // logged and used as the message of the rethrown exception.
                var errorMsg: String = ""
                for (key in prefsMap.keys) {
                    AppUtils.logMessage(key + ':' + prefsMap[key] + ':' +
                            prefsMap[key]?.javaClass?.simpleName)
                    errorMsg += key + ':' + prefsMap[key] + ':' +
                            prefsMap[key]?.javaClass?.simpleName
                    errorMsg += ' '
                }
                throw RuntimeException(errorMsg, ex)
            }
        }
        // Disable the start-download toggle while the video dialog toggle is checked.
        val videoDialogPref =
            preferenceScreen.findPreference<CheckBoxPreference>(getString(R.string.pref_video_dialog))
        val startDownloadPref =
            preferenceScreen.findPreference<CheckBoxPreference>(getString(R.string.pref_video_start_download))
        if (videoDialogPref != null && startDownloadPref != null) {
            videoDialogPref.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                setDependentEnabled(videoDialogPref, startDownloadPref)
                false
            }
            // Applies the rule once for the stored state. The listener above reapplies it after
            // every click.
            setDependentEnabled(videoDialogPref, startDownloadPref)
        }
        val clearOnExitPref =
            preferenceScreen.findPreference<CheckBoxPreference>(getString(R.string.pref_clear_on_exit))
        if (clearOnExitPref != null) {
            // The dialog appears on every click, whether the box was just checked or unchecked.
            // Returning false leaves the toggle itself untouched.
            clearOnExitPref.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                showClearDialog()
                false
            }
        }
        preferenceScreen.findPreference<CheckBoxPreference>(getString(R.string.pref_hls_js_core_hint))?.onPreferenceClickListener =
            Preference.OnPreferenceClickListener {
                // Any click, in either direction, stores true under this manual flag.
                PrefsHelper.putBoolean(requireActivity(),
                    "pref.manual.chromecast.hlsjs", true)
                false
            }

        val backgroundPlaybackPref =
            preferenceScreen.findPreference<CheckBoxPreference>(getString(R.string.pref_notification_background))

        val adBlockPref =
            preferenceScreen.findPreference<CheckBoxPreference>(getString(R.string.pref_dialog_ad_block))
        if (adBlockPref != null) {
            adBlockPref.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // Without isBrowserAvailable, the box is forced off and the premium dialog is
                // shown. Confirming flips it from false to true, so it ends up checked.
                if (!WebVideoCasterApplication.isBrowserAvailable(context)) {
                    adBlockPref.isChecked = false
                    val confirmListener = object :
                        PremiumDialogs.ConfirmListener {
                        override fun onConfirm() {
                            adBlockPref.isChecked = !adBlockPref.isChecked
                        }
                    }
                    showMessageDialog(
                        getString(R.string.ad_block_requires_premium),
                        "pref_ad_block", confirmListener
                    )
                    return@OnPreferenceClickListener true
                }
                false
            }
        }
        mPermissionPref =
            preferenceScreen.findPreference(getString(R.string.pref_allow_drawing_over_permission))
        val activityRef = activity
        // activityRef is captured when the screen is created, and the listeners below use that
        // same activity.
        if (mPermissionPref != null) {
            mPermissionPref?.onPreferenceClickListener =
                Preference.OnPreferenceClickListener { preference ->
                    val permReq = preference as CheckBoxPreference
                    // Block checking the preference until the permission is granted.
                    if (permReq.isChecked && activityRef != null &&
                        !DebugFlags.hasPermissions(activityRef)
                    ) {
                        permReq.isChecked = false
                        mPermissionRequested = true
                        return@OnPreferenceClickListener false
                    }
                    true
                }
        }
        mSecondPermissionPref =
            preferenceScreen.findPreference(getString(R.string.pref_allow_drawing_over_secondary_permission))
        if (mSecondPermissionPref != null) {
            // Same rule as the primary permission toggle, but it records its own flag.
            mSecondPermissionPref?.onPreferenceClickListener =
                Preference.OnPreferenceClickListener { preference ->
                    val permReq = preference as CheckBoxPreference
                    // Block checking the preference until the permission is granted.
                    if (permReq.isChecked && activityRef != null &&
                        !DebugFlags.hasPermissions(activityRef)
                    ) {
                        permReq.isChecked = false
                        mSecondaryPermissionPending = true
                        return@OnPreferenceClickListener false
                    }
                    true
                }
        }
        // Conversion options: checking "never" unchecks and disables "always".
        mAlwaysConvertPref =
            preferenceScreen.findPreference(getString(R.string.pref_h265_convert_always))
        mNeverConvertPref =
            preferenceScreen.findPreference(getString(R.string.pref_h265_convert_never))
        // Initial states come from ConvertPreferences, and the sync runs with save=false so that
        // merely opening the screen writes nothing.
        mAlwaysConvertPref?.isChecked = ConvertPreferences.isAlwaysConvert(requireContext())
        mNeverConvertPref?.isChecked = ConvertPreferences.isNeverConvert(requireContext())
        syncTogglePrefs(false)
        mAlwaysConvertPref?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            syncTogglePrefs(true)
            true
        }

        mNeverConvertPref?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            syncTogglePrefs(true)
            true
        }

        // This only ever forces the box on. A disabled browser leaves whatever state is stored.
        if (casterApplication.isBrowserEnabled()) {
            preferenceScreen.findPreference<CheckBoxPreference?>(getString(R.string.pref_browser_enabled))
                ?.isChecked =
                true
        }
        val listPref: ListPreference? = findPreference<ListPreference>(getString(R.string.search_engine))
        val searchEngine = AppSettings.getSearchEngine()
        if (searchEngine != null && listPref != null) {
            // setValueIndex expects searchEngine.index to fall within the list's entry values.
            listPref.setValueIndex(searchEngine.index)
        }

        val clearHistoryPref = findPreference<Preference>(getString(R.string.settings_clear_history))
        if (clearHistoryPref != null) {
            // Only a "yes" in the confirmation dialog clears web data, and it passes no callback.
            // The listener returns true whether or not a dialog was shown.
            clearHistoryPref.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                if (activityRef != null) {
                    val builder = com.afollestad.materialdialogs.AlertDialogWrapper.Builder(activityRef!!)
                        .setMessage(R.string.settings_clear_history_alert)
                        .setPositiveButton(R.string.yes_dialog_button) { dialog, i ->
                            dialog.dismiss()
                            clearAllWebData(activityRef, null)
                        }
                        .setNegativeButton(R.string.no_dialog_button) { dialog, i -> dialog.dismiss() }
                    if (UiUtils.isActivityAlive(activityRef)) builder.show()
                }
                true
            }
        }
        val resetAnalyticsPref = findPreference<Preference>(getString(R.string.settings_data_reset))
        if (resetAnalyticsPref != null) {
            resetAnalyticsPref.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // The crash user id is set before the analytics reset and set again after it with
                // the same value. The server returned by CastServerFactory is released in between.
                val crashUserId = AppUtils.appUtilsApplication.getNetworkType(true)
                WebVideoCasterApplication.setCrashUserId(activityRef, crashUserId)
                val context = AppUtils.appUtilsApplication.getApplication()
                FirebaseAnalytics.getInstance(context).resetAnalyticsData()
                // Requires the application object to be a WebVideoCasterApplication, or the cast
                // throws.
                CastServerFactory.createServer(context as WebVideoCasterApplication).release()
                // Re-populate.
                WebVideoCasterApplication.setCrashUserId(activityRef, crashUserId)
                Toast.makeText(
                    context,
                    R.string.settings_pref_data_reset_done,
                    Toast.LENGTH_LONG
                ).show()
                true
            }
        }

        // The dependent toggle is enabled only while its master toggle is checked.
        mRearControlsPref = preferenceScreen.findPreference(getString(R.string.pref_rear_controls))
        mRearControlsEnabledPref = preferenceScreen.findPreference(getString(R.string.pref_rear_controls_enabled))
        // Applies the rule once for the stored state before any click happens.
        updateDependentState()
        mRearControlsPref?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            updateDependentState()
            true
        }
        mRearControlsEnabledPref?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            updateDependentState()
            true
        }
        val themePref = preferenceScreen.findPreference<ListPreference?>(getString(R.string.pref_theme))
        // The stored theme value doubles as the list index, so it must lie within the list's
        // entries.
        themePref?.setValueIndex(AppSettings.getAppMode().value)
        themePref?.onPreferenceChangeListener =
            Preference.OnPreferenceChangeListener { _, newValue ->
                var themeValue = 0
                // getValue() will be string because entry values are strings.
                try {
                    // For example, "2" becomes 2 and is passed to ThemeMode.fromValue. A
                    // non-numeric value is logged and falls back to 0. Returning true lets the new
                    // value be persisted.
                    themeValue = Integer.parseInt(newValue as String)
                } catch (numEx: NumberFormatException) {
                    Log.w(getLogTag(), numEx)
                    AppUtils.logException(numEx)
                }
                val activity = activity
                if (activity != null) {
                    AppSettings.setAppMode(activity, ThemeMode.fromValue(themeValue))
                }
                true
            }
        val appLanguage =
            preferenceScreen.findPreference<ListPreference?>(getString(R.string.pref_app_language))
        if (appLanguage != null) {
            // Falls back to the device locale's language name when nothing is stored yet.
            val defaultValue: String =
                appLanguage.value ?: Locale.getDefault().displayLanguage
            var selectedIndex: Int? = null

            val availableLocales = Locale.getAvailableLocales()
            val languages = ArrayList<String>()
            // Display names are de-duplicated in the order locales are listed. For example, en_US,
            // en_GB and fr_FR give two entries, and a stored "french" selects index 1, since
            // matching ignores case.
            for (locale in availableLocales) {
                val lang = locale.displayLanguage
                if (!languages.contains(lang)) {
                    languages.add(lang)
                    if (lang.equals(defaultValue, ignoreCase = true)) {
                        selectedIndex = languages.size - 1
                    }
                }
            }
            // Entries and values are the same display names, so the stored value is a language
            // name, not a locale code. If nothing matched, no index is set.
            appLanguage.entries = languages.toTypedArray()
            appLanguage.entryValues = languages.toTypedArray()
            if (selectedIndex != null) {
                appLanguage.setValueIndex(selectedIndex)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Undoes the registrations made in onResume, so preference edits made while paused do not
        // reload settings here.
        preferenceScreen.sharedPreferences!!.unregisterOnSharedPreferenceChangeListener(this)
        casterApplication.removeStatusListener(this)
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val fragmentActivity = activity ?: return
        // On a grant, each checkbox is set to its own flag. For example, if only the primary
        // toggle was refused, the primary becomes checked and the secondary is set unchecked. A
        // denial leaves both as they are.
        DebugFlags.dispatchPermissionResult(fragmentActivity,
            object : DebugFlags.PermissionCallback {
            override fun onResult(granted: Boolean) {
                // Only update the checkbox on permission granted.
                if (granted) {
                    mPermissionPref?.isChecked = mPermissionRequested
                    mSecondPermissionPref?.isChecked = mSecondaryPermissionPending
                }
            }
        },
        requestCode, permissions, grantResults
        )
    }

    override fun onResume() {
        super.onResume()
        // Paired with onPause. The sharedPreferences property must be non-null here, or the !!
        // throws.
        preferenceScreen.sharedPreferences!!.registerOnSharedPreferenceChangeListener(this)
        casterApplication.addStatusListener(this)
    }

    /**
     * Runs for any changed key, because the key argument is not inspected.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        // Must be read before loadSettings, because after the reload it would hold the new value,
        // and the off-to-on transition could not be detected.
        val notificationChecked = AppSettings.isShowNotifications()
        AppSettings.loadSettings(casterApplication)

        // Only start if notifications changed to on.
        if (!notificationChecked && AppSettings.isShowNotifications()) {
            val app = casterApplication
            app.startSplitsCheck()
        }

        val navPref = preferenceScreen.findPreference<CheckBoxPreference>(getString(R.string.pref_show_nav_drawer))
        if (navPref != null) {
            // The nav-drawer checkbox is disabled while the show-nav-drawer setting is on.
            navPref.isEnabled = !AppSettings.isShowNavDrawer()
        }

        casterApplication.setBrowserComponentEnabled()
    }

    fun showMessageDialog(
        message: String, buttonClicked: String,
        listener: PremiumDialogs.ConfirmListener
    ) {
        val activity = activity
        if (activity != null) {
            // Nothing is shown while detached. When the premium dialog finishes, it calls
            // onFinished.
            PremiumDialogs.showPremiumRequired(
                activity!!, buttonClicked, listener,
                message
            ) { onFinished() }
        }
    }

    override fun onFinished() {}
    override fun onStatus(responseCode: Int, debugMessage: String) {
        // Reports a status code and message from the status listener as a generic error dialog.
        // The code is rendered as decimal text inside the purchase error string.
        DialogHelper.showErrorDialogAsync(
            activity,
            getString(R.string.generic_error_dialog_title),
            getString(R.string.purchase_error_message, responseCode.toString() + "", debugMessage),
            null
        )
    }
}
