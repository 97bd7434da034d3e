/*
 * Binds the saf layout: the folder list with its empty-state message and loading indicator, the
 * pick-folder button and the shortcuts list. bind finds each child in a fixed order and either
 * returns a binding holding all six or throws, naming the first one it could not find.
 */
package unnamed;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bratavex.mirroring.bigscreen.R;

/**
 * View binding for layout saf. All the views are required.
 */
public final class SafBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView emptyMessage;

    @NonNull
    public final View safEmptyList;

    @NonNull
    public final View loadingProgress;

    @NonNull
    public final RecyclerView safList;

    @NonNull
    public final View pickFolderButton;

    @NonNull
    public final RecyclerView shortcutsList;

    private SafBinding(@NonNull LinearLayout rootView, @NonNull TextView emptyMessage, @NonNull View safEmptyList, @NonNull View loadingProgress, @NonNull RecyclerView safList, @NonNull View pickFolderButton, @NonNull RecyclerView shortcutsList) {
        this.rootView = rootView;
        this.emptyMessage = emptyMessage;
        this.safEmptyList = safEmptyList;
        this.loadingProgress = loadingProgress;
        this.safList = safList;
        this.pickFolderButton = pickFolderButton;
        this.shortcutsList = shortcutsList;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SafBinding bind(@NonNull View rootView) {
        // id always holds the last id looked up, so the exception names the view that is missing.
        int id;
        // The labeled block lets every failed lookup jump straight to the throw after it, skipping
        // the return; only a run where all six lookups succeed reaches the constructor call.
        missingId:
        {
            // Lookups run in field order, so when several views are missing the message names the
            // earliest, e.g. safEmptyList rather than safList when both are absent.
            id = R.id.emptyMessage;
            TextView emptyMessage = ViewBindings.findChildViewById(rootView, id);
            if (emptyMessage == null) {
                break missingId;
            }

            id = R.id.safEmptyList;
            View safEmptyList = ViewBindings.findChildViewById(rootView, id);
            if (safEmptyList == null) {
                break missingId;
            }

            id = R.id.loadingProgress;
            View loadingProgress = ViewBindings.findChildViewById(rootView, id);
            if (loadingProgress == null) {
                break missingId;
            }

            id = R.id.safList;
            RecyclerView safList = ViewBindings.findChildViewById(rootView, id);
            if (safList == null) {
                break missingId;
            }

            id = R.id.pickFolderButton;
            View pickFolderButton = ViewBindings.findChildViewById(rootView, id);
            if (pickFolderButton == null) {
                break missingId;
            }

            id = R.id.shortcutsList;
            RecyclerView shortcutsList = ViewBindings.findChildViewById(rootView, id);
            if (shortcutsList == null) {
                break missingId;
            }

            // The root is cast to LinearLayout, so binding a view whose root element is another
            // type throws ClassCastException instead of the missing-view exception.
            return new SafBinding((LinearLayout) rootView, emptyMessage, safEmptyList, loadingProgress, safList, pickFolderButton, shortcutsList);
        }
        // getResourceName gives the full package:type/entry name of the id, so the message points
        // at the exact view in the layout.
        String name = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(name));
    }
}
