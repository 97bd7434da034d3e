/*
 * Holds a subtitle URL and its time, and works out a readable language name for it. The
 * constructor takes two hints, the given language and the base name of the URL's file, and
 * compares them with every locale the device offers. A match sets displayLanguage to that locale's
 * name in the phone's language and marks whether the locale is the phone's default. With no match,
 * the trimmed language text is used. Instances are equal when their URLs match, and
 * createObservable builds one on the IO scheduler and delivers it on the main thread.
 */
package unnamed

import android.os.Build
import com.bratavex.android.utils.FileUtils
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import java.util.MissingResourceException

class SubtitleUrlAndTime private constructor(val url: String?, val language: String?, val time: Long) {
    // The page open in the browser when the subtitle was found.
    val pageUrl: String? = AppSettings.getLastPageUrl()
    var displayLanguage: String? = null
        private set


    var isSameAsPhone: Boolean = false
        private set

    private var normalizedLanguage: String? = null

    init {
          // The file's base name becomes the second hint, which matchesAny compares by prefix.
          val filename = FileUtils.getFilenameFromString(url)
            if (filename != null) {
                normalizedLanguage = FileUtils.getBaseName(filename)
            }

        val languageNull = language.isNullOrBlank()
        val languageFromURLNull = normalizedLanguage.isNullOrBlank()
        // Locales are scanned only when at least one hint is non-blank.
        if (!languageNull || !languageFromURLNull) {
            val locales = Locale.getAvailableLocales()
            val defaultLocale = Locale.getDefault()
            val isDefaultEnglish = defaultLocale == Locale.ENGLISH
            // The loop does not stop at the first match, so with several matches displayLanguage
            // takes the last one's name, and isSameAsPhone stays true if any matching locale was
            // the default.
            for (locale in locales) {
                // A locale without a three-letter code yields an empty string, which matchesAny
                // skips.
                val iso3Language: String = try {
                    locale.isO3Language
                } catch (ignored: MissingResourceException) {
                    ""
                }

                var script = ""
                var languageTag = ""
                // script and toLanguageTag need API level 21; below that both stay empty and are
                // skipped.
                val isJello = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                if (isJello) {
                    script = locale.script
                    languageTag = locale.toLanguageTag()
                }
                // For example, "pt-BR" becomes "ptBR", so a hint written without a separator can
                // still match.
                val locale2 = languageTag
                    .replace("_", "")
                    .replace("-", "")

                // Unless the phone is in English, the English names of the locale are tried as well
                if (matchesAny(locale.displayLanguage, locale.displayName, locale.language,
                        locale.variant, iso3Language, script, languageTag, locale2) ||
                    (!isDefaultEnglish && matchesAny(locale.getDisplayLanguage(Locale.ENGLISH),
                        locale.getDisplayName (Locale.ENGLISH), locale.getDisplayVariant (Locale.ENGLISH)))) {
                    displayLanguage = locale.displayLanguage
                    if (defaultLocale == locale) {
                        isSameAsPhone = true
                    }
                }
            }
        }
        if (displayLanguage == null) {
            displayLanguage = language?.trim()
        }
    }

    /**
     * Blank candidates are skipped. The language hint must equal a candidate ignoring case, while
     * the file base name only has to start with one, e.g. "english_forced" matches "English".
     */
    private fun matchesAny(vararg matcher: String): Boolean {
        for (lang in matcher) {
            if (!lang.isBlank() && (
                    language?.equals (lang, ignoreCase = true) == true ||
                        normalizedLanguage?.startsWith(lang, ignoreCase = true) == true)
            ) {
                    return true
                }
        }

        return false
    }

    /**
     * Only the URL counts, so the same URL found twice with different times is treated as a
     * duplicate.
     */
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o !is SubtitleUrlAndTime) return false
        return url == o.url
    }

    override fun hashCode(): Int {
        return url?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "SubtitleURLAndTime(url='$url', language=$language, time=$time, displayLanguage=$displayLanguage, sameAsPhone=$isSameAsPhone)"
    }

    companion object {
        /**
         * The constructor, including the locale scan, runs on the IO thread.
         */
        fun createObservable(url: String, language: String?, time: Long): Single<SubtitleUrlAndTime> {
            return Single.fromCallable {
                SubtitleUrlAndTime(url, language,
                    time)
            }.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
        }
    }
}
