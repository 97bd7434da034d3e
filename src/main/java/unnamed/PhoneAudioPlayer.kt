/*
 * Plays the media that CastController currently holds on the phone itself with ExoPlayer,
 * following the remote device's pause and play. start() tears down any previous player and checks
 * the controller's MediaInfo and URL. It then resolves a playable Uri on an io thread and builds
 * the player on the main thread. stop() cancels a pending resolution, releases the player and
 * unregisters from the controller. The singleton fields tie these steps together: start sets
 * syncPending, and PlayerListener clears it on the first READY state, seeking to the controller's
 * position and notifying listeners. Volume methods act on the device music stream, not on the
 * player.
 */
package unnamed

import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import com.connectsdk.core.MediaInfo
import com.connectsdk.device.ConnectableDevice
import com.connectsdk.service.DeviceService
import com.connectsdk.service.capability.MediaControl
import com.connectsdk.service.capability.MediaPlayer
import com.connectsdk.service.command.ServiceCommandError
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.bratavex.mirroring.util.connectsdkhelper.R
import com.bratavex.mirroring.util.connectsdkhelper.control.CastController
import com.bratavex.mirroring.util.connectsdkhelper.control.MediaListener
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.Locale
import java.util.concurrent.CopyOnWriteArraySet

object PhoneAudioPlayer {
    private var player: ExoPlayer? = null
    private var trackSelector: DefaultTrackSelector? = null
    /**
     * Reset to null when a new player is built and refreshed from onTracksChanged.
     */
    var trackSelections: TrackSelectionArray? = null
        private set
    private var mediaSource: MediaSource? = null
    /**
     * Supplies the current MediaInfo, position and host, and holds connectListener from player
     * creation until stop().
     */
    private val connectController = CastController.getInstance(null)
    private val TAG = PhoneAudioPlayer::class.java.simpleName
    /**
     * A notification loop is not disturbed if listeners are added or removed during it, and adding
     * the same listener twice keeps a single entry.
     */
    private val listeners = CopyOnWriteArraySet<PhoneAudioListener>()
    /**
     * True from start() until the player first reaches READY; while true, every other state change
     * asks the controller for a fresh position.
     */
    private var syncPending = false
    private var mediaUri: Uri? = null
    /**
     * Kept so that stop() can cancel a resolution still in flight, in which case onNext never
     * builds a player.
     */
    private var resolveDisposable: Disposable? = null
    /**
     * Stays -1 until a player is built; stop() measures the session length from it.
     */
    private var startTime: Long = -1

    interface PhoneAudioListener {
        fun onError(e: Exception)
        fun onVolumeChanged()
        fun onPlaybackStarted()
    }

    /**
     * Only onPlayStateChanged changes the local player, mirroring remote pause and play; the other
     * callbacks leave it alone.
     */
    private val connectListener: MediaListener = object : MediaListener {
        override fun onVolumeChanged() {}
        override fun onDeviceDisconnected(connectableDevice: ConnectableDevice) {
        }

        // Any other remote state leaves the local player unchanged.
        override fun onPlayStateChanged(playStateStatus: MediaControl.PlayStateStatus) {
            when (playStateStatus) {
                MediaControl.PlayStateStatus.Paused -> {
                    PhoneAudioPlayer.pausePlayback()
                }
                MediaControl.PlayStateStatus.Playing -> {
                    PhoneAudioPlayer.resumePlayback()
                }
                else -> {}
            }
        }

        override fun onPlaybackFailed(mediaInfo: MediaInfo, position: Long, duration: Long, index: Int, payload: Any, mediaPlayer: MediaPlayer, mediaType: Int) {
        }

        override fun onDurationChanged(duration: Long) {

        }

        override fun onDeviceConnected(connectableDevice: ConnectableDevice, connectPayLoad: CastController.ConnectCallback) {

        }

        override fun onMediaInfoChanged(mediaInfo: MediaInfo) {

        }

        override fun onPositionChanged(position: Long) {
            onPositionUpdate(position)
        }

        override fun onPlaybackStoppedByUser() {

        }

        override fun onPairingRequired(device: ConnectableDevice, service: DeviceService, pairingType: DeviceService.PairingType) {

        }
        override fun onPlaybackStarted(mediaInfo: MediaInfo) {

        }
        override fun onSeekCompleted() {

        }

        override fun onPlaybackError(mediaInfo: MediaInfo, position: Long, duration: Long, index: Int, payload: Any, mediaPlayer: MediaPlayer, mediaType: Int) {

        }

        fun onPositionUpdate(position: Long) {

        }

        override fun onFailedToGoFullScreen(connectableDevice: ConnectableDevice) {
        }

        override fun onConnectionFailed(connectableDevice: ConnectableDevice, error: ServiceCommandError) {
        }

        override fun onFailedToAutoPlay(connectableDevice: ConnectableDevice) {
        }

        override fun onSubtitleLoadFailed(connectableDevice: ConnectableDevice) {
        }
    }

