/*
 * Keeps a foreground notification up while media plays and tells PlaybackNotifier whether the
 * service is alive. onStartCommand marks the service running and starts the foreground
 * notification on every start, and onDestroy marks it stopped. Binding is not supported, since
 * onBind returns null.
 */
package com.bratavex.mirroring.util.connectsdkhelper.control;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import unnamed.AppUtils;
import unnamed.SessionUtils;

public class MediaNotificationService extends Service {
    private static final String TAG = MediaNotificationService.class.getName();

    @Override
    public void onCreate() {
        AppUtils.logMessage("oncreate service");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The running flag is posted before the notification starts, so observers see it even if
        // startForegroundNotification throws.
        PlaybackNotifier.postServiceRunning(true);
        AppUtils.logMessage("onStartCommand media service " + SessionUtils.getDebugInfo());
        PlaybackNotifier.startForegroundNotification(this);
        AppUtils.logMessage("onStartCommand started foreground " + SessionUtils.getDebugInfo());
        return 1;
    }

    @Override
    public void onDestroy() {
        PlaybackNotifier.postServiceRunning(false);
        Log.i(TAG, "onDestroy media service.");
        stopSelf();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
}
