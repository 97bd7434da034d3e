/*
 * Builds the subtitle options menu for the current cast session, showing or hiding each option row
 * by the connected device type and what the media offers. All visibility is decided once in
 * onCreate from CastController flags and mediaInfo. Click handlers then send each option to
 * SubtitlesManager, to a settings or timing dialog, or to the listener. Dismissing without a
 * choice reports a null selection.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import com.connectsdk.core.MediaInfo
import unnamed.SubtitlesManager.SubtitleListener
import com.bratavex.mirroring.util.connectsdkhelper.R
import com.bratavex.mirroring.util.connectsdkhelper.control.CastController

class VideoSubtitlesDialog(
    private val binding: MenuBinding,
    private val castController: CastController,
    private val mediaInfo: MediaInfo?,
    private val subtitlesManager: SubtitlesManager,
    private val appContext: Context,
    private val subtitlesListener: SubtitleListener,
    layoutId: RelativeLayout?
) : FullscreenDialog(appContext as Activity, layoutId) {

    // Reports to the listener that no subtitle was chosen
    override fun onDialogDismissed() {
        // The selection is null with the final flag false, unlike the explicit no-subtitles
        // option, which passes true.
        subtitlesListener?.onSubtitleSelected(null, null, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val group = binding.header7
        
        if (castController.isFireTvConnected) {
            group.setVisibility(View.VISIBLE)
        } else {
            group.setVisibility(View.GONE)
        }

        val group1 = findViewById<View>(R.id.i3)
        val group2 = findViewById<View>(R.id.P4)
        val group4 = findViewById<View>(R.id.j3)
        val group5 = findViewById<View>(R.id.k3)
        
        UiUtils.setVisibleAll(castController.isWebOsConnected, group5)
        
        // These two rows appear only for DLNA devices that are not webOS, not Cast devices and
        // lack SRT support; any one of those hides them.
        UiUtils.setVisibleAll(
            castController.isDlnaConnected && 
            !castController.isWebOsConnected && 
            !castController.isCastDevice && 
            !castController.isSrtSupported, 
            group1, 
            group2
        )
        
        if (castController.isWebReceiverConnected) {
            UiUtils.setVisibleAll(true, group4)
        } else {
            UiUtils.setVisibleAll(false, group4)
        }

        // The download row appears only when the host reports at least one track; a null list and
        // an empty list both hide it.
        val track = castController.host.tracks
        if (track != null && track.isNotEmpty()) {
            binding.extra3.setVisibility(View.VISIBLE)
        } else {
            binding.extra3.setVisibility(View.GONE)
        }

        // True only when media information exists and carries subtitle data.
        val flag = mediaInfo != null && mediaInfo.subtitleInfo != null
        var flag1 = false
        
        // Timing adjustment needs subtitle support and active playback, plus either subtitle data
        // on the media or a Cast device.
        if (castController.canUseSubtitles() && 
            castController.isPlaybackActive && 
            (flag || castController.isCastDevice)
        ) {
            binding.header1.setVisibility(View.VISIBLE)
            flag1 = true
        } else {
            binding.header1.setVisibility(View.GONE)
            flag1 = false
        }

        // Either row being visible sets flag1, so the title follows whichever rows were shown.
        if (castController.isSubtitleStyleSupported()) {
            binding.header2.setVisibility(View.VISIBLE)
            flag1 = true
        } else {
            binding.header2.setVisibility(View.GONE)
        }

        // The title is shown only when one of the option rows above is visible
        if (flag1) {
            binding.title.setVisibility(View.VISIBLE)
        } else {
            binding.title.setVisibility(View.GONE)
        }

        binding.extra2.setOnClickListener {
            subtitlesManager.showFilePicker(appContext, subtitlesListener)
        }
        binding.extra.setOnClickListener {
            subtitlesManager.showUrlDialog(appContext, subtitlesListener, mediaInfo)
        }
        binding.extra4.setOnClickListener {
            subtitlesManager.showSearchDialog(appContext, subtitlesListener)
        }
        // Choosing no subtitles also stores that choice in MirroringPrefs, so it outlasts this
        // dialog.
        binding.header6.setOnClickListener {
            dismiss()
            subtitlesListener.onSubtitleSelected(null, null, true)
            MirroringPrefs.setDontUseSubtitles(appContext, true)
        }
        binding.header2.setOnClickListener {
            SubtitleSettings().showSettingsDialog(appContext)
        }
        binding.header1.setOnClickListener {
            SubtitleTimingDialog().show(appContext)
        }
        binding.extra3.setOnClickListener {
            subtitlesManager.downloadSubtitles(appContext, subtitlesListener, mediaInfo)
        }
        binding.mini.setOnClickListener {
            subtitlesManager.showTrackMenu(binding.mini)
        }
        
        // Null media, null tracks and an empty list all compare unequal to false, so the track
        // menu shows only with at least one text track.
        val shouldSetVisible = mediaInfo?.getTextTracks()?.isNullOrEmpty() == false
        UiUtils.setVisibleAll(shouldSetVisible, binding.mini)
    }
}
