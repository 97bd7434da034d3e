/*
 * Lists the media folders (buckets) that hold files of one media type whose display name matches
 * an optional search text, with an extra "all folders" row at position 0. Construction starts an
 * Rx pipeline that queries the content resolver on an IO thread, drops duplicate buckets and hands
 * the list to the main thread, where it replaces items and refreshes the list. The resulting
 * disposable is added to the activity's disposables collection. Because row 0 is the "all folders"
 * entry, every bucket sits one position later than its index in items. Clicks report null for row
 * 0, or the bucket at position - 1.
 */
package unnamed

import android.database.Cursor
import android.provider.MediaStore.MediaColumns.BUCKET_DISPLAY_NAME
import android.provider.MediaStore.MediaColumns.BUCKET_ID
import android.provider.MediaStore.MediaColumns.DISPLAY_NAME
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.jirbo.adcolony.R
import com.bratavex.mirroring.bigscreen.BaseCastActivity
import com.bratavex.mirroring.bigscreen.db.AppDatabase
import com.bratavex.mirroring.bigscreen.local.LocalMediaType
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

class LocalFolderAdapter(
    val activity: BaseCastActivity,
    recyclerView: RecyclerView,
    val mediaType: LocalMediaType,
    val listener: BucketSelectionListener,
    val query: String?, private val selectedBucketId: Int?
) : RecyclerView.Adapter<LocalFolderAdapter.FolderViewHolder>() {

    companion object {
        private val TAG: String = LocalFolderAdapter::class.java.simpleName

    }

    inner class FolderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val binding: LocalMediaStoreItemBinding = LocalMediaStoreItemBinding.bind(itemView)

        init {
            binding.label.setOnClickListener {
                // adapterPosition is negative (NO_POSITION) while the holder is detached or
                // waiting for a layout pass, so the click is dropped rather than used as an index.
                if (adapterPosition < 0) {
                    return@setOnClickListener
                }
                // Position 0 stands for all folders
                listener.onBucketSelected(if (adapterPosition == 0) null else items[adapterPosition - 1])
            }
        }
    }

    /**
     * Holds buckets only, and bucket i is shown at adapter position i + 1. The list is replaced
     * only in onNext, which runs on the main thread.
     */
    val items: MutableList<MediaBucket> = ArrayList()

    init {
        activity.disposables.add(
            Observable.create { emitter: ObservableEmitter<List<MediaBucket>> ->
                val projection = arrayOf(BUCKET_DISPLAY_NAME, BUCKET_ID, DISPLAY_NAME)
                // The search text is wrapped for LIKE, so "cat" becomes "%cat%" and matches any
                // display name containing it. With no query, "%" matches every non-null name.
                val selectionArgs: Array<String> = if (null != query) arrayOf("%$query%") else arrayOf("%")
                var cursor: Cursor? = null
                val bucketItems = ArrayList<MediaBucket>()
                try {
                    // Each file is its own row, so one bucket appears many times. Sorting by
                    // bucket name means the first copy kept for each bucket already follows that
                    // order.
                    cursor = activity.contentResolver.query(
                        mediaType.contentUri(), projection,
                        "$DISPLAY_NAME LIKE ?", if (null != query) arrayOf("%$query%") else selectionArgs,
                        BUCKET_DISPLAY_NAME + " ASC"
                    )
                    if (null != cursor) {
                        while (cursor.moveToNext()) {
                            // Columns are read by their projection index: 1 is BUCKET_ID and 0 is
                            // BUCKET_DISPLAY_NAME. DISPLAY_NAME only matters for the selection.
                            val bucketItem = MediaBucket(cursor.getInt(1), cursor.getString(0))
                            // Duplicates are found with MediaBucket's equals through a linear scan
                            // of the buckets collected so far.
                            if (!bucketItems.contains(bucketItem)) {
                                bucketItems.add(bucketItem)
                            }
                        }
                    } else {
                        // A null cursor is reported as an error. onError only logs it, so items
                        // stays empty and just the "all folders" row is shown.
                        emitter.onError(NullPointerException("Unable to get $mediaType"))
                        return@create
                    }
                } finally {
                    // This also runs after the early return above, so the cursor is handed to
                    // closeCursor on every path, even when it is null.
                    AppDatabase.closeCursor(cursor)
                }
                emitter.onNext(bucketItems)
                emitter.onComplete()
            }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableObserver<List<MediaBucket>>() {
                    override fun onNext(bucketItems: List<MediaBucket>) {
                        items.clear()
                        items.addAll(bucketItems)
                        notifyDataSetChanged()
                    }

                    override fun onError(error: Throwable) {
                        Log.w(TAG, error)
                    }

                    override fun onComplete() {}
                })
        )
    }
    override fun getItemCount(): Int {
        // The extra 1 is the "all folders" row, so an empty result still gives a count of 1.
        return items.size + 1
    }

    override fun onBindViewHolder(holder: FolderViewHolder, position: Int) {
        val bucketItem: MediaBucket
        // The highlight background goes to row 0 when no bucket is selected, and otherwise to the
        // row whose bucket id equals selectedBucketId.
        if (position == 0) {
            holder.binding.label.text = activity.getString(R.string.Base_Theme_AppCompat_Dialog_FixedSize)
            if (selectedBucketId == null) {
                holder.binding.label.setBackgroundResource(2131231768)
            } else {
                holder.binding.label.setBackgroundResource(2131231767)
            }
        } else {
            bucketItem = items[position - 1]
            if (bucketItem.id == selectedBucketId) {
                holder.binding.label.setBackgroundResource(2131231768)
            } else {
                holder.binding.label.setBackgroundResource(2131231767)
            }
            holder.binding.label.text = bucketItem.name
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FolderViewHolder {
        val view = activity.layoutInflater.inflate(R.layout.local_media_store_item, parent, false)
        return FolderViewHolder(view)
    }
}
