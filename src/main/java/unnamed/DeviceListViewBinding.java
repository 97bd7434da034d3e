/*
 * Holds the views of the device list layout after inflation, so code reaches them through fields.
 * inflate inflates the layout and passes the root to bind, which looks each required child up in a
 * fixed order and throws a NullPointerException naming the first absent id. The constructor stores
 * most views under one name each. A further set of fields gives second names to some of those same
 * objects, so both names lead to one view.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textview.MaterialTextView;
import com.bratavex.mirroring.util.connectsdkhelper.R;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public final class DeviceListViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View dividerView;

  @NonNull
  public final AppCompatImageView iconImage;

  @NonNull
  public final AppCompatButton actionButton;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final AppCompatButton secondButton;

  @NonNull
  public final AppCompatTextView subtitleText;

  @NonNull
  public final MaterialProgressBar progressBar;

  @NonNull
  public final AppCompatImageView logoImage;

  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final MaterialTextView titleText;

  // The connect dialog's names for the same views.
  @NonNull
  public final AppCompatButton closeButton;
  @NonNull
  public final AppCompatButton rescanButton;
  @NonNull
  public final MaterialProgressBar scanningProgress;
  @NonNull
  public final AppCompatTextView scanningLabel;
  @NonNull
  public final RecyclerView connectDialogDeviceList;
  @NonNull
  public final AppCompatImageView scanSettingsButton;
  @NonNull
  public final LinearLayout vpnWarningConnectDialog;

  /**
   * emptyView and messageText are looked up and passed in but kept in no field. statusText is kept
   * only under the name scanningLabel.
   */
  private DeviceListViewBinding(@NonNull LinearLayout rootView, @NonNull View dividerView,
      @NonNull AppCompatImageView iconImage, @NonNull AppCompatButton actionButton,
      @NonNull RecyclerView recyclerView, @NonNull AppCompatTextView emptyView,
      @NonNull AppCompatButton secondButton, @NonNull AppCompatTextView statusText,
      @NonNull AppCompatTextView subtitleText, @NonNull MaterialProgressBar progressBar,
      @NonNull AppCompatTextView messageText, @NonNull AppCompatImageView logoImage,
      @NonNull LinearLayout contentLayout, @NonNull MaterialTextView titleText) {
    this.rootView = rootView;
    this.dividerView = dividerView;
    this.iconImage = iconImage;
    this.actionButton = actionButton;
    this.recyclerView = recyclerView;
    this.secondButton = secondButton;
    this.subtitleText = subtitleText;
    this.progressBar = progressBar;
    this.logoImage = logoImage;
    this.contentLayout = contentLayout;
    this.titleText = titleText;
    // Each alias is the same object as its counterpart. For example, disabling closeButton
    // disables actionButton, and hiding vpnWarningConnectDialog hides contentLayout, so code may
    // use either name.
    this.closeButton = actionButton;
    this.rescanButton = secondButton;
    this.scanningProgress = progressBar;
    this.scanningLabel = statusText;
    this.connectDialogDeviceList = recyclerView;
    this.scanSettingsButton = iconImage;
    this.vpnWarningConnectDialog = contentLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DeviceListViewBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is inflated without parent layout params and left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DeviceListViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached and added by hand afterwards, so attachToParent true with a null parent
    // throws at addView.
    View root = inflater.inflate(R.layout.c, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeviceListViewBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      // Each id is stored before its lookup so that after a break it names the missing view. The
      // order here decides which absent view is reported when several are missing.
      id = R.id.Z;
      View dividerView = ViewBindings.findChildViewById(rootView, id);
      if (dividerView == null) {
        break missingId;
      }

      id = R.id.e0;
      AppCompatImageView iconImage = ViewBindings.findChildViewById(rootView, id);
      if (iconImage == null) {
        break missingId;
      }

      id = R.id.g0;
      AppCompatButton actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = R.id.l0;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.m0;
      AppCompatTextView emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.t2;
      AppCompatButton secondButton = ViewBindings.findChildViewById(rootView, id);
      if (secondButton == null) {
        break missingId;
      }

      id = R.id.z2;
      AppCompatTextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.A2;
      AppCompatTextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.B2;
      MaterialProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.C2;
      AppCompatTextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      id = R.id.H4;
      AppCompatImageView logoImage = ViewBindings.findChildViewById(rootView, id);
      if (logoImage == null) {
        break missingId;
      }

      id = R.id.I4;
      LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.J4;
      MaterialTextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // The root is cast, not looked up, so a root that is not a LinearLayout throws
      // ClassCastException instead of the missing-view error.
      return new DeviceListViewBinding((LinearLayout) rootView, dividerView, iconImage,
          actionButton, recyclerView, emptyView, secondButton, statusText, subtitleText,
          progressBar, messageText, logoImage, contentLayout, titleText);
    }
    // Only reached through a break; the resource name of the last id tried goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
