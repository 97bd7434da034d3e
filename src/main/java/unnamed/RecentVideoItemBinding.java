/*
 * Finds the six child views of a recent_video_item row once, at bind time, and keeps them as
 * fields for the adapter to fill. bind is the only factory; the constructor only stores what bind
 * found.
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
 * Binding of a recent-videos row (layout recent_video_item). The row itself is the card: it carries
 * the id R.id.thumbnail, so a tap anywhere on the row counts as a tap on the thumbnail.
 */
public final class RecentVideoItemBinding implements ViewBinding {
    @NonNull
    private final View rootView;
    @NonNull
    public final View itemCard;
    @NonNull
    public final View moreButton;
    @NonNull
    public final TextView titleText;
    @NonNull
    public final TextView hostText;
    @NonNull
    public final ImageView thumbnail;
    @NonNull
    public final TextView sizeText;
    @NonNull
    public final TextView durationText;

    private RecentVideoItemBinding(@NonNull View rootView, @NonNull View moreButton, @NonNull TextView titleText,
                                   @NonNull TextView hostText, @NonNull ImageView thumbnail, @NonNull TextView sizeText,
                                   @NonNull TextView durationText) {
        this.rootView = rootView;
        // itemCard is the same object as rootView, so a listener set on either one lands on the
        // whole row.
        this.itemCard = rootView;
        this.moreButton = moreButton;
        this.titleText = titleText;
        this.hostText = hostText;
        this.thumbnail = thumbnail;
        this.sizeText = sizeText;
        this.durationText = durationText;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    /** Throws NullPointerException naming the first view the row lacks. */
    @NonNull
    public static RecentVideoItemBinding bind(@NonNull View rootView) {
        // The order of ids must match the constructor's parameters: views[0] becomes moreButton,
        // views[3] the thumbnail (found under R.id.video_thumbnail), and so on. Reordering one
        // without the other puts views in the wrong fields.
        int[] ids = {R.id.moreButton, R.id.titleText, R.id.hostText, R.id.video_thumbnail, R.id.sizeText, R.id.durationText};
        View[] views = new View[ids.length];
        for (int i = 0; i < ids.length; i++) {
            views[i] = ViewBindings.findChildViewById(rootView, ids[i]);
            if (views[i] == null) {
                // The loop stops at the first missing id in array order, so with moreButton and
                // sizeText both absent the message names moreButton.
                throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(ids[i]));
            }
        }
        // The casts throw ClassCastException if the layout gives one of these ids a view of
        // another type.
        return new RecentVideoItemBinding(rootView, views[0], (TextView) views[1], (TextView) views[2],
                (ImageView) views[3], (TextView) views[4], (TextView) views[5]);
    }
}
