/*
 * Binds the views of the drawer layout inflated from R.layout.blur_secondary_drawer to typed
 * fields. Both inflate methods end in bind, and bind can also be called on an existing view tree.
 * bind checks ten child ids, but only the close button from filter_close, the divider and the
 * RecyclerView from recycler_view are kept next to the root. The other lookups exist only to fail
 * fast on an incomplete layout. The root must be a DrawerLayout.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.connectsdk.R;
import com.bratavex.android.utils.widgets.CheckableImageButton;
import com.bratavex.mirroring.util.connectsdkhelper.ui.MiniController;

public final class SecondaryDrawerBinding implements ViewBinding {
  @NonNull private final DrawerLayout rootView;

  /**
   * Set from the view with id filter_close, not close_button.
   */
  @NonNull public final AppCompatImageView closeButton;

  @NonNull public final View divider;

  /**
   * Set from the view with id recycler_view.
   */
  @NonNull public final RecyclerView list;

  /**
   * Receives every view bind resolved, in lookup order, but keeps only the root and three of them;
   * filterLayout is the same object as rootView.
   */
  private SecondaryDrawerBinding(@NonNull DrawerLayout rootView, @NonNull LinearLayout bottomList,
      @NonNull CheckableImageButton drawerLock, @NonNull AppCompatImageView closeFilter,
      @NonNull CoordinatorLayout filterContainer, @NonNull DrawerLayout filterLayout,
      @NonNull View filterListDivider, @NonNull ConstraintLayout filterListHeaderContainer,
      @NonNull LinearLayout filterListHeaderControls, @NonNull MiniController miniController,
      @NonNull RecyclerView recyclerView, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.closeButton = closeFilter;
    this.divider = filterListDivider;
    this.list = recyclerView;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SecondaryDrawerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is detached and has no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SecondaryDrawerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached and attaches with addView afterwards, so parent only supplies
    // layout params to the inflater and bind sees the same root either way.
    View root = inflater.inflate(R.layout.blur_secondary_drawer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SecondaryDrawerBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Each failed lookup breaks out of this labeled block with id still set to the missing view's
    // id; falling through to the return means every required view was found.
    missingId: {
      id = R.id.bottom_list;
      LinearLayout bottomList = ViewBindings.findChildViewById(rootView, id);
      if (bottomList == null) {
        break missingId;
      }

      id = R.id.drawer_lock;
      CheckableImageButton drawerLock = ViewBindings.findChildViewById(rootView, id);
      if (drawerLock == null) {
        break missingId;
      }

      id = R.id.filter_close;
      AppCompatImageView closeFilter = ViewBindings.findChildViewById(rootView, id);
      if (closeFilter == null) {
        break missingId;
      }

      id = R.id.coordinator;
      CoordinatorLayout filterContainer = ViewBindings.findChildViewById(rootView, id);
      if (filterContainer == null) {
        break missingId;
      }

      // A cast, not a lookup: a root of another type throws ClassCastException here rather than
      // the missing-view error below.
      DrawerLayout filterLayout = (DrawerLayout) rootView;

      id = R.id.drawer_list_divider;
      View filterListDivider = ViewBindings.findChildViewById(rootView, id);
      if (filterListDivider == null) {
        break missingId;
      }

      id = R.id.drawer_list_header_container;
      ConstraintLayout filterListHeaderContainer = ViewBindings.findChildViewById(rootView, id);
      if (filterListHeaderContainer == null) {
        break missingId;
      }

      id = R.id.drawer_list_header_controls;
      LinearLayout filterListHeaderControls = ViewBindings.findChildViewById(rootView, id);
      if (filterListHeaderControls == null) {
        break missingId;
      }

      id = R.id.miniController;
      MiniController miniController = ViewBindings.findChildViewById(rootView, id);
      if (miniController == null) {
        break missingId;
      }

      // The list comes from recycler_view here, while the main drawer binding uses R.id.list for
      // its list.
      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // Unlike the other ids, the toolbar id is taken from another library's R class.
      id = com.mopub.mobileadsadapters.R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new SecondaryDrawerBinding((DrawerLayout) rootView, bottomList, drawerLock, closeFilter,
          filterContainer, filterLayout, filterListDivider, filterListHeaderContainer,
          filterListHeaderControls, miniController, recyclerView, toolbar);
    }
    // Converts the numeric id to its package:type/name resource name, so the exception names the
    // first absent view in lookup order.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
