/*
 * Runs a full-screen activity that shows the image currently being cast and lets the user rotate,
 * zoom and step through images, with banner and interstitial ads around it. onCreate wires the
 * buttons and registers for GDPR and consent callbacks. Ad setup (startAdTimers) starts from one
 * of three triggers: the GDPR listener firing, the host's status listener finishing, or onResume
 * once GdprManager reports it is initialized. onResume and onPause switch the cast controller's
 * isReady flag, and every interstitial path checks that flag first. Cast events arrive through
 * MediaConsumer, which reloads the screen via updateData or finishes the activity when the device
 * disconnects or stops playing.
 */
package com.bratavex.mirroring.util.connectsdkhelper.ui

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxInterstitialAd
import com.bumptech.glide.Glide
import com.connectsdk.core.MediaInfo
import com.connectsdk.device.ConnectableDevice
import com.connectsdk.service.DeviceService
import com.connectsdk.service.capability.MediaControl
import com.connectsdk.service.capability.MediaPlayer
import com.connectsdk.service.command.ServiceCommandError
import com.bratavex.android.utils.BaseActivity
import com.bratavex.android.utils.DebugFlags
import com.bratavex.android.utils.DialogHelper
import com.bratavex.android.utils.widgets.CheckableImageButton
import com.bratavex.mirroring.util.connectsdkhelper.R
import com.bratavex.mirroring.util.connectsdkhelper.control.CastController
import com.bratavex.mirroring.util.connectsdkhelper.control.MediaHelperKtx
import com.bratavex.mirroring.util.connectsdkhelper.control.MediaListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference
import java.util.Random
import unnamed.ActivityBinding
import unnamed.AdLoader
import unnamed.AdsController
import unnamed.AnalyticsAndAdsInitializedListener
import unnamed.AppUtils
import unnamed.GdprManager
import unnamed.MirroringPrefs
import unnamed.PhoneAudioHost
import unnamed.PlaybackHelper
import com.bratavex.android.utils.StringUtils
import unnamed.UiUtils

class ImageController : BaseActivity(), PhoneAudioHost.StatusListener {

    init {
        val rand = Random()
    }

    private lateinit var binding: ActivityBinding

    /**
     * Lazily fetched CastController singleton for the host application; getController is just
     * another name for the same instance.
     */
    private val controller by lazy { CastController.getInstance(application as PhoneAudioHost) }
    private val appTitle by lazy { controller.host.getAppTitle() }
    /**
     * Lazily read interstitial ad unit id from the host; the interstitial paths only proceed when
     * it is non-null.
     */
    private val serviceName by lazy { appInterface.getInterstitialAdUnitId() }
    /**
     * Read once when the activity is constructed, so changes to the debug flag later do not affect
     * this instance's logging.
     */
    private val debugEnabled = DebugFlags.isDebugEnabled()
    /**
     * The media item last shown by updateData; onPlayStateChanged compares against it to decide
     * whether to refresh.
     */
    private var mediaInfo: MediaInfo? = null

    private var bannerAd: MaxAdView? = null
    private var interstitialAd: MaxInterstitialAd? = null

    private val appInterface get() = application as PhoneAudioHost
    private val getController get() = controller
    /**
     * A getter, so each check re-reads appInterface.isConnected instead of caching it.
     */
    private val isAdsEnabled get() = appInterface.isConnected
    private val mediaConsumer = MediaConsumer(this)
    /**
     * Fires when GdprManager finishes initializing, starts the ads, then removes itself so it
     * fires at most once per registration; onStop also removes it.
     */
    private val slideshowListener = object : GdprManager.OnInitializedListener {
        override fun onInitialized() {
            val controller = this@ImageController
            controller.startAdTimers()
            controller.unregisterSlideshowListener()
        }
    }

    /**
     * Host status callback; shows an async error dialog whose message is formatted from the code
     * and debug text.
     */
    override fun onStatus(code: Int, debugMessage: String) {
        val title = getString(R.string.U0)
        val message = getString(R.string.w1, "$code", debugMessage)
        DialogHelper.showErrorDialogAsync(this, title, message, null)
    }

