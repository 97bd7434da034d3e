/*
 * Binds the views of the drawer layout inflated from R.layout.blur_main_drawer to typed fields.
 * Both inflate methods end in bind, and bind can also be called directly on a view tree that
 * already exists. bind looks up ten child views by id, but the constructor keeps only the close
 * button, the divider, the header container and the list. The other six are looked up only so that
 * a layout lacking any of them fails at bind time. The root must itself be a DrawerLayout, and
 * getRoot returns it.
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

public final class MainDrawerBinding implements ViewBinding {
  @NonNull private final DrawerLayout rootView;

  @NonNull public final AppCompatImageView closeButton;

  @NonNull public final View divider;

  /**
   * Holds the view found under drawer_list_header_container.
   */
  @NonNull public final ConstraintLayout container;

  /**
   * Holds the RecyclerView found under R.id.list.
   */
  @NonNull public final RecyclerView iptvList;

  /**
   * Takes every view bind resolved, in lookup order, but stores only the root and four of them;
   * drawerLayout is the same object as rootView.
   */
  private MainDrawerBinding(@NonNull DrawerLayout rootView, @NonNull LinearLayout bottomList,
      @NonNull AppCompatImageView closeButton, @NonNull CheckableImageButton drawerLock,
      @NonNull CoordinatorLayout drawerContainer, @NonNull DrawerLayout drawerLayout,
      @NonNull View divider, @NonNull ConstraintLayout container,
      @NonNull LinearLayout drawerHeader, @NonNull RecyclerView list,
      @NonNull MiniController miniController, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.divider = divider;
    this.container = container;
    this.iptvList = list;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainDrawerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout params from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainDrawerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false even when attaching is requested, so parent only supplies
    // layout params; the addView below does the attaching, and both cases reach bind with the same
    // root.
    View root = inflater.inflate(R.layout.blur_main_drawer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainDrawerBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // A lookup that fails jumps out of this labeled block with id still holding the missing view's
    // id. Reaching the return inside the block means all ten views exist.
    missingId: {
      id = R.id.bottom_list;
      LinearLayout bottomList = ViewBindings.findChildViewById(rootView, id);
      if (bottomList == null) {
        break missingId;
      }

      id = R.id.close_button;
      AppCompatImageView closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.drawer_lock;
      CheckableImageButton drawerLock = ViewBindings.findChildViewById(rootView, id);
      if (drawerLock == null) {
        break missingId;
      }

      id = R.id.coordinator;
      CoordinatorLayout drawerContainer = ViewBindings.findChildViewById(rootView, id);
      if (drawerContainer == null) {
        break missingId;
      }

      // The root is cast rather than looked up, so a root that is not a DrawerLayout throws
      // ClassCastException here instead of the missing-view error.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.drawer_list_divider;
      View drawerListDivider = ViewBindings.findChildViewById(rootView, id);
      if (drawerListDivider == null) {
        break missingId;
      }

      id = R.id.drawer_list_header_container;
      ConstraintLayout drawerListHeaderContainer = ViewBindings.findChildViewById(rootView, id);
      if (drawerListHeaderContainer == null) {
        break missingId;
      }

      id = R.id.drawer_list_header_controls;
      LinearLayout drawerListHeaderControls = ViewBindings.findChildViewById(rootView, id);
      if (drawerListHeaderControls == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.miniController;
      MiniController miniController = ViewBindings.findChildViewById(rootView, id);
      if (miniController == null) {
        break missingId;
      }

      // The toolbar id comes from a different library's R class than the other ids.
      id = com.mopub.mobileadsadapters.R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new MainDrawerBinding((DrawerLayout) rootView, bottomList, closeButton, drawerLock,
          drawerContainer, drawerLayout, drawerListDivider, drawerListHeaderContainer,
          drawerListHeaderControls, list, miniController, toolbar);
    }
    // Turns the numeric id into its package:type/name resource name, so the message names the
    // first view the layout lacks rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
