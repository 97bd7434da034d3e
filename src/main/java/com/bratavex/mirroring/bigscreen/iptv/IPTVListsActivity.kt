/*
 * Keeps a list of saved IPTV playlists: it reads them from AppDatabase on a background thread and
 * shows them in a RecyclerView. For users who are neither premium nor ad-free, the list is wrapped
 * in a MoPub ad adapter. Row actions open, edit or delete entries through listCallback. Adding and
 * editing go through a dialog whose save listener checks the address and calls loadPlaylist. For a
 * new http(s) address, loadPlaylist may probe rewritten type/output query variants and store one
 * or two entries before reloading. The file-picker button parks the dialog's fields in
 * addressInput/nameInput so onActivityResult can fill them, and the dialog's dismiss listener
 * clears them.
 */
package com.bratavex.mirroring.bigscreen.iptv

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.widget.CheckBox
import android.widget.EditText

import androidx.annotation.RequiresApi
import androidx.documentfile.provider.DocumentFile

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.AlertDialogWrapper
import com.google.android.material.textfield.TextInputLayout
import com.bratavex.android.utils.DebugFlags
import com.bratavex.android.utils.DialogHelper
import com.bratavex.android.utils.FileUtils
import com.bratavex.android.utils.ImageUtils
import com.bratavex.android.utils.widgets.RecyclerViewLinearLayout
import com.bratavex.mirroring.bigscreen.BaseCastActivity
import com.bratavex.mirroring.bigscreen.NavDrawerActivity
import com.bratavex.mirroring.bigscreen.db.AppDatabase
import com.mopub.nativeads.MoPubNativeAdPositioning
import com.mopub.nativeads.MoPubRecyclerAdapter
import com.safedk.android.utils.Logger

import java.io.IOException
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import unnamed.AdLoader
import unnamed.AdsController
import unnamed.AppUtils
import unnamed.BreadcrumbException
import io.reactivex.exceptions.CompositeException
import kotlinx.coroutines.Dispatchers
import io.reactivex.functions.Function
import unnamed.IptvItem
import unnamed.MainDrawerBinding
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableSource
import io.reactivex.observers.DisposableObserver
import unnamed.PlaylistAdapter
import unnamed.PlaylistItemListener
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers
import unnamed.UiUtils

class IPTVListsActivity : NavDrawerActivity() {
    private var listAdapter: PlaylistAdapter? = null
    private var recyclerAdapter: MoPubRecyclerAdapter? = null

    private lateinit var binding: MainDrawerBinding

    /**
     * Passes row actions from the adapter to this activity. Delete removes the row by id and then
     * reloads the whole list rather than changing the adapter in place. getRecyclerAdapter hands
     * back the current ad wrapper, which is null until an ad-wrapped list has been built.
     */
    private val listCallback: PlaylistItemListener = object : PlaylistItemListener {
        override fun getRecyclerAdapter(): MoPubRecyclerAdapter? {
            return recyclerAdapter
        }

        override fun onOpen(list: IptvItem) {
            safeStartActivity(this@IPTVListsActivity, IPTVChannelActivity.createIntent(this@IPTVListsActivity, list))
        }

        override fun onDelete(list: IptvItem) {
            AppDatabase.deleteIptvById(list.id)
            refreshLists()
        }

        override fun onEdit(list: IptvItem) {
            showEditDialog(list)
        }
    }

    /**
     * Raw resource ids returned by getBannerLayoutId, getCastButtonId and getMiniControllerId.
     */
    private val primaryLayoutId = 2131361883
    private val secondaryLayoutId = 2131362045
    private val tertiaryLayoutId = 2131362526

    override fun getDrawerLayoutId(): Int = 2131362224
    override fun getContentLayoutId(): Int = 2131558527
    override fun getNavigationViewId(): Int = 2131362665
    override fun getToolbarId(): Int = com.mopub.mobileadsadapters.R.id.toolbar

    override fun getBannerLayoutId(): Int {
        return primaryLayoutId
    }

    override fun getCastButtonId(): Int {
        return secondaryLayoutId
    }