    /**
     * Second entry point for starting ads; the buy dialog's dismiss listener in onCreate also
     * calls it.
     */
    override fun onFinished() {
        startAdTimers()
    }

    /**
     * Sets up the banner, creates the interstitial if needed, then waits 1000 ms on the main
     * handler before trying to show it.
     */
    private fun startAdTimers() {
        setupBannerAd()
        loadInterstitial()
        UiUtils.getMainHandler().postDelayed({
            tryShowInterstitial()
        }, 1000)
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        binding = ActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        if (DebugFlags.mStatusBarTint) {
            window.statusBarColor = Color.BLACK
        }
        // Toolbar setup is wrapped so a failure on some devices only logs and the screen still
        // opens without the custom up indicator.
        try {
            binding.toolbar.title = " "
            setSupportActionBar(binding.toolbar)
            val supportActionBar = supportActionBar
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            val drawable = AppCompatResources.getDrawable(this, R.drawable.g)
            drawable?.setColorFilter(ContextCompat.getColor(this, R.color.o), PorterDuff.Mode.SRC_ATOP)
            supportActionBar?.setHomeAsUpIndicator(drawable)
        } catch (th: Throwable) {
            Log.w(TAG, "Must be samsung device which fails with toolbar on playing screen. ", th)
        }
        // Each click runs on a main-thread coroutine. The rotate, zoom and previous/next branches
        // perform their action and then try an interstitial. The two dialog branches set result so
        // no interstitial is attempted over the dialog. The slideshow branch opens its dialog but
        // still leaves result false.
        val onClickListener = View.OnClickListener { view ->
            CoroutineScope(Dispatchers.Main).launch {
                // Set when the click opened a dialog; the interstitial check is skipped then
                var result = false
                when (view.id) {
                    R.id.v2 -> getController.rotateLeft()
                    R.id.w2 -> getController.rotateRight()
                    R.id.V4 -> getController.zoomIn()
                    R.id.W4 -> getController.zoomOut()
                    R.id.b2 -> MediaHelperKtx.getInstance().playPrevious()
                    R.id.A1 -> MediaHelperKtx.getInstance().playNext(false)
                    R.id.W0 -> {
                        appInterface.showAdRemovalDialog(this@ImageController, null)
                        result = true
                    }
                    R.id.r2 -> {
                        appInterface.showDialog(
                            this@ImageController, "image_buy_button", DialogInterface.OnDismissListener { _ ->
                                this@ImageController.onFinished()
                            }, false
                        )
                        result = true
                    }

                    R.id.N2 -> showSlideshowDelayDialog()
                    else -> {
                    }
                }
                if (!result) {
                    tryShowInterstitial()
                }
            }
        }
        // One listener serves all nine views; the when block above dispatches on view id.
        UiUtils.setClickListeners(onClickListener, binding.closeIcon, binding.saveIcon, binding.leftIcon, binding.rightIcon, binding.backIcon, binding.subtitleText, binding.menuIcon, binding.shareIcon, binding.actionButton)
        // This early attempt usually does nothing, because isReady is only set to true in
        // onResume, which runs after onCreate.
        tryShowInterstitial()
        GdprManager.addListener(slideshowListener)
        // The anonymous listener forwards each consent and initialization call to the host
        // application. The privacy policy URL is the host's label, and the completion callback is
        // ignored.
        appInterface.showPicker(this@ImageController, object : AnalyticsAndAdsInitializedListener {
            override fun getPrivacyPolicyUrl(): String {
                return this@ImageController.appInterface.label
            }

            override fun applyConsent(
                context: Context,
                enabled: Boolean,
                listener: Boolean
            ) {
                return this@ImageController.appInterface.showNotification(
                    context,
                    enabled,
                    listener
                )
            }

            override fun initializeAnalyticsAndAds(
                context: Context,
                oneAdUnitID: String,
                listener: AnalyticsAndAdsInitializedListener,
                flag: Boolean?
            ) {
                return this@ImageController.appInterface.showMessage(
                    context,
                    oneAdUnitID,
                    listener,
                    flag
                )
            }

            override fun onAnalyticsAndAdsInitialized() = Unit

        })
    }

