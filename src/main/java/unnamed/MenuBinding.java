/*
 * View binding for the layout R.layout.G. inflate creates the view tree, and bind resolves its
 * required children by id into a MenuBinding. bind checks fifteen child ids in a fixed order and
 * either builds the binding or throws, naming the first id it could not find. The result holds the
 * root RelativeLayout and final references to found children, which callers read directly as
 * public fields.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bratavex.mirroring.util.connectsdkhelper.R;

public final class MenuBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout extra;

  @NonNull
  public final LinearLayout extra2;

  @NonNull
  public final LinearLayout extra3;

  @NonNull
  public final LinearLayout extra4;

  @NonNull
  public final LinearLayout header1;

  @NonNull
  public final LinearLayout header2;

  @NonNull
  public final LinearLayout header6;

  @NonNull
  public final LinearLayout header7;

  @NonNull
  public final LinearLayout mini;

  @NonNull
  public final AppCompatTextView title;

  /**
   * Private, so instances come only from bind after all fifteen lookups have succeeded.
   */
  private MenuBinding(@NonNull RelativeLayout rootView, @NonNull AppCompatTextView title,
      @NonNull AppCompatImageView title2, @NonNull LinearLayout extra,
      @NonNull LinearLayout extra2, @NonNull LinearLayout extra3, @NonNull LinearLayout extra4,
      @NonNull LinearLayout header1, @NonNull LinearLayout header2, @NonNull LinearLayout header3,
      @NonNull LinearLayout header4, @NonNull LinearLayout header5, @NonNull LinearLayout header6,
      @NonNull LinearLayout header7, @NonNull LinearLayout mini, @NonNull LinearLayout mini2) {
    this.rootView = rootView;
    this.title = title;
    this.extra = extra;
    this.extra2 = extra2;
    this.extra3 = extra3;
    this.extra4 = extra4;
    this.header1 = header1;
    this.header2 = header2;
    this.header6 = header6;
    this.header7 = header7;
    this.mini = mini;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MenuBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no container layout params and stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MenuBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passing parent lets the inflater build layout params, while attaching separately makes the
    // binding wrap the inflated root rather than the parent. parent must be non-null when
    // attachToParent is true, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.G, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MenuBinding bind(@NonNull View rootView) {
    // Declared outside the labelled block, so after a break it still holds the id whose lookup
    // failed.
    int id;
    // Each break leaves the block at the first missing view and skips construction. Reaching the
    // return means every view was found.
    missingId: {
      id = R.id.g;
      // findChildViewById returns null when no view with that id exists under rootView, which
      // triggers the break.
      AppCompatTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.x;
      AppCompatImageView title2 = ViewBindings.findChildViewById(rootView, id);
      if (title2 == null) {
        break missingId;
      }

      id = R.id.K0;
      LinearLayout extra = ViewBindings.findChildViewById(rootView, id);
      if (extra == null) {
        break missingId;
      }

      id = R.id.U0;
      LinearLayout extra2 = ViewBindings.findChildViewById(rootView, id);
      if (extra2 == null) {
        break missingId;
      }

      id = R.id.C1;
      LinearLayout extra3 = ViewBindings.findChildViewById(rootView, id);
      if (extra3 == null) {
        break missingId;
      }

      id = R.id.H1;
      LinearLayout extra4 = ViewBindings.findChildViewById(rootView, id);
      if (extra4 == null) {
        break missingId;
      }

      id = R.id.J2;
      LinearLayout header1 = ViewBindings.findChildViewById(rootView, id);
      if (header1 == null) {
        break missingId;
      }

      id = R.id.a3;
      LinearLayout header2 = ViewBindings.findChildViewById(rootView, id);
      if (header2 == null) {
        break missingId;
      }

      id = R.id.i3;
      LinearLayout header3 = ViewBindings.findChildViewById(rootView, id);
      if (header3 == null) {
        break missingId;
      }

      id = R.id.j3;
      LinearLayout header4 = ViewBindings.findChildViewById(rootView, id);
      if (header4 == null) {
        break missingId;
      }

      id = R.id.k3;
      LinearLayout header5 = ViewBindings.findChildViewById(rootView, id);
      if (header5 == null) {
        break missingId;
      }

      id = R.id.W3;
      LinearLayout header6 = ViewBindings.findChildViewById(rootView, id);
      if (header6 == null) {
        break missingId;
      }

      id = R.id.w4;
      LinearLayout header7 = ViewBindings.findChildViewById(rootView, id);
      if (header7 == null) {
        break missingId;
      }

      id = R.id.K4;
      LinearLayout mini = ViewBindings.findChildViewById(rootView, id);
      if (mini == null) {
        break missingId;
      }

      id = R.id.P4;
      LinearLayout mini2 = ViewBindings.findChildViewById(rootView, id);
      if (mini2 == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a RelativeLayout; any other root type throws
      // ClassCastException here.
      return new MenuBinding((RelativeLayout) rootView, title, title2, extra, extra2, extra3, extra4, header1, header2, header3, header4, header5, header6, header7, mini, mini2);
    }
    // Example: if the lookup for R.id.x returned null, id still equals R.id.x, so the message
    // carries that resource's full name from getResourceName.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
