package com.bratavex.android.utils;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;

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

    public static final boolean isJellyBeanMr1 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    public static final boolean IS_KITKAT = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    public static final boolean isLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    /** Doze and battery optimisations exist from Marshmallow on. */
    public static final boolean hasDoze = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    /** Background starts need a foreground service from Oreo on. */
    public static final boolean supportsForegroundService = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    /** The status bar takes the theme's colour from Lollipop on. */
    public static final boolean mStatusBarTint = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    /** A TV (leanback) device; set by init. */
    public static boolean isTv;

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

    public static void init() {
        debugEnabled = isDebuggable(AppUtils.getAppUtilsApplication().getApplication());
        isTv = AppUtils.getAppUtilsApplication().getApplication().getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static boolean isDebuggable(Context context) {
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** True where the system does not hold the app back in Doze (always before Marshmallow). */
    public static boolean isIgnoringBatteryOptimizations(Context context) {
        if (!hasDoze) {
            return true;
        }
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /** Whether this process is what the user sees now. */
    public static boolean isForeground(Context context) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    /** Opens the url in the app the system picks for it (a browser for web pages). */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("DebugFlags", "No app opens " + url, e);
            AppUtils.logException(e);
        }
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

    /**
     * Whether the app may draw over other apps (the overlay controls). Without the permission the
     * system screen that grants it is opened and false is returned.
     */
    public static boolean hasPermissions(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || android.provider.Settings.canDrawOverlays(activity)) {
            return true;
        }
        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("DebugFlags", "No overlay permission screen", e);
        }
        return false;
    }

    /** The in-app update check runs (against the store the build was installed from). */
    public static boolean updateEnabled = true;

    /** Notes which feature splits of the app are installed, for crash reports. */
    public static void startTrackingSplits(Context context) {
        try {
            String[] splits = getPackageInfo(context).splitNames;
            AppUtils.logMessage("Installed splits: " + (splits == null ? "none" : java.util.Arrays.toString(splits)));
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("DebugFlags", e);
        }
    }

    /** Whether one of the app's signing certificates has the given hash. */
    @SuppressWarnings("deprecation")
    public static boolean isSplitInstalled(Context context, int signatureHash) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures != null) {
                for (android.content.pm.Signature signature : info.signatures) {
                    if (signature.hashCode() == signatureHash) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("DebugFlags", e);
        }
        return false;
    }

    /** Videos can be opened through content:// URIs (storage access framework). */
    public static final boolean contentUrisSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    public static void onFirstVideoPlayed() {
        AppUtils.logEvent("first_video_played", describeApplication(AppUtils.getAppUtilsApplication().getApplication()), null);
    }

    /** WifiManager's WIFI_STATE_* value, for problem reports. */
    public static int getWifiState(Context context) {
        android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi != null ? wifi.getWifiState() : android.net.wifi.WifiManager.WIFI_STATE_UNKNOWN;
    }

    // Local media browser: folders, storage permission and the storage-mode toggle.

    /** Picking a document tree needs Lollipop, so the storage-mode toggle is hidden before it. */
    public static final boolean hideStorageModeToggle = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;

    /** The folder the file explorer opens first: the primary shared storage. */
    public static String defaultPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** The downloads folder as the favorite shortcut, or null where it does not exist (made first when create is set). */
    public static String favoritePath(boolean create) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (create && !dir.exists()) {
            dir.mkdirs();
        }
        return dir.isDirectory() ? dir.getAbsolutePath() : null;
    }

    public static boolean hasStoragePermission(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