    /**
     * Tears down both ad objects and clears the references so a later setup or load creates fresh
     * ones.
     */
    override fun onDestroy() {
        super.onDestroy()
        destroyBanner()
        interstitialAd?.destroy()
        interstitialAd = null
    }

    /**
     * Empties the container before destroying the banner, then hides the view that
     * setBannerVisibility looks up.
     */
    private fun destroyBanner() {
        binding.container.removeAllViews()
        bannerAd?.destroy()
        bannerAd = null
        setBannerVisibility(View.GONE)
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        return if (menuItem.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(menuItem)
        }
    }

    /**
     * Hands the play button and MediaConsumer to the controller's pause handling. Clearing isReady
     * stops loadInterstitial and tryShowInterstitial until the next resume. The status listener is
     * removed here to pair with its addition in onResume.
     */
    override fun onPause() {
        val getController = getController

        val playImageView = findViewById<CheckableImageButton>(R.id.b0)
        getController.onPause(this, playImageView, mediaConsumer, null)
        getController.isReady = false
        appInterface.removeStatusListener(this)
        super.onPause()
    }

    override fun onResume() {
        // isReady is set before startAdTimers so that the loadInterstitial call inside it passes
        // its isReady check. updateData then refreshes the screen in case the cast item changed
        // while paused.
        super.onResume()
        appInterface.addStatusListener(this)
        getController.onResume(this, findViewById<CheckableImageButton>(R.id.b0), mediaConsumer, null)
        getController.isReady = true
        if (GdprManager.mopubInitialized) {
            startAdTimers()
        }
        CoroutineScope(Dispatchers.Main).launch {
            updateData()
        }
    }

    override fun onStop() {
        super.onStop()
        unregisterSlideshowListener()
    }

    protected fun unregisterSlideshowListener() {
        GdprManager.removeListener(slideshowListener)
    }

    /**
     * Must run on the UI thread. It creates the interstitial only once, while ads are enabled and
     * the controller is ready. Any exception is logged and recorded instead of propagating into
     * the caller, such as the delayed handler in startAdTimers.
     */
    private fun loadInterstitial() {
        UiUtils.assertUiThread()
        if (isAdsEnabled && serviceName != null) {
            try {
                if (this.getController.isReady && isAdsEnabled && interstitialAd == null) {
                    interstitialAd = MaxInterstitialAd(
                        AdsController.getInterstitialAdUnitId(),
                        this
                    )
                    interstitialAd?.setListener(InterstitialListener(this))
                    reloadInterstitial()
                }
            } catch (th: Throwable) {
                Log.w(TAG, "Odd exception starting timer.", th)
                appInterface.recordException(th)
            }
        }
    }

    /**
     * Loading is skipped unless DebugFlags reports this activity as in the foreground; AdLoader
     * makes the final decision on whether a load is allowed.
     */
    private fun reloadInterstitial() {
        if (DebugFlags.isForeground(this)) {
            interstitialAd?.let { AdLoader.loadInterstitialIfAllowed(it) }
        }
    }

