/*
 * Binds a settings layout whose root is a LinearLayout to typed view references. bind looks up
 * each required child by resource id, stops at the first one that is absent and throws an error
 * naming it, and otherwise hands every view it found to the private constructor. Both inflate
 * overloads inflate R.layout.J and then go through bind, so every path builds the binding the same
 * way. Several pairs of public fields are two names for one view object, so state set through one
 * name shows through the other. The binding holds no state beyond these references; the views stay
 * in the hierarchy under getRoot.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Group;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textview.MaterialTextView;
import com.bratavex.mirroring.util.connectsdkhelper.R;

/**
 * The references are found once, at bind time, and every field is final, so a binding never
 * repoints; a newly inflated tree needs a new bind.
 */
public final class SettingsPanelBinding implements ViewBinding {
  /**
   * Holds the same object passed to bind, cast to LinearLayout; that cast runs only after all
   * child lookups succeed, so a root of another type gets past the missing-view checks and then
   * fails with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View topDivider;

  /**
   * Also exposed as optionGroup; both fields hold the one RadioGroup found under R.id.j0.
   */
  @NonNull
  public final RadioGroup avTypeRadioGroup;

  /**
   * Also exposed as iconStart; both fields hold the same view object.
   */
  @NonNull
  public final AppCompatImageView avTypeInfoIcon;

  @NonNull
  public final AppCompatTextView avTypeNote;

  /**
   * Also exposed as deviceToConnectTo, so a click listener set through either name lands on one
   * button.
   */
  @NonNull
  public final AppCompatButton confirmButton;

  /**
   * Also exposed as modeGroup; a checked change made through either name is seen through the
   * other.
   */
  @NonNull
  public final RadioGroup deviceGroup;

  /**
   * Also exposed as connectToDeviceLabel.
   */
  @NonNull
  public final MaterialTextView deviceLabel;

  @NonNull
  public final AppCompatTextView primaryText;

  /**
   * Also exposed as listOfDevices, so an adapter set through one name is the adapter seen through
   * the other.
   */
  @NonNull
  public final AppCompatSpinner primaryVideoAdapterSpinner;

  @NonNull
  public final View videoTypeDivider;

  @NonNull
  public final AppCompatTextView primaryNote;

  @NonNull
  public final AppCompatTextView secondaryNote;

  // The smart-TV dialog's names for the same views.
  @NonNull
  public final AppCompatTextView labelText;
  @NonNull
  public final AppCompatImageView iconStart;
  /**
   * Holds the image view found under R.id.h0 (avTypeIcon in bind), which no other public field
   * exposes; its type is AppCompatImageView, not a button class.
   */
  @NonNull
  public final AppCompatImageView actionButton;
  /**
   * Bound under R.id.r4 and, unlike its neighbours in this group, not a second name for a field
   * declared above.
   */
  @NonNull
  public final AppCompatTextView footerText;
  /**
   * Holds the view bound under R.id.s4, which is footerHint in bind and the constructor; no other
   * public field exposes it.
   */
  @NonNull
  public final AppCompatTextView footerLabel;
  @NonNull
  public final RadioGroup optionGroup;
  @NonNull
  public final RadioGroup modeGroup;
  @NonNull
  public final AppCompatSpinner listOfDevices;
  @NonNull
  public final AppCompatButton deviceToConnectTo;
  @NonNull
  public final MaterialTextView connectToDeviceLabel;

