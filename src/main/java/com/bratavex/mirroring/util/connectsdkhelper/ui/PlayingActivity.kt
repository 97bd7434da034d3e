package com.bratavex.mirroring.util.connectsdkhelper.ui

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.annotation.TargetApi
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.widget.ImageViewCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdSize
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxInterstitialAd
import com.connectsdk.core.MediaInfo
import com.connectsdk.core.TrackInfo
import com.connectsdk.device.ConnectableDevice
import com.connectsdk.service.DeviceService
import com.connectsdk.service.capability.MediaControl
import com.connectsdk.service.capability.MediaPlayer
import com.connectsdk.service.command.ServiceCommandError
import com.getkeepsafe.taptargetview.TapTargetView
import com.bratavex.android.utils.BaseActivity
import com.bratavex.android.utils.DebugFlags
import com.bratavex.android.utils.DialogHelper
import com.bratavex.android.utils.StreamIssue
import com.bratavex.mirroring.util.connectsdkhelper.R
import com.bratavex.mirroring.util.connectsdkhelper.control.CastController
import com.bratavex.mirroring.util.connectsdkhelper.control.CastFeatures
import com.bratavex.mirroring.util.connectsdkhelper.control.MediaListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import me.relex.circleindicator.CircleIndicator
import unnamed.ActivityTracker
import unnamed.AdLoader
import unnamed.AdsController
import unnamed.AnalyticsAndAdsInitializedListener
import unnamed.AppUtils
import unnamed.AppContext
import unnamed.PhoneAudioHost
import io.reactivex.subjects.BehaviorSubject
import unnamed.BugReportDialog
import unnamed.ControlPanelBinding
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.CompositeDisposable
import unnamed.DozeWarningDialog
import io.reactivex.Notification
import io.reactivex.Emitter
import unnamed.GdprManager
import unnamed.MirroringPrefs
import unnamed.NullableChecks
import io.reactivex.Observable
import unnamed.RetryPolicy
import io.reactivex.android.schedulers.AndroidSchedulers
import unnamed.SessionUtils
import unnamed.SubtitlesManager
import io.reactivex.schedulers.Timed
import unnamed.UiUtils
import java.lang.ref.WeakReference
import java.util.Random
import java.util.concurrent.TimeUnit

/**
 * Activity which displays the information about playing content to the user.
 */
class PlayingActivity : BaseActivity(), PhoneAudioHost.StatusListener, View.OnClickListener {

    /**
     * Created at most once by setupInterstitial and released in onDestroy; null means no
     * interstitial exists yet or it has been destroyed.
     */
    private var interstitialAd: MaxInterstitialAd? = null
    /**
     * Toggled by tapping durationText. When false, and the position is known, the duration label
     * shows the remaining time instead of the total.
     */
    internal var showTotalDuration = true
    internal lateinit var binding: ControlPanelBinding
    /**
     * The one-second position timer. It is also added to disposables, so clearing that set in
     * onPause disposes it, and isPositionTimerActive then reports false.
     */
    private var positionSubscription: Disposable? = null
    /**
     * The play-state backoff started by onPositionTick. While it is live and not disposed, later
     * ticks do not start a second one.
     */
    private var backoffSubscription: Disposable? = null

    /**
     * Everything added here lives only from one resume to the next pause, because onPause clears
     * the whole set.
     */
    val disposables = CompositeDisposable()
    private val stopDisposables = CompositeDisposable()
    private var circleIndicator: CircleIndicator? = null
    private var adapter: BannerAdapter? = null
    /**
     * Each failure dialog is kept so that a repeat of the same failure first dismisses the old
     * dialog, leaving at most one of each kind tracked.
     */
    private var autoPlayErrorDialog: Dialog? = null
    private var subtitleErrorDialog: Dialog? = null
    private var fullScreenErrorDialog: Dialog? = null
    /**
     * A BehaviorSubject replays its latest press to any new subscriber, which is why
     * observeSeekCounters skips one item when a value is already held.
     */
    val forwardSignal: BehaviorSubject<Boolean> = BehaviorSubject.create()
    val backwardSignal: BehaviorSubject<Boolean> = BehaviorSubject.create()
    /**
     * CastController is resolved from the application on first use of mediaHelper and then cached.
     */
    private val mediaHelperLazy: Lazy<CastController> = lazy { CastController.getInstance(application as AppContext) }
    /**
     * Counts the presses in the current seek burst. The tick handlers increment it for the toast,
     * and the result handlers reset it when the burst closes.
     */
    private var forwardCount = 0
    private var backwardCount = 0
    /**
     * The toast currently on screen, kept so showToast can cancel it before showing a replacement.
     */
    private var toast: Toast? = null

    private var dozeAnimator: ValueAnimator? = null
    private var dozeTintListener: DozeTintListener? = null
    private var bannerAdView: MaxAdView? = null
    private var seekListener: ProgressSeekListener? = null
    /**
     * Weak reference to the slider of an open volume dialog. It is set by showVolumeDialog,
     * cleared on dismiss, and read by onVolumeChanged to refresh the slider.
     */
    private var volumeBarRef: WeakReference<SeekBar>? = null

