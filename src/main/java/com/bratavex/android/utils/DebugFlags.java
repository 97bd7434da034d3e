package com.bratavex.android.utils;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;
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

    /** The status bar takes the theme's colour from Lollipop on. */
    public static final boolean mStatusBarTint = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    private DebugFlags() {
    }

    /** Told whether every permission of a request was granted. */
    public interface PermissionCallback {
        void onResult(boolean granted);
    }

    public static void dispatchPermissionResult(Activity activity, PermissionCallback callback, int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        callback.onResult(granted);
    }

    /** Opens the URL in whatever app handles it; says so when none does. */
    public static void openUrl(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, url, Toast.LENGTH_LONG).show();
        }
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