    /**
     * Computes a due time "at" from the host's timestamp and position values, then compares it
     * with the wall clock. If the time has passed, it shows a ready ad or reloads one that is not
     * ready. Within the last minute before that time, it reloads an ad that is not ready so it can
     * be ready when due.
     */
    fun tryShowInterstitial() {
        if (isAdsEnabled && serviceName != null && getController.isReady) {
            if (debugEnabled) {
                Log.i(TAG, "Call to trigger interstitial")
            }
            var adToShow: MaxInterstitialAd? = interstitialAd
            // With no ad yet, this call only starts creating one; adToShow stays null so nothing
            // is shown until a later call.
            if (adToShow == null) {
                if (debugEnabled) {
                    Log.w(TAG, "Interstitial ad is null when triggered")
                }
                AppUtils.logException(Exception("Interstitial is null when triggering, odd!"))
                loadInterstitial()
                adToShow = null
            }
            adToShow?.let {
                val lastShowTime = appInterface.getTimestamp()
                val currentTime = appInterface.playbackPosition
                val premium = appInterface.isPremium()
                // Example: lastShowTime 10000, currentTime 4000, bufferedPosition 3000, duration
                // 20000, not premium. isAdNew is true, the buffer value is 7000 and the duration
                // value is 30000, so at takes the larger, 30000. If premium, at would be 10000 +
                // 300000 = 310000.
                val isAdNew = currentTime < lastShowTime
                val at = if (premium && isAdNew) {
                    lastShowTime + (5 * 60 * 1000)
                } else {
                    val futureTimeBasedOnBuffer = currentTime + appInterface.bufferedPosition
                    if (isAdNew) {
                        val futureTimeBasedOnDuration = lastShowTime + appInterface.duration
                        if (futureTimeBasedOnDuration >= futureTimeBasedOnBuffer) {
                            futureTimeBasedOnDuration
                        } else {
                            futureTimeBasedOnBuffer
                        }
                    } else {
                        futureTimeBasedOnBuffer
                    }
                }
                val now = System.currentTimeMillis()
                if (at <= now) {
                    if (adToShow.isReady) {
                        adToShow.showAd()
                    } else {
                        if (debugEnabled) {
                            Log.w(TAG, "Interstitial wasn't ready, reloading")
                        }
                        reloadInterstitial()
                    }
                } else if (at - (60 * 1000) <= now) {
                    if (!adToShow.isReady) {
                        if (debugEnabled) {
                            Log.i(TAG, "Interstitial wasn't ready a minute before showing it, loading again.")
                        }
                        reloadInterstitial()
                    }
                }
            }
        }
    }

    /**
     * Reads the saved timeout (default 5) and enabled flag (default false), then checks the radio
     * whose tag equals the timeout. The radio tagged "-1" means slideshow off.
     */
    private fun showSlideshowDelayDialog() {
        MirroringPrefs.getPrefs(this).apply {
            val timeout = getInt(PREF_SLIDE_TIMEOUT, 5)
            val isEnabled = getBoolean(PREF_SLIDE_ENABLED, false)
            val layout = layoutInflater.inflate(R.layout.z, null)
            val radios = layout.findViewById<RadioGroup>(R.id.O2)
            var radio0: RadioButton? = null
            for (index in 0 until radios.childCount) {
                val radio = radios.getChildAt(index) as RadioButton
                if (radio.tag == "-1") {
                    radio0 = radio
                }
                if (radio.tag == "$timeout") {
                    radio.isChecked = true
                }
            }
            CoroutineScope(Dispatchers.Main).launch {
                // The "-1" radio is hidden when awaitConnection returns true. Otherwise, when the
                // slideshow is disabled, it is shown and checked, overriding the timeout match
                // above.
                if (getController.host.awaitConnection()) {
                    radio0?.visibility = View.GONE
                } else if (!isEnabled) {
                    radio0?.visibility = View.VISIBLE
                    radio0?.isChecked = true
                }
                // The listener is attached only after the programmatic checks above, so those
                // checks do not write preferences. Only the user's choices are saved.
                radios.setOnCheckedChangeListener { group2, checkedId ->
                    updateSlideshowOption(radios, this@ImageController, group2, checkedId)
                }
                val colorAccent = R.color.q
                val dialog = MaterialDialog.Builder(this@ImageController)
                    .customView(layout, true)
                    .title(R.string.O1)
                    .negativeText(R.string.k0)
                    .onNegative { dialog, _ ->
                        dialog.dismiss()
                    }
                    .backgroundColorRes(R.color.c)
                    .negativeColorRes(colorAccent)
                    .widgetColorRes(colorAccent)
                    .dismissListener {
                    }
                    .build()
                DialogHelper.tryShowDialog(dialog, this@ImageController)
            }
        }
    }

