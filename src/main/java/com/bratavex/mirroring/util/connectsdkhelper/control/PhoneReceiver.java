/*
 * Pauses casting when a phone call comes in, reading the call state from the broadcast's extras.
 * It acts only while something is playing and the host is enabled or active. Ringing pauses when
 * the host is active, going off-hook pauses when it is enabled, and returning to idle only logs,
 * with no resume.
 */
package com.bratavex.mirroring.util.connectsdkhelper.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.bratavex.android.utils.DebugFlags;

import unnamed.AppUtils;

public class PhoneReceiver extends BroadcastReceiver {
    private static final String TAG = PhoneReceiver.class.getName();
    /**
     * Obtained once, when the receiver object is created, through
     * CastController.getInstance(null).
     */
    private CastController playback = CastController.getInstance(null);

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (DebugFlags.isDebugEnabled()) {
                Log.w(TAG, "Got phone ringing event");
            }

            if (this.playback.isPlayingNow() && (this.playback.isHostEnabled() || this.playback.isHostActive())) {
                Bundle bundle = intent.getExtras();
                // Without extras there is no call state to read, so nothing happens.
                if (bundle == null) {
                    return;
                }

                String phoneHookState = bundle.getString(TelephonyManager.EXTRA_STATE);
                if (TelephonyManager.EXTRA_STATE_RINGING.equalsIgnoreCase(phoneHookState)) {
                    Log.i(TAG, "Phone ringing");
                    if (this.playback.isHostActive()) {
                        this.playback.getSubtitleHelper().pause();
                    }
                } else if (TelephonyManager.EXTRA_STATE_IDLE.equalsIgnoreCase(phoneHookState)) {
                    Log.i(TAG, "Phone idle");
                } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equalsIgnoreCase(phoneHookState)) {
                    Log.i(TAG, "Phone offhook");
                    if (this.playback.isHostEnabled()) {
                        this.playback.getSubtitleHelper().pause();
                    }
                }
            }
        } catch (Throwable e) {
            // Any error is logged locally and reported, so a bad broadcast does not propagate out
            // of the receiver.
            Log.w(TAG, "Error reading phone state " + intent.getAction(), e);
            AppUtils.logException(e);
        }

    }
}
