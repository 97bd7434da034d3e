/*
 * Lists candidate subtitle tracks in a dialog, each row showing its URL, an optional language and
 * how many minutes before the reference time the track was recorded. Selecting a row closes the
 * dialog. Remote and content URLs are loaded through SubtitlesManager.playSubtitleUrl, while other
 * paths go straight to the listener. A long press opens the track's URL through DebugFlags.
 */
package unnamed

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.core.content.ContextCompat
import com.connectsdk.core.MediaInfo
import unnamed.SubtitlesManager.SubtitleListener
import com.bratavex.android.utils.DebugFlags
import com.bratavex.mirroring.util.connectsdkhelper.R
import kotlin.math.roundToInt

class SubtitleTrackAdapter(
    private val inflater: LayoutInflater,
    private val referenceTime: Long,
    private val appContext: Context,
    private val dialog: Dialog,
    private val subtitlesManager: SubtitlesManager,
    private val mediaInfo: MediaInfo?,
    private val listener: SubtitleListener,
    items: ArrayList<SubtitleUrlAndTime>,
    layoutId: Int
) : ArrayAdapter<SubtitleUrlAndTime>(appContext, layoutId, items) {

    // Remote subtitles are loaded through the manager, local paths go straight to the listener
    fun selectSubtitle(sub: SubtitleUrlAndTime) {
        dialog.dismiss()
        // A null URL throws here, after the dialog has already been dismissed.
        val url = sub.url!!
        val lowerUrl = url.lowercase()
        if (!lowerUrl.startsWith("http") && !lowerUrl.startsWith("content://")) {
            val subtitleListener = listener
            if (subtitleListener != null) {
                subtitleListener.onSubtitleSelected("na", url, false)
            }
        } else {
            subtitlesManager.playSubtitleUrl(appContext, url, mediaInfo, listener)
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position)
        val view = convertView ?: inflater.inflate(R.layout.M, null)

        if (view == null || item == null) throw NullPointerException("No convertview!")

        // Milliseconds between the item's time and the reference time.
        val timeDiff = referenceTime - item.time
        val binding = SubtitleOptionBinding.bind(view)
        val language = item.displayLanguage

        if (language.isNullOrBlank()) {
            binding.summaryView.setText("")
            // With no language, the summary line is cleared and hidden.
            UiUtils.setVisibleAll(false, binding.summaryView)
        } else {
            binding.summaryView.setText(language)
            UiUtils.setVisibleAll(true, binding.summaryView)
            
            // Rows flagged isSameAsPhone get a different text colour from the rest.
            if (item.isSameAsPhone) {
                binding.summaryView.setTextColor(
                    ContextCompat.getColor(appContext, R.color.h)
                )
            } else {
                binding.summaryView.setTextColor(
                    ContextCompat.getColor(appContext, R.color.k)
                )
            }
        }

        // Long division truncates first: 150000 ms gives 2 and 59999 ms gives 0, so the float
        // rounding never changes the value.
        binding.valueView.text = appContext.getString(
            R.string.X0, 
            (timeDiff / 60000).toFloat().roundToInt()
        )
        binding.titleView.text = item.url

        binding.radioButton.setOnCheckedChangeListener { _, checked ->
            if (checked) {
                selectSubtitle(item)
            }
        }

        // Returning true consumes the long press, so it does not also count as a click.
        view.setOnLongClickListener {
            DebugFlags.openUrl(appContext, item.url)
            true
        }

        view.setOnClickListener {
            selectSubtitle(item)
        }

        return view
    }
}
