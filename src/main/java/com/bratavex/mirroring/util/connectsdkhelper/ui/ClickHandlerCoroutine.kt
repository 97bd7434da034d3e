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
        // Views are matched in branch order, so a view listed twice only takes its first branch.
        when (view) {
            binding.infoPanel -> showSubtitleMenu()
            binding.rewindButton -> MediaHelperKtx.getInstance().playPrevious()
            binding.previousButton -> MediaHelperKtx.getInstance().playNext(false)
            binding.nextButton, binding.overlayView -> {
                mediaHelper.playbackStarter().startPlay(this, null)
            }
            binding.progressTrack -> PlayerDialogHelper.showDialog(this)
            binding.statusText -> showSkipToDialog()
            binding.muteButton -> mediaHelper.playbackControls().toggleMute()
            binding.menuButton -> {
                // Playback is stopped before the screen finishes.
                mediaHelper.playbackControls().stopPlayback()
                finish()
            }
            binding.closeIcon -> backwardSignal.post(true)
            binding.expandIcon -> forwardSignal.post(true)
            binding.shuffleButton -> mediaHelper.playbackControls().toggleShuffle()
            binding.playButton -> mediaHelper.playbackControls().togglePlayPause()
            binding.durationText -> {
                // Flip the display mode first so the refresh draws the newly chosen duration text.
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
                // Devices without volume control get an error dialog instead of the volume dialog.
                if (mediaHelper.supportsVolumeControl()) {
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
                // The event is logged before the prompt opens.
                AppUtils.logEvent("triangle_clicked", "true", null)
                showFeedbackPrompt()
            }
            binding.hiddenGroup, binding.headerDivider -> showPlayerOptions()
            binding.repeatButton -> {
                // An unset repeat flag counts as off; it is saved inverted, and the tint is
                // refreshed from the saved value.
                val repeat = MirroringPrefs.getPrefs(this)
                    .getBoolean("pref_cast_repeat", false)
                MirroringPrefs.savePrefBoolean(this, "pref_cast_repeat", !repeat)
                updateRepeatTint()
            }
            binding.dividerView -> showAudioTrackPicker()
            else -> {
                Log.w(PlayingActivity.TAG, "Unexpected click ${view.id}")
                // Returning here skips the interstitial, so only recognised views can trigger one.
                return
            }
        }
        showInterstitialIfReady()
    }
}
