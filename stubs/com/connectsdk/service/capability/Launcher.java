// ConnectSDK replacement (written from this app's callers): starting apps on a TV.
package com.connectsdk.service.capability;

import com.connectsdk.core.AppInfo;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.sessions.LaunchSession;

import java.util.List;

public interface Launcher extends CapabilityMethods {
    String Application = "Launcher.App";
    String Application_Params = "Launcher.App.Params";
    String Application_List = "Launcher.App.List";
    String RunningApp = "Launcher.RunningApp";

    String[] Capabilities = {Application, Application_Params, Application_List, RunningApp};

    interface AppInfoListener extends ResponseListener<AppInfo> {
    }

    interface AppLaunchListener extends ResponseListener<LaunchSession> {
    }

    interface AppListListener extends ResponseListener<List<AppInfo>> {
    }

    void launchAppWithInfo(AppInfo appInfo, Object params, AppLaunchListener listener);

    void getRunningApp(AppInfoListener listener);
}
