/*
 * Shows a given view in a dialog with its own style, without a title bar and without the
 * fullscreen window flag. A click on the child with id R.id.c inside that view dismisses the
 * dialog and then calls onDialogDismissed, which subclasses can override.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialog;

import com.bratavex.android.utils.DebugFlags;
import com.bratavex.android.utils.R;

public class FullscreenDialog extends AppCompatDialog {

    private final View contentView;

    public FullscreenDialog(Activity context, View view) {
        super(context, R.style.a);
        contentView = view;
    }

    private void removeFullscreenFlag() {
        final WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);
        boolean useRipple = DebugFlags.rippleEnabled;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because the window rejects feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(contentView);
        removeFullscreenFlag();

        // The view passed to the constructor must contain this id; otherwise findViewById returns
        // null and this line throws.
        findViewById(R.id.c).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Guarded so a click on a dialog that is no longer showing neither dismisses it
                // again nor fires the hook.
                if (isShowing()) {
                    dismiss();
                    onDialogDismissed();
                }
            }
        });
    }

    protected void onDialogDismissed() {
    }
}
