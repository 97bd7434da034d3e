package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bratavex.mirroring.bigscreen.R;

/**
 * View binding for a playlist item row (layout playlist_item_row): title, mime type, host and file
 * name texts, the drag handle, the thumbnail, the clickable frame and the more button.
 */
public final class PlaylistItemBinding implements ViewBinding {
    @NonNull
    private final View rootView;
    @NonNull
    public final TextView titleText;
    @NonNull
    public final TextView mimeTypeText;
    @NonNull
    public final TextView hostText;
    @NonNull
    public final TextView fileNameText;
    @NonNull
    public final View dragHandle;
    @NonNull
    public final ImageView thumbnail;
    @NonNull
    public final View itemFrame;
    @NonNull
    public final View moreButton;

    private PlaylistItemBinding(@NonNull View rootView) {
        this.rootView = rootView;
        this.titleText = find(rootView, R.id.title_text);
        this.mimeTypeText = find(rootView, R.id.mime_type_text);
        this.hostText = find(rootView, R.id.host_text);
        this.fileNameText = find(rootView, R.id.file_name_text);
        this.dragHandle = find(rootView, R.id.drag_handle);
        this.thumbnail = find(rootView, R.id.thumbnail);
        this.itemFrame = find(rootView, R.id.item_frame);
        this.moreButton = find(rootView, R.id.more);
    }

    /** Looks up a required child; a missing one is reported by its resource name. */
    static <T extends View> T find(@NonNull View rootView, int id) {
        T view = ViewBindings.findChildViewById(rootView, id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        return view;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static PlaylistItemBinding bind(@NonNull View rootView) {
        return new PlaylistItemBinding(rootView);
    }
}
