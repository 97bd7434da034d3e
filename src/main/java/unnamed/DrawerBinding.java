/*
 * Binds a layout whose root is a DrawerLayout, either inflated from a numeric layout ID or
 * supplied to bind. bind requires seven children and a root cast. The binding keeps only the root,
 * one LinearLayout and the RecyclerView; the other children are checked for presence and then
 * dropped. A missing child ends in a NullPointerException that names its resource.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.connectsdk.R;
import com.bratavex.android.utils.widgets.CheckableImageButton;
import com.bratavex.mirroring.util.connectsdkhelper.ui.MiniController;

public final class DrawerBinding implements ViewBinding {
    @NonNull
    private final DrawerLayout rootView;
    /**
     * Taken from the 2131362212 lookup, the second LinearLayout bind requires. The first,
     * 2131361883, is not kept.
     */
    @NonNull
    public final LinearLayout container;
    @NonNull
    public final RecyclerView listView;

    /**
     * Takes nine parameters in lookup order but stores only three. drawerLayout2 is the same
     * object as drawerLayout because bind passes the cast root twice.
     */
    private DrawerBinding(@NonNull DrawerLayout drawerLayout, @NonNull LinearLayout linearLayout, @NonNull CheckableImageButton checkableImageButton, @NonNull CoordinatorLayout coordinatorLayout, @NonNull LinearLayout linearLayout2, @NonNull RecyclerView recyclerView, @NonNull DrawerLayout drawerLayout2, @NonNull MiniController miniController, @NonNull Toolbar toolbar) {
        this.rootView = drawerLayout;
        this.container = linearLayout2;
        this.listView = recyclerView;
    }

    @Override
    @NonNull
    public DrawerLayout getRoot() {
        return this.rootView;
    }

    @NonNull
    public static DrawerBinding inflate(@NonNull LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    @NonNull
    public static DrawerBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, boolean attachToParent) {
        // Passing false makes inflate return the layout's own root rather than the parent, which
        // is the view bind must receive.
        View inflate = layoutInflater.inflate(2131558493, viewGroup, false);
        if (attachToParent) {
            // Precondition: attachToParent true needs a non-null viewGroup.
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    @NonNull
    public static DrawerBinding bind(@NonNull View view) {
        String resourceName;
        // Starts as the first lookup's ID, since a missing 2131361883 view skips every else branch
        // and reaches the throw with this value.
        int id = 2131361883;
        LinearLayout linearLayout = (LinearLayout) ViewBindings.findChildViewById(view, 2131361883);
        if (linearLayout != null) {
            CheckableImageButton checkableImageButton = (CheckableImageButton) ViewBindings.findChildViewById(view, 2131362045);
            if (checkableImageButton != null) {
                // The coordinator and toolbar IDs come from library R classes rather than this
                // module's. findChildViewById matches by integer value alone.
                CoordinatorLayout coordinatorLayout = (CoordinatorLayout) ViewBindings.findChildViewById(view, R.id.coordinator);
                if (coordinatorLayout != null) {
                    LinearLayout linearLayout2 = (LinearLayout) ViewBindings.findChildViewById(view, 2131362212);
                    if (linearLayout2 != null) {
                        RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(view, 2131362214);
                        if (recyclerView != null) {
                            // The root is cast before the MiniController and Toolbar lookups, so a
                            // root of another type throws ClassCastException even if those two are
                            // missing.
                            DrawerLayout drawerLayout = (DrawerLayout) view;
                            MiniController miniController = (MiniController) ViewBindings.findChildViewById(view, 2131362526);
                            if (miniController != null) {
                                Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(view, com.mopub.mobileadsadapters.R.id.toolbar);
                                if (toolbar != null) {
                                    return new DrawerBinding((DrawerLayout) view, linearLayout, checkableImageButton, coordinatorLayout, linearLayout2, recyclerView, drawerLayout, miniController, toolbar);
                                }
                                id = com.mopub.mobileadsadapters.R.id.toolbar;
                            } else {
                                id = 2131362526;
                            }
                        } else {
                            id = 2131362214;
                        }
                    } else {
                        id = 2131362212;
                    }
                } else {
                    id = R.id.coordinator;
                }
            } else {
                id = 2131362045;
            }
        }
        // Reached by falling out of the nested ifs. At this point id holds the ID whose lookup
        // returned null.
        resourceName = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
