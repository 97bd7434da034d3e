/*
 * Builds dialogs for pairing with a ConnectableDevice, using the activity given at construction.
 * createDialogFromResource resolves a string resource and passes the text to createPairingDialog.
 * That dialog shows the text above a numeric input; confirming sends the trimmed input as the
 * pairing key to every service of the device, and cancelling only closes the dialog.
 * createMessageDialog builds a separate title-and-content dialog with one positive button.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.bratavex.mirroring.util.connectsdkhelper.R;

/**
 * Shows a dialog asking for the pairing code
 */
public class PairingCodeDialog {

    Activity activity;
    ConnectableDevice device;

    public PairingCodeDialog(Activity activity, ConnectableDevice device) {
        this.activity = activity;
        this.device = device;
    }

    public Dialog createDialogFromResource(int stringId) {
        return createPairingDialog(activity.getString(stringId));
    }

    public android.app.Dialog createPairingDialog(String pairingCode) {
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // The platform's one-line list item layout is used only as a ready-styled TextView. It is
        // inflated with a null parent, so it stays detached until addView below.
        TextView pairingCodeTextView = (TextView) activity.getLayoutInflater().inflate(
                android.R.layout.simple_list_item_1, null);
        pairingCodeTextView.setText(pairingCode);
        linearLayout.addView(pairingCodeTextView);

        final EditText input = new EditText(activity);
        // Only the keyboard is limited to digits; the entered text is read back as a trimmed
        // string and never parsed as a number.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        linearLayout.addView(input);

        return new MaterialDialog.Builder(activity)
                .customView(linearLayout, false)
                .positiveText(android.R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        String pin = input.getText().toString().trim();

                        // Every service of the device gets the same key; a device with no services
                        // sends nothing, and the dialog closes either way.
                        for (DeviceService service : device.getServices()) {
                            service.sendPairingKey(pin);
                        }
                    }
                })
                .negativeText(android.R.string.cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.cancel();
                    }
                })
                .build();
    }

    /**
     * Unlike the pairing dialog, this one has no input and no callbacks; its only button just
     * closes it.
     */
    public Dialog createMessageDialog(int titleId, int stringId) {
        return new MaterialDialog.Builder(activity)
                .title(titleId)
                .content(stringId)
                .positiveText(R.string.m0)
                .build();
    }
}
