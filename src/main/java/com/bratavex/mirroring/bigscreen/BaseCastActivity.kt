/*
 * Gives every screen of the app a common setup. Subclasses supply the layout and view ids, and
 * onCreate inflates the content, installs the toolbar, registers for purchase events, shows or
 * hides the banner and starts the consent picker. onResume and onPause hand the cast button, mini
 * controller and device listener to the CastController, so the casting UI follows the visible
 * screen. Purchases and trial starts run through onPremiumStatusChanged, which redoes the banner
 * and rebuilds the menu. The companion and nested classes hold one-shot LiveData observers for the
 * rating prompt, the dialog and Glide target that pin home-screen shortcuts, and ad callbacks that
 * only log.
 */
package com.bratavex.mirroring.bigscreen

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.bratavex.android.utils.widgets.CheckableImageButton
import com.bratavex.mirroring.util.connectsdkhelper.control.CastController
import com.bratavex.mirroring.util.connectsdkhelper.control.MediaListener
import com.bratavex.mirroring.util.connectsdkhelper.ui.MiniController
import com.connectsdk.core.MediaInfo
import com.connectsdk.device.ConnectableDevice
import com.connectsdk.service.DeviceService
import com.connectsdk.service.capability.MediaControl
import com.connectsdk.service.capability.MediaPlayer
import com.connectsdk.service.command.ServiceCommandError
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.util.Random
import unnamed.AdLoader
import unnamed.ExtraInfoMediaInfo
import unnamed.PhoneAudioHost
import unnamed.PrefsHelper
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextUtils
import android.util.Log
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdResponse
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.request.RequestOptions
import com.bratavex.android.utils.DialogHelper
import com.bratavex.android.utils.DebugFlags
import java.text.DateFormat
import java.util.Date
import unnamed.AnalyticsAndAdsInitializedListener
import unnamed.AppSettings
import unnamed.AppUtils
import unnamed.getLogTag
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

/**
 * Base of the app's screens: content view, toolbar, cast button and mini controller wired to the
 * cast controller, banner ads for non-premium users, and the purchase-status hooks.
 */
abstract class BaseCastActivity : AppCompatActivity() {

    /**
     * The cast throws ClassCastException if the application object is not a
     * WebVideoCasterApplication.
     */
    val app: WebVideoCasterApplication
        get() = application as WebVideoCasterApplication

    /**
     * Created on first access, which is the first onResume or a pairing request, not at
     * construction.
     */
    val mediaHelper: CastController by lazy { CastController.getInstance(app) }

    /**
     * Disposed in onDestroy. Anything added after that is disposed at once by CompositeDisposable.
     */
    val disposables = CompositeDisposable()

    /** Premium bought, or a trial still running. */
    val isPremiumUser: Boolean
        get() = WebVideoCasterApplication.isPremiumPurchased() || WebVideoCasterApplication.getTrialRemainingMillis(this) >= 0

    /**
     * These ids are looked up after setContentView. The toolbar and banner lookups tolerate a
     * missing view, while the cast button and mini controller are passed on as possibly null.
     */
    protected abstract fun getBannerLayoutId(): Int
    protected abstract fun getCastButtonId(): Int
    protected abstract fun getContentLayoutId(): Int
    protected abstract fun getMiniControllerId(): Int
    protected abstract fun getToolbarId(): Int
    /** True where the screen is opened on top of another and shows a back arrow. */
    protected abstract fun isYoutubeShowing(): Boolean

    /** Called when the user picked a device to play on. */
    protected open fun onPlayDeviceChosen() {
        // The subclass's simple class name is the event label, so the log shows which screen the
        // device was picked from.
        AppUtils.logEvent("device_chosen", javaClass.simpleName, null)
    }

    /**
     * Inflating with no parent means the root's layout_ attributes are not applied. setContentView
     * then sizes the view to fill the window.
     */
    open fun getContentView(): View = layoutInflater.inflate(getContentLayoutId(), null)

