/*
 * Decides whether the phone should hold a wake lock, and steps through the playlist of whatever
 * media the cast controller currently holds. One lazily built instance is reached through
 * getInstance. Every method reads shared state from the host application and its CastController,
 * and both are resolved on first use. Playlist calls act only when the current media is a
 * BaseMediaInfo and otherwise do nothing.
 */
package com.bratavex.mirroring.util.connectsdkhelper.control

import android.util.Log
import androidx.annotation.UiThread
import com.bratavex.android.utils.DebugFlags
import unnamed.AppUtils
import unnamed.BaseMediaInfo
import unnamed.PhoneAudioHost
import unnamed.PhoneAudioPlayer
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.coroutines.rx2.await
import unnamed.getLogTag
import io.reactivex.Single

class MediaHelperKtx private constructor() {

    /**
     * Returns true as soon as any service of the connected playback device asks for the wake lock.
     * With no connection the device is never inspected and the result is false.
     */
    private fun hasKeepWakeLockService(): Boolean {
        if (mediaHelper.isConnected) {
            mediaHelper.playbackDevice.services.forEach { deviceService ->
                if (deviceService.isKeepWakeLock()) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Returns false, never null, when there is no current media or it is not a BaseMediaInfo.
     */
    suspend fun getHasPreviousItem(): Boolean? {
        val mediaSource = mediaHelper.currentMediaInfo
        if (mediaSource is BaseMediaInfo) {
            return mediaSource.hasPrevious()
        }

        return false
    }

    suspend fun getHasNextItem(): Boolean? {
        val mediaSource = mediaHelper.currentMediaInfo
        if (mediaSource is BaseMediaInfo) {
            return mediaSource.hasNext()
        }

        return false
    }

    suspend fun playNext(userTriggered: Boolean) {
        val mediaSource = mediaHelper.currentMediaInfo
        if (mediaSource is BaseMediaInfo) {
            mediaSource.playNext(userTriggered)
            Log.i(getLogTag(), "Slide: Playlist: played next")
        }
    }

    suspend fun playPrevious() {
        val mediaSource = mediaHelper.currentMediaInfo
        if (mediaSource is BaseMediaInfo) {
            mediaSource.playPrevious()
            Log.i(getLogTag(), "Slide: Playlist: played previous")
        }
    }

    @UiThread
    suspend fun shouldKeepWakeLock(): Boolean {
        // Both playback checks are awaited in turn before the synchronous flags are read. The
        // Single is observed on the main thread, which matches the UiThread contract.
        val isAnyMediaActive = application.awaitPlayback()
        val isActive = Single.wrap(application.playingFlow).observeOn(AndroidSchedulers.mainThread()).await()
        val hasKeepWakeLockService = hasKeepWakeLockService()
        val isKorzEnabled = mediaHelper.isKorzEnabled || mediaHelper.currentMediaInfo?.isCorsOn == true
        val isPlayerActive = PhoneAudioPlayer.isPlayerActive

        if (isActive || isAnyMediaActive || hasKeepWakeLockService || isKorzEnabled || isPlayerActive) {
            // Any one of the flags being true keeps the wake lock
            return true
        }

        Log.i(getLogTag(), "Don't keep wake lock $isActive:$isAnyMediaActive:$hasKeepWakeLockService:$isKorzEnabled:$isPlayerActive")

        return false
    }

    /**
     * A warning is shown only when the wake lock would be kept and the app is not a debuggable
     * build, so debuggable builds never show it.
     */
    suspend fun shouldShowBatteryWarning() = when (shouldKeepWakeLock() && !DebugFlags.isDebuggable(AppUtils.appUtilsApplication.getApplication())) {
        true -> true
        else -> false
    }

    companion object accessor {
        private val application by lazy { AppUtils.appUtilsApplication as PhoneAudioHost }
        private val mediaHelper by lazy { CastController.getInstance(application) }

        private val sharedInstance by lazy { MediaHelperKtx() }

        fun getInstance(): MediaHelperKtx = sharedInstance
    }
}
