/*
 * Wraps one inflated layout tree whose root is a FrameLayout and exposes fourteen of its children
 * as final fields. Callers either inflate R.layout.n through an inflate overload or pass an
 * existing view to bind. Both paths end in bind, which looks up every required child by ID before
 * the private constructor runs. A missing child stops construction with a NullPointerException
 * that names the failed ID, so every field of a returned binding was found in the tree. Two
 * looked-up views, the CheckableImageButton and the Guideline, must exist but are not kept.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bratavex.android.utils.widgets.CheckableImageButton;
import com.bratavex.mirroring.util.connectsdkhelper.R;

public final class ActivityBinding implements ViewBinding {
    /**
     * Root of the tree, kept private so callers reach it through getRoot, which narrows the
     * ViewBinding return type to FrameLayout.
     */
    @NonNull
    private final FrameLayout rootView;
    /**
     * backIcon comes from the R.id.v2 lookup, delivered through constructor parameter rootView12.
     */
    @NonNull
    public final AppCompatImageView backIcon;
    @NonNull
    public final View divider;
    @NonNull
    public final ImageView icon;
    /**
     * leftIcon is the R.id.V4 view and rightIcon the R.id.W4 view, the last two lookups bind
     * makes.
     */
    @NonNull
    public final AppCompatImageView leftIcon;
    @NonNull
    public final AppCompatImageView menuIcon;
    /**
     * container is the R.id.b view, the first child bind requires.
     */
    @NonNull
    public final LinearLayout container;
    @NonNull
    public final AppCompatImageView closeIcon;
    @NonNull
    public final AppCompatButton actionButton;
    @NonNull
    public final AppCompatImageView saveIcon;
    @NonNull
    public final AppCompatImageView shareIcon;
    /**
     * subtitleText comes from R.id.r2 and titleText from R.id.b1; both are AppCompatTextView
     * lookups.
     */
    @NonNull
    public final AppCompatTextView subtitleText;
    @NonNull
    public final AppCompatImageView rightIcon;
    @NonNull
    public final AppCompatTextView titleText;
    /**
     * toolbar is the R.id.d4 view, checked after the AppCompatButton and before R.id.V4 and
     * R.id.W4.
     */
    @NonNull
    public final Toolbar toolbar;

    /**
     * Parameters arrive in bind's lookup order, not field order, so the assignments below are not
     * positional. For example, rootView12 is the R.id.v2 view and becomes backIcon, and rootView16
     * is the R.id.V4 view and becomes leftIcon. rootView4 and rootView5 are accepted but not
     * stored.
     */
    private ActivityBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout rootView2, @NonNull ImageView rootView3, @NonNull CheckableImageButton rootView4, @NonNull Guideline rootView5, @NonNull View rootView6, @NonNull AppCompatImageView rootView7, @NonNull AppCompatTextView rootView8, @NonNull AppCompatImageView rootView9, @NonNull AppCompatImageView rootView10, @NonNull AppCompatTextView rootView11, @NonNull AppCompatImageView rootView12, @NonNull AppCompatImageView rootView13, @NonNull AppCompatButton rootView14, @NonNull Toolbar rootView15, @NonNull AppCompatImageView rootView16, @NonNull AppCompatImageView rootView17) {
        this.rootView = rootView;
        this.backIcon = rootView12;
        this.divider = rootView6;
        this.icon = rootView3;
        this.leftIcon = rootView16;
        this.menuIcon = rootView9;
        this.container = rootView2;
        this.closeIcon = rootView7;
        this.actionButton = rootView14;
        this.saveIcon = rootView13;
        this.shareIcon = rootView10;
        this.subtitleText = rootView11;
        this.rightIcon = rootView17;
        this.titleText = rootView8;
        this.toolbar = rootView15;
    }

    /**
     * Satisfies ViewBinding by returning the same object bind cast from its argument.
     */
    @Override
    @NonNull
    public FrameLayout getRoot() {
        return this.rootView;
    }

    /**
     * Inflates with no parent, so LayoutInflater ignores the root's layout parameters and nothing
     * is attached.
     */
    @NonNull
    public static ActivityBinding inflate(@NonNull LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    @NonNull
    public static ActivityBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, boolean attachToParent) {
        // Passing the parent with false lets LayoutInflater build layout parameters from it and
        // return the layout's own root, which bind needs, instead of the parent.
        View inflate = layoutInflater.inflate(R.layout.n, viewGroup, false);
        if (attachToParent) {
            // Precondition: attachToParent true needs a non-null viewGroup. The root is added
            // here, before bind runs.
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    /**
     * Checks the required children in a fixed order and stops at the first missing one. Each else
     * branch records the ID that failed so the throw at the end can name it. The cast to
     * FrameLayout happens only after every child is found.
     */
    @NonNull
    public static ActivityBinding bind(@NonNull View view) {
        String resourceName;
        // Seeded with the first lookup's ID because the outermost if has no else branch. A missing
        // R.id.b view falls straight through to the throw with this value.
        int id = R.id.b;
        LinearLayout linearLayout = (LinearLayout) ViewBindings.findChildViewById(view, R.id.b);
        if (linearLayout != null) {
            ImageView imageView = (ImageView) ViewBindings.findChildViewById(view, R.id.O);
            if (imageView != null) {
                CheckableImageButton checkableImageButton = (CheckableImageButton) ViewBindings.findChildViewById(view, R.id.b0);
                if (checkableImageButton != null) {
                    Guideline guideline = (Guideline) ViewBindings.findChildViewById(view, R.id.d0);
                    if (guideline != null) {
                        View findChildViewById = ViewBindings.findChildViewById(view, R.id.q0);
                        if (findChildViewById != null) {
                            AppCompatImageView appCompatImageView = (AppCompatImageView) ViewBindings.findChildViewById(view, R.id.W0);
                            if (appCompatImageView != null) {
                                AppCompatTextView appCompatTextView = (AppCompatTextView) ViewBindings.findChildViewById(view, R.id.b1);
                                if (appCompatTextView != null) {
                                    AppCompatImageView appCompatImageView2 = (AppCompatImageView) ViewBindings.findChildViewById(view, R.id.A1);
                                    if (appCompatImageView2 != null) {
                                        AppCompatImageView appCompatImageView3 = (AppCompatImageView) ViewBindings.findChildViewById(view, R.id.b2);
                                        if (appCompatImageView3 != null) {
                                            AppCompatTextView appCompatTextView2 = (AppCompatTextView) ViewBindings.findChildViewById(view, R.id.r2);
                                            if (appCompatTextView2 != null) {
                                                AppCompatImageView appCompatImageView4 = (AppCompatImageView) ViewBindings.findChildViewById(view, R.id.v2);
                                                if (appCompatImageView4 != null) {
                                                    AppCompatImageView appCompatImageView5 = (AppCompatImageView) ViewBindings.findChildViewById(view, R.id.w2);
                                                    if (appCompatImageView5 != null) {
                                                        AppCompatButton appCompatButton = (AppCompatButton) ViewBindings.findChildViewById(view, R.id.N2);
                                                        if (appCompatButton != null) {
                                                            Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(view, R.id.d4);
                                                            if (toolbar != null) {
                                                                AppCompatImageView appCompatImageView6 = (AppCompatImageView) ViewBindings.findChildViewById(view, R.id.V4);
                                                                if (appCompatImageView6 != null) {
                                                                    AppCompatImageView appCompatImageView7 = (AppCompatImageView) ViewBindings.findChildViewById(view, R.id.W4);
                                                                    if (appCompatImageView7 != null) {
                                                                        // All fifteen lookups succeeded. Arguments follow
                                                                        // lookup order, and the constructor redistributes
                                                                        // them to the named fields.
                                                                        return new ActivityBinding((FrameLayout) view, linearLayout, imageView, checkableImageButton, guideline, findChildViewById, appCompatImageView, appCompatTextView, appCompatImageView2, appCompatImageView3, appCompatTextView2, appCompatImageView4, appCompatImageView5, appCompatButton, toolbar, appCompatImageView6, appCompatImageView7);
                                                                    }
                                                                    id = R.id.W4;
                                                                } else {
                                                                    id = R.id.V4;
                                                                }
                                                            } else {
                                                                id = R.id.d4;
                                                            }
                                                        } else {
                                                            id = R.id.N2;
                                                        }
                                                    } else {
                                                        id = R.id.w2;
                                                    }
                                                } else {
                                                    id = R.id.v2;
                                                }
                                            } else {
                                                id = R.id.r2;
                                            }
                                        } else {
                                            id = R.id.b2;
                                        }
                                    } else {
                                        id = R.id.A1;
                                    }
                                } else {
                                    id = R.id.b1;
                                }
                            } else {
                                id = R.id.W0;
                            }
                        } else {
                            id = R.id.q0;
                        }
                    } else {
                        id = R.id.d0;
                    }
                } else {
                    id = R.id.b0;
                }
            } else {
                id = R.id.O;
            }
        }
        // getResourceName turns the failed integer into its full resource name for the message. It
        // throws Resources.NotFoundException for an ID the view's resources do not know.
        resourceName = view.getResources().getResourceName(id);
        // An unchecked exception, so callers need no try block. For example, a layout lacking the
        // Toolbar produces a message ending in the entry name behind R.id.d4.
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
