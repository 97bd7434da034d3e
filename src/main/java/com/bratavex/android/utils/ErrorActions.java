package com.bratavex.android.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.util.Log;
import android.content.pm.PackageManager;
import android.os.Build;

import unnamed.AppUtils;

/** Platform checks the network code branches on, and the facts and report a failure dialog offers. */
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

    /** Told when the user asks to try the failed action again. */
    public interface Callback {
        void onRetry();
    }

    /** Whether the app may write to shared storage, for bug reports. */
    public static String getWriteStatus(Activity activity) {
        return String.valueOf(activity.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);
    }

    /** Whether battery optimisation leaves the app alone (it stops casting in the background otherwise). */
    public static String getBatteryStatus(Activity activity) {
        return String.valueOf(DebugFlags.isIgnoringBatteryOptimizations(activity));
    }

    /** Opens the mail app with a report of the failed action to the app's feedback address. */
    public static void openReport(Activity activity, String logName, int logType) {
        String body = "Failed: " + logName + " (" + logType + ")\r\nWrite:" + getWriteStatus(activity)
                + "\r\nBat:" + getBatteryStatus(activity);
        try {
            FeedbackHelper.sendEmail(activity, AppUtils.getAppUtilsApplication().getFeedbackEmail(),
                    logName + " " + FeedbackHelper.getSubjectSuffix(activity), body);
        } catch (ActivityNotFoundException e) {
            Log.w("ErrorActions", e);
        }
    }
}
