package com.bratavex.mirroring.bigscreen;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import unnamed.AppUtils;

public class RecheckAcknowledge extends Worker {

    private static final String TAG = "RecheckAcknowledge";
    private WebVideoCasterApplication application;

    public RecheckAcknowledge(WebVideoCasterApplication application, @NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        this.application = application;
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.w(TAG, "Recheck ack");

        // Purchases are queried again (acknowledging any not yet acknowledged) before polling begins.
        PurchaseManager.INSTANCE.queryPurchases(application, false);

        AppUtils.logEvent("iab2_recheck_called", null, null);

        int retries = 0;
        // Polls every 5 seconds; polls are only counted while acknowledged, and the work ends after 60 of them.
        while (true) {
            // The count never resets when the flag drops, so the 60 acknowledged polls need not be
            // consecutive. That takes at least 60 × 5 s = 300 s.
            if (PurchaseManager.acknowledged) {
                if (retries >= 60) {
                    return Result.success();
                }
                retries++;
            }
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                Log.w(TAG, e);
            }
        }
    }
}
