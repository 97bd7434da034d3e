/*
 * Holds the casting state captured when a checkbox dialog is built and, once the dialog reports a
 * click, hands all of it along with the click's arguments to CastController.onAppleTvPositive, so
 * the connection logic runs with the devices and callback chosen at construction time.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.connectsdk.device.ConnectableDevice;
import com.bratavex.mirroring.util.connectsdkhelper.control.CastController;

public final class DeviceDialogListener implements CheckBoxDialog.Callback {
    public final CastController helper;
    public final Bundle extras;
    public final Activity activity;
    public final ConnectableDevice device;
    public final ConnectableDevice secondDevice;
    public final ConnectableDevice thirdDevice;
    public final boolean enabled;
    public final CastController.ConnectCallback callback;

    public DeviceDialogListener(
            CastController helper,
            Bundle extras,
            Activity activity,
            ConnectableDevice device,
            ConnectableDevice secondDevice,
            ConnectableDevice thirdDevice,
            boolean enabled,
            CastController.ConnectCallback callback
    ) {
        this.helper = helper;
        this.extras = extras;
        this.activity = activity;
        this.device = device;
        this.secondDevice = secondDevice;
        this.thirdDevice = thirdDevice;
        this.enabled = enabled;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i, boolean isChecked) {
        CastController.onAppleTvPositive(
                this.helper,
                this.extras,
                this.activity,
                this.device,
                this.secondDevice,
                this.thirdDevice,
                this.enabled,
                this.callback,
                dialogInterface,
                i,
                isChecked
        );
    }
}