  /**
   * Receives every view bind found, in bind's lookup order, and stores only those assigned below;
   * the rest remain reachable by searching the tree under rootView.
   */
  private SettingsPanelBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatTextView headerLabel, @NonNull AppCompatTextView headerHint,
      @NonNull View topDivider, @NonNull AppCompatImageView avTypeIcon,
      @NonNull AppCompatTextView avTypeLabel, @NonNull RadioGroup avTypeRadioGroup,
      @NonNull AppCompatImageView avTypeInfoIcon, @NonNull AppCompatTextView avTypeHint,
      @NonNull AppCompatTextView avTypeNote, @NonNull AppCompatButton confirmButton,
      @NonNull Group deviceRow, @NonNull RadioGroup deviceGroup,
      @NonNull MaterialTextView deviceLabel, @NonNull AppCompatTextView deviceHint,
      @NonNull AppCompatImageView deviceIcon, @NonNull AppCompatTextView primaryText,
      @NonNull AppCompatTextView primaryLabel, @NonNull AppCompatTextView secondaryLabel,
      @NonNull AppCompatTextView secondaryText, @NonNull Group primaryRow,
      @NonNull AppCompatImageView primaryIcon,
      @NonNull AppCompatTextView primaryVideoAdapterLabel,
      @NonNull AppCompatSpinner primaryVideoAdapterSpinner,
      @NonNull AppCompatTextView primaryVideoAdapterHint,
      @NonNull AppCompatRadioButton audioVideo, @NonNull AppCompatRadioButton audioOnly,
      @NonNull AppCompatTextView qualityLabel, @NonNull AppCompatRadioButton bitmap,
      @NonNull AppCompatTextView qualityHint, @NonNull NestedScrollView scrollContainer,
      @NonNull AppCompatTextView secondaryHint, @NonNull AppCompatImageView volumeIcon,
      @NonNull View videoTypeDivider, @NonNull AppCompatImageView firstIcon,
      @NonNull AppCompatImageView secondIcon, @NonNull AppCompatImageView thirdIcon,
      @NonNull AppCompatImageView fourthIcon, @NonNull AppCompatImageView fifthIcon,
      @NonNull AppCompatImageView sixthIcon, @NonNull AppCompatTextView firstCaption,
      @NonNull AppCompatTextView secondCaption, @NonNull AppCompatTextView thirdCaption,
      @NonNull AppCompatTextView primaryNote, @NonNull AppCompatTextView secondaryNote,
      @NonNull AppCompatTextView footerText, @NonNull AppCompatTextView footerHint,
      @NonNull AppCompatTextView footerNote, @NonNull AppCompatRadioButton off,
      @NonNull AppCompatRadioButton auto, @NonNull AppCompatRadioButton max) {
    this.rootView = rootView;
    this.topDivider = topDivider;
    this.avTypeRadioGroup = avTypeRadioGroup;
    this.avTypeInfoIcon = avTypeInfoIcon;
    this.avTypeNote = avTypeNote;
    this.confirmButton = confirmButton;
    this.deviceGroup = deviceGroup;
    this.deviceLabel = deviceLabel;
    this.primaryText = primaryText;
    this.primaryVideoAdapterSpinner = primaryVideoAdapterSpinner;
    this.videoTypeDivider = videoTypeDivider;
    this.primaryNote = primaryNote;
    this.secondaryNote = secondaryNote;
    // Takes headerHint, not headerLabel, so labelText points at the view found under R.id.l.
    this.labelText = headerHint;
    // Each assignment from here to the end reuses an argument that an earlier field already holds,
    // except labelText above and footerText and footerLabel, so each such pair of names shares one
    // view.
    this.iconStart = avTypeInfoIcon;
    this.actionButton = avTypeIcon;
    this.footerText = footerText;
    this.footerLabel = footerHint;
    this.optionGroup = avTypeRadioGroup;
    this.modeGroup = deviceGroup;
    this.listOfDevices = primaryVideoAdapterSpinner;
    this.deviceToConnectTo = confirmButton;
    this.connectToDeviceLabel = deviceLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the LinearLayout that bind received, which is the top of the inflated tree; when
    // inflate was called without attaching, this is the view a caller must add to a window or
    // parent.
    return rootView;
  }

  @NonNull
  public static SettingsPanelBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, so the root's layout params from XML are not
    // resolved against any parent, and the caller must attach getRoot itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false and attaches by hand below, so inflate returns the layout's own root
    // rather than the parent, which bind needs as its LinearLayout; a non-null parent still
    // supplies the layout params.
    View root = inflater.inflate(R.layout.J, parent, false);
    if (attachToParent) {
      // Runs only when attachToParent is true, and calls addView directly on parent, so that case
      // requires a non-null parent.
      parent.addView(root);
    }
    // Binding runs after attaching, so if a required view is missing the exception is thrown with
    // root already added to parent.
    return bind(root);
  }

  /**
   * Works on any view tree already inflated from this layout, not only on trees built by inflate;
   * each lookup searches the descendants below rootView, not just its direct children.
   */
  @NonNull
  public static SettingsPanelBinding bind(@NonNull View rootView) {
    // Every child view is required; the first one not found aborts binding.
    int id;
    // A labeled block lets each failed lookup break straight to the throw while id still holds the
    // failing resource; for example, if R.id.v0 is absent, id equals R.id.v0 when the block exits
    // and the message names that resource.
    missingId: {
      // id is reassigned just before each lookup, so at any break it names exactly the lookup that
      // failed and not an earlier one.
      id = R.id.i;
      // findChildViewById returns null when no view has the id; its generic result is cast to the
      // declared type on assignment, so a view of the wrong class throws ClassCastException
      // instead of the missing-view error.
      AppCompatTextView headerLabel = ViewBindings.findChildViewById(rootView, id);
      if (headerLabel == null) {
        break missingId;
      }

      id = R.id.l;
      AppCompatTextView headerHint = ViewBindings.findChildViewById(rootView, id);
      if (headerHint == null) {
        break missingId;
      }

      id = R.id.X;
      View topDivider = ViewBindings.findChildViewById(rootView, id);
      if (topDivider == null) {
        break missingId;
      }

      id = R.id.h0;
      AppCompatImageView avTypeIcon = ViewBindings.findChildViewById(rootView, id);
      if (avTypeIcon == null) {
        break missingId;
      }

      id = R.id.i0;
      AppCompatTextView avTypeLabel = ViewBindings.findChildViewById(rootView, id);
      if (avTypeLabel == null) {
        break missingId;
      }

      id = R.id.j0;
      RadioGroup avTypeRadioGroup = ViewBindings.findChildViewById(rootView, id);
      if (avTypeRadioGroup == null) {
        break missingId;
      }

      id = R.id.k0;
      AppCompatImageView avTypeInfoIcon = ViewBindings.findChildViewById(rootView, id);
      if (avTypeInfoIcon == null) {
        break missingId;
      }

      id = R.id.n0;
      AppCompatTextView avTypeHint = ViewBindings.findChildViewById(rootView, id);
      if (avTypeHint == null) {
        break missingId;
      }

      id = R.id.o0;
      AppCompatTextView avTypeNote = ViewBindings.findChildViewById(rootView, id);
      if (avTypeNote == null) {
        break missingId;
      }

      id = R.id.p0;
      AppCompatButton confirmButton = ViewBindings.findChildViewById(rootView, id);
      if (confirmButton == null) {
        break missingId;
      }

      id = R.id.u0;
      // A constraint-layout Group is a helper that toggles other views' visibility, yet it is
      // still looked up like a view and must be present in the tree for binding to succeed.
      Group deviceRow = ViewBindings.findChildViewById(rootView, id);
      if (deviceRow == null) {
        break missingId;
      }

      id = R.id.v0;
      RadioGroup deviceGroup = ViewBindings.findChildViewById(rootView, id);
      if (deviceGroup == null) {
        break missingId;
      }

      id = R.id.G0;
      MaterialTextView deviceLabel = ViewBindings.findChildViewById(rootView, id);
      if (deviceLabel == null) {
        break missingId;
      }

      id = R.id.I0;
      AppCompatTextView deviceHint = ViewBindings.findChildViewById(rootView, id);
      if (deviceHint == null) {
        break missingId;
      }

      id = R.id.J0;
      AppCompatImageView deviceIcon = ViewBindings.findChildViewById(rootView, id);
      if (deviceIcon == null) {
        break missingId;
      }

      id = R.id.T0;
      AppCompatTextView primaryText = ViewBindings.findChildViewById(rootView, id);
      if (primaryText == null) {
        break missingId;
      }

      id = R.id.Z0;
      AppCompatTextView primaryLabel = ViewBindings.findChildViewById(rootView, id);
      if (primaryLabel == null) {
        break missingId;
      }

      id = R.id.c1;
      AppCompatTextView secondaryLabel = ViewBindings.findChildViewById(rootView, id);
      if (secondaryLabel == null) {
        break missingId;
      }

      id = R.id.d1;
      AppCompatTextView secondaryText = ViewBindings.findChildViewById(rootView, id);
      if (secondaryText == null) {
        break missingId;
      }

      id = R.id.e1;
      Group primaryRow = ViewBindings.findChildViewById(rootView, id);
      if (primaryRow == null) {
        break missingId;
      }

      id = R.id.f1;
      AppCompatImageView primaryIcon = ViewBindings.findChildViewById(rootView, id);
      if (primaryIcon == null) {
        break missingId;
      }

      id = R.id.j1;
      AppCompatTextView primaryVideoAdapterLabel = ViewBindings.findChildViewById(rootView, id);
      if (primaryVideoAdapterLabel == null) {
        break missingId;
      }

      id = R.id.k1;
      AppCompatSpinner primaryVideoAdapterSpinner = ViewBindings.findChildViewById(rootView, id);
      if (primaryVideoAdapterSpinner == null) {
        break missingId;
      }

      id = R.id.B1;
      AppCompatTextView primaryVideoAdapterHint = ViewBindings.findChildViewById(rootView, id);
      if (primaryVideoAdapterHint == null) {
        break missingId;
      }

      id = R.id.D1;
      AppCompatRadioButton audioVideo = ViewBindings.findChildViewById(rootView, id);
      if (audioVideo == null) {
        break missingId;
      }

      id = R.id.F1;
      AppCompatRadioButton audioOnly = ViewBindings.findChildViewById(rootView, id);
      if (audioOnly == null) {
        break missingId;
      }

      id = R.id.I1;
      AppCompatTextView qualityLabel = ViewBindings.findChildViewById(rootView, id);
      if (qualityLabel == null) {
        break missingId;
      }

      id = R.id.q2;
      AppCompatRadioButton bitmap = ViewBindings.findChildViewById(rootView, id);
      if (bitmap == null) {
        break missingId;
      }

      id = R.id.x2;
      AppCompatTextView qualityHint = ViewBindings.findChildViewById(rootView, id);
      if (qualityHint == null) {
        break missingId;
      }

      id = R.id.D2;
      // Because lookups search the whole tree below rootView, views found later in this method may
      // sit inside this scroll container without changing how they are found.
      NestedScrollView scrollContainer = ViewBindings.findChildViewById(rootView, id);
      if (scrollContainer == null) {
        break missingId;
      }

      id = R.id.E2;
      AppCompatTextView secondaryHint = ViewBindings.findChildViewById(rootView, id);
      if (secondaryHint == null) {
        break missingId;
      }

      id = R.id.F2;
      AppCompatImageView volumeIcon = ViewBindings.findChildViewById(rootView, id);
      if (volumeIcon == null) {
        break missingId;
      }

      id = R.id.P2;
      View videoTypeDivider = ViewBindings.findChildViewById(rootView, id);
      if (videoTypeDivider == null) {
        break missingId;
      }

      id = R.id.Q2;
      AppCompatImageView firstIcon = ViewBindings.findChildViewById(rootView, id);
      if (firstIcon == null) {
        break missingId;
      }

      id = R.id.R2;
      AppCompatImageView secondIcon = ViewBindings.findChildViewById(rootView, id);
      if (secondIcon == null) {
        break missingId;
      }

      id = R.id.S2;
      AppCompatImageView thirdIcon = ViewBindings.findChildViewById(rootView, id);
      if (thirdIcon == null) {
        break missingId;
      }

      id = R.id.T2;
      AppCompatImageView fourthIcon = ViewBindings.findChildViewById(rootView, id);
      if (fourthIcon == null) {
        break missingId;
      }

      id = R.id.U2;
      AppCompatImageView fifthIcon = ViewBindings.findChildViewById(rootView, id);
      if (fifthIcon == null) {
        break missingId;
      }

      id = R.id.V2;
      AppCompatImageView sixthIcon = ViewBindings.findChildViewById(rootView, id);
      if (sixthIcon == null) {
        break missingId;
      }

      id = R.id.W2;
      AppCompatTextView firstCaption = ViewBindings.findChildViewById(rootView, id);
      if (firstCaption == null) {
        break missingId;
      }

      id = R.id.Y2;
      AppCompatTextView secondCaption = ViewBindings.findChildViewById(rootView, id);
      if (secondCaption == null) {
        break missingId;
      }

      id = R.id.b4;
      AppCompatTextView thirdCaption = ViewBindings.findChildViewById(rootView, id);
      if (thirdCaption == null) {
        break missingId;
      }

      id = R.id.p4;
      AppCompatTextView primaryNote = ViewBindings.findChildViewById(rootView, id);
      if (primaryNote == null) {
        break missingId;
      }

      id = R.id.q4;
      AppCompatTextView secondaryNote = ViewBindings.findChildViewById(rootView, id);
      if (secondaryNote == null) {
        break missingId;
      }

      id = R.id.r4;
      AppCompatTextView footerText = ViewBindings.findChildViewById(rootView, id);
      if (footerText == null) {
        break missingId;
      }

      id = R.id.s4;
      AppCompatTextView footerHint = ViewBindings.findChildViewById(rootView, id);
      if (footerHint == null) {
        break missingId;
      }

      id = R.id.v4;
      AppCompatTextView footerNote = ViewBindings.findChildViewById(rootView, id);
      if (footerNote == null) {
        break missingId;
      }

      id = R.id.L4;
      // The radio buttons off, auto and max are the last lookups; a layout missing any one of them
      // still aborts the whole bind, after all earlier views were found.
      AppCompatRadioButton off = ViewBindings.findChildViewById(rootView, id);
      if (off == null) {
        break missingId;
      }

      id = R.id.M4;
      AppCompatRadioButton auto = ViewBindings.findChildViewById(rootView, id);
      if (auto == null) {
        break missingId;
      }

      id = R.id.N4;
      AppCompatRadioButton max = ViewBindings.findChildViewById(rootView, id);
      if (max == null) {
        break missingId;
      }

      // Reached only when every lookup above returned a view; arguments are passed in lookup
      // order, which must match the constructor's parameter order because many neighbouring
      // parameters share a type and a swap would still compile.
      return new SettingsPanelBinding((LinearLayout) rootView, headerLabel, headerHint,
          topDivider, avTypeIcon, avTypeLabel, avTypeRadioGroup, avTypeInfoIcon, avTypeHint,
          avTypeNote, confirmButton, deviceRow, deviceGroup, deviceLabel, deviceHint, deviceIcon,
          primaryText, primaryLabel, secondaryLabel, secondaryText, primaryRow, primaryIcon,
          primaryVideoAdapterLabel, primaryVideoAdapterSpinner, primaryVideoAdapterHint,
          audioVideo, audioOnly, qualityLabel, bitmap, qualityHint, scrollContainer,
          secondaryHint, volumeIcon, videoTypeDivider, firstIcon, secondIcon, thirdIcon,
          fourthIcon, fifthIcon, sixthIcon, firstCaption, secondCaption, thirdCaption,
          primaryNote, secondaryNote, footerText, footerHint, footerNote, off, auto, max);
    }
    // getResourceName turns the int id into its full package:type/name form, so the message shows
    // which view is missing; it throws Resources.NotFoundException if the id has no name in these
    // resources.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure surfaces as a NullPointerException, so code catching that type also catches a
    // failed bind; no partly filled binding is ever returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