    /**
     * Applies each animated ARGB value as the tint of binding.dozeWarning's drawable.
     * startDozeAnimation attaches one instance per animator, and removeDozeListener detaches it
     * again.
     */
    private inner class DozeTintListener(dozeWarning: AppCompatImageView) : ValueAnimator.AnimatorUpdateListener {
        private val activityRef = WeakReference<AppCompatImageView>(binding.dozeWarning)

        override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
            val v = activityRef.get()
            if (binding.dozeWarning != null) {
                DrawableCompat.setTint(binding.dozeWarning.drawable, valueAnimator.animatedValue as Int)
            }
        }
    }

    /**
     * Set true in onResume and false at the end of every updateDurationAndPosition, so the
     * position probe is only considered on the first update after each resume.
     */
    private var resumed2 = true
    /**
     * Makes the first showNextBanner call, and the first call after the banner list is rebuilt,
     * jump to a random page; later calls step to the next page instead.
     */
    private var randomBannerPending = true

    /**
     * Registered in onResume for the purchases-updated action and unregistered in onPause. On a
     * broadcast it lets appInterface refresh purchases, then calls onFinished, which runs startAds
     * again.
     */
    private val playbackReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {

            this@PlayingActivity.appInterface.onPurchasesUpdated()

            this@PlayingActivity.onFinished()

        }
    }

    /**
     * Holds the activity only weakly, so registering it with the controller does not keep a
     * finished activity alive.
     */
    private val mediaEventConsumer = MyMediaEventConsumer(this)
    /**
     * These lazies are computed on first access and cached for the activity's lifetime, so the
     * device name and id reflect whichever device is connected at that moment.
     */
    private val deviceNameLazy: Lazy<String> = lazy { this@PlayingActivity.mediaHelper.getConnectedDevice().getFriendlyName() }

    private val deviceIdLazy: Lazy<String> = lazy { this@PlayingActivity.mediaHelper.getConnectedDevice().getId() }

    private val adUnitIdLazy: Lazy<String?> = lazy { this@PlayingActivity.appInterface.getInterstitialAdUnitId() }

    /**
     * Fixed-id banners kept as fields so showNextBanner can select these exact instances: 1004
     * while buffering and 1005 while the doze warning is visible.
     */
    private val adCloseBanner = Banner(
        1004, R.string.buffering_title, R.string.learn_more, R.string.buffering_message,
        R.drawable.ic_buffering
    ) { v -> onBufferingClick(v) }
    private val batteryBanner = Banner(
        1005, R.string.battery_title, R.string.learn_more, R.string.battery_message,
        R.drawable.ic_battery
    ) { v -> onBatteryBannerClick(v) }

    /**
     * Runs once GdprManager reports initialization: it starts the ads, then unregisters itself so
     * the same registration does not start them again.
     */
    private val adsInitializedListener = object : GdprManager.OnInitializedListener {
        override fun onInitialized() {
            startAds()
            unregisterAdsListener()
        }
    }

    /**
     * Delay in milliseconds before retrying an ad bid request when AdLoader.isAmazonReady()
     * returns null. Banner and interstitial retries share it and each retry doubles it (1000,
     * 2000, 4000); nothing here resets it.
     */
    var retryDelay: Long = 1000

    val mediaHelper: CastController
        get() = mediaHelperLazy.value

    private val appInterface: AppContext
        get() = application as AppContext

    private val interstitialAdUnitId: String?
        get() = adUnitIdLazy.value

    /**
     * Returns appInterface.isShowAdsEnabled(). Every ad path and the ad-related banners are gated
     * on it.
     */
    private val isTabletDevice: Boolean
        get() = appInterface.isShowAdsEnabled()

    /**
     * Picks the variant of the ad-close dialog; SMALL is passed to showDialog as true.
     */
    private enum class Size {
        LARGE,
        SMALL
    }

    /**
     * Disposing and nulling the field lets the next non-playing tick in onPositionTick start a
     * fresh state backoff.
     */
    private fun cancelBackoffSubscription() {
        backoffSubscription?.dispose()
        backoffSubscription = null
    }

    /**
     * Routes to a plain finish, so no shared-element exit transition is played.
     */
    override fun supportFinishAfterTransition() {
        finish()
    }

    override fun finish() {
        super.finish()
    }

    // Seek presses are collected until there is a 500 ms pause, then applied in one step
    private fun observeSeekCounters() {

        // Without the skip, a press left in the subject from before a pause would be replayed on
        // resume and counted again. Each debounce emission closes a buffer: for example, three
        // presses each under 500 ms apart produce one list of size 3, which becomes
        // skipForward(3).
        val forwardPresses = forwardSignal.skip(if (forwardSignal.hasValue()) 1L else 0L)
        val backwardPresses = backwardSignal.skip(if (backwardSignal.hasValue()) 1L else 0L)
        disposables.add(forwardPresses.doOnEach { this.onForwardTick(it) }.buffer(forwardPresses.debounce(500, TimeUnit.MILLISECONDS)).observeOn(AndroidSchedulers.mainThread()).subscribe { this.onForwardResult(it) })
        disposables.add(backwardPresses.doOnEach { this.onBackwardTick(it) }.buffer(backwardPresses.debounce(500, TimeUnit.MILLISECONDS)).observeOn(AndroidSchedulers.mainThread()).subscribe { this.onBackwardResult(it) })

    }

    /**
     * Builds the running toast text from forwardCount × getHostPort() × 1000 ms. For example, the
     * third press with a value of 10 shows "+" followed by formatOffset(30000).
     */
    private fun onForwardTick(emission: Notification<Boolean>) {
        forwardCount++
        val interval = mediaHelper.getHostPort()
        showToast("+" + SessionUtils.formatOffset(forwardCount * interval * 1000))
    }

    /**
     * The buffered list holds one item per press, so its size is the number of steps to skip.
     * Dropping the toast reference (without cancelling it) makes the next burst start a fresh
     * toast.
     */
    private fun onForwardResult(listOfEmissions: List<*>) {
        forwardCount = 0
        mediaHelper.getSubtitleHelper().skipForward(listOfEmissions.size)
        toast = null
    }

    /**
     * Mirrors onForwardTick but multiplies by getHostIndex() and prefixes "-".
     */
    private fun onBackwardTick(emission: Notification<Boolean>) {
        backwardCount++
        val interval = mediaHelper.getHostIndex()
        showToast("-" + SessionUtils.formatOffset(backwardCount * interval * 1000))
    }

    /**
     * Mirrors onForwardResult, calling skipBackward with the number of buffered presses.
     */
    private fun onBackwardResult(listOfEmissions: List<*>) {
        backwardCount = 0
        mediaHelper.getSubtitleHelper().skipBackward(listOfEmissions.size)
        toast = null
    }

    private fun isPositionTimerActive(): Boolean {
        val subscription = positionSubscription
        return subscription != null && !subscription.isDisposed()
    }

    /**
     * Scales getVolume() by 100 and truncates, so 0.357 puts the slider at 35, on the same 0–100
     * scale the slider later sends to setVolumeLevel.
     */
    private fun syncVolumeBar(bar: SeekBar) {
        bar.progress = (mediaHelper.getVolume() * 100).toInt()
    }

    /**
     * Receives the true emitted by waitForPosition and refreshes the labels on the main dispatcher
     * before touching views.
     */
    private fun onBackoffPositionReady(b1: Boolean) {
        CoroutineScope(Dispatchers.Main).launch {
            Log.w(TAG, "backoff updating ${mediaHelper.getDuration()}:${mediaHelper.getCurrentPosition()}")
            updateDurationAndPosition()
        }
    }

    private fun logBackoffError(throwable: Throwable) {
        Log.w(TAG, "backoff error", throwable)
    }

    /**
     * Completion arrives when waitForPosition finds the position timer already running.
     */
    private fun logBackoffNeverGotPosition() {
        Log.w(TAG, "backoff Never got position")
    }

    /**
     * With forceUpdate false, the label changes only when a seek listener exists and the user is
     * not dragging, so timer ticks don't overwrite the time the user is scrubbing to. The seek
     * listener passes true while dragging.
     */
    private fun updateElapsedLabel(valueToUse: Long, forceUpdate: Boolean) {
        if (!forceUpdate) {
            val listener = seekListener
            if (!(listener != null && !listener.isSeeking)) {
                return
            }
        }
        val time = SessionUtils.formatTime(valueToUse)
        binding.positionText.text = time
    }

    /**
     * Each emission of readyFlow is handled on the main thread. The subscription lives in
     * disposables, so it ends at the next onPause.
     */
    private fun observeServing() {
        disposables.add(appInterface.readyFlow.observeOn(AndroidSchedulers.mainThread()).subscribe { serving -> updateServingVisibility(serving) })
    }

    /**
     * The indicator is shown when readyFlow reports true or the controller is serving local media.
     * Its click listener is attached only when it is shown.
     */
    private fun updateServingVisibility(serving: Boolean) {
        if (!serving && !mediaHelper.isServingLocalMedia()) {
            binding.servingIndicator.visibility = View.GONE
        } else {
            binding.servingIndicator.visibility = View.VISIBLE
            binding.servingIndicator.setOnClickListener(this)
        }
    }

    /**
     * Reads pref_cast_repeat (default false) and tints the repeat button with the accent color
     * when it is on, or the default icon color when it is off.
     */
    internal fun updateRepeatTint() {
        if (MirroringPrefs.getPrefs(this).getBoolean("pref_cast_repeat", false)) {
            ImageViewCompat.setImageTintList(binding.repeatButton, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accent)))
        } else {
            ImageViewCompat.setImageTintList(binding.repeatButton, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.icon_default)))
        }
    }

    /**
     * The window status bar color is set only when DebugFlags.isLollipop is true.
     */
    private fun setStatusBarColor(color: Int) {

        if (DebugFlags.isLollipop) {
            this.window.statusBarColor = color
        }
    }

    /**
     * Bridges controller callbacks to the activity through a weak reference. Every callback does
     * nothing once the activity has been collected, and view work is launched on the main
     * dispatcher.
     */
    private class MyMediaEventConsumer(activity: PlayingActivity) : MediaListener {

        private val a: WeakReference<PlayingActivity> = WeakReference<PlayingActivity>(activity)

        /**
         * Refreshes the slider only while a volume dialog is open, that is, while volumeBarRef
         * still resolves.
         */
        override fun onVolumeChanged() {
            val self = this.a.get()
            if (self != null) {
                val bar = self.volumeBarRef?.get()
                if (bar != null) {
                    self.syncVolumeBar(bar)
                }
            }
        }

        override fun onDeviceDisconnected(device: ConnectableDevice) {
            val self = this.a.get()
            if (self != null) {
                self.finish()
            }
        }

        /**
         * An invalid status finishes the screen unless it is Unknown, which is ignored. A valid
         * status refreshes position (starting the timer if needed) and the controls. Buffering
         * always advances the banner, so showNextBanner can pick the buffering banner; otherwise
         * the banners advance only when the adapter has one or no pages left, which triggers a
         * rebuild.
         */
        override fun onPlayStateChanged(d: MediaControl.PlayStateStatus) {
            CoroutineScope(Dispatchers.Main).launch {
                val self = a.get() ?: return@launch
                if (!self.mediaHelper.isValidPlayStatus(d)) {
                    if (d != MediaControl.PlayStateStatus.Unknown) {
                        self.finish()
                    }
                    return@launch
                }
                if (!self.isPositionTimerActive()) {
                    self.updateDurationAndPosition()
                }
                self.updateData()
                if (d == MediaControl.PlayStateStatus.Buffering) {
                    self.showNextBanner()
                } else {
                    val adapter = self.adapter
                    if (adapter != null && adapter.count <= 1) {
                        self.showNextBanner()
                    }
                }
            }
        }

        override fun onPlaybackFailed(info: MediaInfo, startPosition: Long, duration: Long, playlistIndex: Int, payload: Any, mediaPlayer: MediaPlayer, attempt: Int) {
        }

        /**
         * Ignores the value and rereads duration and position from the controller.
         */
        override fun onDurationChanged(length: Long) {
            Log.i(TAG, "duration updated")
            updateDurationAndPosition()
        }

        /**
         * Hops to the main dispatcher and calls the activity's suspend updateDurationAndPosition.
         * When the activity is gone it only logs.
         */
        private fun updateDurationAndPosition() {
            CoroutineScope(Dispatchers.Main).launch {
                val self = a.get()
                if (self == null) {
                    Log.w(TAG, "Ref gone on update position")
                } else {
                    self.updateDurationAndPosition()
                }
            }
        }

        override fun onDeviceConnected(device: ConnectableDevice, connectPayLoad: CastController.ConnectCallback) {
        }

        /**
         * Any media change triggers a full loadData, which may finish the screen or hand an image
         * over to another screen.
         */
        override fun onMediaInfoChanged(currentMediaInfo: MediaInfo) {
            CoroutineScope(Dispatchers.Main).launch {
                val self = this@MyMediaEventConsumer.a.get()
                self?.loadData()
            }
        }

        /**
         * The position argument is only logged by positionUpdated; the activity rereads the
         * position from the controller.
         */
        override fun onPositionChanged(position: Long) {
            positionUpdated(position)
        }

        override fun onSeekCompleted() {
            updateDurationAndPosition()
        }

        /**
         * Lets the controller show its pairing dialog on top of this activity.
         */
        override fun onPairingRequired(device: ConnectableDevice, service: DeviceService, pairingType: DeviceService.PairingType) {
            val self = this.a.get()
            if (self != null) {
                self.mediaHelper.showPairingDialog(self, device, pairingType)
            }
        }

        override fun onPlaybackStarted(info: MediaInfo) {
        }

        /**
         * Playback stopped by the user closes this screen, just like a device disconnect.
         */
        override fun onPlaybackStoppedByUser() {
            val self = this.a.get()
            if (self != null) {
                self.finish()
            }
        }

        override fun onPlaybackError(info: MediaInfo, startPosition: Long, duration: Long, playlistIndex: Int, payload: Any, mediaPlayer: MediaPlayer, attempt: Int) {
        }

        fun positionUpdated(position: Long) {
            Log.i(TAG, "position updated $position")
            updateDurationAndPosition()
        }

        override fun onConnectionFailed(device: ConnectableDevice, error: ServiceCommandError) {
        }

        /**
         * Dismisses any earlier auto-play error dialog before keeping the new one. The fullscreen
         * and subtitle handlers below follow the same pattern with their own fields.
         */
        override fun onFailedToAutoPlay(device: ConnectableDevice) {
            val self = this.a.get()
            if (self != null) {
                DialogHelper.dismissDialogAsyncIfNonNull(self.autoPlayErrorDialog)
                self.autoPlayErrorDialog = DialogHelper.buildErrorDialogFromResources(self, R.string.autoplay_failed_title, R.string.autoplay_failed_message)
            }
        }

        override fun onFailedToGoFullScreen(device: ConnectableDevice) {
            val self = this.a.get()
            if (self != null) {
                DialogHelper.dismissDialogAsyncIfNonNull(self.fullScreenErrorDialog)
                self.fullScreenErrorDialog = DialogHelper.buildErrorDialogFromResources(self, R.string.fullscreen_failed_title, R.string.fullscreen_failed_message)
            }
        }

        override fun onSubtitleLoadFailed(device: ConnectableDevice) {
            val self = this.a.get()
            if (self != null) {
                DialogHelper.dismissDialogAsyncIfNonNull(self.subtitleErrorDialog)
                self.subtitleErrorDialog = DialogHelper.buildErrorDialogFromResources(self, R.string.subtitle_failed_title, R.string.subtitle_failed_message)
            }
        }

    }

    /**
     * Turns one requestPlayState answer into an emitter outcome: Playing gives onNext(true); any
     * other status, or an error, gives onError, which retryWhen uses to subscribe and ask again.
     * The emitter is held weakly, so an answer after it is gone is dropped.
     */
    private class PlayStateCallback(emitter: Emitter<in Boolean>) : MediaControl.PlayStateListener {
        private val a: WeakReference<Emitter<in Boolean>> = WeakReference(emitter)

        override fun onSuccess(status: MediaControl.PlayStateStatus) {
            val emitter = a.get()
            if (emitter != null) {
                if (status == MediaControl.PlayStateStatus.Playing) {
                    Log.i(TAG, "Got playing state on backoff check")
                    emitter.onNext(true)
                } else {
                    Log.i(TAG, "State still not playing on backoff: $status")
                    emitter.onError(Exception("Still not playing state: $status"))
                }
            }
        }

        override fun onError(serviceCommandError: ServiceCommandError?) {
            val emitter = a.get()
            if (emitter != null) {
                Log.w(TAG, "Error getting state", serviceCommandError)
                emitter.onError(serviceCommandError ?: Exception("error getting state"))
            }
        }
    }

    /**
     * Finishes when the controller has no media loaded, and hands IMAGE media to
     * mediaHelper.startPlayingActivity before finishing this screen. Otherwise it refreshes the
     * track badge, position, controls, serving observer and doze warning, then schedules the doze
     * tip.
     */
    private suspend fun loadData() {

        if (!mediaHelper.isMediaLoaded()) {
            finish()
            return
        }

        val mediaInfo = mediaHelper.getCurrentMediaInfo()

        if (mediaInfo != null && mediaInfo.type == MediaInfo.MediaType.IMAGE) {
            mediaHelper.startPlayingActivity(this, null, false)
            finish()
            return
        }

        if (mediaInfo != null) {
            val audioTracks = mediaInfo.audioTracks
            // Null track lists count as zero. The badge shows only for two or more tracks: two
            // tracks make it visible with "2", while one track hides it.
            val numAudioTracks = if (audioTracks != null) audioTracks.size else 0
            UiUtils.setVisibleAll(numAudioTracks > 1, binding.audioTrackCount)
            binding.audioTrackCount.text = numAudioTracks.toString()
        }
        updateDurationAndPosition()
        updateData()
        observeServing()

        // The warning icon both pulses and is tappable only while CastFeatures asks for it. Hiding
        // it also stops the animator so it does not keep running.
        if (!CastFeatures.getInstance().shouldShowDozeWarning()) {
            binding.dozeWarning.visibility = View.GONE
            stopDozeAnimation()
        } else {
            AppUtils.logEvent("triangle_shown", "true", null)
            binding.dozeWarning.visibility = View.VISIBLE
            binding.dozeWarning.setOnClickListener(this)
            startDozeAnimation()
        }
        scheduleFeedbackTip()
    }

    /**
     * Goes through UiUtils.runOnUiThread. The tip checks the dozeWarning visibility that loadData
     * has just set.
     */
    private fun scheduleFeedbackTip() {
        UiUtils.runOnUiThread { showTapTargetTip() }
    }

    fun showSubtitleChooser(subtitleSelectedListener: SubtitlesManager.SubtitleListener): Dialog {

        return SubtitlesManager.getInstance().showSubtitleDialog(this, subtitleSelectedListener, mediaHelper.getCurrentMediaInfo())
    }

    /**
     * Sets the title, re-evaluates which controls are visible, and shows the pause icon while
     * playing or the play icon otherwise.
     */
    private suspend fun updateData() {
        binding.titleText.text = mediaHelper.getMediaTitle()
        setVisibilityOfPlayBackControlButtons()
        binding.playPauseButton.setImageResource(if (mediaHelper.isPlayingNow()) R.drawable.ic_pause else R.drawable.ic_play)
    }

    /**
     * The adapter has to be attached before setupControlButtons, because addBanner does nothing
     * while adapter is null.
     */
    private fun initBanners() {
        val bannerAdapter = BannerAdapter(this, circleIndicator)
        adapter = bannerAdapter
        binding.bannerPager.adapter = bannerAdapter
        binding.indicator.setViewPager(binding.bannerPager)
        setupControlButtons()
        showNextBanner()
    }

    /**
     * Clears and refills the pager. adCloseBanner always comes first, and the other ids come from
     * a counter starting at 0. For example, with ads enabled and no battery exemption this gives
     * 11 pages with ids 0–8 plus 1004 and 1005; with ads disabled and the exemption granted it
     * gives 9 pages with ids 0–7 plus 1004.
     */
    private fun setupControlButtons() {
        adapter?.clearBanners()
        addBanner(adCloseBanner)
        var someId = 0
        if (isTabletDevice) {
            addBanner(
                Banner(someId++, R.string.remove_ads, R.string.remove_ads,
                    R.string.remove_ads_message, appInterface.iconRes) { view -> onBanner1Click(view) }
            )
        }
        addBanner(Banner(someId++, R.string.help_title, R.string.learn_more, R.string.help_message, R.drawable.ic_help) { view -> onDefaultOptionClick(view) })
        addBanner(Banner(someId++, R.string.video_error_title, R.string.learn_more, R.string.video_error_message, R.drawable.ic_video_error) { view -> onVideoErrorClick(view) })
        addBanner(Banner(someId++, R.string.no_sound_title, R.string.learn_more, R.string.no_sound_message, R.drawable.ic_no_sound) { view -> onNoSoundClick(view) })
        addBanner(Banner(someId++, R.string.bad_quality_title, R.string.learn_more, R.string.bad_quality_message, R.drawable.ic_video_error) { view -> onBadQualityClick(view) })
        // Apps not exempt from battery optimization get the fixed batteryBanner, which opens the
        // doze dialog. Exempt apps get a banner with the same text whose click opens the
        // disconnecting help instead.
        if (!DebugFlags.isIgnoringBatteryOptimizations(this)) {
            addBanner(batteryBanner)
        } else {
            addBanner(Banner(someId++, R.string.battery_title, R.string.learn_more, R.string.battery_message, R.drawable.ic_battery) { view -> onDisconnectingClick(view) })
        }
        if (isTabletDevice) {
            addBanner(Banner(someId++, R.string.go_premium_title, R.string.remove_ads, R.string.go_premium_message, appInterface.iconRes) { view -> onBanner2Click(view) })
        }
        addBanner(Banner(someId++, R.string.skipping_title, R.string.learn_more, R.string.skipping_message, R.drawable.ic_skipping) { view -> onSkipClick(view) })
        addBanner(Banner(someId++, R.string.feedback_title, R.string.send_feedback, R.string.feedback_message, R.drawable.ic_feedback) { view -> onFeedbackClick(view) })
        addBanner(Banner(someId++, R.string.video_ads_title, R.string.learn_more, R.string.video_ads_message, R.drawable.ic_video_ads) { view -> onVideoAdsClick(view) })
    }

    private fun addBanner(banner: Banner) {
        adapter?.addBanner(banner)
    }

    /**
     * The toolbar gets the "play_action_view" transition name only when DebugFlags.isLollipop is
     * true.
     */
    @TargetApi(21)
    private fun setPlayActionTransitionName() {
        if (DebugFlags.isLollipop) {
            binding.toolbar.transitionName = "play_action_view"
        }
    }

    /**
     * Each control is shown only when the controller reports the capability. Rewind and
     * fast-forward also need a known position, since -1 means unknown.
     */
    private suspend fun setVisibilityOfPlayBackControlButtons() {
        if (mediaHelper.canStop()) {
            binding.stopButton.visibility = View.VISIBLE
        } else {
            binding.stopButton.visibility = View.GONE
        }
        if (mediaHelper.canPlayNext()) {
            binding.nextButton.visibility = View.VISIBLE
        } else {
            binding.nextButton.visibility = View.GONE
        }

        if (mediaHelper.canSeek() && mediaHelper.getCurrentPosition() != -1L) {
            binding.fastForwardButton.visibility = View.VISIBLE
            binding.rewindButton.visibility = View.VISIBLE

        } else {
            binding.fastForwardButton.visibility = View.GONE
            binding.rewindButton.visibility = View.GONE

        }
        // The speed and more-controls views are nullable in the binding, so each one is toggled
        // only when present.
        if (binding.speedButton != null) {
            UiUtils.setVisibleAll(mediaHelper.canChangePlayRate(), binding.speedButton)
        }
        if (binding.speedText != null) {
            UiUtils.setVisibleAll(mediaHelper.canChangePlayRate(), binding.speedText)
        }
        if (binding.moreControlsButton != null) {
            UiUtils.setVisibleAll(mediaHelper.supportsPageControl() || mediaHelper.supportsChannelControl(), binding.moreControlsButton)
        }
        if (binding.moreControlsText != null) {
            UiUtils.setVisibleAll(mediaHelper.supportsPageControl() || mediaHelper.supportsChannelControl(), binding.moreControlsText)
        }
        UiUtils.setVisibleAll(CastFeatures.getInstance().isOptionalButtonEnabled(), binding.optionalButton)
        UiUtils.setVisibleAll(CastFeatures.getInstance().isExtraButtonEnabled(), binding.extraButton)
        // The repeat tint is refreshed only when the button is shown, so it matches the stored
        // preference.
        if (mediaHelper.supportsRepeat()) {
            binding.repeatButton.visibility = View.VISIBLE
            updateRepeatTint()
        } else {
            binding.repeatButton.visibility = View.GONE
        }
    }

    /**
     * Pulses the warning tint from doze_start to doze_end over 1 s, reversing forever. Stopping
     * first ensures a second call does not leave an earlier animator running.
     */
    private fun startDozeAnimation() {
        val startColor = ContextCompat.getColor(this, R.color.doze_start)
        val endColor = ContextCompat.getColor(this, R.color.doze_end)
        val animator = ValueAnimator.ofObject(ArgbEvaluator(), startColor, endColor)
        stopDozeAnimation()
        dozeAnimator = animator
        animator.duration = 1000L
        animator.repeatMode = ValueAnimator.REVERSE
        animator.repeatCount = ValueAnimator.INFINITE
        removeDozeListener()
        val listener = DozeTintListener(binding.dozeWarning)
        dozeTintListener = listener
        animator.addUpdateListener(listener)
        animator.start()
    }

    private fun removeDozeListener() {
        val listener = dozeTintListener
        if (listener != null) {
            dozeAnimator?.removeUpdateListener(listener)
        }
        dozeTintListener = null
    }

    /**
     * Listeners are removed before end(), so the final animated value is not applied and the icon
     * keeps the last tint it received.
     */
    private fun stopDozeAnimation() {
        removeDozeListener()
        dozeAnimator?.removeAllUpdateListeners()
        dozeAnimator?.end()
        dozeAnimator = null
    }

    /**
     * Must be called on the UI thread. It returns early when ads are off, no unit id is set, the
     * controller disallows interstitials or one already exists. Otherwise it creates the ad, sends
     * an ad bid request, waits 500 ms and then loads; any exception is logged and recorded instead
     * of propagating.
     */
    private fun setupInterstitial() {
        UiUtils.assertUiThread()

        CoroutineScope(Dispatchers.Main).launch {
            if (!isTabletDevice || interstitialAdUnitId == null) {
                return@launch
            }
            try {
                if (!mediaHelper.canShowInterstitial() || !isTabletDevice || interstitialAd != null) {
                    return@launch
                }
                val ad = MaxInterstitialAd(AdsController.getInterstitialAdUnitId(), this@PlayingActivity)
                interstitialAd = ad
                ad.setListener(MyInterstitialAdListener(this@PlayingActivity))
                requestInterstitialAd()
                delay(500L)
                loadInterstitialAd()
            } catch (e2: Throwable) {
                Log.w(TAG, "Odd exception starting timer.", e2)
                appInterface.recordException(e2)
            }
        }
    }

    /**
     * Priority order: buffering selects adCloseBanner; a visible doze warning selects
     * batteryBanner, outside debug builds; a pager reduced to one page is rebuilt. The page then
     * becomes random on the first pass, or the next one with wraparound: current 8 with count 9
     * gives 9, which is not below 9, so page 0.
     */
    private fun showNextBanner() {
        val adapter = adapter ?: return
        if (MediaControl.PlayStateStatus.Buffering == mediaHelper.getPlayStatus()) {
            adapter.setBanner(adCloseBanner, this)
        } else if (binding.dozeWarning.visibility == View.VISIBLE && !DEBUG) {
            adapter.setBanner(batteryBanner, this)
        } else if (adapter.count == 1) {
            setupControlButtons()
            randomBannerPending = true
        }
        if (randomBannerPending) {
            randomBannerPending = false
            val randomItem = RANDOM.nextInt(adapter.count)
            binding.bannerPager.currentItem = randomItem
        } else {
            val currentItem = binding.bannerPager.currentItem
            val count = adapter.count
            val next = currentItem + 1
            val item = if (next < count) next else 0
            AppUtils.logMessage("Setting current banner $item with count $count")
            binding.bannerPager.currentItem = item
        }
    }

    /**
     * adCloseLearnSize lives in the companion, so a remote-config choice persists across activity
     * instances in the same process.
     */
    companion object {
        internal val TAG = PlayingActivity::class.java.name
        private val DEBUG = DebugFlags.isDebugEnabled()
        private val RANDOM = Random()
        private var adCloseLearnSize = Size.SMALL
    }

    private fun onBanner1Dismissed(di: DialogInterface) {
        onFinished()
    }

    private fun onVideoAdsClick(view: View) {

        appInterface.showDialog(this, StreamIssue.VIDEO_ADS)
    }

    private fun onAdCloseDialogDismissed(di: DialogInterface) {
        onFinished()
    }

    /**
     * Fetches remote config and reads ad_close_learn_type. "large" or "small" sets the size; any
     * other value, or no config, keeps the previous choice.
     */
    private fun onAdCloseClick(view: View) {

        val config = AppUtils.getRemoteConfig()
        if (config != null) {
            config.fetch()

            val value = config.getString("ad_close_learn_type")
            if (value != null) {
                if (value == "large") {
                    adCloseLearnSize = Size.LARGE
                } else if (value == "small") {
                    adCloseLearnSize = Size.SMALL
                }
            }
        }

        appInterface.showDialog(this, "adClosePlaying", this::onAdCloseDialogDismissed,
            adCloseLearnSize == Size.SMALL
        )
    }

    /**
     * Makes the banner visible, starts auto-refresh, loads it through AdLoader and sends a bid
     * request. It does nothing when ads are off or no banner view exists.
     */
    fun startBannerRefresh() {
        if (isTabletDevice) {
            val adView = bannerAdView

            if (adView != null) {
                adView.visibility = View.VISIBLE
                adView.startAutoRefresh()
                Log.i(TAG, "max adView Ad request")
                AppUtils.logMessage("Loading banner ad")
                AdLoader.loadBanner(adView)
                requestBannerAd()

            }
        }
    }

    /**
     * Removes every child view from the container, not only the banner.
     */
    private fun destroyBanner() {
        bannerAdView?.destroy()
        bannerAdView = null
        binding.bannerContainer.removeAllViews()
    }

    /**
     * Doubles the shared retryDelay before asking again, so repeated null readiness answers back
     * off exponentially.
     */
    private fun retryBannerAd() {
        retryDelay = retryDelay + retryDelay
        requestBannerAd()
    }

    /**
     * The container and the ad-close button always share one visibility.
     */
    private fun setBannerVisibility(visibility: Int) {
        binding.bannerContainer.visibility = visibility
        binding.adCloseButton.visibility = visibility
    }

    /**
     * Shows the billing error code and debug message in an error dialog.
     */
    override fun onStatus(errorCode: Int, debugMessage: String) {
        DialogHelper.showErrorDialogAsync(this, getString(R.string.purchase_error_title), getString(R.string.purchase_error_message, "$errorCode", debugMessage), null)
    }

    /**
     * Volume keys the controller handles are consumed first. An IllegalStateException from normal
     * dispatch is logged and reported, and the event is treated as handled.
     */
    override fun dispatchKeyEvent(keyEvent: KeyEvent): Boolean {
        return if (this.mediaHelper.handleVolumeKey(keyEvent)) {
            true
        } else {
            try {
                super.dispatchKeyEvent(keyEvent)
            } catch (e: IllegalStateException) {
                Log.w(TAG, "Unexpected exception ", e)
                AppUtils.logException(e)
                true
            }

        }

    }

    private fun onBanner1Click(view: View) {
        appInterface.showDialog(this, "banner1", this::onBanner1Dismissed, false)
    }

    /**
     * Anchors the menu to speedButton, or to speedText when the binding has no speedButton.
     */
    internal fun showPlaybackSpeedMenu() {
        if (mediaHelper.canChangePlayRate()) {
            val target = binding.speedButton ?: binding.speedText
            val menu = PopupMenu(this, target!!)
            menu.menuInflater.inflate(R.menu.playback_speed, menu.menu)
            menu.setOnMenuItemClickListener(this::onSpeedSelected)
            menu.show()
        }
    }

    /**
     * An unknown item id falls back to normal speed 1.0. Returning true marks the selection as
     * consumed.
     */
    private fun onSpeedSelected(item: MenuItem): Boolean {
        val speed = when (item.itemId) {
            R.id.speed_0_5 -> 0.5
            R.id.speed_0_75 -> 0.75
            R.id.speed_1_0 -> 1.0
            R.id.speed_1_1 -> 1.1
            R.id.speed_1_2 -> 1.2
            R.id.speed_1_3 -> 1.3
            R.id.speed_1_4 -> 1.4
            R.id.speed_1_5 -> 1.5
            R.id.speed_1_75 -> 1.75
            R.id.speed_2_0 -> 2.0
            else -> 1.0
        }
        mediaHelper.setPlaybackRate(speed)
        return true
    }

    private fun onNoSoundClick(view: View) {
        appInterface.showDialog(this, StreamIssue.NO_SOUND)

    }

    /**
     * May run many times per activity (resume, GDPR init, purchase broadcast). showBannerAd reuses
     * an existing view and setupInterstitial returns when an ad exists, and the interstitial check
     * runs one second later.
     */
    private fun startAds() {

        showBannerAd()
        setupInterstitial()

        UiUtils.getMainHandler().postDelayed({ showInterstitialIfReady() }, 1000L)
    }

    // An interstitial is due a fixed interval after the last one; early in a session it waits for the first delay
    fun showInterstitialIfReady() {

        // Times are epoch ms: sessionStart from getTimestamp, lastShown from playbackPosition, the
        // interval from bufferedPosition and the first delay from duration. With sessionStart
        // 1,000,000, lastShown 400,000, interval 600,000 and delay 120,000, the result is
        // max(1,000,000, 1,120,000) = 1,120,000.
        if (isTabletDevice && interstitialAdUnitId != null && mediaHelper.canShowInterstitial()) {
            val debug = DEBUG
            if (debug) {
                Log.i(TAG, "Call to trigger interstitial")
            }
            if (interstitialAd != null) {
                val sessionStart = appInterface.getTimestamp()
                val lastShown = appInterface.playbackPosition
                val newUser = appInterface.isPremium()
                val shownBeforeSession = lastShown < sessionStart
                val nextShowTime: Long
                // When appInterface.isPremium() is true and nothing was shown this session, the ad
                // is due 300,000 ms (five minutes) after sessionStart, whatever the interval.
                if (newUser && shownBeforeSession) {
                    nextShowTime = sessionStart + 300000
                } else {
                    val afterInterval = lastShown + appInterface.bufferedPosition
                    if (shownBeforeSession) {
                        val afterFirstDelay = sessionStart + appInterface.duration
                        nextShowTime = if (afterFirstDelay < afterInterval) afterInterval else afterFirstDelay
                    } else {
                        nextShowTime = afterInterval
                    }
                }
                // A due ad is shown if ready, otherwise reloaded. Within 60,000 ms before it is
                // due, a not-ready ad is loaded in advance so it can be ready in time.
                if (nextShowTime <= System.currentTimeMillis()) {
                    val ad = interstitialAd
                    if (ad != null && ad.isReady) {
                        BaseActivity.setAdInteraction(true)
                        interstitialAd?.showAd()
                    } else {
                        if (debug) {
                            Log.w(TAG, "Interstitial wasn't ready, reloading")
                        }
                        loadInterstitialAd()
                    }
                } else if (nextShowTime - 60000 <= System.currentTimeMillis()) {
                    val ad = interstitialAd
                    if (ad != null && !ad.isReady) {
                        if (debug) {
                            Log.i(TAG, "Interstitial wasn't ready a minute before showing it, loading again.")
                        }
                        loadInterstitialAd()
                    }
                }
            } else {
                if (debug) {
                    Log.w(TAG, "Interstitial ad is null when triggered")
                }
                // A missing ad at this point is reported as an exception and rebuilt through
                // setupInterstitial.
                AppUtils.logException(Exception("Interstitial is null when triggering, odd!"))
                setupInterstitial()
            }
        }
    }

    /**
     * Loads only while the app is in the foreground and an interstitial exists.
     */
    fun loadInterstitialAd() {
        if (DebugFlags.isForeground(this)) {
            val ad = interstitialAd
            if (ad != null) {
                AdLoader.loadInterstitial(ad)
            }
        }
    }

    /**
     * When appInterface handles the result and returns true, onFinished restarts the ads.
     * SubtitlesManager receives every result either way.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        Log.d(TAG, "onActivityResult($requestCode,$resultCode,$data")
        if (appInterface.handleActivityResult(this, requestCode, resultCode, data)) {
            onFinished()
        }

        SubtitlesManager.getInstance().onActivityResult(this, requestCode, resultCode, data)

    }

    /**
     * With ads off, any existing banner is torn down. An existing view is only refreshed. A new
     * view spans the container width at banner_height and replaces whatever the container held.
     */
    private fun showBannerAd() {
        if (isTabletDevice) {
            if (NullableChecks.isNull(bannerAdView)) {
                val bannerAd = MaxAdView(AdsController.getBannerAdUnitId(), MaxAdFormat.BANNER, this)
                bannerAdView = bannerAd
                bannerAd.setListener(BannerListener(this))
                val height = resources.getDimensionPixelSize(R.dimen.banner_height)
                bannerAd.layoutParams =
                    FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height)

                binding.bannerContainer.removeAllViews()
                bannerAd.setBackgroundColor(ContextCompat.getColor(this, R.color.banner_background))
                binding.bannerContainer.addView(bannerAd, 0)
                binding.bannerContainer.visibility = View.VISIBLE
                setBannerVisibility(View.VISIBLE)
                startBannerRefresh()
            } else {
                startBannerRefresh()
            }
        } else {
            destroyBanner()
        }
    }

    /**
     * AdLoader.isAmazonReady() returns a nullable Boolean: true sends the bid request, false does
     * nothing, and null retries after retryDelay, which doubles each time.
     */
    fun requestInterstitialAd() {
        if (isTabletDevice) {
            val dtbAdRequest = DTBAdRequest()
            dtbAdRequest.setSizes(DTBAdSize.DTBInterstitialAdSize("AMAZON_INTERSTITIAL_SLOT_UUID"))
            val t = AdLoader.isAmazonReady()
            t?.let {
                if (it) {
                    dtbAdRequest.loadAd(DtbAdCallbackSecondLogger())
                }
            }
                ?: run {
                    UiUtils.getMainHandler().postDelayed({ retryInterstitialAd() }, retryDelay)
                }

        }
    }

    private fun retryInterstitialAd() {
        retryDelay = retryDelay + retryDelay
        requestInterstitialAd()
    }

    private fun onBufferingClick(view: View) {
        appInterface.showDialog(this, StreamIssue.BUFFERING)
    }

    private fun onBatteryBannerClick(view: View) {

        AppUtils.logEvent("battery_banner", "true", null)
        showBatteryOptimizationDialog()
    }

    private fun showBatteryOptimizationDialog() {
        DozeWarningDialog.showDozeWarning(this, false, this::onBatteryDialogDismissed)
    }

    private fun onBatteryDialogDismissed(di: DialogInterface) {
    }

    private fun onDefaultOptionClick(view: View) {

        appInterface.showDialog(this, null)
    }

    private fun onVideoErrorClick(view: View) {

        appInterface.showDialog(this, StreamIssue.VIDEO_ERROR)
    }

    private fun onSkipClick(view: View) {

        appInterface.showDialog(this, StreamIssue.SKIPPING)
    }

    private fun onFeedbackClick(view: View) {
        showFeedbackDialog()
    }

    internal fun showFeedbackDialog() {
        BugReportDialog.Builder(this, FeedbackConfigListener()).setMessage(R.string.feedback_dialog_message).setSubject("Playing Feedback for").apply { title(R.string.feedback_dialog_title) }.show()
    }

    private fun onBanner2Click(view: View) {
        appInterface.showDialog(this, "banner2", this::onBanner2Dismissed, false)
    }

    private fun onBanner2Dismissed(di: DialogInterface) {
        onFinished()
    }

    private fun onBadQualityClick(view: View) {

        appInterface.showDialog(this, StreamIssue.BAD_QUALITY)
    }

    /**
     * Same three-way readiness handling as requestInterstitialAd, for a 320×50 banner slot.
     * BannerListener calls it again after every banner load or failure.
     */
    fun requestBannerAd() {

        if (isTabletDevice) {
            val dtbAdRequest = DTBAdRequest()
            dtbAdRequest.setSizes(DTBAdSize(320, 50, "AMAZON_BANNER_SLOT_UUID"))
            val t = AdLoader.isAmazonReady()
            t?.let {
                if (it) {
                    dtbAdRequest.loadAd(DtbAdCallbackLogger())
                }
            } ?: run {
                // Retry after a delay on null value
                UiUtils.getMainHandler().postDelayed({ retryBannerAd() }, retryDelay)
            }
        }
    }

    private fun onDisconnectingClick(view: View) {

        appInterface.showDialog(this, StreamIssue.DISCONNECTING)
    }

    /**
     * Every onFinished path re-runs startAds.
     */
    override fun onFinished() {

        startAds()
    }

    /**
     * Called both after initialization and in onStop, so the listener does not outlive the visible
     * screen.
     */
    protected fun unregisterAdsListener() {
        GdprManager.removeListener(adsInitializedListener)
    }

    /**
     * With two or more tracks it shows a single-choice popup whose item ids are
     * track.track.hashCode(), with the current track checked. Otherwise it shows a dialog naming
     * the device (the default name when disconnected or empty) and asks the controller to retry
     * fetching media info.
     */
    internal fun showAudioTracks() {
        val helper = mediaHelper
        val info = helper.getCurrentMediaInfo()
        val list: List<TrackInfo>? = info?.audioTracks
        if (list != null && list.size > 1) {
            val anchor: View = binding.audioTrackButton
            val popup = PopupMenu(this, anchor)
            val menu = popup.menu
            var index = 0
            for (track in list) {
                menu.add(0, track.track.hashCode(), 0, track.displayName)
                // Items are added in order to an empty menu, so getItem(index) returns the one
                // just added.
                val item = menu.getItem(index)
                item.isCheckable = true
                item.isChecked = track.current
                index++
            }
            menu.setGroupCheckable(0, true, true)
            popup.show()
            popup.setOnMenuItemClickListener { item -> onAudioTrackSelected(list, helper, info, item) }
        } else {
            val builder = MaterialDialog.Builder(this).backgroundColorRes(R.color.audio_dialog_background)
                .title(R.string.audio_tracks_title).widgetColorRes(R.color.dialog_button).positiveText(R.string.ok).onPositive { dialog, _ -> dialog.dismiss() }
            val view = layoutInflater.inflate(R.layout.dialog_audio_tracks, null)
            val messageView = view.findViewById<TextView>(R.id.message)
            var deviceName = getString(R.string.default_device_name)
            if (helper.isConnected()) {
                val name = helper.getDeviceName()
                if (!TextUtils.isEmpty(name)) {
                    deviceName = name
                }
            }
            messageView.text = getString(R.string.audio_tracks_unavailable, deviceName)
            helper.retryMediaInfo()
            builder.customView(view, true)
            DialogHelper.tryShowDialog(builder.build(), this)
        }
    }

    /**
     * Applies the first track whose hash matches the item id; if two tracks share a hash, the
     * earlier one wins. It always returns true.
     */
    private fun onAudioTrackSelected(list: List<TrackInfo>, helper: CastController, info: MediaInfo?, item: MenuItem): Boolean {
        val itemId = item.itemId
        for (track in list) {
            if (track.track.hashCode() == itemId) {
                helper.setAudioTrack(track, info)
                break
            }
        }
        return true
    }

    /**
     * Offered only for seekable media of at least one minute. The whole-minute max is passed to
     * MaxValueTextWatcher: 5,430,000 ms gives 90.
     */
    internal fun showSkipToDialog() {

        val duration = mediaHelper.getDuration()

        if (mediaHelper.canSeek() && duration >= 60000L) {
            val max = (duration / 60000).toInt()
            val dialogView = layoutInflater.inflate(R.layout.dialog_skip_to, null)
            val editView = dialogView.findViewById<EditText>(R.id.skip_to_input)
            editView.setTextColor(Color.WHITE)

            val builder = MaterialDialog.Builder(this).title(R.string.skip_to_title)
                .backgroundColorRes(R.color.dialog_background).negativeColorRes(R.color.dialog_text)
            val buttonColor = R.color.dialog_button
            val dialog = builder.positiveColorRes(buttonColor).widgetColorRes(buttonColor).positiveText(R.string.skip)
                .onPositive { materialDialog, which -> onSkipToConfirmed(editView) }.negativeText(R.string.cancel)
                .customView(dialogView, true).build()
            editView.addTextChangedListener(MaxValueTextWatcher(editView, max))
            // Shown only while the activity is alive; a DialogException from show is logged rather
            // than thrown.
            if (UiUtils.isActivityAlive(this)) {
                try {
                    dialog.show()
                } catch (e2: MaterialDialog.DialogException) {
                    Log.w(TAG, e2)
                }
            }
        }
    }

    /**
     * Converts minutes to ms for seekTo: 12 gives 720,000. Empty input does nothing.
     */
    private fun onSkipToConfirmed(skipTo: EditText) {
        val text = skipTo.text.toString()
        if (!TextUtils.isEmpty(text)) {
            val minutes = Integer.parseInt(text)
            mediaHelper.seekTo(minutes * 60000)
        }
    }

    /**
     * Cancelling the previous toast makes rapid presses replace the message instead of queueing
     * one toast per press.
     */
    private fun showToast(message: String) {
        toast?.cancel()
        val newToast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
        toast = newToast
        newToast?.show()
    }

    /**
     * Gives a due interstitial its chance first. It then opens the chooser, or an error dialog
     * that says whether the media source or the device is the reason subtitles are unavailable.
     */
    internal fun showSubtitles() {
        showInterstitialIfReady()
        if (mediaHelper.canUseSubtitles()) {
            showSubtitleChooser(object : SubtitlesManager.SubtitleListener {
                override fun onSubtitleSelected(label: String?, path: String?, disable: Boolean) {
                    // Disable clears subtitles, a non-empty path loads them, and an empty path or
                    // a reported error leaves things unchanged.
                    if (disable) {
                        mediaHelper.clearSubtitles()
                    } else if (!TextUtils.isEmpty(path)) {
                        mediaHelper.loadSubtitleAsync(applicationContext, label, path)
                    }
                }

                override fun getMediaInfo(): MediaInfo? {
                    return mediaHelper.getCurrentMediaInfo()
                }

                override fun onError(throwable: Throwable) {}
            })
        } else if (mediaHelper.isUnsupportedSubtitleSource()) {
            DialogHelper.showErrorDialogAsync(this, getString(R.string.subtitles_title), getString(R.string.subtitles_unsupported), null)
        } else {
            DialogHelper.showErrorDialogAsync(this, getString(R.string.subtitles_title), getString(R.string.subtitles_unsupported_device, mediaHelper.getDeviceName()), null)
        }
    }

    /**
     * Page and channel buttons appear only when the controller supports them; each one calls the
     * matching controller command directly.
     */
    internal fun showMoreControlsDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_more_controls, null)
        val channelUp = view.findViewById<View>(R.id.channel_up)
        val channelDown = view.findViewById<View>(R.id.channel_down)
        val pageUp = view.findViewById<View>(R.id.page_up)
        val pageDown = view.findViewById<View>(R.id.page_down)
        UiUtils.setVisibleAll(mediaHelper.supportsPageControl(), pageUp, pageDown)
        UiUtils.setVisibleAll(mediaHelper.supportsChannelControl(), channelUp, channelDown)
        UiUtils.setVisibleAll(mediaHelper.showsRemoteHint(), view.findViewById<View>(R.id.remote_hint))
        channelUp.setOnClickListener { mediaHelper.channelUp() }
        channelDown.setOnClickListener { mediaHelper.channelDown() }
        pageUp.setOnClickListener { mediaHelper.pageUp() }
        pageDown.setOnClickListener { mediaHelper.pageDown() }
        val builder = MaterialDialog.Builder(this).customView(view, false)
            .title(R.string.more_controls_title).negativeText(R.string.close).onNegative { dialog, _ -> dialog.dismiss() }.backgroundColorRes(R.color.dialog_background)
        val buttonColor = R.color.dialog_button
        DialogHelper.tryShowDialog(builder.negativeColorRes(buttonColor).widgetColorRes(buttonColor).dismissListener { }.build(), this)
    }

    /**
     * The slider sends its 0–100 value only when released. requestVolume asks the device for its
     * level, syncVolumeBar shows the cached level at once, and a later onVolumeChanged updates the
     * slider through volumeBarRef.
     */
    internal fun showVolumeDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_volume, null)
        val volumeSlider: SeekBar = view.findViewById(R.id.volume_slider)
        volumeBarRef = WeakReference(volumeSlider)
        val volumeUp = view.findViewById<View>(R.id.volume_up)
        val volumeDown = view.findViewById<View>(R.id.volume_down)
        UiUtils.setVisibleAll(mediaHelper.showsRemoteHint(), view.findViewById<View>(R.id.remote_hint))
        volumeUp.setOnClickListener { mediaHelper.volumeUp() }
        volumeDown.setOnClickListener { mediaHelper.volumeDown() }
        volumeSlider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                val progress = seekBar.progress
                mediaHelper.setVolumeLevel(progress, null)
            }

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }
        })
        val builder = MaterialDialog.Builder(this).customView(view, false)
            .title(R.string.volume_title).negativeText(R.string.close).onNegative { dialog, _ -> dialog.dismiss() }.backgroundColorRes(R.color.dialog_background)
        val buttonColor = R.color.dialog_button
        val withDismiss = builder.negativeColorRes(buttonColor).widgetColorRes(buttonColor).dismissListener { onVolumeDialogDismissed() }
        mediaHelper.requestVolume(null)
        syncVolumeBar(volumeSlider)
        DialogHelper.tryShowDialog(withDismiss.build(), this)
    }

    /**
     * Dropping the reference stops volume callbacks from updating a dismissed slider.
     */
    private fun onVolumeDialogDismissed() {
        volumeBarRef?.clear()
        volumeBarRef = null
    }

    /**
     * Shown only while the doze warning is visible and the hint has not been recorded. Cancel,
     * target click and outer-circle click record it; a plain dismissal does not. A target click
     * also opens the battery dialog.
     */
    private fun showTapTargetTip() {
        if (binding.dozeWarning.visibility == View.VISIBLE && !MirroringPrefs.isShowedDozeHint(this)) {
            UiUtils.showTapTarget(this, binding.dozeWarning, R.string.doze_tip_title, R.string.doze_tip_description, object : TapTargetView.Listener() {
                override fun onTargetCancel(view: TapTargetView) {
                    super.onTargetCancel(view)

                    MirroringPrefs.setShowedDozeHint(AppUtils.appUtilsApplication.getApplication(), true)

                }

                override fun onTargetClick(view: TapTargetView) {
                    super.onTargetClick(view)

                    MirroringPrefs.setShowedDozeHint(AppUtils.appUtilsApplication.getApplication(), true)

                    showBatteryOptimizationDialog()

                }

                override fun onTargetDismissed(view: TapTargetView, userInitiated: Boolean) {

                    super.onTargetDismissed(view, userInitiated)
                }

                override fun onOuterCircleClick(view: TapTargetView) {

                    super.onOuterCircleClick(view)

                    MirroringPrefs.setShowedDozeHint(AppUtils.appUtilsApplication.getApplication(), true)

                }
            })

        }
    }

    /**
     * Both values are in ms, and -1 means unknown. With duration 600,000, position 150,000 and
     * showTotalDuration false, the label shows formatTime(450,000); an unknown position shows the
     * full duration, and a negative duration shows 0.
     */
    internal suspend fun updateDurationAndPosition() {
        val dur = mediaHelper.getDuration()
        val p = mediaHelper.getCurrentPosition()

        if (dur >= 0) {
            val display = if (!showTotalDuration && p >= 0) dur - p else dur
            binding.durationText.text = SessionUtils.formatTime(display)
        } else binding.durationText.text = SessionUtils.formatTime(0L)

        if (p != -1L) {

            updateElapsedLabel(p, false)

            // Controls hidden earlier for lack of data are re-evaluated once rewind or next has
            // become possible.
            if ((binding.rewindButton.visibility == View.GONE && mediaHelper.canSeek())
                || (binding.nextButton.visibility == View.GONE && mediaHelper.canPlayNext())) {
                setVisibilityOfPlayBackControlButtons()
            }
        } else {
            binding.positionText.text = SessionUtils.formatTime(0L)

        }

        // With neither value known, the bar is disabled. Only on the first update after a resume
        // does it start the probe: waitForPosition retried under RetryPolicy(200 ms, 15).
        if (dur <= 0 && p == -1L) {
            binding.seekBar.max = 0
            binding.seekBar.progress = 0
            binding.seekBar.isEnabled = false

            if (resumed2) {
                Log.i(TAG, "Starting backoff")
                mediaHelper.requestDuration(null)
                mediaHelper.requestPosition(null)

                disposables.add(
                    Observable.create<Boolean> { emitter -> waitForPosition(emitter) }
                        .retryWhen(RetryPolicy(200, TimeUnit.MILLISECONDS, 15))
                        .subscribe(
                            { b -> onBackoffPositionReady(b) },
                            { e -> logBackoffError(e) },
                            { logBackoffNeverGotPosition() }
                        )
                )
            }
        } else {
            // The seek bar works in raw ms, so a two-hour item gives max 7,200,000 and the
            // progress equals the position.
            binding.seekBar.max = dur.toInt()
            binding.seekBar.progress = p.toInt()
            binding.seekBar.isEnabled = true

            if (!isPositionTimerActive()) {
                setVisibilityOfPlayBackControlButtons()
                startPositionTimer()
            }
        }

        resumed2 = false
    }

    /**
     * Ticks every second on the main thread. Because the subscription is in disposables, onPause
     * stops it.
     */
    private fun startPositionTimer() {
        Log.i(TAG, "Starting interval for position")
        val subscription = Observable.interval(1000, TimeUnit.MILLISECONDS).timeInterval().observeOn(AndroidSchedulers.mainThread()).subscribe { mb -> this.onPositionTick(mb) }
        positionSubscription = subscription
        disposables.add(subscription)

    }

    /**
     * A non-playing status starts the play-state backoff, unless one is live, and skips the label
     * update for that tick. Otherwise it refreshes the labels.
     */
    private fun onPositionTick(mb: Timed<Long>) {

        CoroutineScope(Dispatchers.Main).launch {
            val status = mediaHelper.getPlayStatus()
            if (status != MediaControl.PlayStateStatus.Playing) {
                Log.w(TAG, "Playback state is not playing $status")
                val current = backoffSubscription
                if (current != null && !current.isDisposed()) {
                    return@launch
                }
                Log.i(TAG, "Starting state backoff")
                val subscription = Observable.create<Boolean> { emitter -> checkPlayState(emitter) }
                    .retryWhen(RetryPolicy(1L, TimeUnit.SECONDS, 10))
                    .subscribe(
                        { b -> onStateBackoffReady(b) },
                        { e -> logStateBackoffError(e) },
                        { onStateBackoffNeverGotPosition() }
                    )
                backoffSubscription = subscription
                disposables.add(subscription)
                return@launch
            }
            updateDurationAndPosition()
            // While the duration is still unknown within the first 300,000 ms of position, the
            // duration is re-requested on ticks whose wall-clock second is a multiple of 10:
            // 123,450,700 ms gives second 123,450, which qualifies.
            if (mediaHelper.getDuration() <= 0L && mediaHelper.getCurrentPosition() < 300000L && System.currentTimeMillis() / 1000 % 10 == 0L) {
                Log.i(TAG, "Getting duration again")
                mediaHelper.requestDuration(null)
            }
        }
    }

    /**
     * Already playing completes the emitter, which cancels the backoff. Otherwise it asks the
     * device and lets PlayStateCallback emit the answer.
     */
    private fun checkPlayState(emitter: Emitter<in Boolean>) {
        if (mediaHelper.getPlayStatus() != MediaControl.PlayStateStatus.Playing) {
            mediaHelper.requestPlayState(PlayStateCallback(emitter), true)
        } else {
            Log.w(TAG, "State is playing now, ending backoff")
            emitter.onComplete()
        }
    }

    /**
     * Refreshes the labels, then disposes the backoff so a later non-playing tick may start a new
     * one.
     */
    private fun onStateBackoffReady(b1: Boolean) {
        CoroutineScope(Dispatchers.Main).launch {
            Log.w(TAG, "state backoff updating ${mediaHelper.getDuration()}:${mediaHelper.getCurrentPosition()}")
            updateDurationAndPosition()
            cancelBackoffSubscription()
        }
    }

    private fun logStateBackoffError(throwable: Throwable) {
        Log.w(TAG, "state backoff error", throwable)
    }

    private fun onStateBackoffNeverGotPosition() {
        Log.w(TAG, "state backoff Never got position")
        cancelBackoffSubscription()
    }

    /**
     * Completes at once when the timer already runs. Otherwise it succeeds when the returned
     * position is not -1 (null counts as success) and the cached duration is known; every other
     * answer errors, so retryWhen asks again.
     */
    private fun waitForPosition(s: Emitter<in Boolean>) {
        if (!isPositionTimerActive()) {
            mediaHelper.requestDuration(null)
            mediaHelper.requestPosition(object : MediaControl.PositionListener {

                override fun onSuccess(l1: Long?) {
                    Log.i(TAG, "backoff $l1")
                    if ((l1 == null || l1 != -1L) && mediaHelper.getDuration() != -1L) {
                        s.onNext(true)
                    } else {
                        s.onError(Exception("No position yet"))
                    }
                }

                override fun onError(serviceCommandError: ServiceCommandError?) {

                    Log.i(TAG, "backoff error")
                    s.onError(serviceCommandError ?: Exception("error getting position"))
                }

            })
        } else {
            Log.i(TAG, "backoff seekbar updated")
            s.onComplete()
        }
    }

    /**
     * Tracks whether the user is dragging, which suppresses timer updates of the label. While
     * dragging, the label follows the thumb; on release it seeks to the progress value in ms.
     */
    private class ProgressSeekListener(activity: PlayingActivity) : SeekBar.OnSeekBarChangeListener {
        private val activityRef: WeakReference<PlayingActivity> = WeakReference(activity)
        var isSeeking: Boolean = false
            private set

        override fun onStartTrackingTouch(seekBar: SeekBar) {
            isSeeking = true
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            isSeeking = false
            val progress = seekBar.progress
            Log.v(TAG, "Seeking to $progress")
            val self = this.activityRef.get()
            if (self != null) {
                self.mediaHelper.seekTo(progress)
            }
        }

        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            if (fromUser) {
                val self = this.activityRef.get()
                if (self != null) {
                    self.updateElapsedLabel(progress.toLong(), true)
                }
            }
        }
    }

    /**
     * Launches a coroutine because handleClick can call the suspend updateDurationAndPosition.
     */
    override fun onClick(view: View) {

        CoroutineScope(Dispatchers.Main).launch {
            handleClick(view)
        }
    }

    /**
     * Views are matched by equality against the binding fields. Any view not listed is passed to
     * the two-argument handleClick along with this activity.
     */
    private suspend fun handleClick(view: View) {
        when (view) {
            binding.audioTrackButton -> showAudioTracks()
            binding.speedButton, binding.speedText -> showPlaybackSpeedMenu()
            binding.moreControlsButton, binding.moreControlsText -> showMoreControlsDialog()
            binding.positionText -> showSkipToDialog()
            binding.volumeButton -> showVolumeDialog()
            binding.infoButton -> showSubtitles()
            binding.durationText -> {
                showTotalDuration = !showTotalDuration
                updateDurationAndPosition()
            }
            binding.dozeWarning -> showBatteryOptimizationDialog()
            else -> handleClick(view, this)
        }
    }

    /**
     * Initializes Google Cast and sets up the binding and toolbar, with toolbar failures logged
     * instead of aborting creation. It then wires clicks and the seek listener, shows the remote
     * button only when appInterface has remote control, builds the banners, registers for GDPR
     * initialization and shows the picker.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppUtils.logMessage("OnCreate $this")
        CastController.getInstance(appInterface).initGoogleCast(applicationContext)
        binding = ControlPanelBinding.inflate(layoutInflater)
        val root = binding.root
        setContentView(root)
        setStatusBarColor(Color.BLACK)

        try {
            binding.toolbar.title = " "
            setSupportActionBar(binding.toolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            val drawable = AppCompatResources.getDrawable(this, R.drawable.ic_arrow_back)
            drawable?.setColorFilter(ContextCompat.getColor(this, R.color.icon_default), PorterDuff.Mode.SRC_ATOP)
            supportActionBar?.setHomeAsUpIndicator(drawable)
            setPlayActionTransitionName()
        } catch (throwable: Throwable) {
            Log.w(TAG, "Must be samsung device which fails with toolbar on playing screen. ", throwable)
        }

        // Only one view from each speed and more-controls pair is registered: the button if
        // present, otherwise its text.
        UiUtils.setClickListeners(this, binding.infoButton, binding.deviceButton, binding.audioTrackButton, binding.closeButton, binding.extraButton, binding.optionalButton,
            binding.stopButton, binding.nextButton, binding.speedButton ?: binding.speedText,
            binding.moreControlsButton ?: binding.moreControlsText, binding.playPauseButton, binding.volumeButton, binding.repeatButton,
            binding.positionText, binding.durationText, binding.rewindButton, binding.fastForwardButton)
        // Views that only the screen's click handler (ClickHandlerCoroutine) names: the seek bursts,
        // rewind, fast-forward, forward and the more-controls group.
        UiUtils.setClickListeners(this, binding.closeIcon, binding.expandIcon, binding.muteButton, binding.shuffleButton,
            binding.forwardButton, binding.hiddenGroup)

        val listener = ProgressSeekListener(this)
        seekListener = listener
        binding.seekBar.setOnSeekBarChangeListener(listener)
        binding.seekBar.progress = 40
        if (!DebugFlags.isLollipop) {
            binding.seekBar.indeterminateDrawable.setColorFilter(ContextCompat.getColor(this, R.color.accent), PorterDuff.Mode.SRC_IN)
        }
        if (appInterface.hasRemoteControl()) {
            binding.remoteButton?.visibility = View.VISIBLE

            binding.remoteButton?.setOnClickListener(this)
            binding.remoteButtonLabel?.visibility = View.VISIBLE

            binding.remoteButtonLabel?.setOnClickListener(this)
        } else {
            binding.remoteButton?.visibility = View.GONE
            binding.remoteButtonLabel?.visibility = View.GONE
        }
        initBanners()
        binding.adCloseButton.setOnClickListener { view -> onAdCloseClick(view) }
        GdprManager.addListener(adsInitializedListener)
        // The picker callbacks delegate to appInterface: label as the policy URL, showNotification
        // for consent and showMessage for initialization.
        appInterface.showPicker(this, object : AnalyticsAndAdsInitializedListener {
            override fun getPrivacyPolicyUrl(): String {
                return this@PlayingActivity.appInterface.label
            }

            override fun applyConsent(context: Context, enabled: Boolean, restricted: Boolean) {
                this@PlayingActivity.appInterface.showNotification(context, enabled, restricted)
            }

            override fun initializeAnalyticsAndAds(context: Context, oneAdUnitID: String, analyticsAndAdsInitializedListener: AnalyticsAndAdsInitializedListener, consent: Boolean?) {
                this@PlayingActivity.appInterface.showMessage(context, oneAdUnitID, analyticsAndAdsInitializedListener, consent)
            }

            override fun onAnalyticsAndAdsInitialized() {}
        })
    }

    /**
     * Destroys the banner and interstitial and nulls the interstitial so nothing refers to the ad
     * after destruction.
     */
    override fun onDestroy() {
        destroyBanner()

        interstitialAd?.destroy()

        interstitialAd = null
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar home button acts as Back.
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }

    }

    /**
     * Stops banner refresh and unregisters the event consumer and receiver, with unregister
     * failures caught and reported. It clears every subscription, including the timer, backoffs
     * and seek counters, and stops the pulse. A cleared backoff stays in its field but reports
     * disposed, so a new one can start.
     */
    override fun onPause() {
        super.onPause()
        AppUtils.logMessage("onPause $this")
        bannerAdView?.stopAutoRefresh()
        mediaHelper.onPause(this, binding.playerControls, mediaEventConsumer, null)

        mediaHelper.setActivityVisible(false)
        appInterface.onActivityPaused(this)
        try {
            unregisterReceiver(playbackReceiver)
        } catch (t: Throwable) {
            Log.w(TAG, "error unregistering receiver", t)
            AppUtils.logException(t)
        }
        try {
            disposables.clear()
        } catch (e2: IllegalStateException) {
            Log.w(TAG, e2)
            AppUtils.logException(e2)
        }
        stopDozeAnimation()
    }

    @RequiresApi(23)
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // On a granted permission, a subtitle request that was waiting for it is resumed.
        DebugFlags.dispatchPermissionResult(this, object : DebugFlags.PermissionCallback {

            override fun onResult(granted: Boolean) {

                if (granted) {
                    val subtitlesManager = SubtitlesManager.getInstance()
                    if (subtitlesManager.hasPendingRequest()) {
                        SubtitlesManager.getInstance().resumePendingRequest(this@PlayingActivity)
                    }
                }

            }

        }, requestCode, permissions, grantResults)

    }

    /**
     * Re-arms the probe flag, marks the activity visible and registers the consumer. It starts ads
     * if GdprManager is already initialized, registers the receiver, reloads data on the main
     * dispatcher, rebuilds the seek counters and resumes banner refresh.
     */
    override fun onResume() {
        super.onResume()

        AppUtils.logMessage("onResume $this")
        resumed2 = true
        mediaHelper.setActivityVisible(true)
        mediaHelper.onResume(this, binding.playerControls, mediaEventConsumer, null)

        if (GdprManager.mopubInitialized) {
            startAds()
        }
        appInterface.onActivityResumed(this)
        val filter = IntentFilter("com.android.vending.billing.PURCHASES_UPDATED")
        registerReceiver(playbackReceiver, filter)
        ActivityTracker.onActivityResumed(this)
        CoroutineScope(Dispatchers.Main).launch {
            loadData()
        }

        observeSeekCounters()
        bannerAdView?.startAutoRefresh()

    }

    /**
     * Clears stopDisposables, closes any subtitle dialog and unregisters the GDPR listener before
     * the superclass stop.
     */
    override fun onStop() {

        try {
            stopDisposables.clear()
        } catch (e2: IllegalStateException) {
            Log.w(TAG, e2)
            AppUtils.logException(e2)
        }
        SubtitlesManager.getInstance().dismiss()
        unregisterAdsListener()
        super.onStop()
    }

    /**
     * onAdLoaded only logs readiness. Display tracks revenue, records the event, requests the next
     * bid and passes the current time to AppContext.seekTo. Hiding notifies appInterface and
     * passes the time the same way.
     */
    private class MyInterstitialAdListener(activity: PlayingActivity) : MaxAdListener {
        private val a: WeakReference<PlayingActivity> = WeakReference(activity)

        override fun onAdLoaded(maxAd: MaxAd?) {
            AppUtils.logMessage("onAdLoaded $this : ${maxAd?.networkName} : ${maxAd?.placement} : ${maxAd?.networkPlacement}")
            Log.i(TAG, "interstitial onAdLoaded")
            val self = a.get()
            val ad = self?.interstitialAd
            if (ad != null && ad.isReady) {
                if (DEBUG) {
                    Log.i(TAG, "Intersttitial ready")
                }
            } else {
                if (DEBUG) {
                    Log.i(TAG, "Intersttitial not ready")
                }
            }

        }

        override fun onAdLoadFailed(s: String?, maxError: MaxError?) {
            AppUtils.logMessage("onAdLoadFailed $this")
            Log.i(TAG, "interstitial onAdLoadFailed")
        }

        override fun onAdDisplayed(maxAd: MaxAd?) {
            AppUtils.logMessage("onAdDisplayed $this : ${maxAd?.networkName} : ${maxAd?.placement} : ${maxAd?.networkPlacement}")
            Log.i(TAG, "interstitial onAdDisplayed")
            val self = a.get()
            if (maxAd != null && self != null) {
                AdLoader.trackRevenue(self, maxAd)
            }
            BaseActivity.recordAdEvent()
            self?.requestInterstitialAd()
            (AppUtils.appUtilsApplication as AppContext).seekTo(System.currentTimeMillis())
        }

        override fun onAdDisplayFailed(maxAd: MaxAd?, maxError: MaxError?) {
            AppUtils.logMessage("onAdDisplayFailed $this : ${maxAd?.networkName} : ${maxAd?.placement} : ${maxAd?.networkPlacement}")
            Log.i(TAG, "interstitial onAdDisplayFailed")
        }

        override fun onAdHidden(maxAd: MaxAd?) {
            AppUtils.logMessage("onAdHidden $this : ${maxAd?.networkName} : ${maxAd?.placement} : ${maxAd?.networkPlacement}")
            Log.i(TAG, "interstitial onAdHidden")
            val self = a.get()
            if (self != null) {
                self.appInterface.onInterstitialClosed(self)
            }
            (AppUtils.appUtilsApplication as AppContext).seekTo(System.currentTimeMillis())

        }

        override fun onAdClicked(maxAd: MaxAd?) {
            AppUtils.logMessage("onAdClicked $this : ${maxAd?.networkName} : ${maxAd?.placement} : ${maxAd?.networkPlacement}")
            Log.i(TAG, "interstitial onAdClicked")
        }
    }

    /**
     * Tracks revenue and records the event for each loaded banner. Every load, display failure or
     * load failure triggers another bid request, so a bid request follows each banner outcome.
     */
    class BannerListener(playingActivity: PlayingActivity) : MaxAdViewAdListener {
        private val a: WeakReference<PlayingActivity> = WeakReference(playingActivity)

        override fun onAdLoaded(maxAd: MaxAd?) {
            AppUtils.logMessage("onAdLoaded $this : ${maxAd?.networkName} : ${maxAd?.placement} : ${maxAd?.networkPlacement}")
            Log.i(TAG, "onAdLoaded")
            BaseActivity.recordAdEvent()
            val self = a.get()
            if (maxAd != null && self != null) {
                AdLoader.trackRevenue(self, maxAd)
            }
            self?.requestBannerAd()
        }

        override fun onAdDisplayFailed(maxAd: MaxAd?, maxError: MaxError?) {
            AppUtils.logMessage("onAdDisplayFailed $this : ${maxAd?.networkName} : ${maxAd?.placement} : ${maxAd?.networkPlacement}")
            Log.w(TAG, "Banner failed to load $maxError")
            a.get()?.requestBannerAd()

        }

        override fun onAdClicked(maxAd: MaxAd?) {
            AppUtils.logMessage("onAdClicked $this : ${maxAd?.networkName} : ${maxAd?.placement} : ${maxAd?.networkPlacement}")
            Log.i(TAG, "onAdClicked")
            BaseActivity.setAdInteraction(true)
            BaseActivity.recordAdEvent()
        }

        override fun onAdLoadFailed(s: String?, e: MaxError?) {
            AppUtils.logMessage("onAdLoadFailed $this")
            Log.w(TAG, "Banner failed to load $e")
            a.get()?.requestBannerAd()
        }

        override fun onAdDisplayed(maxAd: MaxAd?) {
            AppUtils.logMessage("onAdDisplayed $this : ${maxAd?.networkName} : ${maxAd?.placement} : ${maxAd?.networkPlacement}")
            Log.i(TAG, "onAdDisplayed")
        }

        override fun onAdHidden(maxAd: MaxAd?) {
            AppUtils.logMessage("onAdHidden $this : ${maxAd?.networkName} : ${maxAd?.placement} : ${maxAd?.networkPlacement}")
            Log.i(TAG, "onAdHidden")
        }

        override fun onAdExpanded(maxAd: MaxAd?) {
            AppUtils.logMessage("onAdExpanded $this : ${maxAd?.networkName} : ${maxAd?.placement} : ${maxAd?.networkPlacement}")
            Log.i(TAG, "onAdExpanded")
        }

        override fun onAdCollapsed(maxAd: MaxAd?) {
            AppUtils.logMessage("onAdCollapsed $this : ${maxAd?.networkName} : ${maxAd?.placement} : ${maxAd?.networkPlacement}")
            Log.i(TAG, "onAdCollapsed")
        }
    }

}
