/*
 * Binds a saf_shortcut_item row, finding its poster and title once so the shortcuts adapter can
 * fill them through fields. bind returns a binding only when both views exist and throws
 * otherwise.
 */
package unnamed;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bratavex.mirroring.bigscreen.R;

/**
 * View binding for layout saf_shortcut_item. All the views are required.
 */
public final class ShortcutItemBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final View poster;

    @NonNull
    public final TextView title;

    private ShortcutItemBinding(@NonNull LinearLayout rootView, @NonNull View poster, @NonNull TextView title) {
        this.rootView = rootView;
        this.poster = poster;
        this.title = title;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ShortcutItemBinding bind(@NonNull View rootView) {
        // id always holds the last id looked up, so the exception names the view that is missing.
        int id;
        // A failed lookup breaks out of this block to the throw below; control reaches the return
        // only when poster and title are both found.
        missingId:
        {
            // Poster is looked up first, so a row lacking both views is reported as missing
            // poster.
            id = R.id.poster;
            View poster = ViewBindings.findChildViewById(rootView, id);
            if (poster == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            // The cast needs the row's root element to be a LinearLayout; any other root type
            // throws ClassCastException.
            return new ShortcutItemBinding((LinearLayout) rootView, poster, title);
        }
        String name = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(name));
    }
}