    /**
     * Finds the child whose id matches checkedId and parses its tag. A negative tag, such as "-1",
     * saves enabled = false and leaves the timeout unchanged. Tag "10" saves enabled = true and
     * timeout 10. A non-numeric tag makes parseInt throw NumberFormatException, and an unmatched
     * id saves nothing.
     */
    private fun updateSlideshowOption(
        radios2: RadioGroup,
        context: Context,
        radio2: RadioGroup,
        checkedId: Int
    ) {
        val childCount = radios2.childCount
        if (childCount > 0) {
            var i = 0
            while (true) {
                val i2 = i + 1
                val radio = radios2.getChildAt(i) as RadioButton
                if (radio.id == checkedId) {
                    val it = Integer.parseInt(radio.tag.toString())
                    if (it < 0) {
                        MirroringPrefs.savePrefBoolean(context, getSlideEnabledKey(), false)
                    } else {
                        MirroringPrefs.savePrefBoolean(context, getSlideEnabledKey(), true)
                        MirroringPrefs.savePrefInt(context, getSlideTimeoutKey(), it)
                    }
                    return
                } else if (i2 >= childCount) {
                    return
                } else {
                    i = i2
                }
            }
        }
    }

    /**
     * Receives cast media events for this screen. It holds the activity weakly; once the activity
     * is collected, get() returns null and the callbacks that use it do nothing.
     */
    private class MediaConsumer(
        imageController: ImageController
    ) : MediaListener {
        private val controller: WeakReference<ImageController> = WeakReference(imageController)

        override fun onVolumeChanged() {
        }

        override fun onPlaybackFailed(mediaInfo: MediaInfo, position: Long, duration: Long, code: Int, socketKeyPayload: Any, mediaPlayer: MediaPlayer, attemptSequence: Int) {
        }

        override fun onPlaybackError(mediaInfo: MediaInfo, position: Long, duration: Long, code: Int, socketKeyPayload: Any, mediaPlayer: MediaPlayer, attemptSequence: Int) {
        }

        override fun onPositionChanged(position: Long?) {
            // The !! throws NullPointerException if the controller reports a null position.
            onPlaybackPosition(position!!)
        }

        fun onPlaybackPosition(position: Long) {
        }

        override fun onDurationChanged(j: Long) {}

        /**
         * Losing the device closes the image screen.
         */
        override fun onDeviceDisconnected(connectableDevice: ConnectableDevice) {
            val imageController = controller.get()
            imageController?.finish()
        }

        override fun onConnectionFailed(connectableDevice: ConnectableDevice, serviceCommandError: ServiceCommandError) {
        }

        override fun onSeekCompleted() {
        }

        override fun onSubtitleLoadFailed(connectableDevice: ConnectableDevice) {
        }

        override fun onFailedToAutoPlay(connectableDevice: ConnectableDevice) {
        }

        override fun onFailedToGoFullScreen(connectableDevice: ConnectableDevice) {
        }

        override fun onPlaybackStoppedByUser() {
        }

        override fun onPlaybackStarted(mediaInfo: MediaInfo) {
        }

        /**
         * On the main thread, a state that the controller does not count as playing closes the
         * screen. While still playing, the screen is refreshed only when the controller's current
         * item differs (by equals) from the stored one.
         */
        override fun onPlayStateChanged(playStateStatus: MediaControl.PlayStateStatus) {
            CoroutineScope(Dispatchers.Main).launch {
                val imageController = controller.get()
                if (imageController != null) {
                    if (!imageController.getController.isPlayingStatus(playStateStatus)) {
                        imageController.finish()
                    } else {
                        val newMediaInfo = imageController.getController.getCurrentMediaInfo()
                        if (imageController.mediaInfo != newMediaInfo) {
                            imageController.updateData()
                        }
                    }
                }
            }
        }

        override fun onMediaInfoChanged(mediaInfo: MediaInfo) {
        }

        override fun onDeviceConnected(connectableDevice: ConnectableDevice, connectCallback: CastController.ConnectCallback) {
        }

        override fun onPairingRequired(connectableDevice: ConnectableDevice, deviceService: DeviceService, pairingType: DeviceService.PairingType) {
        }

    }

    private fun setBannerVisibility(visibility: Int) {
        findViewById<View>(R.id.b).visibility = visibility
    }

