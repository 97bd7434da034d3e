package unnamed

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

/**
 * Glide target of a downloads row thumbnail. Results are applied only while the holder still shows
 * the row it was started for; a failed or cleared load shows the placeholder.
 */
class ImageTarget(
    private val adapter: DownloadsAdapter,
    private val imageView: AppCompatImageView,
    private val holder: RecyclerView.ViewHolder,
    private val position: Int
) : CustomTarget<Bitmap>() {

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        if (adapter.isOriginalPosition(holder, position)) {
            imageView.setImageBitmap(resource)
        }
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        adapter.showPlaceholder(imageView, holder, position)
    }

    override fun onLoadCleared(placeholder: Drawable?) {
        adapter.showPlaceholder(imageView, holder, position)
    }
}
