/*
 * Wraps an inflated drawer layout so callers reach its views through fields instead of repeated
 * lookups. Either inflate method inflates the layout resource and passes the root to bind, which
 * looks up every required child by id, stops at the first one that is absent and reports its
 * resource name in a NullPointerException. Only the root DrawerLayout, the menu button, the search
 * view, the tab strip and the video pager are kept as fields. The other children are looked up so
 * that bind fails when any of them is missing.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.connectsdk.R;
import com.google.android.material.tabs.TabLayout;
import com.bratavex.android.utils.widgets.CheckableImageButton;
import com.bratavex.mirroring.bigscreen.local.LocalVideosPager;
import com.bratavex.mirroring.util.connectsdkhelper.ui.MiniController;

public final class ActivityLocalDrawerBinding implements ViewBinding {
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final AppCompatImageButton menuButton;

  @NonNull
  public final SearchView searchView;

  @NonNull
  public final TabLayout tabs;

  @NonNull
  public final LocalVideosPager videoPager;

  /**
   * Receives every looked-up view, including the root a second time as drawerLayout, but stores
   * only five of them.
   */
  private ActivityLocalDrawerBinding(@NonNull DrawerLayout rootView, @NonNull LinearLayout headerLayout,
      @NonNull AppCompatImageButton menuButton, @NonNull CheckableImageButton checkButton,
      @NonNull CoordinatorLayout coordinator, @NonNull DrawerLayout drawerLayout,
      @NonNull AppCompatButton actionButton, @NonNull LinearLayout contentLayout,
      @NonNull MiniController miniController, @NonNull SearchView searchView,
      @NonNull AppCompatImageButton searchButton, @NonNull TabLayout tabs,
      @NonNull LocalVideosPager videoPager, @NonNull TextView title, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.menuButton = menuButton;
    this.searchView = searchView;
    this.tabs = tabs;
    this.videoPager = videoPager;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLocalDrawerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a parent and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLocalDrawerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is always inflated detached and, when attachToParent is true, added with addView
    // afterwards, so that case needs a non-null parent.
    View root = inflater.inflate(2131558553, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLocalDrawerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      // id is set before each lookup so that, when a break leaves the block, it still names the
      // view that was missing. Lookups run in this fixed order, so when several views are absent
      // only the first one is reported.
      id = 2131361883;
      LinearLayout headerLayout = ViewBindings.findChildViewById(rootView, id);
      if (headerLayout == null) {
        break missingId;
      }

      id = 2131361919;
      AppCompatImageButton menuButton = ViewBindings.findChildViewById(rootView, id);
      if (menuButton == null) {
        break missingId;
      }

      id = 2131362045;
      CheckableImageButton checkButton = ViewBindings.findChildViewById(rootView, id);
      if (checkButton == null) {
        break missingId;
      }

      id = R.id.coordinator;
      CoordinatorLayout coordinator = ViewBindings.findChildViewById(rootView, id);
      if (coordinator == null) {
        break missingId;
      }

      // The root is not searched for but cast directly, so a root that is not a DrawerLayout
      // throws ClassCastException rather than the missing-view error.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = 2131362349;
      AppCompatButton actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = 2131362478;
      LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = 2131362526;
      MiniController miniController = ViewBindings.findChildViewById(rootView, id);
      if (miniController == null) {
        break missingId;
      }

      id = 2131362911;
      SearchView searchView = ViewBindings.findChildViewById(rootView, id);
      if (searchView == null) {
        break missingId;
      }

      id = 2131362979;
      AppCompatImageButton searchButton = ViewBindings.findChildViewById(rootView, id);
      if (searchButton == null) {
        break missingId;
      }

      id = 2131363051;
      TabLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      id = 2131363053;
      LocalVideosPager videoPager = ViewBindings.findChildViewById(rootView, id);
      if (videoPager == null) {
        break missingId;
      }

      id = androidx.media.R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = com.mopub.mobileadsadapters.R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityLocalDrawerBinding(drawerLayout, headerLayout, menuButton, checkButton,
          coordinator, drawerLayout, actionButton, contentLayout, miniController, searchView,
          searchButton, tabs, videoPager, title, toolbar);
    }
    // Reached only through a break; the last id assigned is turned into its resource name so the
    // message names the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
