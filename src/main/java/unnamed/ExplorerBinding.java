/*
 * Binds the explorer layout's root view to typed fields. bind looks up eight child views by id in
 * a fixed order and checks each one for null, and only then builds the binding through the private
 * constructor. The first missing view stops the lookups, and its resource name goes into a
 * NullPointerException, so a returned binding never holds a null view. Callers reach the children
 * through the public final fields and the root through getRoot.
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
 * View binding for layout explorer. All the views are required.
 */
public final class ExplorerBinding implements ViewBinding {
    /**
     * The layout's root, exposed only through getRoot. bind casts the passed view to this type.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * explorerList is the only child bound as a RecyclerView. The other seven are plain Views, so
     * a caller that needs more must cast them.
     */
    @NonNull
    public final RecyclerView explorerList;

    @NonNull
    public final View homeButton;

    @NonNull
    public final View favoriteButton;

    @NonNull
    public final View storage00000000Shortcut;

    @NonNull
    public final View storageShortcut;

    @NonNull
    public final View sdcardButton;

    @NonNull
    public final View mntButton;

    @NonNull
    public final View dataButton;

    /**
     * Private, so bind is the only way to build one, and every argument is a lookup that bind has
     * already checked for null.
     */
    private ExplorerBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView explorerList, @NonNull View homeButton, @NonNull View favoriteButton, @NonNull View storage00000000Shortcut, @NonNull View storageShortcut, @NonNull View sdcardButton, @NonNull View mntButton, @NonNull View dataButton) {
        this.rootView = rootView;
        this.explorerList = explorerList;
        this.homeButton = homeButton;
        this.favoriteButton = favoriteButton;
        this.storage00000000Shortcut = storage00000000Shortcut;
        this.storageShortcut = storageShortcut;
        this.sdcardButton = sdcardButton;
        this.mntButton = mntButton;
        this.dataButton = dataButton;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ExplorerBinding bind(@NonNull View rootView) {
        // id always holds the last id looked up, so the exception names the view that is missing.
        int id;
        // Each step sets id before its lookup and breaks out on null. The code after this block
        // therefore runs only for a missing view, and reaching the end of the block returns
        // instead.
        missingId:
        {
            id = R.id.explorerList;
            RecyclerView explorerList = ViewBindings.findChildViewById(rootView, id);
            if (explorerList == null) {
                break missingId;
            }

            id = R.id.homeButton;
            View homeButton = ViewBindings.findChildViewById(rootView, id);
            if (homeButton == null) {
                break missingId;
            }

            id = R.id.favoriteButton;
            View favoriteButton = ViewBindings.findChildViewById(rootView, id);
            if (favoriteButton == null) {
                break missingId;
            }

            id = R.id.storage00000000Shortcut;
            View storage00000000Shortcut = ViewBindings.findChildViewById(rootView, id);
            if (storage00000000Shortcut == null) {
                break missingId;
            }

            id = R.id.storageShortcut;
            View storageShortcut = ViewBindings.findChildViewById(rootView, id);
            if (storageShortcut == null) {
                break missingId;
            }

            id = R.id.sdcardButton;
            View sdcardButton = ViewBindings.findChildViewById(rootView, id);
            if (sdcardButton == null) {
                break missingId;
            }

            id = R.id.mntButton;
            View mntButton = ViewBindings.findChildViewById(rootView, id);
            if (mntButton == null) {
                break missingId;
            }

            id = R.id.dataButton;
            View dataButton = ViewBindings.findChildViewById(rootView, id);
            if (dataButton == null) {
                break missingId;
            }

            // This is reached only after all eight lookups succeed. A root that is not a
            // LinearLayout then fails the cast with ClassCastException.
            return new ExplorerBinding((LinearLayout) rootView, explorerList, homeButton, favoriteButton, storage00000000Shortcut, storageShortcut, sdcardButton, mntButton, dataButton);
        }
        // For example, if homeButton is missing, id still holds R.id.homeButton, so the message
        // ends with that id's full resource name. The explorerList already found is discarded.
        String name = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(name));
    }
}
