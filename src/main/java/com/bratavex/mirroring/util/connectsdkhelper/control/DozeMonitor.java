/*
 * Watches for the device entering idle (doze) mode while media is cast, and reports it through
 * AppUtils logging and events. startIdleMonitor registers an idle-mode broadcast receiver and a
 * wifi state listener, at most once each, and records whether playback is running. stopIdleMonitor
 * removes both and takes a final reading. All state is static, so one monitor serves the whole
 * process, and both the receiver and the listener feed into logIdleState.
 */
package com.bratavex.mirroring.util.connectsdkhelper.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.bratavex.android.utils.DebugFlags;
import com.bratavex.android.utils.NetUtils;

import unnamed.AppUtils;
import unnamed.MirroringPrefs;
import unnamed.PhoneAudioHost;

public class DozeMonitor {
    private static final String TAG = "c";
    private static IdleBroadcastReceiver idleReceiver;
    private static NetworkStateListener networkListener;
    /**
     * Set on every startIdleMonitor call, even when the receiver and listener already exist.
     * logIdleState reads it to decide whether to save the doze flag.
     */
    private static boolean notifyWhilePlaying;

    @RequiresApi(
            api = 23
    )
    protected static void logIdleState(String origin) {
        PowerManager pwr = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        Log.i(TAG, origin);
        boolean idleActive = pwr.isDeviceIdleMode();
        boolean ignoringDoze = DebugFlags.isIgnoringBatteryOptimizations(getContext());
        Enum state = CastController.getInstance(null).getPlayStatus();
        // The entered_idle_mode event is sent whenever the device is idle, even when battery
        // optimizations are being ignored.
        if (idleActive) {
            AppUtils.logEvent("entered_idle_mode", origin, state == null ? null : state.toString());
        }

        // Only an idle device that is not exempt from battery optimizations counts as affected. If
        // playback was flagged, pref_doze_while_playing is saved as true; otherwise the event
        // records the playing flow and status. In the else branch the label holds both flags, for
        // example ni-false-true when the device is not idle but is exempt.
        if (idleActive && !ignoringDoze) {
            AppUtils.logMessage("Last state " + state);
            AppUtils.logMessage("Could be affected by doze:" + notifyWhilePlaying);
            AppUtils.logException(new Exception("Went into doze mode while casting " + idleActive));
            if (notifyWhilePlaying) {
                MirroringPrefs.savePrefBoolean(getContext(), "pref_doze_while_playing", true);
                AppUtils.logEvent("idle_mode_ev", "notification_set", null);
            } else {
                String statusS = state == null ? "null status" : state.toString();
                AppUtils.logEvent("idle_mode_ev", "notification_not_set", "np-" + getAppHandle().getPlayingFlow() + "-" + statusS);
            }
        } else {
            AppUtils.logEvent("idle_mode_ev", "no_idle_or_ignore", "ni-" + idleActive + "-" + ignoringDoze);
        }

    }

    private static Context getContext() {
        return AppUtils.getAppUtilsApplication().getApplication();
    }

    private static PhoneAudioHost getAppHandle() {
        return (PhoneAudioHost) AppUtils.getAppUtilsApplication();
    }

    @RequiresApi(
            api = 23
    )
    protected static void startIdleMonitor(boolean playing) {
        notifyWhilePlaying = playing;

        try {
            // The null checks stop repeated starts from registering anything twice. Any failure is
            // logged rather than thrown, and whatever part was already set up stays in place.
            if (idleReceiver == null) {
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.os.action.DEVICE_IDLE_MODE_CHANGED");
                idleReceiver = new IdleBroadcastReceiver();
                getContext().registerReceiver(idleReceiver, filter);
            }

            if (networkListener == null) {
                networkListener = new NetworkStateListener();
                NetUtils.addListener(networkListener);
            }
        } catch (Throwable e) {
            AppUtils.logException(e);
            Log.w(TAG, e);
        }

    }

    public static void stopIdleMonitor() {
        // The final idle reading runs only when a receiver was registered, and only on API 23 and
        // above, where isDeviceIdleMode exists.
        if (idleReceiver != null) {
            getContext().unregisterReceiver(idleReceiver);
            idleReceiver = null;
            if (Build.VERSION.SDK_INT >= 23) {
                logIdleState("Checking idle on video ended");
            }
        }

        if (networkListener != null) {
            NetUtils.removeListener(networkListener);
            networkListener = null;
        }

    }

    private static class IdleBroadcastReceiver extends BroadcastReceiver {
        private IdleBroadcastReceiver() {
        }

        @Override
        @RequiresApi(
                api = 23
        )
        public void onReceive(Context context, Intent intent) {
            DozeMonitor.logIdleState("Idle broadcast " + ((PowerManager) DozeMonitor.getContext().getSystemService(Context.POWER_SERVICE)).isDeviceIdleMode() + " with intent " + intent);
        }
    }

    private static class NetworkStateListener implements NetUtils.IntentListener {
        private NetworkStateListener() {
        }

        @Override
        @RequiresApi(
                api = 23
        )
        public void onIntent(Intent intent) {
            // Only a wifi change to DISCONNECTED triggers a reading; every other state is ignored.
            if (intent.getAction().equals("android.net.wifi.STATE_CHANGE")) {
                NetworkInfo netInfo = (NetworkInfo) intent.getParcelableExtra("networkInfo");
                switch (netInfo.getState()) {
                    case DISCONNECTED:
                        Log.w(DozeMonitor.TAG, "Network disconnected");
                        DozeMonitor.logIdleState("Idle broadcast because of wifi disconnect");
                    default:
                }
            }

        }
    }
}
