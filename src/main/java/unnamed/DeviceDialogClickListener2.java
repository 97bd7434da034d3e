/*
 * Holds the arguments of a connection attempt until the user answers a check-box dialog, then
 * hands them unchanged to a static handler on CastController together with the dialog's answer.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.connectsdk.device.ConnectableDevice;
import com.bratavex.mirroring.util.connectsdkhelper.control.CastController;

/**
 * Forwards the dialog click, together with the captured connection state, to CastController.
 */
public final class DeviceDialogClickListener2
        implements CheckBoxDialog.Callback {
    public final CastController controller;
    public final Bundle extras;
    public final Activity activity;
    public final ConnectableDevice device;
    public final ConnectableDevice secondDevice;
    public final ConnectableDevice thirdDevice;
    /**
     * All fields are public and final, set once by the constructor and read only when the click
     * arrives.
     */
    public final boolean autoConnect;
    public final CastController.ConnectCallback callback;

    public DeviceDialogClickListener2(
            final CastController controller,
            final Bundle extras,
            final Activity activity,
            final ConnectableDevice device,
            final ConnectableDevice secondDevice,
            final ConnectableDevice thirdDevice,
            final boolean autoConnect,
            final CastController.ConnectCallback callback) {
        this.controller = controller;
        this.extras = extras;
        this.activity = activity;
        this.device = device;
        this.secondDevice = secondDevice;
        this.thirdDevice = thirdDevice;
        this.autoConnect = autoConnect;
        this.callback = callback;
    }

    /**
     * Arguments reach the handler in constructor order, followed by the dialog, the index of the
     * clicked button and the check box state as alwaysUse; nothing is inspected or altered here.
     */
    @Override
    public final void onClick(final DialogInterface dialog, final int which, final boolean alwaysUse) {
        CastController.onFireTvPositive(this.controller, this.extras, this.activity, this.device, this.secondDevice, this.thirdDevice, this.autoConnect, this.callback, dialog, which, alwaysUse);
    }
}