    @JvmStatic
    fun start(context: Context) {
        // Stopping first releases any earlier player and disposes a pending resolution, so
        // repeated start calls never leave two players running.
        stop()
        syncPending = true
        val info = connectController.currentMediaInfo
        if (info == null) {
            // The error reaches the user as a toast and every registered listener through onError.
            notifyError(NullPointerException(context.getString(R.string.l1)))
            AppUtils.logException(Exception("Mediainfo is null"))
            AppUtils.logEvent("phone_audio", "failed_mi", "media_info_null")
            return
        }
        val extractors = DefaultExtractorsFactory()

        val url = info.url
        // TextUtils.isEmpty is true for both null and "", so either case aborts before any player
        // exists.
        if(TextUtils.isEmpty(url)) {
            Log.w(TAG, "Showing unexpected error because url is null creating phone audio stuff")
            notifyError(NullPointerException(context.getString(R.string.T0) + " - 1026"))
            AppUtils.logException(Exception("URL is null"))
            AppUtils.logEvent("phone_audio", "failed_url", "url_null")
            return
        }
        // resolveUri hands the URI to the emitter, and onNext() then builds the player from it;
        // failures only log and show a toast.
        Observable.create<Uri> { emitter: ObservableEmitter<Uri> -> resolveUri(url, info, emitter) }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<Uri> {
            override fun onComplete() {}
            override fun onError(e: Throwable) {
                Log.w(TAG, "Unable to start audio for $url", e)
                AppUtils.logException(Exception("phoneaudio", e))
                Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
            }

            // observeOn(mainThread) delivers this on the main thread, so the ExoPlayer is created
            // and driven on the main looper.
            override fun onNext(uri: Uri) {
                trackSelections = null
                val source: DataSource.Factory = if (uri.toString().startsWith("file://")) DefaultDataSourceFactory(context, "phoneaudio") else DefaultHttpDataSource.Factory()
                if (source is DefaultHttpDataSource.Factory) {
                    val http = source
                    http.setUserAgent("phoneaudio")
                    // 30-second connect and read timeouts, and redirects between http and https
                    // are followed.
                    http.setConnectTimeoutMs(30000)
                    http.setReadTimeoutMs(30000)
                    http.setAllowCrossProtocolRedirects(true)
                }
                // The stream type is chosen from the MediaInfo mime type: HLS is checked first,
                // then DASH, and anything else is read as a progressive file.
                if (MediaTypeUtils.isHlsMime(info.mimeType)) mediaSource = HlsMediaSource.Factory(source).createMediaSource(MediaItem.fromUri(uri)) else if (MediaTypeUtils.isDashLike(info.mimeType)) mediaSource = DashMediaSource.Factory(DefaultDashChunkSource.Factory(source), source).createMediaSource(MediaItem.fromUri(uri)) else mediaSource = ProgressiveMediaSource.Factory(source).createMediaSource(MediaItem.fromUri(uri))
                trackSelector = DefaultTrackSelector(context)
                val loadControl = DefaultLoadControl.Builder()
                // ExoPlayer's order here is min buffer, max buffer, buffer before first playback,
                // and buffer after a rebuffer, giving 100 s, 100 s, 1.25 s and 2.5 s.
                loadControl.setBufferDurationsMs(100000, 100000, 1250, 2500)
                val builder: ExoPlayer.Builder = ExoPlayer.Builder(context).setLoadControl(loadControl.build())
                if (trackSelector != null) builder.setTrackSelector(trackSelector!!)
                player = builder.build()
                // The listener is attached before prepare() so that it sees the first state
                // changes, including the READY that ends the initial sync.
                player?.addListener(PlayerListener())
                if (mediaSource != null && player != null) player!!.prepare(mediaSource!!)
                // Registering only now means remote pause and play reach a player that already
                // exists; stop() removes the registration.
                connectController.addConsumer(connectListener)
                if (player != null) player!!.playWhenReady = true
                // A first seek to the controller's position; PlayerListener seeks again on READY
                // because the remote position keeps moving while the stream loads.
                seekToStartPosition()
                AppUtils.logEvent("phone_audio", "started", null)
                startTime = System.currentTimeMillis()
            }

            override fun onSubscribe(d: Disposable) {
                resolveDisposable = d
            }
        })
    }

    /**
     * Runs on the io thread. A non-empty local path wins; otherwise URLs that start with either
     * MediaProxy prefix are used as they are, and all others are rebuilt by the host with the
     * MediaInfo headers. It emits exactly one Uri and then completes, and it stores that Uri in
     * mediaUri for error logging.
     */
    private fun resolveUri(url: String, info: MediaInfo, emitter: ObservableEmitter<Uri>) {
        val host = connectController.host
        val localPath = host.resolveLocalPath(url)
        mediaUri = if (TextUtils.isEmpty(localPath)) {
            if (url.startsWith(MediaProxy.serverUrl) || url.startsWith(MediaProxy.localUrl)) Uri.parse(url) else Uri.parse(connectController.host.buildUrl(url, info.headers))
        } else {
            Uri.fromFile(File(localPath))
        }
        emitter.onNext(mediaUri!!)
        emitter.onComplete()
    }

    /**
     * Can be called repeatedly: with no player it only disposes the subscription and unregisters
     * the controller listener.
     */
    @JvmStatic
    fun stop() {
        resolveDisposable?.dispose()
        resolveDisposable = null
        if (player != null) {
            player!!.stop()
            player!!.release()
            player = null
            // Integer division reports whole minutes, so a 150000 ms session is logged as "2".
            AppUtils.logEvent("phone_audio", "stopped", ((System.currentTimeMillis() - startTime) / 60000).toString()) // in mins
        }
        connectController.removeConsumer(connectListener)
    }

    /**
     * The toast uses the application context, so errors can be shown even when no activity is at
     * hand.
     */
    private fun notifyError(e: Exception) {
        Toast.makeText(AppUtils.appUtilsApplication.getApplication(), e.localizedMessage, Toast.LENGTH_LONG).show()
        if (!listeners.isEmpty()) {
            for (listener in listeners) {
                listener.onError(e)
            }
        }
    }

    /**
     * Both BUFFERING and READY count as active; a missing player, IDLE or ENDED do not.
     */
    val isPlayerActive: Boolean get() = player != null && player!!.playbackState != Player.STATE_ENDED && player!!.playbackState != Player.STATE_IDLE
    /**
     * True in READY even when playWhenReady is false, so a paused but loaded player counts as
     * playing.
     */
    val isPlaying: Boolean get() = player != null && player!!.playbackState == Player.STATE_READY
    val position: Long get() = if (player == null) -1 else player!!.currentPosition

    @JvmStatic
    fun seekTo(position: Long) {
        player?.seekTo(position)
    }

    /**
     * The target is clamped only at zero: at 5000 ms an offset of -10000 seeks to 0. Nothing
     * happens when the player is inactive.
     */
    fun seekRelative(offset: Long) {
        if (isPlayerActive) {
            val currentPosition = position
            val futurePosition = currentPosition + offset
            val seekPosition = if (futurePosition < 0) 0 else futurePosition
            seekTo(seekPosition)
        }
    }

    /**
     * Moves the system music stream by adjust steps with no flags, so no volume UI is shown, and
     * then tells listeners.
     */
    fun adjustVolume(context: Context, adjust: Int) {
        if(isPlayerActive) {
            val am = (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
            am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamVolume(AudioManager.STREAM_MUSIC) + adjust, 0)
            for (listener in listeners) {
                listener.onVolumeChanged()
            }
        }
    }

    /**
     * Returns -1 when inactive. For example, volume 7 of max 15 gives 100*7/15 = 46.67, truncated
     * to 46.
     */
    fun getVolumePercent(context: Context): Int {
        if(isPlayerActive) {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val vol = am.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()
            val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            return (100 * vol / max).toInt()
        }
        return -1
    }

    fun setVolumePercent(context: Context, percent: Int) {
        if(isPlayerActive) {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            // Integer arithmetic truncates: 50 percent of a max of 15 gives 750/100 = 7. Zero or a
            // negative percent mutes.
            val value = if(percent > 0) (percent * max) / 100 else 0
            am.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0)
            for (listener in listeners) {
                listener.onVolumeChanged()
            }
        }
    }

    fun addListener(listener: PhoneAudioListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: PhoneAudioListener) {
        listeners.remove(listener)
    }

    fun seekToStartPosition() {
        seekTo(connectController.currentPosition)
    }

    /**
     * Called only from connectListener; playWhenReady is flipped just when it differs, and only
     * while the player is active.
     */
    private fun pausePlayback() {
        if (player != null && isPlayerActive) {
            if (player!!.playWhenReady) {
                player!!.playWhenReady = false
            }
        }
    }

    private fun resumePlayback() {
        if (player != null && isPlayerActive) {
            if (!player!!.playWhenReady) {
                player!!.playWhenReady = true
            }
        }
    }

    val trackGroups: TrackGroupArray?
        get() = if (player == null) null else player!!.currentTrackGroups

    /**
     * Returns the first renderer of the given type, or -1 when there is no player or no such
     * renderer.
     */
    fun findRendererIndex(rendererType: Int): Int {
        if (player != null) {
            val len = player!!.rendererCount
            for (i in 0 until len) {
                if (player!!.getRendererType(i) == rendererType) {
                    return i
                }
            }
        }
        return -1
    }

    /**
     * Matches by Format.id, not by language, and skips formats without a sample mime type. The
     * break leaves only the inner loop, so when several groups hold a matching id the last of them
     * is chosen.
     */
    fun selectAudioTrack(language: Format) {
        if (player == null || trackSelector == null) {
            return
        }
        val audioRendererIndex = findRendererIndex(C.TRACK_TYPE_AUDIO)
        var trackGroupIndex = 0
        // stays -1 when no track matches
        var trackIndex = -1
        val info = trackSelector!!.currentMappedTrackInfo
        if (info != null) {
            val trackGroups = info.getTrackGroups(audioRendererIndex)
            if (trackGroups.length > 0) {
                for (i in 0 until trackGroups.length) {
                    val group = trackGroups[i]
                    if (group.length > 0) {
                        for (j in 0 until group.length) {
                            val format = group.getFormat(j)
                            val mimeType = format.sampleMimeType
                            val sampleMimeType = mimeType?.lowercase(Locale.getDefault())
                            if (sampleMimeType != null && format.id == language.id) {
                                trackGroupIndex = i
                                trackIndex = j
                                break
                            }
                        }
                    }
                }
            }
            // The override is applied only when a track matched.
            if (trackIndex == -1) return
            val selection = DefaultTrackSelector.SelectionOverride(trackGroupIndex, trackIndex)
            // The override is keyed to the audio renderer and these exact track groups, and it
            // replaces any earlier override for that pair.
            val parameters = trackSelector!!.buildUponParameters().setSelectionOverride(audioRendererIndex, trackGroups, selection).build()
            trackSelector!!.setParameters(parameters)
        }
    }

    private class PlayerListener : Player.Listener {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            Log.i(TAG, "State changed $playWhenReady:$playbackState")
            // On the first READY after start(), the player seeks to the controller's current
            // position, clears the flag, notifies listeners and makes the controller dispatch its
            // status. Earlier state changes only request a position update.
            if (syncPending && playbackState == Player.STATE_READY) {
                // because we don't reach this more than once we don't need to unregister
                Log.i(TAG, "Initial sync")
                seekToStartPosition()
                syncPending = false
                for (listener in listeners) {
                    listener.onPlaybackStarted()
                }
                connectController.dispatchCurrentStatus()
            } else if (syncPending) {
                Log.i(TAG, "Attempting to update position")
                connectController.requestPosition(null)
            }
        }

        override fun onTracksChanged(tracks: Tracks) {
            // Keeps the public trackSelections in step with the player's current selection.
            PhoneAudioPlayer.trackSelections = player?.currentTrackSelections
        }

        /**
         * Listeners are told of the error, and then stop() releases the player, so playback
         * resumes only through another start().
         */
        override fun onPlayerError(error: PlaybackException) {
            PhoneAudioPlayer.notifyError(error)
            Log.w(TAG, "Player error for $mediaUri", error)
            PhoneAudioPlayer.stop()
        }

        override fun onLoadingChanged(isLoading: Boolean) {
            Log.i(TAG, "loading changed $isLoading")
        }

        override fun onPositionDiscontinuity(reason: Int) {
            Log.i(TAG, "onPositionDiscontinuity $reason")
        }

        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
            Log.i(TAG, playbackParameters.toString())
        }

    }
}
