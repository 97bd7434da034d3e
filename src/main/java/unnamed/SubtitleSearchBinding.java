/*
 * View binding for the subtitle search screen, whose root is a CoordinatorLayout. bind() looks up
 * each required child by id in a fixed order and throws NullPointerException naming the first one
 * that is missing. inflate() inflates the layout without attaching it and adds it to the parent
 * only on request. Only the root, the progress bar, the preserve-subtitle checkbox and text, the
 * header and the list are kept as fields. The other views must still exist but are discarded after
 * the check.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bratavex.android.utils.widgets.CheckableImageButton;
import com.bratavex.mirroring.util.connectsdkhelper.ui.MiniController;
import com.mopub.mobileadsadapters.R;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public final class SubtitleSearchBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final MaterialProgressBar linearProgressIndicator;

  @NonNull
  public final AppCompatCheckBox preserveSubtitleCheckbox;

  @NonNull
  public final AppCompatTextView preserveSubtitleText;

  @NonNull
  public final LinearLayout subSearchHeader;

  @NonNull
  public final RecyclerView subSearchList;

  private SubtitleSearchBinding(@NonNull CoordinatorLayout rootView,
      @NonNull LinearLayout container, @NonNull CheckableImageButton keepWindowOpenImage,
      @NonNull CoordinatorLayout container2,
      @NonNull MaterialProgressBar linearProgressIndicator, @NonNull MiniController miniController,
      @NonNull AppCompatCheckBox preserveSubtitleCheckbox, @NonNull AppCompatTextView preserveSubtitleText,
      @NonNull Toolbar searchToolbar, @NonNull LinearLayout subSearchHeader,
      @NonNull RecyclerView subSearchList) {
    this.rootView = rootView;
    this.linearProgressIndicator = linearProgressIndicator;
    this.preserveSubtitleCheckbox = preserveSubtitleCheckbox;
    this.preserveSubtitleText = preserveSubtitleText;
    this.subSearchHeader = subSearchHeader;
    this.subSearchList = subSearchList;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SubtitleSearchBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each failed lookup breaks out of this block with id still holding the failing id, so the
    // single throw below can name exactly that view; a complete run returns from inside the block.
    missingId: {
      id = 2131361975;
      LinearLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = 2131362045;
      CheckableImageButton keepWindowOpenImage = ViewBindings.findChildViewById(rootView, id);
      if (keepWindowOpenImage == null) {
        break missingId;
      }

      // The root itself serves as container2, so the root view must be a CoordinatorLayout or this
      // cast throws ClassCastException.
      CoordinatorLayout container2 = (CoordinatorLayout) rootView;

      id = 2131362469;
      MaterialProgressBar linearProgressIndicator = ViewBindings.findChildViewById(rootView, id);
      if (linearProgressIndicator == null) {
        break missingId;
      }

      id = 2131362526;
      MiniController miniController = ViewBindings.findChildViewById(rootView, id);
      if (miniController == null) {
        break missingId;
      }

      id = 2131362799;
      AppCompatCheckBox preserveSubtitleCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (preserveSubtitleCheckbox == null) {
        break missingId;
      }

      id = 2131362880;
      AppCompatTextView preserveSubtitleText = ViewBindings.findChildViewById(rootView, id);
      if (preserveSubtitleText == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar searchToolbar = ViewBindings.findChildViewById(rootView, id);
      if (searchToolbar == null) {
        break missingId;
      }

      id = 2131363155;
      LinearLayout subSearchHeader = ViewBindings.findChildViewById(rootView, id);
      if (subSearchHeader == null) {
        break missingId;
      }

      id = 2131363460;
      RecyclerView subSearchList = ViewBindings.findChildViewById(rootView, id);
      if (subSearchList == null) {
        break missingId;
      }

      // The root is passed twice, as rootView and as container2; only the views kept as fields
      // survive construction.
      return new SubtitleSearchBinding(container2, container, keepWindowOpenImage,
          container2, linearProgressIndicator, miniController,
          preserveSubtitleCheckbox, preserveSubtitleText, searchToolbar, subSearchHeader,
          subSearchList);
    }
    // Reached only through a break. getResourceName throws Resources.NotFoundException if the id
    // has no resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static SubtitleSearchBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the layout's root LayoutParams are not applied for any parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SubtitleSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent with attach set to false gives the root layout params suited to
    // that parent, while adding the view is left to the next step. parent must be non-null when
    // attachToParent is true.
    View root = inflater.inflate(2131558872, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