    /**
     * Suspends while building the thumbnail URL. If the controller is no longer connected, the
     * screen closes. If the current item is not an image, the controller is asked to resume from
     * this activity before it finishes. A null media item skips the thumbnail and title but still
     * updates the button visibility.
     */
    private suspend fun updateData() {
        val controller = getController
        if (!controller.isConnected()) {
            finish()
            return
        }
        mediaInfo = controller.getCurrentMediaInfo()
        mediaInfo?.let {
            if (it.type != MediaInfo.MediaType.IMAGE) {
                controller.resumeFromActivity(this)
                this.finish()
                return
            }
            val url = it.url
            // Glide is only started for a non-blank URL while PlaybackHelper reports the context
            // as alive.
            if (url != null && !StringUtils.isBlank(url) && PlaybackHelper.isContextAlive(this)) {
                val request = Glide.with(this).asBitmap()
                val createThumbnailUrl = PlaybackHelper.createThumbnailUrlSuspend(url, false)
                request.load(createThumbnailUrl).into(binding.icon)
            }
            binding.titleText.text = it.title
        }
        // The zoom icons follow canZoomImage. The previous (shareIcon) and next (menuIcon) icons
        // show only when such an item exists.
        UiUtils.setVisibleAll(controller.canZoomImage(), binding.rightIcon, binding.leftIcon)
        UiUtils.setVisibleAll(MediaHelperKtx.getInstance().getHasPreviousItem() == true, binding.shareIcon)
        UiUtils.setVisibleAll(MediaHelperKtx.getInstance().getHasNextItem() == true, binding.menuIcon)
    }

