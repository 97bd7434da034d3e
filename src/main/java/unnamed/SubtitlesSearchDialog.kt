/*
 * Builds and runs a subtitle search dialog. show inflates the layout, fills the fields from its
 * arguments or from saved preferences, and sets up the provider check boxes and the language
 * spinner; it starts a search at once when a title is present. Each search goes through
 * applySearchCriteria into searchForSubtitles, which builds a query, adds file size and hash on an
 * executor, and lists the results in a RecyclerView. Tapping a result asks for a download link,
 * downloads the file and reports its path to the SubtitleListener. The methods share userAgent,
 * languageList (reordered by populateLanguageSpinner and indexed by spinner position) and
 * progressDialog.
 */
package unnamed

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.AlertDialogWrapper
import com.afollestad.materialdialogs.MaterialDialog
import com.connectsdk.core.MediaInfo
import com.bratavex.android.utils.DialogHelper
import com.bratavex.android.utils.NetUtils
import com.bratavex.android.utils.WorkArounds
import com.bratavex.android.utils.widgets.RecyclerViewLinearLayout
import com.bratavex.media.subtitlesapi.ProviderType
import com.bratavex.media.subtitlesapi.SubtitleFormat
import com.bratavex.media.subtitlesapi.SubtitleOption
import com.bratavex.media.subtitlesapi.SubtitleSearchService
import com.bratavex.mirroring.util.connectsdkhelper.R
import com.bratavex.mirroring.util.connectsdkhelper.control.CastController

import unnamed.SubtitlesManager.SubtitleListener

import java.io.File
import java.io.IOException
import java.util.Collections
import java.util.Locale

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import me.zhanghai.android.materialprogressbar.MaterialProgressBar

/**
 * show casts context to Activity when it inflates the layout and when it hides the keyboard, so
 * instances that call show need an Activity context.
 */
class SubtitlesSearchDialog(private val context: Context) {
    /**
     * Starts as the app version string and is replaced by the web view's default user agent in
     * initWebSession when that is non-empty; getHeaders sends it as User-Agent for SUBSCENE
     * requests.
     */
    private var userAgent: String = AppUtils.appUtilsApplication.getAppVersion()
    /**
     * Set when a result is tapped and cleared by its own dismiss listener; the download callbacks
     * dismiss it through this field, so a later tap replaces the one they will close.
     */
    private var progressDialog: MaterialDialog? = null

    /**
     * Creates a web view, adopts its default user agent and loads the SUBSCENE base URL with
     * SearchWebViewClient. If createSafeWebView returns null, nothing changes and userAgent keeps
     * the app version. Any Throwable is logged and swallowed, so show carries on without a web
     * session.
     */
    private fun initWebSession() {
        try {
            val baseUrl = baseUrl2
            val searchWebView = WorkArounds.createSafeWebView(context)
            if (searchWebView != null) {
                val webViewSettings = searchWebView.settings
                val defaultUserAgent = webViewSettings.userAgentString
                if (!TextUtils.isEmpty(defaultUserAgent)) {
                    userAgent = defaultUserAgent
                }
                webViewSettings.javaScriptEnabled = true
                searchWebView.webViewClient = SearchWebViewClient(searchWebView)
                searchWebView.webChromeClient = WebChromeClient()
                searchWebView.loadUrl(baseUrl)
            }
        } catch (e: Throwable) {
            Log.w(TAG, e)
            AppUtils.logException(e)
        }
    }

    /**
     * This is built lazily on first use, from all available languages, and then changed in place
     * by populateLanguageSpinner for this dialog only.
     */
    private val languageList: ArrayList<LanguageSettings> by lazy {
        val activeLanguages: ArrayList<LanguageSettings> = ArrayList()
        activeLanguages.addAll(LanguageSettings.getAllAvailableLanguages())
        activeLanguages
    }

