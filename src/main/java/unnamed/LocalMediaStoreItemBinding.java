/*
 * Wraps an inflated row whose root is a TextView; bind() is the only way to create one, and it
 * casts the given view and uses it for both fields.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * View binding for layout local_media_store_item, whose root is the label itself.
 */
public final class LocalMediaStoreItemBinding implements ViewBinding {
    @NonNull
    private final TextView rootView;

    @NonNull
    public final TextView label;

    private LocalMediaStoreItemBinding(@NonNull TextView rootView, @NonNull TextView label) {
        this.rootView = rootView;
        this.label = label;
    }

    @Override
    @NonNull
    public TextView getRoot() {
        return rootView;
    }

    @NonNull
    public static LocalMediaStoreItemBinding bind(@NonNull View rootView) {
        // The null check throws with the parameter name, because @NonNull is not enforced at run
        // time.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }
        // A root that is not a TextView throws ClassCastException here.
        TextView label = (TextView) rootView;
        return new LocalMediaStoreItemBinding(label, label);
    }
}