    /**
     * An existing banner is only refreshed. Otherwise any old one is cleared and a new banner is
     * created at the preferred height, inserted as the container's first child, shown and loaded.
     * When ads are disabled, the banner is removed.
     */
    private fun setupBannerAd() {
        if (isAdsEnabled) {
            bannerAd?.let {
                refreshBannerAd()
            } ?: run {
                destroyBanner()
                MaxAdView(
                    AdsController.getBannerAdUnitId(),
                    MaxAdFormat.BANNER,
                    this
                ) .apply {
                    bannerAd = this
                    setListener(BannnerListener(this@ImageController))
                    val preferredHeight = resources.getDimensionPixelSize(R.dimen.a)
                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        preferredHeight
                    )
                    setBackgroundColor(ContextCompat.getColor(this@ImageController, R.color.a))
                    binding.container.addView(this, 0)
                    binding.container.visibility = View.VISIBLE
                    this@ImageController.refreshBannerAd()
                }
            }
        } else {
            destroyBanner()
        }
    }

    /**
     * Turns on the SDK's auto-refresh, then requests a load through AdLoader, which decides if one
     * is allowed.
     */
    private fun refreshBannerAd() {
        bannerAd?.startAutoRefresh()
        bannerAd?.let { AdLoader.loadBannerIfAllowed(it) }
    }

    /**
     * Logs every banner event. Load, display and click also notify BaseActivity of ad interaction,
     * and a loaded ad is passed to AdLoader.onPostBidAd while the activity is still alive.
     */
    class BannnerListener(activity: ImageController) : MaxAdViewAdListener {
        private val manager: WeakReference<ImageController> = WeakReference(activity)

        override fun onAdExpanded(ad: MaxAd?) {
            AppUtils.logMessage("onAdExpanded $this : ${ad?.networkName} : ${ad?.placement} : ${ad?.networkPlacement}")
            Log.i(TAG, "Ad expanded")
        }

        override fun onAdCollapsed(ad: MaxAd?) {
            AppUtils.logMessage("onAdCollapsed $this : ${ad?.networkName} : ${ad?.placement} : ${ad?.networkPlacement}")
            Log.i(TAG, "Ad collapsed")
        }

        override fun onAdLoaded(ad: MaxAd?) {
            AppUtils.logMessage("onAdLoaded $this : ${ad?.networkName} : ${ad?.placement} : ${ad?.networkPlacement}")
            Log.i(TAG, "Ad loaded")
            BaseActivity.notifyAdInteraction()
            val controller = manager.get()
            if (controller != null && ad != null) {
                AdLoader.onPostBidAd(controller, ad)
            }
        }

        override fun onAdDisplayed(ad: MaxAd?) {
            AppUtils.logMessage("onAdDisplayed $this : ${ad?.networkName} : ${ad?.placement} : ${ad?.networkPlacement}")
            Log.i(TAG, "Ad displayed")
            BaseActivity.notifyAdInteraction()
        }

        override fun onAdHidden(ad: MaxAd?) {
            AppUtils.logMessage("onAdHidden $this : ${ad?.networkName} : ${ad?.placement} : ${ad?.networkPlacement}")
            Log.i(TAG, "Ad hidden")
        }

        override fun onAdClicked(ad: MaxAd?) {
            AppUtils.logMessage("onAdClicked $this : ${ad?.networkName} : ${ad?.placement} : ${ad?.networkPlacement}")
            Log.i(TAG, "Ad clicked")
            setInterstitialShown(true)
            BaseActivity.notifyAdInteraction()
        }

        override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
            AppUtils.logMessage("onAdLoadFailed $this")
            Log.i(TAG, "Ad failed $error")
        }

        override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
            AppUtils.logMessage("onAdDisplayFailed $this : ${ad?.networkName} : ${ad?.placement} : ${ad?.networkPlacement}")
            Log.i(TAG, "Ad display failed $error")
        }

    }

    /**
     * Interstitial callbacks mostly log. Display hands the ad to AdLoader.onPostBidAd, and both
     * display and hide pass the current wall-clock time to the host's seekTo.
     */
    open class InterstitialListener(activity: ImageController) : MaxAdListener {
        private val manager: WeakReference<ImageController> = WeakReference(activity)

        /**
         * Only reports readiness in debug builds; it does not show the ad, because showing is left
         * to tryShowInterstitial.
         */
        override fun onAdLoaded(ad: MaxAd?) {
            AppUtils.logMessage("onAdLoaded $this : ${ad?.networkName} : ${ad?.placement} : ${ad?.networkPlacement}")
            val controller = manager.get()
            if (controller != null) {
                val interstitial = controller.interstitialAd
                if (interstitial != null && interstitial.isReady) {
                    if (controller.debugEnabled) {
                        Log.i(TAG, "Interstitial ready")
                    }
                } else if (controller.debugEnabled) {
                    Log.i(TAG, "Interstitial not ready")
                }
            }
        }

        override fun onAdDisplayed(ad: MaxAd?) {
            AppUtils.logMessage("onAdDisplayed $this : ${ad?.networkName} : ${ad?.placement} : ${ad?.networkPlacement}")
            val controller = manager.get()
            if (controller != null && ad != null) {
                AdLoader.onPostBidAd(controller, ad)
            }
            (AppUtils.appUtilsApplication as PhoneAudioHost).seekTo(System.currentTimeMillis())
            BaseActivity.notifyAdInteraction()
        }

        override fun onAdHidden(ad: MaxAd?) {
            AppUtils.logMessage("onAdHidden $this : ${ad?.networkName} : ${ad?.placement} : ${ad?.networkPlacement}")
            setInterstitialShown(false)
            (AppUtils.appUtilsApplication as PhoneAudioHost).seekTo(System.currentTimeMillis())
        }

        override fun onAdClicked(ad: MaxAd?) {
            AppUtils.logMessage("onAdClicked $this : ${ad?.networkName} : ${ad?.placement} : ${ad?.networkPlacement}")
            Log.i(TAG, "Ad clicked $ad")
            setInterstitialShown(true)
            BaseActivity.notifyAdInteraction()
        }

        override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
            AppUtils.logMessage("onAdLoadFailed $this")
            Log.w(TAG, "failed $error")
        }

        override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
            AppUtils.logMessage("onAdDisplayFailed $this : ${ad?.networkName} : ${ad?.placement} : ${ad?.networkPlacement}")
        }

    }

    /**
     * The preference keys are exposed through getters so other code reads and writes the same
     * slideshow settings.
     */
    companion object {

        private val TAG = ImageController::class.java.simpleName
        private val PREF_SLIDE_ENABLED = "pref.slide.enabled"
        private val PREF_SLIDE_TIMEOUT = "pref.slide.timeout"
        fun getSlideEnabledKey(): String {
            return PREF_SLIDE_ENABLED
        }
        fun getSlideTimeoutKey(): String {
            return PREF_SLIDE_TIMEOUT
        }
        fun setInterstitialShown(shown: Boolean) {}
    }

}
