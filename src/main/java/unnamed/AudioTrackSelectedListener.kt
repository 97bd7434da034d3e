package unnamed

import android.view.View
import android.widget.AdapterView
import com.google.android.exoplayer2.Format

/**
 * The phone-audio track spinner: a pick plays the audio format at the same position of the list
 * the spinner rows were built from.
 */
class AudioTrackSelectedListener(private val formats: List<Format>) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (position in formats.indices) {
            PhoneAudioPlayer.selectAudioTrack(formats[position])
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
