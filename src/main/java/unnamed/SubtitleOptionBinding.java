/*
 * View binding for a row that holds a title, a radio button, a summary and a value text inside a
 * LinearLayout root. bind looks up the four children by resource id in a fixed order and stores
 * them in final fields. If any lookup fails, it throws at once with the name of that id, so a
 * built binding always has every view set.
 */
package unnamed;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class SubtitleOptionBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final AppCompatTextView titleView;

    @NonNull
    public final AppCompatRadioButton radioButton;

    @NonNull
    public final AppCompatTextView summaryView;

    @NonNull
    public final AppCompatTextView valueView;

    private SubtitleOptionBinding(@NonNull LinearLayout rootView,
                                 @NonNull AppCompatTextView titleView,
                                  @NonNull AppCompatRadioButton radioButton,
                                  @NonNull AppCompatTextView summaryView,
                                  @NonNull AppCompatTextView valueView) {
        this.rootView = rootView;
        this.titleView = titleView;
        this.radioButton = radioButton;
        this.summaryView = summaryView;
        this.valueView = valueView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Each lookup stores its id in the shared variable before searching, so when a check fails, id
     * still holds the id that was not found.
     */
    @NonNull
    public static SubtitleOptionBinding bind(@NonNull View rootView) {
        int id;
        // Breaking out of this labeled block skips the return and lands on the throw below, which
        // gives the four checks a single failure path.
        missingId: {
        id = com.bratavex.mirroring.util.connectsdkhelper.R.id.Q4;
        AppCompatTextView titleView = ViewBindings.findChildViewById(rootView, id);
        if (titleView == null) {
            break missingId;
        }

        id = com.bratavex.mirroring.util.connectsdkhelper.R.id.R4;
        AppCompatRadioButton radioButton = ViewBindings.findChildViewById(rootView, id);
        if (radioButton == null) {
            break missingId;
        }

        id = com.bratavex.mirroring.util.connectsdkhelper.R.id.S4;
        AppCompatTextView summaryView = ViewBindings.findChildViewById(rootView, id);
        if (summaryView == null) {
            break missingId;
        }

        id = com.bratavex.mirroring.util.connectsdkhelper.R.id.T4;
        AppCompatTextView valueView = ViewBindings.findChildViewById(rootView, id);
        if (valueView == null) {
            break missingId;
        }

        // The root is cast to LinearLayout, so binding any other kind of root view throws
        // ClassCastException here.
        return new SubtitleOptionBinding((LinearLayout) rootView,
                titleView,
                radioButton,
                summaryView,
                valueView
        );
        }
        // getResourceName turns the failing id into its full resource name for the exception
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
