/*
 * Adapts a three-argument dialog click callback to CastController.onDeviceDialogClick. At
 * construction it captures a controller, extras, an activity, three devices, an auto-connect flag
 * and a connect callback. On each click it forwards those together with the dialog, the clicked
 * index and the checked state.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.connectsdk.device.ConnectableDevice;
import com.bratavex.mirroring.util.connectsdkhelper.control.CastController;

/**
 * The captured references are fixed when the listener is built, so later reassignment of the
 * caller's variables does not reach it. The referenced objects are shared with the caller, not
 * copied.
 */
public final class DeviceConnectDialogListener implements ChoiceDialog.DialogClickListener {
    public final CastController controller;
    public final Bundle extras;
    public final Activity activity;
    public final ConnectableDevice primaryDevice;
    public final ConnectableDevice secondaryDevice;
    public final ConnectableDevice tertiaryDevice;
    public final boolean autoConnect;
    public final CastController.ConnectCallback callback;

    public DeviceConnectDialogListener(
            CastController controller,
            Bundle extras,
            Activity activity,
            ConnectableDevice primaryDevice,
            ConnectableDevice secondaryDevice,
            ConnectableDevice tertiaryDevice,
            boolean autoConnect,
            CastController.ConnectCallback callback
    ) {
        this.controller = controller;
        this.extras = extras;
        this.activity = activity;
        this.primaryDevice = primaryDevice;
        this.secondaryDevice = secondaryDevice;
        this.tertiaryDevice = tertiaryDevice;
        this.autoConnect = autoConnect;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which, boolean checked) {
        // All behaviour lives in the static method. Captured values go first in constructor order,
        // followed by the three click arguments, so the two signatures must change together.
        CastController.onDeviceDialogClick(
                controller,
                extras,
                activity,
                primaryDevice,
                secondaryDevice,
                tertiaryDevice,
                autoConnect,
                callback,
                dialog,
                which,
                checked
        );
    }
}
