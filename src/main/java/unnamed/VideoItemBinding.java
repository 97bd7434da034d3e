/*
 * Wraps one video-list row. bind looks up seven child views by id and fails with a
 * NullPointerException naming the first absent id. Otherwise it passes the views in array order to
 * the private constructor, which keeps the root both as rootView and as card.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bratavex.mirroring.bigscreen.R;

/**
 * Binding of a video-list row (layout video_list_item). The row itself is the card: it carries the
 * id R.id.thumbnail, so a tap anywhere on the row counts as a tap on the thumbnail.
 */
public final class VideoItemBinding implements ViewBinding {
    @NonNull
    private final View rootView;
    @NonNull
    public final View card;
    @NonNull
    public final View menu;
    @NonNull
    public final ImageView thumbnail;
    @NonNull
    public final TextView host;
    @NonNull
    public final TextView title;
    @NonNull
    public final TextView subtitle;
    @NonNull
    public final TextView info;
    @NonNull
    public final TextView duration;

    /**
     * Private, so every instance comes from bind, which has already checked each view.
     */
    private VideoItemBinding(@NonNull View rootView, @NonNull View menu, @NonNull ImageView thumbnail,
                             @NonNull TextView host, @NonNull TextView title, @NonNull TextView subtitle,
                             @NonNull TextView info, @NonNull TextView duration) {
        this.rootView = rootView;
        this.card = rootView;
        this.menu = menu;
        this.thumbnail = thumbnail;
        this.host = host;
        this.title = title;
        this.subtitle = subtitle;
        this.info = info;
        this.duration = duration;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    /** Throws NullPointerException naming the first view the row lacks. */
    @NonNull
    public static VideoItemBinding bind(@NonNull View rootView) {
        // This order is the order of the constructor's parameters: menu first, then the ImageView,
        // then five TextViews. Reordering ids without the casts below gives a ClassCastException
        // or fields bound to the wrong views.
        int[] ids = {R.id.menu, R.id.video_thumbnail, R.id.host, R.id.title, R.id.subtitle, R.id.info, R.id.duration};
        View[] views = new View[ids.length];
        for (int i = 0; i < ids.length; i++) {
            views[i] = ViewBindings.findChildViewById(rootView, ids[i]);
            if (views[i] == null) {
                // getResourceName gives the full package:type/entry name of the id that was not
                // found.
                throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(ids[i]));
            }
        }
        return new VideoItemBinding(rootView, views[0], (ImageView) views[1], (TextView) views[2], (TextView) views[3],
                (TextView) views[4], (TextView) views[5], (TextView) views[6]);
    }
}