    /**
     * Fills the spinner so that adapter position i matches languageList index i;
     * applySearchCriteria depends on this when it reads the chosen language.
     */
    private fun populateLanguageSpinner(spinner: AppCompatSpinner) {
        // The undefined entry is taken out so it can never be chosen as a search language.
        languageList.remove(LanguageSettings.undefined)
        Collections.sort(languageList) { lang1, lang2 -> lang1.getName().compareTo(lang2.getName()) }
        val languages = ArrayList<String>()
        // The preference holds comma-separated language codes. Each code that resolves is inserted
        // at index 0, so the last code ends up first: "eng,spa" gives spa, eng, then the sorted
        // list. These languages also stay at their sorted places, so they appear twice.
        val commonLangs = MirroringPrefs.getPrefs(spinner.context).getString("subtitles_common_langs", null)
        if (commonLangs != null) {
            for (code in commonLangs.split(",").toTypedArray()) {
                val language = LanguageSettings.fromCode(code, false)
                if (language != null) {
                    languageList.add(0, language)
                }
            }
        }
        for (locale in languageList) {
            // Each label joins getName() with the name property in parentheses, in the same order
            // as languageList.
            languages.add(locale.getName() + " (" + locale.name + ")")
        }
        spinner.adapter = ArrayAdapter(
            spinner.context,
            R.layout.o,
            languages
        )
        // With no saved choice, the default locale's three-letter ISO 639-2 code is used. That
        // code can be empty, and then no selection is made.
        var code = MirroringPrefs.getPrefs(spinner.context).getString("subtitles_lang", null)
        if (TextUtils.isEmpty(code)) {
            code = Locale.getDefault().isO3Language
        }
        if (!TextUtils.isEmpty(code)) {
            val language = LanguageSettings.fromCode(code!!, false)
            if (language != null) {
                // indexOf returns the first match, so a language that is also in the common list
                // is selected at its position near the top, not at its sorted place.
                val pos = languageList.indexOf(language)
                if (pos >= 0 && pos < languages.size) {
                    spinner.setSelection(pos)
                }
            }
        }
        // Nothing is done on selection; the chosen position is read only when a search starts.
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {}
            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }
    }

    /**
     * Lets SubtitleAdapter pass taps on a row to searchForSubtitles, which then starts the
     * download.
     */
    interface SubtitleClickListener {
        fun itemClicked(subtitle: SubtitleOption, position: Int)
    }

    /**
     * Suspends while NetUtils fetches the cookie for the given URL.
     */
    private suspend fun fetchCookie(url: String): String? = NetUtils.getCookieOnSuspend(url)

    // Subscene requests carry the web view's user agent and the session cookie of the given page.
    private suspend fun getHeaders(provider: ProviderType, detailsUrl: String?): SearchContext {
        // Providers other than SUBSCENE get an empty SearchContext with no headers.
        val searchContext = SearchContext()
        when (provider) {
            ProviderType.SUBSCENE -> {
                searchContext.addHeader("User-Agent", userAgent)
                // With a null detailsUrl no cookie is fetched and only the User-Agent header is
                // set.
                val cookie = detailsUrl?.let { fetchCookie(it) }
                if (cookie != null) {
                    searchContext.addHeader("Cookie", cookie)
                }
            }
            else -> {}
        }
        return searchContext
    }

    /**
     * Read from SubsceneParser on each access. The same page is loaded by initWebSession and
     * passed to getHeaders by getSearchConnections.
     */
    private val baseUrl2: String
        get() = SubsceneParser.getBaseUrl()

    /**
     * Called on the main thread, because it changes views before the background work starts.
     * Results, errors and downloads all come back on the main thread through AndroidSchedulers.
     */
    private fun searchForSubtitles(
        dialog: Dialog,
        dialogView: View,
        callback: SubtitleListener,
        info: MediaInfo?,
        name: String?,
        season: String?,
        episode: String?,
        language: LanguageSettings,
        connections: List<SubtitleSearchConnection>
    ) {
        // This area stays hidden from show until the first search; the progress bar replaces the
        // results list and the no-results label.
        dialogView.findViewById<View>(R.id.H2).visibility = View.VISIBLE
        val noResultsLabel = dialogView.findViewById<View>(R.id.O0)
        val resultsView = dialogView.findViewById<RecyclerView>(R.id.d3)
        val progressBar = dialogView.findViewById<MaterialProgressBar>(R.id.c2)
        resultsView.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
        noResultsLabel.visibility = View.GONE
        val query = SearchQuery()
        // Empty or null fields are not set, so the query leaves them unset. Only the language is
        // always set.
        if (!TextUtils.isEmpty(name)) {
            query.setName(name)
        }
        if (!TextUtils.isEmpty(season)) {
            query.setSeason(season)
        }
        if (!TextUtils.isEmpty(episode)) {
            query.setEpisode(episode)
        }
        query.setLanguage(language)
        // Resolving the media URL and hashing the file read from disk, so they run on the app
        // executor and not on the main thread.
        AppUtils.appUtilsApplication.getExecutor().execute {
            try {
                // When the media URL resolves to a local path, the file size and hash are added to
                // the query. For a path with no file, File.length() gives 0. An IOException is
                // logged and the search goes on without a hash.
                val mediaLocation = info?.url?.let { VideoAddressHelper.resolveUrl(it) }
                if (mediaLocation != null) {
                    try {
                        val inputFile = File(mediaLocation)
                        query.setMovieByteSize(inputFile.length())
                        val hash = MovieHash.compute(inputFile)
                        if (!TextUtils.isEmpty(hash)) {
                            query.setMovieHash(hash)
                        }
                    } catch (e: IOException) {
                        Log.w(TAG, e)
                        AppUtils.logException(e)
                    }
                }
                Log.i(TAG, "Going to search subtitles with criteria: $query")
                // The search runs on the io scheduler and is observed on the main thread, because
                // the callbacks change views.
                SubtitleSearchService.search(
                    HashSet(connections),
                    query
                )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ result ->
                        val subtitles = result.subtitles
                        for (subtitle in subtitles) {
                            Log.w(TAG, "Subs $subtitle")
                        }
                        resultsView.visibility = View.VISIBLE
                        progressBar.visibility = View.GONE
                        // Options with UNKNOWN format are dropped unless they come from SUBSCENE.
                        // For example, an OPENSUBTITLES option with UNKNOWN format is skipped,
                        // while a SUBSCENE option with UNKNOWN format is kept.
                        val fixedList: MutableList<SubtitleOption> = ArrayList()
                        for (opt in subtitles) {
                            if (opt.format == SubtitleFormat.UNKNOWN && opt.provider != ProviderType.SUBSCENE) {
                                Log.w(TAG, "ignoring subtitle because of lack of type $opt")
                                continue
                            }
                            fixedList.add(opt)
                        }
                        val adapter = SubtitleAdapter(
                            fixedList,
                            object : SubtitleClickListener {
                                override fun itemClicked(subtitle: SubtitleOption, position: Int) {
                                    // Runs in a Main coroutine because getHeaders suspends while
                                    // the cookie is fetched. The progress dialog is shown before
                                    // that wait.
                                    CoroutineScope(Dispatchers.Main).launch {
                                        // progress(true, 100) makes the dialog indeterminate, so
                                        // it shows activity without a percentage.
                                        progressDialog = MaterialDialog.Builder(context)
                                            .progressIndeterminateStyle(false)
                                            .title(R.string.q0)
                                            .content(R.string.p0)
                                            .progress(true, 100)
                                            .build()
                                        progressDialog!!.setOnDismissListener { progressDialog = null }
                                        DialogHelper.tryShowDialog(progressDialog, context)
                                        try {
                                            val provider = subtitle.provider
                                            val detailsUrl = subtitle.detailUrl
                                            // Headers are built for each tap from the option's
                                            // detailUrl, so a SUBSCENE cookie comes from that
                                            // result's own page.
                                            val searchContext: SearchContext = getHeaders(provider, detailsUrl)
                                            // Two stages run in order: requestDownloadLink
                                            // resolves a SubtitlesDownloadInfo, then download
                                            // fetches it. Both stages use the same searchContext,
                                            // so the same headers go with each request.
                                            SubtitleSearchService.requestDownloadLink(
                                                searchContext,
                                                subtitle
                                            )
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe({ result: SubtitlesDownloadInfo ->
                                                    CastController.getInstance(null).isSubtitleSupported()
                                                    val outputDir: File =
                                                        SubtitlesManager.Companion.getDownloadDir()

                                                    // Creates the download directory if it is missing;
                                                    // the return value is not checked, so an existing
                                                    // directory does not count as a failure.
                                                    outputDir.mkdirs()
                                                    SubtitleSearchService.download(
                                                        searchContext,
                                                        result,
                                                        outputDir
                                                    )
                                                        .subscribeOn(Schedulers.io())
                                                        .observeOn(AndroidSchedulers.mainThread())
                                                        .subscribe({ outputFile: File ->
                                                            DialogHelper.dismissDialogAsync(
                                                                progressDialog
                                                            )
                                                            // On success both the progress dialog and the search
                                                            // dialog are closed. The listener then gets the
                                                            // option's language, the file's absolute path and
                                                            // false.
                                                            DialogHelper.dismissDialogAsync(dialog)
                                                            callback.onSubtitleSelected(
                                                                result.option.language,
                                                                outputFile.absolutePath,
                                                                false
                                                            )
                                                        }) { error: Throwable? ->
                                                            Log.w(TAG, error)
                                                            // A failed download shows the generic error dialog
                                                            // and closes only the progress dialog, so the search
                                                            // dialog stays open for another choice.
                                                            DialogHelper
                                                                .showErrorDialogFromResources(
                                                                    context,
                                                                    R.string.U0,
                                                                    R.string.z0
                                                                )
                                                            DialogHelper
                                                                .dismissDialogAsync(progressDialog)
                                                        }
                                                }) { error: Throwable? ->
                                                    Log.w(TAG, error)

                                                    // A failed download-link request is handled the same
                                                    // way as a failed download.
                                                    DialogHelper.showErrorDialogFromResources(
                                                        context,
                                                        R.string.U0,
                                                        R.string.z0
                                                    )
                                                    DialogHelper.dismissDialogAsync(progressDialog)
                                                }
                                        } catch (e: SubtitleException) {
                                            // Catches a SubtitleException thrown while the headers
                                            // or the download-link call are being built, before
                                            // any subscription exists.
                                            DialogHelper.dismissDialogAsync(progressDialog)
                                            Log.w(TAG, e)
                                            AppUtils.logException(e)
                                            DialogHelper.showErrorDialogFromResources(
                                                context,
                                                R.string.U0,
                                                R.string.z0
                                            )
                                        }
                                    }
                                }
                            }
                        )
                        resultsView.layoutManager = RecyclerViewLinearLayout(context)
                        resultsView.adapter = adapter
                        // The empty check decides the final state. The list was made visible
                        // above, and an empty list is hidden again in favour of the no-results
                        // label.
                        if (fixedList.isEmpty()) {
                            resultsView.visibility = View.GONE
                            noResultsLabel.visibility = View.VISIBLE
                        } else {
                            resultsView.visibility = View.VISIBLE
                            noResultsLabel.visibility = View.GONE
                        }
                    }) { error: Throwable? ->
                        Log.w(TAG, error)
                        // A failed search hides the progress bar, shows the no-results label and
                        // opens an error dialog.
                        progressBar.visibility = View.GONE
                        noResultsLabel.visibility = View.VISIBLE
                        AppUtils.logException(error)
                        DialogHelper.showErrorDialogFromResources(
                            context,
                            R.string.U0,
                            R.string.z0
                        )
                    }
            } catch (e: SubtitleException) {
                // Catches a SubtitleException thrown while the search call is being set up on the
                // executor thread.
                AppUtils.logException(e)
                Log.w(TAG, e)
                DialogHelper.showErrorDialogFromResources(context, R.string.U0, R.string.z0)
            }
        }
    }

    /**
     * An inner class, so it can use the dialog's context to inflate rows and format strings.
     */
    private inner class SubtitleAdapter(
        private val items: List<SubtitleOption>,
        private val listener: SubtitleClickListener
    ) : RecyclerView.Adapter<SubtitleAdapter.SubtitleViewHolder>() {

        override fun onBindViewHolder(holder: SubtitleViewHolder, position: Int) {
            val subtitle = items[position]
            holder.titleView.text = subtitle.name
            // sizeView shows the download count, formatted through the R.string.r0 resource.
            holder.sizeView.text = context.getString(
                R.string.r0,
                subtitle.downloadCount.toString()
            )
            holder.languageView.text = context.getString(R.string.b1, subtitle.language)
            holder.providerView.text = subtitle.provider.getName()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubtitleViewHolder {
            return SubtitleViewHolder(
                LayoutInflater.from(context).inflate(R.layout.I, parent, false)
            )
        }

        override fun getItemCount(): Int {
            return items.size
        }

        inner class SubtitleViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
            val titleView: TextView
            val sizeView: TextView
            val languageView: TextView
            val providerView: TextView

            init {
                titleView = itemView.findViewById(R.id.b4)
                sizeView = itemView.findViewById(R.id.L0)
                languageView = itemView.findViewById(R.id.g1)
                providerView = itemView.findViewById(R.id.d2)
                // The holder's adapter position is read at click time, so the row reports the
                // option it shows at that moment.
                itemView.setOnClickListener {
                    val position = adapterPosition
                    listener.itemClicked(items[position], position)
                }
            }
        }
    }

    /**
     * Closing without a choice reports a null language and a null path, so the caller can tell
     * that no subtitle was picked.
     */
    fun dismissDialog(dialog: DialogInterface, subtitlesListener: SubtitleListener) {
        dialog.dismiss()
        subtitlesListener.onSubtitleSelected(null, null, false)
    }

    /**
     * Suspends because a SUBSCENE connection fetches the base page's cookie for its headers. When
     * neither box is checked, it returns an empty list.
     */
    protected suspend fun getSearchConnections(
        subscene: AppCompatCheckBox,
        openSubs: AppCompatCheckBox
    ): List<SubtitleSearchConnection> {
        val connections: MutableList<SubtitleSearchConnection> = ArrayList()
        if (subscene.isChecked) {
            val provider = ProviderType.SUBSCENE
            val subtitleContext = SubtitleContext.create()
            val searchContext = SubtitleSearchConnection(
                provider,
                subtitleContext,
                getHeaders(
                    provider,
                    baseUrl2
                )
            )
            connections.add(searchContext)
        }
        // OPENSUBTITLES connections use the credentials of the CastController host, not HTTP
        // headers.
        if (openSubs.isChecked) {
            connections.add(
                SubtitleSearchConnection(
                    ProviderType.OPENSUBTITLES,
                    SubtitleContext.fromCredentials(
                        CastController.getInstance(null).getHost().getCredentials()
                    )
                )
            )
        }
        return connections
    }

    /**
     * Trims the fields, saves name, season and episode for the next show, picks the language by
     * spinner position and starts the search.
     */
    fun applySearchCriteria(
        info: MediaInfo?,
        nameField: AppCompatEditText,
        seasonField: AppCompatEditText,
        episodeField: AppCompatEditText,
        dialog: Dialog,
        subtitlesListener: SubtitleListener,
        languages: AppCompatSpinner,
        dialogView: View,
        searchConnections: List<SubtitleSearchConnection>
    ) {
        // trim with it <= ' ' removes spaces and control characters at both ends.
        val name = nameField.text.toString().trim { it <= ' ' }
        MirroringPrefs.savePrefString(dialogView.context, "pref_last_used_name", name)
        val season = seasonField.text.toString().trim { it <= ' ' }
        if (!TextUtils.isEmpty(season)) {
            // "3" is saved as 3. "3a" fails to parse; the error is logged and nothing is saved,
            // but the raw string still goes into the query.
            try {
                val seasonInt = season.toInt()
                MirroringPrefs.savePrefInt(dialogView.context, "pref_last_used_SEASON", seasonInt)
            } catch (e: NumberFormatException) {
                Log.w(TAG, "Error converting number ", e)
                AppUtils.logException(e)
            }
        } else {
            // An empty season removes the saved value, so the next show leaves the field blank.
            MirroringPrefs.removePref(dialog.context, "pref_last_used_SEASON")
        }
        val episode = episodeField.text.toString().trim { it <= ' ' }
        if (!TextUtils.isEmpty(episode)) {
            try {
                MirroringPrefs.savePrefInt(dialogView.context, "pref_last_used_episode", episode.toInt())
            } catch (e: NumberFormatException) {
                Log.w(TAG, "Error converting number ", e)
                AppUtils.logException(e)
            }
        } else {
            MirroringPrefs.removePref(dialog.context, "pref_last_used_episode")
        }
        // Valid only because populateLanguageSpinner built the adapter in the same order as
        // languageList.
        val language = languageList[languages.selectedItemPosition]
        searchForSubtitles(
            dialog,
            dialogView,
            subtitlesListener,
            info,
            name,
            season,
            episode,
            language,
            searchConnections
        )
    }

    /**
     * Returns the dialog only when it was actually shown; arguments take priority over saved
     * values when the fields are filled.
     */
    fun show(
        subtitlesListener: SubtitleListener,
        info: MediaInfo?,
        aMediaName: String?,
        aMediaSeason: Int?,
        aMediaEpisode: Int?,
        aMediaUrl: String?
    ): Dialog? {
        // Runs first so that userAgent already holds the web view's value before any SUBSCENE
        // header is built.
        initWebSession()
        val builder =
            AlertDialogWrapper.Builder(context).setTitle(R.string.T1)
        val dialogView = (context as Activity).layoutInflater.inflate(
            R.layout.H,
            null,
            false
        )
        dialogView.findViewById<View>(R.id.H2).visibility = View.GONE
        builder.setView(dialogView)
        // Cancelling goes through dismissDialog, which tells the listener that nothing was
        // selected.
        builder.setNegativeButton(R.string.W) { dialog: DialogInterface, _: Int ->
            dismissDialog(
                dialog,
                subtitlesListener
            )
        }
        val searchBut =
            dialogView.findViewById<AppCompatButton>(R.id.G2)
        val languagesDropDown =
            dialogView.findViewById<AppCompatSpinner>(R.id.i1)
        // Must run before any search, because it reorders languageList, which applySearchCriteria
        // indexes.
        populateLanguageSpinner(languagesDropDown)
        val mediaTitle =
            dialogView.findViewById<AppCompatEditText>(R.id.z4)
        val mediaSeason =
            dialogView.findViewById<AppCompatEditText>(R.id.I2)
        val mediaEpisode =
            dialogView.findViewById<AppCompatEditText>(R.id.P0)
        val openSubs =
            dialogView.findViewById<AppCompatCheckBox>(R.id.J1)
        val subscene =
            dialogView.findViewById<AppCompatCheckBox>(R.id.Z2)
        val preferences = MirroringPrefs.getPrefs(
            context
        )
        // Both providers default to enabled when no preference is saved.
        openSubs.isChecked = preferences.getBoolean("pref_use_open_subs", true)
        subscene.isChecked = preferences.getBoolean("pref_use_subscene", true)
        val checkedChangeListener = object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(
                buttonView: CompoundButton,
                isChecked: Boolean
            ) {
                // The search button is enabled only while at least one provider is checked, and
                // its tint switches between R.color.f and R.color.b.
                var areCheckBoxesChecked =
                    openSubs.isChecked || subscene.isChecked

                searchBut.isEnabled = areCheckBoxesChecked
                if (areCheckBoxesChecked) {
                    ViewCompat.setBackgroundTintList(
                        searchBut,
                        ContextCompat.getColorStateList(context, R.color.f)
                    )
                } else {
                    ViewCompat.setBackgroundTintList(
                        searchBut,
                        ContextCompat.getColorStateList(context, R.color.b)
                    )
                }
            }
        }
        openSubs.setOnCheckedChangeListener(checkedChangeListener)
        subscene.setOnCheckedChangeListener(checkedChangeListener)
        val lastUsedName = preferences.getString("pref_last_used_name", null)
        if (aMediaName != null) {
            mediaTitle.setText(aMediaName)
        } else if (lastUsedName != null) {
            mediaTitle.setText(lastUsedName)
        }
        // A saved value of -1 means none; 0 and up prefill the field. The same rule holds for the
        // episode below.
        var lastUsedSeason = preferences.getInt("pref_last_used_SEASON", -1)
        if (aMediaSeason != null) {
            mediaSeason.setText(aMediaSeason.toString())
        } else if (lastUsedSeason >= 0) {
            mediaSeason.setText(lastUsedSeason.toString())
        }
        val lastUsedEpisode = preferences.getInt(
            "pref_last_used_episode",
            -1
        )
        if (aMediaEpisode != null) {
            mediaEpisode.setText(aMediaEpisode.toString())
        } else if (lastUsedEpisode >= 0) {
            mediaEpisode.setText(lastUsedEpisode.toString())
        }
        // Created before the listeners below, so that they capture this dialog instance.
        val dialog = builder.create()
        searchBut.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var connections: List<SubtitleSearchConnection>? =
                    null

                // Connections are built in a Main coroutine because getSearchConnections suspends.
                // The keyboard is then hidden with the focused view's token, or through the
                // activity when nothing has focus.
                CoroutineScope(Dispatchers.Main).launch {
                    connections = getSearchConnections(subscene, openSubs)
                    applySearchCriteria(
                        info,
                        mediaTitle,
                        mediaSeason,
                        mediaEpisode,
                        dialog,
                        subtitlesListener,
                        languagesDropDown,
                        dialogView,
                        connections!!
                    )
                    val currentFocus = dialog.window?.currentFocus
                    currentFocus?.let {
                        UiUtils.hideKeyboard(
                            context,
                            it.windowToken
                        )
                    } ?: run {
                        UiUtils.hideKeyboardFromActivity(context as Activity)
                    }
                }
            }
        })
        // A title from the argument or from the saved name triggers a search as soon as the dialog
        // is built.
        if (!TextUtils.isEmpty(mediaTitle.text)) {
            // We have something for default search. Do search right away.
            CoroutineScope(Dispatchers.Main).launch {
                val connections: List<SubtitleSearchConnection>? = getSearchConnections(subscene, openSubs)

                applySearchCriteria(
                    info,
                    mediaTitle,
                    mediaSeason,
                    mediaEpisode,
                    dialog,
                    subtitlesListener,
                    languagesDropDown,
                    dialogView,
                    connections!!
                )
            }
        }
        // The dialog is shown only while the activity is alive. A MaterialDialog.DialogException
        // while showing makes the method return null.
        var visibleDialog: Dialog? = null
        val dellAct = context
        if (dellAct is Activity) {
            val actCont = dellAct
            // The dialog is shown only while the activity is alive. If showing fails with MaterialDialog.DialogException,
            // null is returned instead of the dialog.
            if (UiUtils.isActivityAlive(actCont)) {
                try {
                    visibleDialog = dialog
                    visibleDialog.show()
                } catch (e: MaterialDialog.DialogException) {
                    visibleDialog = null
                }
            }
        }
        return visibleDialog
    }

    companion object {
        /**
         * Log tag for every message this class writes.
         */
        private val TAG: String = SubtitlesSearchDialog::class.java.simpleName
    }
}
