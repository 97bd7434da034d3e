/*
 * Adapts a checkbox-dialog callback to CastController. The constructor captures a controller,
 * bundle, activity, three devices, a flag and a connect callback, and each click forwards all of
 * them, plus the dialog, item index and checked state, to CastController.onNetcastPositive.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.connectsdk.device.ConnectableDevice;
import com.bratavex.mirroring.util.connectsdkhelper.control.CastController;

public final class DeviceDialogClickListener3 implements CheckBoxDialog.Callback {
    public final Bundle bundle;
    public final Activity activity;
    public final ConnectableDevice firstDevice;
    public final ConnectableDevice secondDevice;
    public final ConnectableDevice thirdDevice;
    public final boolean flag;
    public final CastController.ConnectCallback callback;
    public final CastController controller;

    public DeviceDialogClickListener3(CastController castController, Bundle bundle, Activity activity, ConnectableDevice firstDevice, ConnectableDevice secondDevice, ConnectableDevice thirdDevice, boolean flag, CastController.ConnectCallback connectCallback) {
        this.controller = castController;
        this.bundle = bundle;
        this.activity = activity;
        this.firstDevice = firstDevice;
        this.secondDevice = secondDevice;
        this.thirdDevice = thirdDevice;
        this.flag = flag;
        this.callback = connectCallback;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i, boolean checked) {
        // The captured values go through unchanged beside the click arguments, so the static
        // handler gets the same state on every click of this dialog.
        CastController.onNetcastPositive(this.controller, this.bundle, this.activity, this.firstDevice, this.secondDevice, this.thirdDevice, this.flag, this.callback, dialogInterface, i, checked);
    }
}
