/*
 * Holds the title and icon views of one queue_item row, found once when the row is bound, so an
 * adapter can fill them without searching the tree each time.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.bratavex.mirroring.bigscreen.R;

/**
 * View binding for a row of the add-to-playlist dialog (layout queue_item): an icon and a title.
 */
public final class QueueItemBinding implements ViewBinding {
    @NonNull
    private final View rootView;
    @NonNull
    public final TextView titleView;
    @NonNull
    public final ImageView iconView;

    /**
     * Both views are located through PlaylistItemBinding.find, the same helper the playlist row
     * binding uses.
     */
    private QueueItemBinding(@NonNull View rootView) {
        this.rootView = rootView;
        this.titleView = PlaylistItemBinding.find(rootView, R.id.title);
        this.iconView = PlaylistItemBinding.find(rootView, R.id.icon);
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static QueueItemBinding bind(@NonNull View rootView) {
        return new QueueItemBinding(rootView);
    }
}
