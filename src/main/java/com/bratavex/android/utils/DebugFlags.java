package com.bratavex.android.utils;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import unnamed.AppUtils;

/**
 * Process-wide switches: the debug flag (the application's debuggable flag, read by init())
 * and the platform-level checks the code branches on.
 */
public class DebugFlags {
    private static boolean debugEnabled = false;

    /** Lollipop ripples can be pulsed through their state. */
    public static final boolean rippleEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    /** View.setBackground exists from Jelly Bean on. */
    public static final boolean useSetBackground = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

    private DebugFlags() {
    }

    public static void init() {
        debugEnabled = isDebuggable(AppUtils.getAppUtilsApplication().getApplication());
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static boolean isDebuggable(Context context) {
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    public static String getVersionName(Context context) {
        try {
            return getPackageInfo(context).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static int getVersionCode(Context context) {
        try {
            return getPackageInfo(context).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /** One line naming the application, and its version, for event logs. */
    public static String describeApplication(Application application) {
        return application.getPackageName() + ":" + getVersionName(application);
    }
}
