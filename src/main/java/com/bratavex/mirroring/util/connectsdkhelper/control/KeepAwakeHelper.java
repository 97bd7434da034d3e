package com.bratavex.mirroring.util.connectsdkhelper.control;

import android.content.Context;
import android.os.PowerManager;

import unnamed.AppConstants;
import unnamed.AppUtils;

/**
 * On devices with Doze, a partial wake lock does not stop the idle mode that cuts the phone's
 * server off while it feeds the cast device; a dim-screen wake lock keeps the device out of it.
 * PlaybackNotifier turns it on while playing and releases it with the other locks.
 */
final class KeepAwakeHelper {
    private static PowerManager.WakeLock screenLock;

    private KeepAwakeHelper() {
    }

    @SuppressWarnings("deprecation")
    static synchronized void setKeepAwake(boolean keepAwake) {
        if (keepAwake) {
            if (screenLock == null) {
                PowerManager powerManager = (PowerManager) AppUtils.getAppUtilsApplication().getApplication().getSystemService(Context.POWER_SERVICE);
                screenLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, AppConstants.WAKE_LOCK_TAG + ":screen");
            }
            if (!screenLock.isHeld()) {
                screenLock.acquire();
            }
        } else {
            release();
        }
    }

    static synchronized void release() {
        if (screenLock != null && screenLock.isHeld()) {
            screenLock.release();
        }
        screenLock = null;
    }
}
