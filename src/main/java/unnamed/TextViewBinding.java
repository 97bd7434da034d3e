/*
 * View binding for the layout R.layout.l, whose root is itself a MaterialTextView, so getRoot and
 * the text field refer to the same view. inflate creates the view and can attach it to a parent,
 * while bind wraps an existing view.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.textview.MaterialTextView;
import com.bratavex.mirroring.util.connectsdkhelper.R;

import java.util.Objects;

public final class TextViewBinding implements ViewBinding {
  @NonNull
  private final MaterialTextView rootView;

  @NonNull
  public final MaterialTextView text;

  private TextViewBinding(@NonNull MaterialTextView rootView, @NonNull MaterialTextView text) {
    this.rootView = rootView;
    this.text = text;
  }

  @Override
  @NonNull
  public MaterialTextView getRoot() {
    return rootView;
  }

  @NonNull
  public static TextViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent supplies layout params, while attaching separately makes the binding wrap the
    // new view. parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.l, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TextViewBinding bind(@NonNull View rootView) {
    // No child lookup is needed; the cast below throws ClassCastException if the view is not a
    // MaterialTextView.
    Objects.requireNonNull(rootView, "rootView");

    MaterialTextView text = (MaterialTextView) rootView;

    return new TextViewBinding((MaterialTextView) rootView, text);
  }
}
