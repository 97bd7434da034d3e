package com.bratavex.android.utils;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import unnamed.AppUtils;

/** Platform checks the network code branches on. */
public class ErrorActions {
    /** registerDefaultNetworkCallback exists from Nougat (API 24) on. */
    public static final boolean isAtLeastN = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;

    private ErrorActions() {
    }

    /** Whether the application may read the Wi-Fi state (ACCESS_WIFI_STATE granted). */
    public static boolean isWifiAppOpAllowed(AppUtils.AppUtilsApplication application) {
        return application.getApplication().checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Android apps on a Chromebook run in ARC, which announces itself as a system feature. */
    public static boolean isChromebook() {
        return AppUtils.getAppUtilsApplication().getApplication().getPackageManager()
                .hasSystemFeature("org.chromium.arc.device_management");
    }
}
