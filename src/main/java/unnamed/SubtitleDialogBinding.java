/*
 * Binds a layout whose root is a DrawerLayout. It checks that each expected child view exists and
 * keeps references to the root and four children. inflate inflates a fixed layout resource,
 * optionally adds it to the parent, and passes the inflated view to bind. bind looks up each child
 * by id in a fixed order. The first missing view stops the lookups and raises a
 * NullPointerException naming that id's resource; the binding is built only when every lookup
 * succeeds.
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
import androidx.appcompat.widget.SearchView;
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

public final class SubtitleDialogBinding implements ViewBinding {
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final AppCompatImageView imageView;

  @NonNull
  public final View divider;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final SearchView searchView;

  /**
   * Receives all fourteen views found by bind but stores only five: the root, image view, divider,
   * recycler view and search view. The other views serve only as presence checks in bind.
   */
  private SubtitleDialogBinding(@NonNull DrawerLayout rootView, @NonNull LinearLayout ads,
      @NonNull CheckableImageButton btnQueue, @NonNull AppCompatImageView imageView,
      @NonNull CoordinatorLayout coordinator, @NonNull DrawerLayout docDrawer,
      @NonNull View divider4, @NonNull ConstraintLayout queueView, @NonNull RecyclerView recyclerView,
      @NonNull LinearLayout root, @NonNull MiniController toolbar, @NonNull SearchView searchView,
      @NonNull TextView toolbarTitle, @NonNull Toolbar toolbar2) {
    this.rootView = rootView;
    this.imageView = imageView;
    this.divider = divider4;
    this.recyclerView = recyclerView;
    this.searchView = searchView;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SubtitleDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is neither attached nor given layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SubtitleDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false makes inflate return the layout's own root rather than
    // the parent. That root is what bind needs; the manual addView then does the attaching.
    View root = inflater.inflate(2131558517, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SubtitleDialogBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be named in the exception.
    int id;
    // Each failed lookup breaks out of this labelled block with id still holding the id just
    // searched. The success path returns from inside the block, so the lines after it run only
    // when a view is missing.
    missingId: {
      id = R.id.ads;
      LinearLayout ads = ViewBindings.findChildViewById(rootView, R.id.ads);
      if (ads == null) {
        break missingId;
      }

      id = R.id.btnQueue;
      CheckableImageButton btnQueue = ViewBindings.findChildViewById(rootView, R.id.btnQueue);
      if (btnQueue == null) {
        break missingId;
      }

      id = R.id.imageView;
      AppCompatImageView imageView = ViewBindings.findChildViewById(rootView, R.id.imageView);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.coordinator;
      CoordinatorLayout coordinator = ViewBindings.findChildViewById(rootView, R.id.coordinator);
      if (coordinator == null) {
        break missingId;
      }

      // The root itself serves as the drawer, so no lookup or id is recorded for it. The cast
      // throws ClassCastException if the inflated root is not a DrawerLayout.
      DrawerLayout docDrawer = (DrawerLayout) rootView;

      id = R.id.divider4;
      View divider4 = ViewBindings.findChildViewById(rootView, R.id.divider4);
      if (divider4 == null) {
        break missingId;
      }

      id = R.id.queueView;
      ConstraintLayout queueView = ViewBindings.findChildViewById(rootView, R.id.queueView);
      if (queueView == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, R.id.recyclerView);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.root;
      LinearLayout root = ViewBindings.findChildViewById(rootView, R.id.root);
      if (root == null) {
        break missingId;
      }

      id = 2131362526;
      MiniController toolbar = ViewBindings.findChildViewById(rootView, 2131362526);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.searchView;
      SearchView searchView = ViewBindings.findChildViewById(rootView, R.id.searchView);
      if (searchView == null) {
        break missingId;
      }

      id = androidx.media.R.id.title;
      TextView toolbarTitle = ViewBindings.findChildViewById(rootView, androidx.media.R.id.title);
      if (toolbarTitle == null) {
        break missingId;
      }

      id = com.mopub.mobileadsadapters.R.id.toolbar;
      Toolbar toolbar2 = ViewBindings.findChildViewById(rootView,
          com.mopub.mobileadsadapters.R.id.toolbar);
      if (toolbar2 == null) {
        break missingId;
      }

      return new SubtitleDialogBinding((DrawerLayout) rootView, ads, btnQueue, imageView,
          coordinator, docDrawer, divider4, queueView, recyclerView, root, toolbar, searchView,
          toolbarTitle, toolbar2);
    }
    // getResourceName turns the numeric id into its package:type/name form for the message. For an
    // id these resources do not know, it throws Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
