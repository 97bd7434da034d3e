/*
 * Wraps the videos layout. bind finds the list, the no-results view and the empty view among the
 * root's children and throws, naming the first one absent. Otherwise it returns them together with
 * the root, which must be a LinearLayout.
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
 * View binding for layout videos. All the views are required.
 */
public final class VideosBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final RecyclerView localVideoList;

    @NonNull
    public final View noResultsView;

    @NonNull
    public final View emptyView;

    /**
     * Private: instances come only from bind.
     */
    private VideosBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView localVideoList, @NonNull View noResultsView, @NonNull View emptyView) {
        this.rootView = rootView;
        this.localVideoList = localVideoList;
        this.noResultsView = noResultsView;
        this.emptyView = emptyView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static VideosBinding bind(@NonNull View rootView) {
        // id always holds the last id looked up, so the exception names the view that is missing.
        int id;
        // Each failed lookup breaks out of this block, while full success returns from inside it,
        // so the code after the block runs only for a missing view.
        missingId:
        {
            id = R.id.localVideoList;
            RecyclerView localVideoList = ViewBindings.findChildViewById(rootView, id);
            if (localVideoList == null) {
                break missingId;
            }

            id = R.id.noResultsView;
            View noResultsView = ViewBindings.findChildViewById(rootView, id);
            if (noResultsView == null) {
                break missingId;
            }

            id = R.id.emptyView;
            View emptyView = ViewBindings.findChildViewById(rootView, id);
            if (emptyView == null) {
                break missingId;
            }

            // The cast fails with ClassCastException if the layout's root is not a LinearLayout.
            return new VideosBinding((LinearLayout) rootView, localVideoList, noResultsView, emptyView);
        }
        String name = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(name));
    }
}
