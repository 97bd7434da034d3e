/*
 * Binds the fragment_images layout. bind finds the images RecyclerView and then two empty-state
 * views under the given root, and passes them with the root to the private constructor. A missing
 * view ends the lookups at once and is reported by resource name in a NullPointerException, so a
 * returned binding holds no null view.
 */
package unnamed;

import android.view.View;
import android.widget.LinearLayout;
import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bratavex.mirroring.bigscreen.R;

/**
 * View binding for layout fragment_images. All the views are required.
 */
public final class FragmentImagesBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final RecyclerView imagesList;

    @NonNull
    public final View searchEmptyView;

    @NonNull
    public final View emptyView;

    private FragmentImagesBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView imagesList, @NonNull View searchEmptyView, @NonNull View emptyView) {
        this.rootView = rootView;
        this.imagesList = imagesList;
        this.searchEmptyView = searchEmptyView;
        this.emptyView = emptyView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentImagesBinding bind(@NonNull View rootView) {
        // id always holds the last id looked up, so the exception names the view that is missing.
        int id;
        // Three lookups run in order. The first null breaks out here with id naming that view, and
        // the views after it are never looked up.
        missingId:
        {
            id = R.id.imagesList;
            RecyclerView imagesList = ViewBindings.findChildViewById(rootView, id);
            if (imagesList == null) {
                break missingId;
            }

            id = R.id.searchEmptyView;
            View searchEmptyView = ViewBindings.findChildViewById(rootView, id);
            if (searchEmptyView == null) {
                break missingId;
            }

            id = R.id.emptyView;
            View emptyView = ViewBindings.findChildViewById(rootView, id);
            if (emptyView == null) {
                break missingId;
            }

            // This is reached only when all three views were found. A root of any type other than
            // LinearLayout fails this cast with ClassCastException.
            return new FragmentImagesBinding((LinearLayout) rootView, imagesList, searchEmptyView, emptyView);
        }
        // For example, if searchEmptyView is absent, id is R.id.searchEmptyView, and its full
        // resource name ends the message.
        String name = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(name));
    }
}