    /**
     * Registered with the application in onCreate and removed in onDestroy. Because it refers to
     * this activity, leaving it registered would keep the destroyed screen reachable from the
     * application.
     */
    private val purchaseListener = object : PhoneAudioHost.StatusListener {
        override fun onStatus(status: Int, message: String) {
            Log.w(this@BaseCastActivity.getLogTag(), "Purchase status $status: $message")
        }

        override fun onFinished() {
            // runOnUiThread puts handlePurchaseEvent on the UI thread, since it changes views and
            // the options menu.
            runOnUiThread { handlePurchaseEvent() }
        }
    }

    /**
     * Only pairing and connection are acted on here. All other callbacks are ignored at this
     * level.
     */
    private val deviceListener = object : MediaListener {
        // The pairing dialog uses this activity as its window context.
        override fun onPairingRequired(connectableDevice: ConnectableDevice, deviceService: DeviceService, pairingType: DeviceService.PairingType) = mediaHelper.showPairingDialog(this@BaseCastActivity, connectableDevice, pairingType)
        override fun onVolumeChanged() {}
        override fun onPlaybackStoppedByUser() {}
        override fun onDeviceDisconnected(connectableDevice: ConnectableDevice) {}
        override fun onSeekCompleted() {}
        override fun onDurationChanged(duration: Long) {}
        override fun onPlayStateChanged(playStateStatus: MediaControl.PlayStateStatus) {}
        override fun onPlaybackStarted(mi: MediaInfo) {}
        override fun onMediaInfoChanged(mi: MediaInfo) {}
        override fun onPlaybackFailed(mi: MediaInfo, position: Long, duration: Long, code: Int, socketKeyPayload: Any, mediaPlayer: MediaPlayer, attemptSequence: Int) {}
        override fun onPlaybackError(mi: MediaInfo, position: Long, duration: Long, code: Int, socketKeyPayload: Any, mediaPlayer: MediaPlayer, attemptSequence: Int) {}
        override fun onPositionChanged(position: Long) {}
        override fun onConnectionFailed(connectableDevice: ConnectableDevice, error: ServiceCommandError) {}
        // A successful connection counts as the user's device choice and triggers
        // onPlayDeviceChosen.
        override fun onDeviceConnected(connectableDevice: ConnectableDevice, connectCallback: CastController.ConnectCallback?) = onPlayDeviceChosen()
        override fun onSubtitleLoadFailed(connectableDevice: ConnectableDevice) {}
        override fun onFailedToAutoPlay(connectableDevice: ConnectableDevice) {}
        override fun onFailedToGoFullScreen(connectableDevice: ConnectableDevice) {}
    }

