/*
 * Binds a layout rooted at a CoordinatorLayout that holds a RecyclerView, a plain View, a
 * ConstraintLayout with a MaterialProgressBar, a SearchView and several header controls. bind
 * looks up sixteen children in a fixed order and keeps ten of them as fields. The rest, including
 * the MiniController and Toolbar, must exist but are not stored. The inflate overloads create the
 * tree from a numeric layout ID and hand it to bind. A missing child ends construction with a
 * NullPointerException that names the ID that failed.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.media.R;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bratavex.android.utils.widgets.CheckableImageButton;
import com.bratavex.mirroring.util.connectsdkhelper.ui.MiniController;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public final class ListActivityBinding implements ViewBinding {
    @NonNull
    private final CoordinatorLayout rootView;
    @NonNull
    public final AppCompatImageButton backButton;
    @NonNull
    public final AppCompatCheckBox checkBox;
    @NonNull
    public final AppCompatImageView closeIcon;
    /**
     * Typed only as View because the 2131362239 lookup has no cast, so any view type under that ID
     * is accepted.
     */
    @NonNull
    public final View emptyView;
    /**
     * A ConstraintLayout Group found under 2131362800.
     */
    @NonNull
    public final Group group;
    @NonNull
    public final RecyclerView recyclerView;
    @NonNull
    public final ConstraintLayout progressContainer;
    @NonNull
    public final MaterialProgressBar progressBar;
    @NonNull
    public final SearchView searchView;
    /**
     * Filled from the 2131362696 lookup. It is not the TextView found under R.id.title, which the
     * constructor receives as textView and drops.
     */
    @NonNull
    public final AppCompatTextView titleText;

    /**
     * Seventeen parameters in lookup order. linearLayout, checkableImageButton, miniController,
     * appCompatTextView2, textView and toolbar must exist but are not kept.
     */
    private ListActivityBinding(@NonNull CoordinatorLayout coordinatorLayout, @NonNull LinearLayout linearLayout, @NonNull AppCompatImageButton appCompatImageButton, @NonNull CheckableImageButton checkableImageButton, @NonNull RecyclerView recyclerView, @NonNull View view, @NonNull ConstraintLayout constraintLayout, @NonNull MaterialProgressBar materialProgressBar, @NonNull MiniController miniController, @NonNull AppCompatImageView appCompatImageView, @NonNull AppCompatTextView appCompatTextView, @NonNull AppCompatCheckBox appCompatCheckBox, @NonNull Group group, @NonNull AppCompatTextView appCompatTextView2, @NonNull SearchView searchView, @NonNull TextView textView, @NonNull Toolbar toolbar) {
        this.rootView = coordinatorLayout;
        this.backButton = appCompatImageButton;
        this.recyclerView = recyclerView;
        this.emptyView = view;
        this.progressContainer = constraintLayout;
        this.progressBar = materialProgressBar;
        this.closeIcon = appCompatImageView;
        this.titleText = appCompatTextView;
        this.checkBox = appCompatCheckBox;
        this.group = group;
        this.searchView = searchView;
    }

    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return this.rootView;
    }

    @NonNull
    public static ListActivityBinding inflate(@NonNull LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    @NonNull
    public static ListActivityBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, boolean attachToParent) {
        // With false, inflate returns the layout's own root, which is the view bind expects. The
        // parent only supplies layout parameters.
        View inflate = layoutInflater.inflate(2131558525, viewGroup, false);
        if (attachToParent) {
            // Precondition: attachToParent true needs a non-null viewGroup, which receives the
            // root before bind runs.
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    /**
     * Some lookups here have no else branch, so their ID is written into id before the lookup
     * instead. The pre-set value is what reaches the throw. For example, if no
     * AppCompatImageButton exists under 2131361891, that if fails, no branch reassigns id, and the
     * message names 2131361891.
     */
    @NonNull
    public static ListActivityBinding bind(@NonNull View view) {
        String resourceName;
        // Seeds the failure ID for the outermost lookup, which has no else branch.
        int id = 2131361883;
        LinearLayout linearLayout = (LinearLayout) ViewBindings.findChildViewById(view, 2131361883);
        if (linearLayout != null) {
            id = 2131361891;
            AppCompatImageButton appCompatImageButton = (AppCompatImageButton) ViewBindings.findChildViewById(view, 2131361891);
            if (appCompatImageButton != null) {
                CheckableImageButton checkableImageButton = (CheckableImageButton) ViewBindings.findChildViewById(view, 2131362045);
                if (checkableImageButton != null) {
                    id = 2131362073;
                    RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(view, 2131362073);
                    if (recyclerView != null) {
                        // No cast, so this check only requires that some view carries 2131362239.
                        View findChildViewById = ViewBindings.findChildViewById(view, 2131362239);
                        if (findChildViewById != null) {
                            // Same pre-set pattern. A missing ConstraintLayout leaves this value
                            // for the exception, while later failures overwrite it in their own
                            // else branches.
                            id = 2131362242;
                            ConstraintLayout constraintLayout = (ConstraintLayout) ViewBindings.findChildViewById(view, 2131362242);
                            if (constraintLayout != null) {
                                MaterialProgressBar materialProgressBar = (MaterialProgressBar) ViewBindings.findChildViewById(view, 2131362472);
                                if (materialProgressBar != null) {
                                    MiniController miniController = (MiniController) ViewBindings.findChildViewById(view, 2131362526);
                                    if (miniController != null) {
                                        AppCompatImageView appCompatImageView = (AppCompatImageView) ViewBindings.findChildViewById(view, 2131362695);
                                        if (appCompatImageView != null) {
                                            AppCompatTextView appCompatTextView = (AppCompatTextView) ViewBindings.findChildViewById(view, 2131362696);
                                            if (appCompatTextView != null) {
                                                AppCompatCheckBox appCompatCheckBox = (AppCompatCheckBox) ViewBindings.findChildViewById(view, 2131362799);
                                                if (appCompatCheckBox != null) {
                                                    Group group = (Group) ViewBindings.findChildViewById(view, 2131362800);
                                                    if (group != null) {
                                                        AppCompatTextView appCompatTextView2 = (AppCompatTextView) ViewBindings.findChildViewById(view, 2131362881);
                                                        if (appCompatTextView2 != null) {
                                                            SearchView searchView = (SearchView) ViewBindings.findChildViewById(view, 2131362911);
                                                            if (searchView != null) {
                                                                // R.id.title resolves through the imported
                                                                // androidx.media R class; only its integer value
                                                                // matters to the lookup.
                                                                TextView textView = (TextView) ViewBindings.findChildViewById(view, R.id.title);
                                                                if (textView != null) {
                                                                    Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(view, com.mopub.mobileadsadapters.R.id.toolbar);
                                                                    if (toolbar != null) {
                                                                        // The root is cast only here, after every child was
                                                                        // found. A root of another type throws
                                                                        // ClassCastException at this point.
                                                                        return new ListActivityBinding((CoordinatorLayout) view, linearLayout, appCompatImageButton, checkableImageButton, recyclerView, findChildViewById, constraintLayout, materialProgressBar, miniController, appCompatImageView, appCompatTextView, appCompatCheckBox, group, appCompatTextView2, searchView, textView, toolbar);
                                                                    }
                                                                    id = com.mopub.mobileadsadapters.R.id.toolbar;
                                                                } else {
                                                                    id = R.id.title;
                                                                }
                                                            } else {
                                                                id = 2131362911;
                                                            }
                                                        } else {
                                                            id = 2131362881;
                                                        }
                                                    } else {
                                                        id = 2131362800;
                                                    }
                                                } else {
                                                    id = 2131362799;
                                                }
                                            } else {
                                                id = 2131362696;
                                            }
                                        } else {
                                            id = 2131362695;
                                        }
                                    } else {
                                        id = 2131362526;
                                    }
                                } else {
                                    id = 2131362472;
                                }
                            }
                        } else {
                            id = 2131362239;
                        }
                    }
                } else {
                    id = 2131362045;
                }
            }
        }
        // id holds the last value assigned on the failing path, either a pre-set ID or one written
        // by an else branch.
        resourceName = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
