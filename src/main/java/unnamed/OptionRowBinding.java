/*
 * Binds a row layout with a LinearLayout root to its three children: two text views and a radio
 * button, each found by resource ID. The static bind method is the only way to build an instance.
 * It looks up each child in turn and either returns a binding holding all four views or throws,
 * naming the first ID it could not find.
 */
package unnamed;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bratavex.mirroring.util.connectsdkhelper.R;

public final class OptionRowBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final AppCompatTextView labelView;

    @NonNull
    public final AppCompatRadioButton radioButton;

    @NonNull
    public final AppCompatTextView valueView;

    private OptionRowBinding(
            @NonNull LinearLayout rootView,
            @NonNull AppCompatTextView labelView,
            @NonNull AppCompatRadioButton radioButton,
            @NonNull AppCompatTextView valueView
    ) {
        this.rootView = rootView;
        this.labelView = labelView;
        this.radioButton = radioButton;
        this.valueView = valueView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static OptionRowBinding bind(@NonNull View rootView) {
        int id;
        // The labeled block lets each failed lookup jump straight to the error path, while id
        // still holds the ID of that lookup so the message below can name it.
        missingId:
        {
            id = R.id.f;
            AppCompatTextView labelView = ViewBindings.findChildViewById(rootView, id);
            if (labelView == null) {
                break missingId;
            }

            id = R.id.f0;
            AppCompatRadioButton radioButton = ViewBindings.findChildViewById(rootView, id);
            if (radioButton == null) {
                break missingId;
            }

            id = R.id.x1;
            AppCompatTextView valueView = ViewBindings.findChildViewById(rootView, id);
            if (valueView == null) {
                break missingId;
            }

            // The cast assumes the given root view is a LinearLayout; any other view type throws
            // ClassCastException here rather than the NullPointerException below.
            return new OptionRowBinding(
                    (LinearLayout) rootView, labelView, radioButton, valueView
            );
        }
        String name = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(name));
    }
}
