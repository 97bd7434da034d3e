/*
 * Routes a click on the playing screen to a single action by comparing the clicked view with the
 * activity's binding views. It then asks the activity to show an interstitial. The actions go to
 * the shared media helper singleton, the activity's media helper and its subtitle helper, dialog
 * helpers, the activity's signal streams, or stored preferences. Being a suspend function, it must
 * be called from a coroutine.
 */
package com.bratavex.mirroring.util.connectsdkhelper.ui

import android.util.Log
import android.view.View
import com.bratavex.android.utils.DialogHelper
import com.bratavex.mirroring.util.connectsdkhelper.R
import com.bratavex.mirroring.util.connectsdkhelper.control.MediaHelperKtx
import unnamed.AppUtils
import unnamed.MirroringPrefs
import unnamed.PlayerDialogHelper

// Handles a click on the playing screen; afterwards an interstitial may be shown, except for unknown views
internal suspend fun handleClick(view: View, activity: PlayingActivity) {
    with(activity) {
        // Three branches each list two views, so either view of a pair triggers the same action.
        when (view) {
            binding.infoPanel -> showSubtitles()
            binding.rewindButton -> MediaHelperKtx.getInstance().playPrevious()
            // The flag passed to playNext here is false, while the next button's branch passes
            // true.
            binding.previousButton -> MediaHelperKtx.getInstance().playNext(false)
            binding.nextButton, binding.overlayView -> {
                MediaHelperKtx.getInstance().playNext(true)
            }
            binding.progressTrack -> PlayerDialogHelper.showDialog(this)
            binding.statusText -> showSkipToDialog()
            binding.muteButton -> mediaHelper.getSubtitleHelper().rewind()
            binding.menuButton -> {
                mediaHelper.getSubtitleHelper().stop()
                finish()
            }
            binding.closeIcon -> backwardSignal.onNext(true)
            binding.expandIcon -> forwardSignal.onNext(true)
            binding.shuffleButton -> mediaHelper.getSubtitleHelper().fastForward()
            binding.playButton -> mediaHelper.getSubtitleHelper().refreshPlayState()
            binding.durationText -> {
                // Flips the flag, then redraws the duration and position text so it shows the new
                // mode at once.
                showTotalDuration = !showTotalDuration
                updateDurationAndPosition()
            }
            binding.advancedGroup, binding.topPanel -> showPlaybackSpeedMenu()
            binding.forwardButton -> {
                DialogHelper.showErrorDialogFromResources(
                    this,
                    R.string.forward_unavailable_title,
                    R.string.forward_unavailable_message
                )
            }
            binding.footerPanel -> {
                // Volume is offered only when the media helper reports it can control volume;
                // otherwise an error dialog is shown instead.
                if (mediaHelper.canControlVolume()) {
                    showVolumeDialog()
                } else {
                    DialogHelper.showErrorDialogFromResources(
                        this,
                        R.string.volume_unavailable_title,
                        R.string.volume_unavailable_message
                    )
                }
            }
            binding.castIcon -> {
                AppUtils.logEvent("triangle_clicked", "true", null)
                showFeedbackDialog()
            }
            binding.hiddenGroup, binding.headerDivider -> showMoreControlsDialog()
            binding.repeatButton -> {
                // Reads the stored repeat flag, defaulting to false, then saves its negation and
                // retints the button; for example, no stored value saves true.
                val repeat = MirroringPrefs.getPrefs(this)
                    .getBoolean("pref_cast_repeat", false)
                MirroringPrefs.savePrefBoolean(this, "pref_cast_repeat", !repeat)
                updateRepeatTint()
            }
            binding.dividerView -> showAudioTracks()
            else -> {
                Log.w(PlayingActivity.TAG, "Unexpected click ${view.id}")
                return
            }
        }
        showInterstitialIfReady()
    }
}
