/*
 * Shows the user's playlists as a paged list in a navigation-drawer screen. From that list the
 * user can create, rename, delete and play playlists, or tap a row to open its items. In onCreate,
 * after super.onCreate, the code wires the add icon, gets the view model, installs the adapter and
 * observes the paged list. Each list the view model emits is sent to the adapter and decides
 * whether the list or the empty container is visible. Row menu actions call back into the
 * activity's dialog methods, which call view model operations and observe the returned LiveData
 * with the activity as owner.
 */
package com.bratavex.mirroring.bigscreen.queue

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.bratavex.android.utils.DialogHelper
import com.bratavex.android.utils.widgets.RecyclerViewLinearLayout
import com.bratavex.mirroring.bigscreen.MediaPlaybackHelper
import com.bratavex.mirroring.bigscreen.NavDrawerActivity
import com.bratavex.mirroring.bigscreen.R
import com.bratavex.mirroring.bigscreen.WebVideoCasterApplication
import com.safedk.android.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.DeviceSettings
import unnamed.ActivityDrawerHeaderListBinding
import unnamed.Playlist
import unnamed.PlaylistRowBinding
import unnamed.PlaylistsListViewModel
import unnamed.QueueHelper

class PlaylistsListActivity : NavDrawerActivity() {

    override fun getDrawerLayoutId() = R.id.drawerLayout
    override fun getContentLayoutId() = 2131558706
    override fun getToolbarId() = R.id.toolbar
    override fun getCastButtonId() = R.id.mediaRouteButton
    override fun getMiniControllerId() = R.id.miniController
    override fun getBannerLayoutId() = R.id.bannerLinearLayout

    /**
     * Set only inside getContentView. onCreate reads it right after super.onCreate, so
     * getContentView must already have run by then, or the lateinit access throws.
     */
    private lateinit var binding: ActivityDrawerHeaderListBinding
    private lateinit var viewModel: PlaylistsListViewModel
    /**
     * Inflating here also stores the binding as a side effect, so every later view access depends
     * on this having been called.
     */
    override fun getContentView(): View {
            binding = ActivityDrawerHeaderListBinding.inflate(layoutInflater)
            return binding.root
        }

    override fun getNavigationViewId() = R.id.navigationView
    override fun isYoutubeShowing(): Boolean = showBackButton

    private var showBackButton = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Привязка слушателя с lambda
        binding.icon.setOnClickListener { showCreateDialog() }

        // Scoped to this activity, so the provider returns the same view model instance for this
        // activity's lifetime.
        viewModel = ViewModelProvider(this).get(PlaylistsListViewModel::class.java)

        // The adapter is passed to observePlaylists so that every emitted page reaches it through
        // submitList.
        val adapter = PlaylistsAdapter(this)
        binding.recyclerView.layoutManager = RecyclerViewLinearLayout(this)
        binding.recyclerView.adapter = adapter

