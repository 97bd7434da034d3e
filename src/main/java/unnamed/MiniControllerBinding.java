/*
 * Binds a mini-controller layout whose root is a CoordinatorLayout. inflate creates the hierarchy
 * from a numeric layout id, optionally attaches it to a parent, and hands the root to bind. bind
 * looks up thirteen child views in a fixed order and throws on the first one missing. When all are
 * found, the private constructor keeps seven of them as public fields beside the root, some under
 * names that differ from the lookup variables.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Group;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bratavex.android.utils.widgets.CheckableImageButton;
import com.bratavex.mirroring.util.connectsdkhelper.ui.MiniController;
import com.mopub.mobileadsadapters.R;

/**
 * A binding never changes after bind, because every field is final and set once.
 */
public final class MiniControllerBinding implements ViewBinding {
    /**
     * The view passed to bind, cast to CoordinatorLayout and returned by getRoot.
     */
    @NonNull
    private final CoordinatorLayout root;

    @NonNull
    public final AppCompatImageView dozeIcon;

    @NonNull
    public final View separator;

    @NonNull
    public final View overlay;

    /**
     * A ConstraintLayout Group, which applies visibility changes to all the views it references at
     * once.
     */
    @NonNull
    public final Group emptyViewGroup;

    @NonNull
    public final RecyclerView itemsRecycler;

    @NonNull
    public final TextView title;

    @NonNull
    public final AppCompatImageView closeIcon;

    /**
     * Private so only bind can construct it, after proving every view present; parameters without
     * a field are checked but not kept.
     */
    private MiniControllerBinding(@NonNull CoordinatorLayout rootView, @NonNull LinearLayout footer,
                                  @NonNull CheckableImageButton menuButton, @NonNull AppCompatImageView icon,
                                  @NonNull View separator, @NonNull AppCompatImageView castButton,
                                  @NonNull AppCompatTextView subTitle, @NonNull View overlay, @NonNull Group group,
                                  @NonNull RecyclerView list, @NonNull MiniController miniController,
                                  @NonNull TextView title, @NonNull AppCompatImageView closeIcon,
                                  @NonNull Toolbar toolbar) {
        this.root = rootView;
        // Field names differ from the lookup names: icon becomes dozeIcon, group becomes
        // emptyViewGroup and list becomes itemsRecycler.
        this.dozeIcon = icon;
        this.separator = separator;
        this.overlay = overlay;
        this.emptyViewGroup = group;
        this.itemsRecycler = list;
        this.title = title;
        this.closeIcon = closeIcon;
    }

    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return root;
    }

    /**
     * Same as the three-argument form with no parent and no attachment.
     */
    @NonNull
    public static MiniControllerBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MiniControllerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                                boolean attachToParent) {
        // Attachment is never left to the inflater, so the returned view is this layout's root
        // rather than the parent; it is added to the parent below when requested.
        View root = inflater.inflate(2131558704, parent, false);
        // A non-null parent is required when attachToParent is true.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MiniControllerBinding bind(@NonNull View rootView) {
        // Tracks the id under lookup so that, on failure, it identifies the first missing view.
        int id;
        // Any failed check drops out of this labeled block to the exception below; success returns
        // from inside.
        missingId:
        {
            id = 2131361883;
            LinearLayout footer = ViewBindings.findChildViewById(rootView, id);
            if (footer != null) {
                id = 2131362045;
                CheckableImageButton menuButton = ViewBindings.findChildViewById(rootView, id);
                if (menuButton != null) {
                    id = 2131362215;
                    AppCompatImageView icon = ViewBindings.findChildViewById(rootView, id);
                    if (icon != null) {
                        id = 2131362239;
                        View separator = ViewBindings.findChildViewById(rootView, id);
                        if (separator != null) {
                            id = 2131362240;
                            AppCompatImageView castButton = ViewBindings.findChildViewById(rootView, id);
                            if (castButton != null) {
                                id = 2131362241;
                                AppCompatTextView subTitle = ViewBindings.findChildViewById(rootView, id);
                                if (subTitle != null) {
                                    id = 2131362242;
                                    View overlay = ViewBindings.findChildViewById(rootView, id);
                                    if (overlay != null) {
                                        id = 2131362238;
                                        Group group = ViewBindings.findChildViewById(rootView, id);
                                        if (group != null) {
                                            id = 2131362422;
                                            RecyclerView list = ViewBindings.findChildViewById(rootView, id);
                                            if (list != null) {
                                                id = 2131362526;
                                                MiniController miniController =
                                                        ViewBindings.findChildViewById(rootView, id);
                                                if (miniController != null) {
                                                    id = 2131362772;
                                                    TextView title = ViewBindings.findChildViewById(rootView, id);
                                                    if (title != null) {
                                                        id = 2131362962;
                                                        AppCompatImageView closeIcon =
                                                                ViewBindings.findChildViewById(rootView, id);
                                                        if (closeIcon != null) {
                                                            // The toolbar id comes from a library R class rather
                                                            // than a literal, but it must still exist in this
                                                            // layout.
                                                            id = R.id.toolbar;
                                                            Toolbar toolbar =
                                                                    ViewBindings.findChildViewById(rootView, id);
                                                            if (toolbar != null) {
                                                                // The root is cast only here, after all lookups
                                                                // succeed, so a root that is not a CoordinatorLayout
                                                                // fails with a ClassCastException instead of the
                                                                // missing-view error.
                                                                return new MiniControllerBinding((CoordinatorLayout) rootView,
                                                                        footer, menuButton, icon, separator, castButton,
                                                                        subTitle, overlay, group, list, miniController,
                                                                        title, closeIcon, toolbar);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // getResourceName expands the numeric id into its full resource name for a readable
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        // Thrown before any binding object exists, so callers never receive a partially bound
        // controller.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