    override fun getMiniControllerId(): Int {
        return tertiaryLayoutId
    }

    /**
     * For premium users the list is rebuilt after the ad flow, so it is bound straight to the
     * plain adapter with no ad wrapper.
     */
    public override fun onAdFlowFinished() {
        super.onAdFlowFinished()
        if (isPremiumUser) {
            refreshLists()
        }
    }

    /**
     * Each call builds a fresh PlaylistAdapter from a new database read and rebinds it. The
     * subscription goes into disposables so it can be cancelled with the activity. The emitter
     * sends one list and never completes, so the empty onComplete is not reached here.
     */
    fun refreshLists() {
        val iptvItemsObservable = Observable.create { o: ObservableEmitter<ArrayList<IptvItem>> ->
            if (!o.isDisposed) {
                val iptvItems = AppDatabase.getIptvList()
                o.onNext(iptvItems)
            }
        }
        disposables.add(
            iptvItemsObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableObserver<ArrayList<IptvItem>>() {
                    override fun onNext(iptv: ArrayList<IptvItem>) {
                        val listAdapter = PlaylistAdapter(
                            this@IPTVListsActivity, binding.iptvList, iptv, listCallback
                        )
                        this@IPTVListsActivity.listAdapter =
                            listAdapter
                        // Ads are only inserted when the user is neither premium nor ad-free;
                        // otherwise the plain adapter is bound in the else branch.
                        if (!isPremiumUser && !AdsController.isAdFree) {
                            val adPositioning = MoPubNativeAdPositioning.MoPubClientPositioning()
                            adPositioning.addFixedPosition(1)
                            val display = ImageUtils.getDisplay()
                            val mediumAdHeight =
                                this@IPTVListsActivity.resources.getDimensionPixelSize(com.sollano.adsforcast.R.dimen.m3_fab_translation_z_pressed)
                            val displayMetrics = DisplayMetrics()
                            display.getMetrics(displayMetrics)
                            // The repeat interval is one screen of ad-height slots plus one, using
                            // integer division. For example, heightPixels 1920 and mediumAdHeight
                            // 240 give 1920/240+1 = 9, so after the fixed ad at position 1 one
                            // repeats every 9 items.
                            adPositioning.enableRepeatingPositions(
                                displayMetrics.heightPixels / mediumAdHeight + 1
                            )

                            // The previous ad wrapper is destroyed before a new one replaces it,
                            // because every refresh creates a new wrapper.
                            destroyRecyclerAdapter()
                            val adapter = MoPubRecyclerAdapter(
                                this@IPTVListsActivity, listAdapter, adPositioning
                            )
                            recyclerAdapter = adapter
                            AdsController.attachAdapter(adapter)
                            binding.iptvList
                                .setAdapter(recyclerAdapter)
                            val nativeAdId = app.getNativeAdUnitId()
                            AdLoader.bindNativeAdapter(
                                adapter, nativeAdId
                            )
                        } else {
                            binding.iptvList
                                .setAdapter(listAdapter)
                        }

                        // An empty result shows the container view and hides the list; a non-empty
                        // one does the reverse.
                        if (iptv.isEmpty()) {
                            binding
                                .container.setVisibility(View.VISIBLE)
                            binding.iptvList
                                .setVisibility(View.GONE)
                        } else {
                            binding
                                .container.setVisibility(View.GONE)
                            binding.iptvList
                                .setVisibility(View.VISIBLE)
                        }
                    }

                    // A failure in the database read is shown through the base class's generic
                    // error handling.
                    override fun onError(e: Throwable) {
                        showGenericError(e)
                    }

                    override fun onComplete() {}
                })
        )
    }

    /**
     * binding is lateinit and is assigned only here, so reading it before this runs throws.
     */
    override fun getContentView(): View {
        binding = MainDrawerBinding.inflate(layoutInflater)
        return binding.root
    }

    /**
     * These fields are set only while a file pick started from the edit dialog is pending. They
     * are cleared when that dialog is dismissed, and the safe calls in onActivityResult then do
     * nothing.
     */
    private var addressInput: EditText? = null
    private var nameInput: EditText? = null

    /**
     * Handles only the file-picker request with RESULT_OK. A null or blank data string shows an
     * error. Otherwise, on an IO coroutine, it takes persistable read/write access to the document
     * and then fills the dialog. If taking access fails, the failure is logged and shown, but the
     * address and name are still filled in. super is called in every case.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == FILE_PICKER_REQUEST_CODE && resultCode == RESULT_OK) {
            val fileUri = data?.dataString
            if (fileUri == null || fileUri.isBlank()) {
                DialogHelper.showErrorDialogFromResources(
                    this,
                    com.connectsdk.R.string.generic_error_dialog_title,
                    2131887770
                )
            } else {
                val uri = Uri.parse(fileUri)
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        // take a persistent read/write permission to the selected file
                        contentResolver.takePersistableUriPermission(
                            uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        )
                    } catch (e: SecurityException) {
                        Log.w(TAG, e)
                        DialogHelper.showErrorDialogFromResources(
                            this@IPTVListsActivity,
                            com.connectsdk.R.string.generic_error_dialog_title,
                            com.jirbo.adcolony.R.string.Theme_AppCompat_Light_Dialog_MinWidth
                        )
                    }
                    // The document's display name is used as the playlist name only when the user
                    // has left the name field blank.
                    val name = DocumentFile.fromSingleUri(this@IPTVListsActivity, uri)
                    // View updates are switched to the main thread, since the enclosing coroutine
                    // runs on the IO dispatcher.
                    withContext(Dispatchers.Main) {
                        addressInput?.setText(fileUri)
                        name?.getName()?.let {
                            if (nameInput?.text.isNullOrBlank()) {
                                nameInput?.setText(it)
                            }
                        }
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Save handler for the edit dialog. It validates the address and starts loadPlaylist, and
     * closes the dialog only on success. The dialog is built with autoDismiss(false), so on an
     * error it stays open with the message set on the input layout.
     */
    class SaveDialogClickListener(
        private val addressText: EditText,
        private val nameText: EditText,
        private val dialogView: View,
        private val activity: IPTVListsActivity,
        private val checkBox: CheckBox,
        private val item: IptvItem?
    ) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            // The trim predicate removes spaces and every control character at or below the space
            // code from both ends.
            val address = addressText.text.toString().trim { it <= ' ' }
            var name = nameText.text.toString()
            // An empty name is filled from the file name in the address, falling back to an empty
            // string.
            if (TextUtils.isEmpty(name)) {
                name = FileUtils.getFilenameFromString(address) ?: ""
            }
            if (TextUtils.isEmpty(address)) {
                dialogView.findViewById<TextInputLayout>(2131362949).setError(activity.getString(
                    2131887907))
            } else if (!address.startsWith("http://")
                && !address.startsWith("https://")
                && !address.startsWith("/") && !address.startsWith("content://")
            ) {
                dialogView.findViewById<TextInputLayout>(2131362949).setError(activity.getString(
                    com.jirbo.adcolony.R.string.Widget_AppCompat_Light_SearchView))
            } else {
                // A checked box turns analysis off, so analyze is the negation of isChecked.
                activity.loadPlaylist(address, name, !checkBox.isChecked(), item)
                dialog?.dismiss()
            }
        }
    }

    /**
     * Turns one address into a map of title to address and saves every entry on the main thread.
     * editList selects update instead of insert. The progress dialog exists only when analyze is
     * true, and it is dismissed on both success and error.
     */
    private fun loadPlaylist(address: String, userTitle: String, analyze: Boolean, editList: IptvItem?) {
        // check if adaptive and compare alternatives
        var alternativeDialog: MaterialDialog? = null
        if (analyze) {
            alternativeDialog = MaterialDialog.Builder(this)
                .title(com.sollano.adsforcast.R.string.Base_Theme_MaterialComponents_Dialog_Alert)
                .content(com.sollano.adsforcast.R.string.com_applovin_mediation_MaxDebuggerActivity_Theme)
                .progress(true, 0)
                .build()
            DialogHelper.tryShowDialog(alternativeDialog, this)
        }

        val observable = Observable.fromCallable {
            val results = HashMap<String, String>()
            // Probing happens only for a new item with an http(s) address. Edits and local or
            // content addresses fall through to the single-entry fallback.
            if (analyze && editList == null
                && (address.startsWith("http://") || address.startsWith("https://"))
            ) {
                var correctUri = Uri.parse(address)
                var hasTypeParameters = hasTypeOrOutputParam(correctUri)
                // If the address has no type or output parameter, it is fetched once. A non-empty
                // request URL from the response that differs from the address replaces it, and is
                // checked again for those parameters. An IOException here is only logged, and the
                // original address is kept.
                if (!hasTypeParameters) {
                    try {
                        val responseUrl =
                            IPTVChannelActivity.fetchResponse(address).use { it.request.url.toString() }
                        if (!TextUtils.isEmpty(responseUrl) && responseUrl != address) {
                            correctUri = Uri.parse(responseUrl)
                            hasTypeParameters = hasTypeOrOutputParam(correctUri)
                        }
                    } catch (e: IOException) {
                        Log.w(TAG, e)
                    }
                }

                if (hasTypeParameters) {
                    val tsAlternative = findAlternative(correctUri, "ts")

                    val hlsAlternative = findAlternative(correctUri, "m3u8")

                    // If the ts and m3u8 probes give the same URL, it is stored once under the
                    // user's title. Otherwise each found variant gets its own entry with a
                    // suffixed title. For example, only ts found gives one entry named title plus
                    // the ts suffix.
                    if (tsAlternative != null && hlsAlternative != null
                        && tsAlternative == hlsAlternative
                    ) {
                        results[userTitle] = tsAlternative
                    } else {
                        if (tsAlternative != null) {
                            results[userTitle + " " + getString(com.jirbo.adcolony.R.string.Widget_AppCompat_SearchView)] = tsAlternative
                        }
                        if (hlsAlternative != null) {
                            results[userTitle + " " + getString(com.jirbo.adcolony.R.string.Widget_AppCompat_RatingBar_Small)] = hlsAlternative
                        }
                    }
                }
            }
            // If probing found nothing or was skipped, the map holds exactly the user's title and
            // the original address, so it never reaches the subscriber empty.
            if (results.isEmpty()) {
                results[userTitle] = address
            }
            results
        }
        // The breadcrumb is created on the calling thread, so a failure raised later on the IO
        // thread still carries the stack of this loadPlaylist call.
        val breadcrumb = BreadcrumbException()
        addDisposable(
            observable.onErrorResumeNext(ErrorBreadcrumbMapper<HashMap<String, String>, Any>(
                breadcrumb))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ lists ->
                    DialogHelper.dismissDialogAsync(alternativeDialog)
                    // With editList set, probing is skipped, so the map has a single entry and the
                    // update runs once against editList.id.
                    for (name in lists.keys) {
                        val listAddress = lists[name] ?: continue
                        if (editList != null) {
                            AppDatabase.updateIptvItem(editList.id, listAddress, name)
                        } else {
                            AppDatabase.saveIptvItem(listAddress, name)
                        }
                    }
                    refreshLists()
                }, { e ->
                    DialogHelper.dismissDialogAsync(alternativeDialog)
                    showGenericError(e)
                }))
    }

    /**
     * Never returns a source. Throwing from inside onErrorResumeNext sends the failure, paired
     * with the breadcrumb in a CompositeException, to the subscriber's error handler.
     */
    class ErrorBreadcrumbMapper<T, R>(private val breadcrumb: BreadcrumbException) : Function<Throwable, ObservableSource<out T>> {
        override fun apply(error: Throwable): ObservableSource<out T> {
            throw CompositeException(error, breadcrumb)
        }
    }

    /**
     * A null item means a new playlist. Only then is the analysis checkbox visible, and the fields
     * are prefilled only when editing.
     */
    private fun showEditDialog(item: IptvItem?) {
        val dialogView = layoutInflater.inflate(2131558524, null)
        val addressText = dialogView.findViewById<EditText>(2131362948)
        val nameText = dialogView.findViewById<EditText>(2131362950)

        // show checkbox only if creating new item
        val checkBox = dialogView.findViewById<CheckBox>(2131362537)
        UiUtils.setVisibleAll(item == null, checkBox)
        val selectFile = dialogView.findViewById<View>(2131362943)

        // set fields for editing
        if (item != null) {
            nameText.setText(item.displayName)
            addressText.setText(item.address)
        }
        val dialog = AlertDialogWrapper.Builder(this)
            .setTitle(com.sollano.adsforcast.R.string.Base_TextAppearance_Material3_TitleMedium)
            .setPositiveButton(
                com.connectsdk.R.string.button_save,
                SaveDialogClickListener(addressText, nameText, dialogView, this, checkBox, item)
            )
            .setNegativeButton(com.connectsdk.R.string.cancel_dialog_button, CancelDialogClickListener())
            .setView(dialogView).autoDismiss(false)
            .setOnDismissListener(object : DialogInterface.OnDismissListener {
                // Clearing the parked fields here stops a late picker result from writing into the
                // views of a closed dialog.
                override fun onDismiss(dialog: DialogInterface?) {
                    addressInput = null
                    nameInput = null
                }
            })
            .create()

        val activity = this@IPTVListsActivity
        // Opens the system document picker for any MIME type. The persistable grant flag is set
        // because onActivityResult asks for a persistable permission on the returned URI.
        selectFile.setOnClickListener {
            var intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.setType("*/*")
            intent.flags = Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                Intent.FLAG_GRANT_PREFIX_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
            intent = Intent.createChooser(intent, activity.getString(com.connectsdk.R.string.select_a_file_dialog_title))
            safeStartActivityForResult(
                activity,
                intent,
                FILE_PICKER_REQUEST_CODE
            )

            // update fields from result
            addressInput = addressText
            nameInput = nameText
        }
        DialogHelper.tryShowDialog(dialog, this)
    }

    /**
     * Needed because the dialog is built with autoDismiss(false), so Cancel has to dismiss it
     * explicitly.
     */
    class CancelDialogClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            dialog?.dismiss()
        }
    }

    override fun isYoutubeShowing(): Boolean = false

    /**
     * Releases the current ad wrapper. It is called before a new wrapper is created and in
     * onDestroy.
     */
    private fun destroyRecyclerAdapter() {
        if (recyclerAdapter != null) {
            recyclerAdapter!!.destroy()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout manager is set once here, and each refreshLists call then only swaps the
        // adapter.
        binding.iptvList.setLayoutManager(RecyclerViewLinearLayout(this))
        // The button opens the edit dialog with a null item, which creates a new playlist.
        binding.closeButton.setOnClickListener { _: View? -> showEditDialog( /* item = */null) }
        AppUtils.logEvent("f_iptvListsActivity", null, null)
    }

    override fun onDestroy() {
        destroyRecyclerAdapter()
        super.onDestroy()
    }

    @RequiresApi(Build.VERSION_CODES.M)
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        // Request code 3 is handled here only when the drawer helper has no pending request for
        // it. Every other result goes to the base class.
        if (requestCode == 3
            && !navDrawerHelper.isPendingPermissionRequest(requestCode)
        ) {
            DebugFlags.dispatchPermissionResult(
                this, PermissionResultCallback(), requestCode, permissions, grantResults
            )
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Receives the permission outcome and deliberately does nothing with it.
     */
    class PermissionResultCallback : DebugFlags.PermissionCallback {
        override fun onResult(granted: Boolean) {}
    }

    override fun onResume() {
        super.onResume()
        // Marks this screen's drawer entry and reloads, so changes made elsewhere appear on
        // return.
        navDrawerHelper.setSelectedItem(2131362671)
        refreshLists()
    }

    companion object {
        private val TAG = IPTVListsActivity::class.java.simpleName
        /**
         * The same code has to be used when starting the picker and when checking the result in
         * onActivityResult.
         */
        private const val FILE_PICKER_REQUEST_CODE = 9657 // just a number
        /**
         * Logs a fixed trace line, then starts the activity for a result with request code i. A
         * null intent is silently ignored.
         */
        fun safeStartActivityForResult(
            baseCastActivity: BaseCastActivity, intent: Intent?, i: Int
        ) {
            Logger.d("SafeDK-Special|SafeDK: Call> Lcom/bratavex/mirroring/bigscreen/BaseCastActivity;->startActivityForResult(Landroid/content/Intent;I)V")
            if (intent == null) return
            baseCastActivity.startActivityForResult(intent, i)
        }

        /**
         * Same pattern as above for a plain start. A null intent, for example from createIntent,
         * starts nothing.
         */
        fun safeStartActivity(activity: Activity, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) return
            activity.startActivity(intent)
        }
    }

    // tries the m3u_plus type first, then plain m3u
    private fun findAlternative(addressUri: Uri, extension: String): String? {
        val url = probeUrl(addressUri, extension, true)
        return url ?: probeUrl(addressUri, extension, false)
    }

    // sets the type parameter to m3u or m3u_plus and the output parameter to the given extension
    private fun rewriteUriType(addressUri: Uri, extension: String, plus: Boolean): Uri {
        val typeParameterValue = if (plus) "m3u_plus" else "m3u"
        val builder =
            Uri.Builder().scheme(addressUri.scheme).encodedAuthority(addressUri.encodedAuthority)
                .encodedPath(addressUri.encodedPath)
        // append parameters
        for (name in addressUri.getQueryParameterNames()) {
            val nameLowercase = name.lowercase(Locale.getDefault())
            // type is rewritten only when its value does not already contain the target. For
            // example, type=m3u_plus with plus=false contains "m3u" and is kept as m3u_plus.
            if (nameLowercase == "type" && (addressUri.getQueryParameter(name)
                    ?.lowercase(Locale.getDefault())?.contains(typeParameterValue) != true)
            ) {
                builder.appendQueryParameter(name, typeParameterValue)
            } else if (nameLowercase == "output") {
                builder.appendQueryParameter(name, extension)
            } else {
                builder.appendQueryParameter(name, addressUri.getQueryParameter(name))
            }
        }
        return builder.build()
    }

    /**
     * Matches the exact lowercase names type and output, unlike rewriteUriType, which ignores
     * case. For example, "TYPE=m3u" gives false here.
     */
    private fun hasTypeOrOutputParam(addressUri: Uri): Boolean {
        return (addressUri.getQueryParameter("type") != null
            || addressUri.getQueryParameter("output") != null)
    }

    /**
     * Returns the rewritten URL if it answers usefully, or null otherwise. If the rewrite leaves
     * the URI unchanged, the original is returned without any network request.
     */
    private fun probeUrl(addressUri: Uri, extension: String, plus: Boolean): String? {
        val correctUri = rewriteUriType(addressUri, extension, plus)
        if (correctUri.toString() != addressUri.toString()) {
            try {
                IPTVChannelActivity.fetchResponse(correctUri.toString()).use { response ->
                    val code = response.code
                    // Any status outside 200–299, such as 302 or 404, rejects the variant.
                    if (code < 200 || code >= 300) {
                        return null
                    }
                    val contentLength =
                        response.header("Content-Length")
                    var isValid = false
                    // A Content-Length that parses to a value above zero is enough. A missing,
                    // blank, zero or unparseable header falls through to reading the body.
                    if (!contentLength.isNullOrBlank()) {
                        try {
                            isValid = contentLength.toLong() > 0
                        } catch (e: NumberFormatException) {
                            Log.w(TAG, e)
                        }
                    }
                    if (!isValid) {
                        // probe content
                        isValid = response.body?.byteStream()?.read(ByteArray(10)) != -1
                    }
                    if (isValid) {
                        return correctUri.toString()
                    }
                }
            } catch (e: IOException) {
                Log.w(TAG, e)
            }
            return null
        } else {
            Log.w(TAG, "Same uri")
            return addressUri.toString()
        }
    }
}