        // Наблюдение через LiveData
        observePlaylists(adapter)
    }

    override fun onResume() {
        super.onResume()
        navDrawerHelper.setSelectedItem(R.id.nav_playlists)
    }

    // === Обработчики через lambda ===

    private fun showCreateDialog() {
        val dialog = MaterialDialog.Builder(this)
            .title(R.string.Base_TextAppearance_MaterialComponents_Badge)
            .inputType(InputType.TYPE_CLASS_TEXT)
            .input(
                getString(R.string.TextAppearance_MaterialComponents_Overline),
                null,
                false
            ) { _, input ->
                val playlistTitle = input.toString()
                // The third input() argument is false, which makes the dialog refuse empty input,
                // so the title here is not expected to be empty.
                val playlist = Playlist(playlistTitle)
                // The emitted value is ignored, and the observation is tied to the activity's
                // lifecycle.
                viewModel.addPlaylist(playlist).observe(this) {
                    // Playlist created
                }
            }
            .negativeText(R.string.cancel_dialog_button)
            .onNegative { dialogInterface, whichButton ->
                dialogInterface.dismiss()
            }
            .build()

        // Goes through DialogHelper instead of calling dialog.show() directly.
        DialogHelper.tryShowDialog(dialog, this)
    }

    private fun showDeleteDialog(playlist: Playlist) {
        val dialog = MaterialDialog.Builder(this)
            .content(R.string.TextAppearance_AppCompat_Inverse)
            .title(R.string.TextAppearance_AppCompat_Headline)
            .negativeText(R.string.cancel_dialog_button)
            .onNegative { dialogInterface, whichButton ->
                dialogInterface.dismiss()
            }
            .positiveText(R.string.TextAppearance_AppCompat_Display3)
            .onPositive { dialogInterface, whichButton ->
                viewModel.deletePlaylist(playlist).observe(this) { success ->
                    // Playlist deleted
                }
            }
            .build()
        DialogHelper.tryShowDialog(dialog, this)
    }

    private fun showRenameDialog(playlist: Playlist) {
        val dialog = MaterialDialog.Builder(this)
            .title(2131887336)
            .inputType(InputType.TYPE_CLASS_TEXT)
            .input(
                getString(R.string.TextAppearance_MaterialComponents_Headline6),
                playlist.title,
                false
            ) { _, input ->
                val newTitle = input.toString()
                // The field is prefilled with the current title, for example "Road trip". Clearing
                // it and confirming sends no rename, so a blank title is never written.
                if (!TextUtils.isEmpty(newTitle)) {
                    viewModel.renamePlaylist(playlist.id, newTitle).observe(this) { success ->
                        // Playlist renamed
                    }
                }
            }
            .negativeText(R.string.cancel_dialog_button)
            .onNegative { dialogInterface, whichButton ->
                dialogInterface.dismiss()
            }
            .build()

        DialogHelper.tryShowDialog(dialog, this)
    }

    // === DiffUtil Callback как отдельный класс ===

    class PlaylistDiffCallback : DiffUtil.ItemCallback<Playlist>() {
        /**
         * Rows are matched by id, so a renamed playlist keeps its row and is redrawn in place
         * rather than removed and re-added.
         */
        override fun areItemsTheSame(oldItem: Playlist, newItem: Playlist): Boolean {
            return oldItem.id == newItem.id
        }

        /**
         * Content equality depends on Playlist's equals, so a title change redraws the row only if
         * equals compares the title.
         */
        override fun areContentsTheSame(oldItem: Playlist, newItem: Playlist): Boolean {
            return oldItem == newItem
        }
    }

    // === Адаптер как внутренний класс ===

    inner class PlaylistsAdapter(private val context: Context) :
        PagedListAdapter<Playlist, PlaylistsAdapter.PlaylistViewHolder>(PlaylistDiffCallback()) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaylistViewHolder {
            val layInflater = LayoutInflater.from(context)
            // Inflated against the parent for layout params, but not attached, because the
            // RecyclerView attaches the view itself.
            val view = layInflater.inflate(2131558707, parent, false)
            return PlaylistViewHolder(view)
        }

        override fun onBindViewHolder(holder: PlaylistViewHolder, position: Int) {
            val item = getItem(position)
            // A PagedList can return null for positions not yet loaded, so those rows show a blank
            // title until the real item arrives.
            if (item == null) {
                holder.binding.title.text = ""
            } else {
                holder.binding.title.text = item.title
            }
        }

        // === ViewHolder как внутренний класс с lambda ===

        inner class PlaylistViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * Bound once per holder and reused on every rebind, which avoids repeated view
             * lookups.
             */
            val binding: PlaylistRowBinding = PlaylistRowBinding.bind(view)

            init {

                binding.moreButton.setOnClickListener { v ->
                    val popupMenu = PopupMenu(v.context, v)
                    popupMenu.menuInflater.inflate(2131623954, popupMenu.menu)
                    // The item is looked up when the click happens, not when the row was bound,
                    // because the holder may have been rebound since then. NO_POSITION or a null
                    // placeholder ends the click without showing the menu.
                    val current = adapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { getItem(it) } ?: return@setOnClickListener
                    popupMenu.setOnMenuItemClickListener { item ->
                        when (item.itemId) {
                            R.id.delete -> {
                                onDeleteRequested(current)
                                false
                            }
                            R.id.rename -> {
                                onRenameRequested(current)
                                false
                            }
                            R.id.play -> {

                                // Runs on the main dispatcher, so the DAO result is used and
                                // playback is started on the UI thread.
                                CoroutineScope(Dispatchers.Main).launch {
                                    val dao = WebVideoCasterApplication.getDao()
                                    val nextPlaylistItem = dao.getNextPlaylistItemAsync(current.id, -1)

                                    // A playlist with no next item shows a long toast and starts
                                    // nothing.
                                    if (nextPlaylistItem != null) {
                                        val video =
                                            QueueHelper.createWebVideo(nextPlaylistItem)
                                        // The playlist is registered with QueueHelper before
                                        // loadMediaInfoAndPlay is called, so it is already set
                                        // when playback begins.
                                        QueueHelper.setPlayListToPlay(nextPlaylistItem)

                                        MediaPlaybackHelper.loadMediaInfoAndPlay(
                                            this@PlaylistsListActivity,
                                            video,
                                            nextPlaylistItem.videoAddress,
                                            DeviceSettings.getPlaybackSetting(),
                                            nextPlaylistItem.webPageAddress,
                                            nextPlaylistItem.pageTitle
                                        )
                                    } else {
                                        Toast.makeText(
                                            this@PlaylistsListActivity,
                                            R.string.Widget_MaterialComponents_CircularProgressIndicator_Medium,
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                }
                                false
                            }
                            else -> false
                        }
                    }
                    popupMenu.show()
                }

                // Uses the same click-time position lookup as the menu and opens
                // PlaylistItemsActivity for that playlist.
                itemView.setOnClickListener { _ ->
                    val current = adapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { getItem(it) } ?: return@setOnClickListener
                    startActivityChecked(
                        this@PlaylistsListActivity,
                        PlaylistItemsActivity.createIntent(this@PlaylistsListActivity, current)
                    )
                }
            }
        }
    }

    /**
     * For example, a size of 0 hides the list and shows the container, while a size of 3 shows the
     * list and hides the container.
     */
    private fun updateEmptyState(listSize: Int) {
        if (listSize > 0) {
            binding.recyclerView.visibility = View.VISIBLE
            binding.container.visibility = View.GONE
        } else {
            binding.recyclerView.visibility = View.GONE
            binding.container.visibility = View.VISIBLE
        }
    }

    private fun onDeleteRequested(playlist: Playlist) {
        showDeleteDialog(playlist)
    }

    private fun onRenameRequested(playlist: Playlist) {
        showRenameDialog(playlist)
    }

    private fun observePlaylists(adapter: PlaylistsAdapter) {

        viewModel.pagedPlaylists.observe(this) { lst ->
            adapter.submitList(lst)
            // PagedList.size counts placeholders too, so a list whose pages have not loaded yet
            // still counts as non-empty.
            updateEmptyState(lst.size)
        }
    }

    companion object {
        /**
         * Logs a fixed message on every call, before the null check. A null intent makes the call
         * a no-op; otherwise the given activity starts the intent.
         */
        fun startActivityChecked(activity: Activity, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            activity.startActivity(intent)
        }
    }
}
