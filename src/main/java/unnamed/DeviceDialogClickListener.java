/*
 * Forwards a dialog click from CheckBoxDialog to the static CastController.onBigScreenPositive.
 * The controller, argument bundle, activity, three candidate devices, force flag and connect
 * callback are captured at construction. They are passed on together with the dialog, the button
 * index and the checkbox state.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.connectsdk.device.ConnectableDevice;
import com.bratavex.mirroring.util.connectsdkhelper.control.CastController;

/**
 * Holds no logic of its own, so any change to what the click does belongs in
 * CastController.onBigScreenPositive.
 */
public final class DeviceDialogClickListener
    implements CheckBoxDialog.Callback {
  public final CastController controller;
  public final android.os.Bundle args;
  public final Activity activity;
  public final ConnectableDevice primaryDevice;
  public final ConnectableDevice secondaryDevice;
  public final ConnectableDevice thirdDevice;
  public final boolean force;
  public final CastController.ConnectCallback callback;

  public  DeviceDialogClickListener(
      CastController controller,
      Bundle args,
      Activity activity,
      ConnectableDevice primaryDevice,
      ConnectableDevice secondaryDevice,
      ConnectableDevice thirdDevice,
      boolean force,
      CastController.ConnectCallback callback
  ) {
    this.controller = controller;
    this.args = args;
    this.activity = activity;
    this.primaryDevice = primaryDevice;
    this.secondaryDevice = secondaryDevice;
    this.thirdDevice = thirdDevice;
    this.force = force;
    this.callback = callback;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which, boolean checked) {
    // The captured fields come first and the dialog's own click arguments last, in the order the
    // static method expects.
    CastController.onBigScreenPositive(
      this.controller,
      this.args,
      this.activity,
      this.primaryDevice,
      this.secondaryDevice,
      this.thirdDevice,
      this.force,
      this.callback,
      dialog,
      which,
      checked
    );
  }
}
