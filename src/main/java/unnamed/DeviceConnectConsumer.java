/*
 * Adapts a one-argument callback into the smart TV dialog. It holds an activity, a device, a
 * connect callback, a settings panel binding, a candidate adapter and a flag. When accept runs, it
 * passes all of them, plus its argument cast to a Collection, to SmartTvDialogs.openSmartTvDialog.
 */
package unnamed;

import android.app.Activity;

import com.connectsdk.device.ConnectableDevice;
import com.bratavex.mirroring.util.connectsdkhelper.control.DeviceController.ConnectCallback;
import com.bratavex.mirroring.util.connectsdkhelper.ui.SmartTvDialogs;

import java.util.Collection;

public final class DeviceConnectConsumer implements Callback {

    public final Activity activity;

    public final ConnectableDevice connectableDevice;

    public final ConnectCallback connectCallback;

    public final SettingsPanelBinding settingsPanelBinding;

    public final SmartTvCandidateAdapter deviceListAdapter;

    public final boolean flag;

    public DeviceConnectConsumer(Activity activity, ConnectableDevice connectableDevice, ConnectCallback connectCallback, SettingsPanelBinding settingsPanelBinding, SmartTvCandidateAdapter deviceListAdapter2, boolean flag) {
        this.activity = activity;
        this.connectableDevice = connectableDevice;
        this.connectCallback = connectCallback;
        this.settingsPanelBinding = settingsPanelBinding;
        this.deviceListAdapter = deviceListAdapter2;
        this.flag = flag;
    }

    @Override
    public final void accept(Object obj) {
        // The argument must be a Collection or null; any other object makes this cast throw
        // ClassCastException before the dialog opens.
        SmartTvDialogs.openSmartTvDialog(this.activity, this.connectableDevice, this.connectCallback, this.settingsPanelBinding, this.deviceListAdapter, this.flag, (Collection) obj);
    }
}