    // The subtitle menu opened here before playback gets the system file picker's answer
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is forwarded, and SubtitlesManager filters on requestCode. super runs first
        // so fragments also receive it.
        unnamed.SubtitlesManager.getInstance().onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The content must be set before any findViewById below, or the toolbar and banner lookups
        // find nothing.
        setContentView(getContentView())
        findViewById<Toolbar?>(getToolbarId())?.let { setSupportActionBar(it) }
        // setDisplayHomeAsUpEnabled only applies when a toolbar was installed as the support
        // action bar.
        if (isYoutubeShowing()) supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The listener is added before setupAds, so a purchase finishing during startup still
        // refreshes the banner.
        app.addStatusListener(purchaseListener)
        setupAds()
        // consent, then ads and analytics, as the playing and image screens ask for them
        app.showPicker(this, PrivacyConsentListener())
    }

    override fun onResume() {
        super.onResume()
        // The same views and listener are passed again in onPause, so the controller can detach
        // exactly what it attached here.
        mediaHelper.onResume(this, findViewById<CheckableImageButton?>(getCastButtonId()), deviceListener, findViewById<MiniController?>(getMiniControllerId()))
    }

    override fun onPause() {
        // The controller is detached before super.onPause, while the views are still in their
        // resumed state.
        mediaHelper.onPause(this, findViewById<CheckableImageButton?>(getCastButtonId()), deviceListener, findViewById<MiniController?>(getMiniControllerId()))
        super.onPause()
    }

    override fun onDestroy() {
        app.removeStatusListener(purchaseListener)
        // Disposing here ends every subscription added through addDisposable along with the
        // screen.
        disposables.dispose()
        super.onDestroy()
    }

    fun addDisposable(disposable: Disposable) {
        disposables.add(disposable)
    }

    /** Shows the banner in the screen's banner container, unless the user is premium. */
    fun setupAds() {
        // Screens without a banner container skip ads entirely.
        val banner = findViewById<android.view.ViewGroup?>(getBannerLayoutId()) ?: return
        // The container is emptied and hidden rather than left blank, so a banner loaded before a
        // purchase disappears once status changes.
        if (isPremiumUser) {
            banner.removeAllViews()
            banner.visibility = View.GONE
        } else {
            AdLoader.loadBannerInto(this, banner)
        }
    }

    /** The ad flow (interstitial, ad dialog) of the screen is over. */
    open fun onAdFlowFinished() {
        // The banner is redone after the ad flow so it reflects any status change made during it.
        setupAds()
    }

    /** A purchase went through. */
    open fun handlePurchaseEvent() {
        // Subclasses override this to add their own handling; they should keep calling super so
        // the banner and menu update.
        onPremiumStatusChanged()
    }

    open fun onPremiumStatusChanged() {
        setupAds()
        // Rebuilding the menu lets onCreateOptionsMenu show or hide items by premium status.
        invalidateOptionsMenu()
    }

    fun startTrial() {
        // The expiry is set first so that isPremiumUser, read in onPremiumStatusChanged, already
        // sees the running trial.
        WebVideoCasterApplication.setTrialExpiry()
        AppUtils.logEvent("trial", "start", null)
        onPremiumStatusChanged()
    }

    fun showTrialDialog() {
        WebVideoCasterApplication.showTrialDialog(this)
    }

    /** A video from a host on the ad block list is an ad. */
    fun isVideoAd(info: ExtraInfoMediaInfo): Boolean {
        // A URL without a host, such as a relative path, is never treated as an ad.
        val host = Uri.parse(info.url).host ?: return false
        return AdBlockList.isBlocked(host)
    }

    companion object {
        /**
         * One Random is shared by all screens so that successive draws in AutoRateObserver are
         * independent.
         */
        private val random = Random()

        @JvmStatic
        fun getRandom(): Random = random

        /** Asks for a rating once the count of sent videos is known; final marks the last request. */
        @JvmStatic
        fun observeVideoAdModeFrom(activity: BaseCastActivity, final: Boolean) {
            // The observer is bound to the activity's lifecycle and removes itself on the first
            // value, so each call shows at most one dialog.
            val count = activity.app.statusLiveData
            count.observe(activity, WelcomeMessageObserver(count, activity, final))
        }

        @JvmStatic
        fun showRateDialogFrom(activity: BaseCastActivity, final: Boolean, message: String?) {
            // The shown flag is written before the dialog appears, so dismissing it with Later
            // still counts as shown. The keys match those AutoRateObserver reads.
            PrefsHelper.putBoolean(activity, if (final) "webvideo.auto_rate_shown.final" else "webvideo.auto_rate_shown", true)
            MaterialDialog.Builder(activity)
                .title(R.string.rate_dialog_title)
                .content(message ?: activity.getString(R.string.rate_dialog_message))
                .positiveText(R.string.rate_dialog_rate)
                .negativeText(R.string.rate_dialog_later)
                .onPositive { dialog, _ ->
                    dialog.dismiss()
                    AppUtils.logEvent("auto_rate", "rate", if (final) "final" else "first")
                    // Opens the store page for this app's own package name.
                    DebugFlags.openUrl(activity, "market://details?id=" + activity.packageName)
                }
                .show()
        }

        @JvmStatic
        fun createShortcutIconFromActivity(activity: BaseCastActivity, icon: Bitmap, pageUrl: String, name: CharSequence) {
            // Converts the CharSequence name to a String and hands off to
            // createShortcutFromActivity.
            createShortcutFromActivity(activity, pageUrl, name.toString(), icon)
        }

        /** Pins a home-screen shortcut that opens the page in the browser. */
        @JvmStatic
        fun createShortcutFromActivity(activity: BaseCastActivity, pageUrl: String, name: String, icon: Bitmap) {
            // The explicit class makes the shortcut open the in-app browser with the page as its
            // data.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl)).setClass(activity, WebBrowser::class.java)
            // The page URL is the shortcut id, so pinning the same page twice reuses one id.
            val shortcut = ShortcutInfoCompat.Builder(activity, pageUrl)
                .setShortLabel(name)
                .setIcon(IconCompat.createWithBitmap(icon))
                .setIntent(intent)
                .build()
            // requestPinShortcut returns false when the launcher does not support pinning, and the
            // user gets a toast instead.
            if (!ShortcutManagerCompat.requestPinShortcut(activity, shortcut, null)) {
                Toast.makeText(activity, R.string.shortcut_not_supported, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Decides from a count whether to ask for a first or a final rating. The first prompt needs a
     * value above 2 and no earlier first prompt. The final one needs a value above 10, no earlier
     * final prompt and a random draw. For example, with the first prompt already shown and a value
     * of 11, nextInt(10) gives 0 to 9 and only 5 passes, so there is a 1 in 10 chance.
     */
    class AutoRateObserver(
        private val ad_mode: LiveData<Int>,
        private val prefs: SharedPreferences, private val activity: BaseCastActivity
    ) : Observer<Int> {

        override fun onChanged(rating: Int) {
            // Removing itself first makes this a one-shot observer, so later changes of the
            // LiveData do not prompt again.
            ad_mode.removeObserver(this);

            val autoRateShown = prefs.getBoolean("webvideo.auto_rate_shown", false);
            val autoRateShownFinal = prefs.getBoolean("webvideo.auto_rate_shown.final", false);

            if (!autoRateShown && rating > 2) {
                // This registers a WelcomeMessageObserver on the application's status LiveData,
                // which builds the dialog text once a count arrives.
                observeVideoAdModeFrom(activity, false);
                AppUtils.logEvent("auto_rate", "first", null)
            } else {
                // The final request is only shown on a random one in ten of the later counts
                val nextInt = getRandom().nextInt(10)

                if (!autoRateShownFinal && rating > 10 &&
                    nextInt == 5
                ) {
                    observeVideoAdModeFrom(activity, true);
                    AppUtils.logEvent("auto_rate", "final", null);
                    AppUtils.logEvent("auto_rate_rand", rating.toString(), null);
                }
            }
        }

    }

    class DismissClickListener : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    /**
     * Failures are logged with message and code, and a successful response is ignored.
     */
    class AdLoggingCallback : DTBAdCallback {

        override fun onFailure(p0: AdError) {
            Log.w(this.getLogTag(), "Error " + p0.message + " : " + p0.code)
        }

        override fun onSuccess(dtbAdResponse: DTBAdResponse) {}
    }

    /**
     * Passed to app.showPicker in onCreate. It forwards the consent answer to AppSettings and SDK
     * start-up to WebVideoCasterApplication.
     */
    class PrivacyConsentListener : AnalyticsAndAdsInitializedListener {
        override fun getPrivacyPolicyUrl(): String {
            return "http://www.mirrorplayer.example/privacypolicy"
        }

        override fun applyConsent(
            context: Context, hasConsent: Boolean,
            requiredPartners: Boolean
        ) {
            AppSettings.applyInjectSettings(context, hasConsent, requiredPartners)
        }

        override fun initializeAnalyticsAndAds(
            context: Context, oneAdUnitID: String,
            analyticsAndAdsInitializedListener: AnalyticsAndAdsInitializedListener, hasConsent: Boolean?
        ) {
            WebVideoCasterApplication.initSdks(
                context, oneAdUnitID, analyticsAndAdsInitializedListener,
                hasConsent
            )
        }

        /**
         * Nothing remains to do on this screen once the SDKs report ready.
         */
        override fun onAnalyticsAndAdsInitialized() {}
    }

    /**
     * Logs bid failures the same way as AdLoggingCallback and ignores successes.
     */
    class BidLoggingCallback : DTBAdCallback {

        override fun onFailure(p0: AdError) {
            Log.w(this.getLogTag(), "Error " + p0.message + " : " + p0.code)
        }

        override fun onSuccess(dtbAdResponse: DTBAdResponse) {}
    }

    /**
     * Runs when the name dialog from addToHomescreen is confirmed. An empty name does nothing, and
     * a null page URL only shows a toast. A given bitmap is pinned at once. Otherwise the favicon
     * is loaded with Glide and pinned from ShortcutIconTarget.
     */
    class ShortcutClickListener(
        private val input: EditText,
        private val pageUrl: String?, private val bitmap: Bitmap?, private val activity: BaseCastActivity
    ) :
        DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            // The dialog is closed first, so it closes even when making the shortcut fails.
            dialog.dismiss()
            try {
                // The live Editable is passed on, and ShortcutIconTarget reads it only when the
                // icon arrives.
                val text = input.getText()
                if (!TextUtils.isEmpty(text)) {
                    if (pageUrl != null) {

                        if (bitmap != null) {
                            createShortcutIconFromActivity(activity, bitmap, pageUrl, text)
                        } else {
                            // Google's favicon service is queried with the page's host as the
                            // domain parameter.
                            val baseUrl: String = "https://www.google.com/s2/favicons?domain=" + Uri.encode(Uri.parse(pageUrl).host ?: "")

                            var favIconUrl: String = baseUrl


                            // Pages on Google's own host get a fixed icon instead of the favicon
                            // service result.
                            if (pageUrl.contains("https://www.google.com")) {
                                favIconUrl =
                                    "https://www.google.com/images/branding/product/ico/googleg_lodp.ico"
                            }

                            // ARGB_8888 keeps the alpha channel, so transparent icon edges are not
                            // filled in.
                            val options = RequestOptions()
                                .format(DecodeFormat.PREFER_ARGB_8888)

                            // Loading is asynchronous. Load failures go to
                            // ShortcutIconTarget.onLoadFailed, not to the catch below.
                            Glide.with(activity)
                                .asBitmap()
                                .load(favIconUrl)
                                .apply(options)
                                .into(
                                    ShortcutIconTarget(
                                        activity,
                                        pageUrl, text
                                    )
                                )
                        }
                    } else {
                        Log.w(this.getLogTag(), "Showing unexpected error because page url is null")
                        Toast.makeText(
                            activity,
                            (activity.getString(com.sollano.adsforcast.R.string.ThemeOverlay_MaterialComponents_MaterialAlertDialog_Picker_Date_Header_Text_Day) + " - 1007"),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            } catch (e: Throwable) {
                // Catches errors raised synchronously here, such as URI parsing or starting the
                // Glide request, and shows a generic error dialog.
                Log.w(this.getLogTag(), "Error making shortcut ", e)
                DialogHelper.showErrorDialogFromResources(
                    activity,
                    R.string.obtaining_media,
                    R.string.obtaining
                );
            }
        }

        /**
         * Receives the favicon as a bitmap and pins the shortcut with it. When the load fails it
         * uses the bundled shortcut drawable instead.
         */
        class ShortcutIconTarget(
            private val activity: BaseCastActivity,
            private val pageUrl: String, private val input: Editable
        ) : SimpleTarget<Bitmap>() {

            override fun onLoadFailed(errorDrawable: Drawable?) {
                super.onLoadFailed(errorDrawable)

                // The bundled drawable guarantees the shortcut is still created when the favicon
                // cannot be fetched.
                val b = BitmapFactory.decodeResource(activity.getResources(), R.drawable.wvc_shortcut);
                createShortcutFromActivity(activity, pageUrl, input.toString(), b)
            }

            override fun onResourceReady(resource: Bitmap, oc: Transition<in Bitmap>?) {
                createShortcutIconFromActivity(activity, resource, pageUrl, input)
            }
        }

    }

    /**
     * Shows the rating dialog once, either with a personal message or with the default one. A
     * count of 6 or more fills the message with the count and the medium-format date of the first
     * app open. A count of 5 or less passes null, which showRateDialogFrom replaces with its
     * default text.
     */
    class WelcomeMessageObserver(
        private val ad_mode: LiveData<Int>,
        private val activity: BaseCastActivity,
        private val rateFlag: Boolean
    ) : Observer<Int> {

        override fun onChanged(welcomeCount: Int) {
            // Removing itself first means later changes of the count never open a second dialog.
            ad_mode.removeObserver(this);


            if (welcomeCount > 5) {
                val openTimeMillis = WebVideoCasterApplication.getFirstOpenTime()


                // The medium style is formatted in the device's locale.
                val dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)
                val message =
                    activity.getString(R.string.sent_videos_welcome_message, welcomeCount.toString(), dateFormat.format(
                        Date(openTimeMillis)
                    ));
                showRateDialogFrom(activity, rateFlag, message)
            } else {
                showRateDialogFrom(activity, rateFlag, null)
            }
        }
    }

    // Host members of the list screens (history, most visited, bookmarks).

    /** Opens the page in the app's browser. */
    fun openWebBrowser(url: String?) {
        // A null URL still starts the browser, with an intent that carries no data.
        startActivity(Intent(Intent.ACTION_VIEW, url?.let { Uri.parse(it) }).setClass(this, WebBrowser::class.java))
    }

    /** Lets the user edit the title and address, then saves the bookmark. */
    fun addBookmark(url: String?, title: String?) {
        // The dialog hands back the edited title and address, and the callback saves those rather
        // than the originals.
        com.bratavex.mirroring.bigscreen.bookmarks.BookmarkEditDialog.show(this, url, title) { t, u -> com.bratavex.mirroring.bigscreen.db.AppDatabase.addBookmark(t, u) }
    }

    /** Asks for the shortcut name, then pins a home-screen shortcut to the page. */
    fun addToHomescreen(title: String?, url: String?, icon: Bitmap?) {
        // The field starts with the page title, and its text becomes the shortcut's label.
        val input = EditText(this)
        input.setText(title)
        // The negative button has no listener, so it only closes the dialog.
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(R.string.add_to_homescreen_title)
            .setView(input)
            .setPositiveButton(com.connectsdk.R.string.ok_dialog_button, ShortcutClickListener(input, url, icon, this))
            .setNegativeButton(com.connectsdk.R.string.cancel_dialog_button, null)
            .show()
    }

    // Local media (LocalActivity's fragments) and the other list screens.
    /** Logs the error and tells the user the action failed, unless the screen is already closing. */
    fun showGenericError(throwable: Throwable) {
        // The throwable is logged before the finishing check, so errors raised while closing are
        // still recorded.
        AppUtils.logException(throwable)
        // A finishing activity gets no dialog, so nothing is attached to a window that is going
        // away.
        if (isFinishing) return
        MaterialDialog.Builder(this)
            .title(R.string.generic_error_dialog_title)
            .content(R.string.unable_to_display_an_error_occurred)
            .positiveText(android.R.string.ok)
            .show()
    }
}
