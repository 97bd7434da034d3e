/*
 * Lists local subtitle files in a dialog, each row showing the file name and its last-modified
 * time. Tapping a row or checking its radio button closes the dialog and hands the file's absolute
 * path to the subtitle listener.
 */
package unnamed

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import com.bratavex.mirroring.util.connectsdkhelper.R
import java.io.File
import java.text.SimpleDateFormat

class SubtitleFileListAdapter(
    private val inflater: LayoutInflater,
    private val dialog: Dialog,
    private val listener: SubtitlesManager.SubtitleListener?,
    private val appContext: Context,
    private val files: List<File>,
    layoutId: Int
) : ArrayAdapter<File>(appContext, layoutId, files) {
    /**
     * The doubled quote in the pattern prints a literal apostrophe before the two-digit year.
     */
    private val dateFormat = SimpleDateFormat("EEE, MMM d ''yy h:mm a")

    fun selectFile(sub: File) {
        dialog.dismiss()
        val path = sub.absolutePath
        val subListener = listener
        // With no listener nothing is reported, though the dialog has already been dismissed.
        subListener?.onSubtitleSelected("na", path, false)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val key = getItem(position)
        // A recycled row is reused; otherwise a fresh one is inflated without attaching it to the
        // parent.
        val view = convertView ?: inflater.inflate(R.layout.m, null)

        if (view == null || key == null) throw NullPointerException("No convertview!")

        val binding = OptionRowBinding.bind(view)
        
        binding.valueView.text = dateFormat.format(key.lastModified())
        binding.labelView.text = key.name

        // Each bind replaces the listeners, so a recycled row selects the file it now shows rather
        // than the one it showed before.
        binding.radioButton.setOnCheckedChangeListener { _, checked ->
            if (checked) selectFile(key)
        }

        view.setOnClickListener {
            selectFile(key)
        }

        return view
    }
}
