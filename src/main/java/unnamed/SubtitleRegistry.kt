/*
 * Keeps one app-wide, synchronized list of subtitles, newest first. addSubtitle builds an entry
 * through an Rx Single. On success it stores the entry if no entry with the same url exists. An
 * entry with a blank language is replaced when one with a language arrives. Readers get a
 * read-only view of the live list.
 */
package unnamed

import android.util.Log
import androidx.annotation.UiThread
import com.bratavex.android.utils.DebugFlags
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import java.util.Collections

object SubtitleRegistry {
    private val foundSubtitles: MutableList<SubtitleUrlAndTime> =
        Collections.synchronizedList(ArrayList())

    /**
     * Adds a subtitle, keeping one version of a subtitle per url.
     */
    @JvmStatic
    fun addSubtitle(file: String, language: String?) {
        // Blank or empty file names are dropped before any entry is built.
        if (file.isBlank()) return
        SubtitleUrlAndTime.createObservable(file, language, System.currentTimeMillis())
            .subscribe(object : SingleObserver<SubtitleUrlAndTime> {
                override fun onSubscribe(d: Disposable) {
                    //Nothing to do here.
                }

                override fun onSuccess(sub: SubtitleUrlAndTime) {
                    if (DebugFlags.isDebugEnabled()) Log.i(
                        this.getLogTag(),
                        "Adding subtitle $language : $file"
                    )
                    // Entries match only on the exact url string.
                    val found = foundSubtitles.firstOrNull { it.url == file }
                    if(found != null){
                        // A stored null language followed by "en" is replaced. A stored "en"
                        // followed by "fr" keeps the old entry and drops the new one.
                        if(found.language.isNullOrBlank() && !language.isNullOrBlank()) {
                            // add it with a new version
                            if (DebugFlags.isDebugEnabled()) Log.i(
                                this.getLogTag(),
                                "Adding subtitle with remove $language : $file"
                            )
                            foundSubtitles.remove(found)
                            // Inserting at index 0 keeps the list newest first.
                            foundSubtitles.add(0, sub)
                        }
                    }
                    if(found == null) {
                        if (DebugFlags.isDebugEnabled()) Log.i(
                            this.getLogTag(),
                            "Adding subtitle without remove $language : $file"
                        )
                        foundSubtitles.add(0, sub)
                    }
                }

                override fun onError(e: Throwable) {
                    AppUtils.logException(e)
                }
            })
    }

    /**
     * Later changes to the backing list show through this view. It only stops callers from writing
     * to it.
     */
    @JvmStatic
    @get:UiThread
    val unmodifiableSubtitles: List<SubtitleUrlAndTime>
        get() = Collections.unmodifiableList(foundSubtitles)
}
