/*
 * Drives the ongoing playback notification, the media session, the wake and Wi-Fi locks and the
 * foreground service for media played through a CastController, keeping all of it as static state
 * on one class. handlePlayState is the entry point: while a non-image item plays, it starts the
 * notification service, a phone-state receiver, the locks and a two-minute position poll, and
 * otherwise it tears all of them down. Notifications are rebuilt through buildNotificationAsync,
 * which gets the media session, publishes playback state and metadata, and then posts the
 * notification. onPlaybackUpdate decides when a position or state change is worth a rebuild, and
 * artwork loaded through Glide triggers one more rebuild once it is cached. Most of the state is
 * read and written from tasks posted to the main-thread executor.
 */
package com.bratavex.mirroring.util.connectsdkhelper.control;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadSystemException;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;
import androidx.core.app.NotificationCompat;
import androidx.media.VolumeProviderCompat;

import com.connectsdk.core.ImageInfo;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.command.ServiceCommandError;
import com.bratavex.android.utils.DebugFlags;
import com.bratavex.android.utils.ImageUtils;
import com.bratavex.mirroring.util.connectsdkhelper.R;
import com.bratavex.mirroring.util.connectsdkhelper.ui.PlayingActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import unnamed.AppConstants;
import io.reactivex.android.schedulers.AndroidSchedulers;
import unnamed.AppUtils;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.CompositeDisposable;
import unnamed.HlsProxyServlet;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import unnamed.MainThreadExecutor;
import io.reactivex.Observable;
import unnamed.PhoneAudioHost;
import unnamed.PlaybackHelper;
import unnamed.Schedulers2;
import unnamed.TimeFormatter;
import unnamed.UiUtils;

/**
 * Holds only static members, so one notification, one session and one set of locks exist per
 * process; the id 367 is used by notify, cancel and startForeground alike, so all three address
 * the same notification.
 */
class PlaybackNotifier {
    private static final String logTag = "p";
    /**
     * Set by the notification service through postServiceRunning, and read by startMediaService to
     * avoid starting a service that is already up.
     */
    private static boolean serviceRunning;
    /**
     * Every posted task runs through this executor, which keeps the reads and writes of the static
     * fields below in order.
     */
    private static final MainThreadExecutor uiExecutor = new MainThreadExecutor();

    /**
     * Both locks are created lazily by startWakeLock and set back to null by cancelWakeLock, so
     * each play cycle after a teardown gets fresh lock objects.
     */
    private static PowerManager.WakeLock wakeLock;
    private static WifiManager.WifiLock wifiLock;
    private static PhoneReceiver phoneReceiver;
    /**
     * The last built notification; being non-null also serves as the "notification is up" test in
     * handlePlayState, canSeekNotification and the artwork callbacks.
     */
    private static Notification notification;
    /**
     * Resolved once, when the class loads, from the application object; every method here goes
     * through this single controller.
     */
    private static CastController controller = CastController.getInstance((PhoneAudioHost) AppUtils.getAppUtilsApplication());
    private static MediaSessionCompat mediaSession;
    /**
     * Built at most once per media session by updatePlaybackState, and cleared with the session in
     * releaseMediaSession.
     */
    private static RemoteVolumeProvider volumeProvider;
    private static MediaSessionCompat.Callback sessionCallback = new SessionCallback();
    /**
     * Holds the keep-alive poll and the keep-awake observer; handlePlayState clears it on
     * teardown, which stops both.
     */
    private static CompositeDisposable subscriptions = new CompositeDisposable();
    private static Disposable keepAwakeDisposable;
    /**
     * Wall-clock time of the last wake lock acquire, used by cancelWakeLock to report how long the
     * lock was held.
     */
    private static long wakeLockAcquiredAt = -1;
    /**
     * currentArtwork, scaledArtwork and currentArtworkUrl are set together by cacheArtwork and
     * cleared together by clearArtworkCache, so filterArtwork can match a cached bitmap to the
     * current media by its URL.
     */
    private static Bitmap currentArtwork = null;
    private static String currentArtworkUrl = null;
    /**
     * Records whether the last built notification had seek buttons; canSeekNotification needs it
     * true before position changes are allowed to force a rebuild.
     */
    private static boolean seekEnabled = true;
    /**
     * Status captured when a new notification is first requested; restoreNotification rebuilds
     * with it after the service reaches the foreground.
     */
    private static MediaControl.PlayStateStatus lastPlayState = MediaControl.PlayStateStatus.Unknown;
    private static Bitmap scaledArtwork = null;
    /**
     * True from the moment startMediaService asks for the service until restoreNotification or
     * teardown resets it, which blocks duplicate start requests in between.
     */
    private static boolean serviceStarted = false;
    /**
     * -1 while idle; otherwise the time the current notification was first requested, which opens
     * a three-minute window of position-driven updates in onPlaybackUpdate.
     */
    private static long playStartTime = -1L;
    /**
     * Status published by the last updatePlaybackState; isPlayPauseChange compares against it, and
     * teardown resets it to Unknown.
     */
    private static MediaControl.PlayStateStatus lastStatus = MediaControl.PlayStateStatus.Unknown;
    /**
     * Whether the last published state had a known duration; onPlaybackUpdate uses it to notice a
     * duration that has just become known.
     */
    private static boolean durationKnown = false;
    private static float lastPlaybackRate = 1.0f;

    /**
     * Acquires a partial wake lock and a high-performance Wi-Fi lock when shouldKeepWakeLock is
     * true, and releases everything through cancelWakeLock when it is false. Each step records
     * flags in a Bundle, which is logged once at the end as the "wake_lock" event, whatever the
     * branch.
     */
    private static void startWakeLock(final MediaControl.PlayStateStatus status, final boolean shouldKeepWakeLock) {
        Log.i(logTag, "Call to startWakeLock");
        final Bundle data = new Bundle();
        if (shouldKeepWakeLock) {
            data.putBoolean("shouldKeepLock", true);
            PowerManager powerManagerService = (PowerManager) getAppContext().getSystemService(Context.POWER_SERVICE);
            WifiManager wifiManagerService = (WifiManager) getAppContext().getSystemService(Context.WIFI_SERVICE);
            // Locks are reused across calls while they exist; isHeld keeps a second call from
            // acquiring twice, so one release in cancelWakeLock is enough.
            if (wakeLock == null) {
                wakeLock = powerManagerService.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, AppConstants.WAKE_LOCK_TAG);
            }

            if (wifiLock == null) {
                wifiLock = wifiManagerService.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "IBWIFILock");
            }
            try {
                if (!wakeLock.isHeld()) {
                    data.putBoolean("lockHeldAlready", false);
                    Log.i(logTag, "acquiring wakelock");
                    wakeLock.acquire();
                    wakeLockAcquiredAt = System.currentTimeMillis();
                } else {
                    data.putBoolean("lockHeld", true);
                    Log.i(logTag, "Wakelock was already acquired");
                }
            } catch (Throwable t) {
                Log.w(logTag, "User not allowed to get wake lock", t);
                AppUtils.logException(t);
            }

            try {
                if (!wifiLock.isHeld()) {
                    data.putBoolean("wifiLockHeldAlready", false);
                    Log.i(logTag, "acquiring wifilock");
                    wifiLock.acquire();
                } else {
                    data.putBoolean("wifiLockHeld", true);
                    Log.i(logTag, "Wifilock was already acquired");
                }
            } catch (Throwable t) {
                data.putString("exception", t.getMessage());
                Log.w(logTag, "User not allowed to get wake lock", t);
                AppUtils.logException(t);
            }

            // When the doze flag is set, it waits for awaitPlayback to resume, then follows
            // getPlayingFlow on the main thread to turn keep-awake on and off.
            if (DebugFlags.hasDoze) {
                data.putBoolean("hasDoze", true);
                getAppInstance().awaitPlayback(new Continuation<Boolean>() {

                    @Override
                    public CoroutineContext getContext() {
                        return EmptyCoroutineContext.INSTANCE;
                    }

                    @Override
                    public void resumeWith(Object result) {
                        // Each resume replaces the previous observer, so only one subscription to
                        // the playing flow is active at a time.
                        if (keepAwakeDisposable != null) {
                            keepAwakeDisposable.dispose();
                        }
                        keepAwakeDisposable = getAppInstance().getPlayingFlow().observeOn(AndroidSchedulers.mainThread()).subscribe((visible) -> updateKeepAwake(status, result, visible));
                        subscriptions.add(keepAwakeDisposable);
                    }

                    // Keep-awake is on only when the status captured at the outer call counts as
                    // playing and either the flow emits true or the awaited result was true; for
                    // example, playing with a false result and a false emission turns it off.
                    private void updateKeepAwake(MediaControl.PlayStateStatus status, Object result, Boolean visible) throws Exception {

                        if (controller.isPlayingStatus(status) && (visible || (boolean) result)) {
                            KeepAwakeHelper.setKeepAwake(true);
                        } else {
                            KeepAwakeHelper.setKeepAwake(false);
                        }
                    }
                });
            } else {
                data.putBoolean("hasDoze", false);
            }
        } else {
            Log.w(logTag, "Wake lock not needed");
            cancelWakeLock();
            data.putBoolean("shouldKeepLock", false);
        }
        AppUtils.logEventWithParams("wake_lock", data);
        Log.i(logTag, "Ended call to start wakelock");
    }

    /**
     * Does nothing when no receiver is registered, so repeated teardowns don't try to unregister
     * twice.
     */
    private static void unregisterPhoneReceiver() {
        if (phoneReceiver != null) {
            getAppContext().unregisterReceiver(phoneReceiver);
            phoneReceiver = null;
        }
    }

    /**
     * Starts an asynchronous Glide load of the thumbnail for the image at imageIndex;
     * ArtworkTarget receives the result. An index past the end of the list, a null info or an
     * empty URL ends the chain with no load.
     */
    private static void loadArtwork(MediaSessionCompat session, MediaInfo info, int imageIndex) {
        if (info != null) {
            List<ImageInfo> images = info.getImages();
            if (images != null && images.size() > imageIndex) {
                Log.i(logTag, "Loading image index " + imageIndex + " of " + images.size());
                String imageUrl = images.get(imageIndex).getUrl();
                if (!TextUtils.isEmpty(imageUrl)) {
                    com.bumptech.glide.Glide.with(getAppContext()).asBitmap().load(PlaybackHelper.createThumbnailUrl(imageUrl, false)).into(new ArtworkTarget(imageUrl, info, imageIndex));
                }
            }
        }
    }

    /**
     * Seeking needs the controller to allow it, a duration above zero and a media URL that
     * HlsProxyServlet does not report as a server URL. A duration of 0 counts as known in
     * hasDuration but still gives false here.
     */
    private static boolean canSeek(MediaInfo info, long duration) {
        boolean canSeek = false;
        canSeek = controller.canSeek() && duration > 0 && (info == null || !HlsProxyServlet.isServerUrl(info.getUrl()));
        Log.i(logTag, "Can seek check " + canSeek);
        return canSeek;
    }

    /**
     * Only a direct Playing-to-Paused or Paused-to-Playing move counts; Unknown to Playing, for
     * example, returns false.
     */
    public static boolean isPlayPauseChange(MediaControl.PlayStateStatus thisStatus) {
        return (thisStatus == MediaControl.PlayStateStatus.Playing && lastStatus == MediaControl.PlayStateStatus.Paused) || (thisStatus == MediaControl.PlayStateStatus.Paused && lastStatus == MediaControl.PlayStateStatus.Playing);
    }

    /**
     * Returns the bitmap only if currentArtworkUrl matches one of the media's image URLs and both
     * sides are over 40 pixels; otherwise it returns null and clears the cache. For example, a
     * 32x32 bitmap is dropped, so updateMetadata sees no artwork and loads the next image index.
     */
    private static Bitmap filterArtwork(Bitmap artwork, MediaInfo info) {
        if (artwork != null) {
            Log.i(logTag, "Checking bitmap");
            boolean artworkMatch = false;
            List<ImageInfo> images = info.getImages();
            if (images != null && !images.isEmpty()) {
                for (ImageInfo image : images) {
                    String url = image.getUrl();
                    if (url != null && url.equals(currentArtworkUrl)) {
                        artworkMatch = true;
                        break;
                    }
                }
            }

            if (!artworkMatch || artwork.getWidth() <= 40 || artwork.getHeight() <= 40) {
                artwork = null;
                clearArtworkCache();
            }
        }
        return artwork;
    }

    /**
     * Releases both locks if they are held and nulls them, so the next startWakeLock builds new
     * ones. It also releases KeepAwakeHelper and swallows any failure from that step.
     */
    private static void cancelWakeLock() {
        Log.i(logTag, "Call to cancelWakeLock");
        if (wakeLock != null && wakeLock.isHeld()) {
            Log.i(logTag, "releasing wakelock");
            wakeLock.release();
            Bundle data = new Bundle();
            // Held time in milliseconds; for example, acquired at 1,000,000 and released at
            // 1,090,000 gives a total of 90000.
            data.putLong("total", System.currentTimeMillis() - wakeLockAcquiredAt);
            data.putLong("acq", wakeLockAcquiredAt);
            AppUtils.logEventWithParams("wake_lock_release", data);
        } else {
            Log.w(logTag, "There was no wake lock");
        }
        wakeLock = null;

        if (wifiLock != null && wifiLock.isHeld()) {
            Log.i(logTag, "releasing wifilock");
            wifiLock.release();
        }
        wifiLock = null;
        try {
            KeepAwakeHelper.release();
        } catch (Throwable thr) {
            AppUtils.logException(thr);
            Log.w(logTag, thr);
        }
    }

    private static void releaseMediaSession() {
        if (mediaSession != null) {
            // Publishing STOPPED before deactivating and releasing lets connected controllers see
            // the stop before the session goes away.
            PlaybackStateCompat.Builder mediaState = new PlaybackStateCompat.Builder();
            mediaState.setState(PlaybackStateCompat.STATE_STOPPED, -1, 1);
            mediaSession.setPlaybackState(mediaState.build());
            mediaSession.setActive(false);
            mediaSession.release();
            mediaSession = null;
            // The volume provider belongs to the released session, so it is dropped and rebuilt
            // for the next one.
            volumeProvider = null;
            AppUtils.logMessage("mediasession cleared " + mediaSession + " on " + Thread.currentThread());
        }
    }

    /**
     * On API 26 and above, it registers the channel the notifications post to, with no sound and a
     * single zero-length vibration entry. Removal of the older channel runs on the app executor,
     * off this thread.
     */
    private static void createNotificationChannel(Context context, NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("wvc_casting_notification_high", context.getString(R.string.cast_notification_channel), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null, null);
            channel.setVibrationPattern(new long[]{0});
            channel.enableVibration(true);
            notificationManager.createNotificationChannel(channel);
            getAppInstance().getExecutor().execute(() -> deleteLegacyChannel(notificationManager));
        }
    }

    /**
     * Builds and posts the ongoing media notification from the controller's title, the media
     * description and the optional artwork, with a tap action that opens PlayingActivity. The
     * built notification is kept in the notification field for startForegroundNotification.
     */
    private static void showNotification(MediaInfo info, Bitmap artwork, Context context, NotificationManager notificationManager) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "wvc_casting_notification_high");
        builder.setSmallIcon(R.drawable.ic_notification_small)
                .setContentTitle(controller.getMediaTitle())
                .setOngoing(true)
                .setAutoCancel(false)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(createContentIntent())
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        if (artwork != null) {
            AppUtils.logMessage("Bitmap " + artwork.getHeight() + "x" + artwork.getWidth());
            builder.setLargeIcon(artwork);
        }

        if (info != null && !TextUtils.isEmpty(info.getDescription())) {
            builder.setContentText(info.getDescription());
        }

        androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
        if (mediaSession != null) {
            mediaStyle.setMediaSession(mediaSession.getSessionToken());
        }
        addNotificationActions(context, builder, mediaStyle, info);
        // The MediaStyle carries the compact-view indexes set in addNotificationActions, but it is
        // applied only when DebugFlags.isLollipop is set.
        if (DebugFlags.isLollipop) {
            builder.setStyle(mediaStyle);
        }
        try {
            notification = builder.build();
            notificationManager.notify(367, notification);
        } catch (RuntimeException e) {
            Log.w(logTag, "Got exception notifying ", e);
            // A failure whose message mentions "bitmap" or "bad array lengths" while artwork was
            // passed retries once with null artwork; the retry cannot loop, because the artwork
            // guard is false on the second call.
            String message = e.getMessage().toLowerCase();
            if (message.contains("bitmap") && artwork != null) {
                Log.i(logTag, "Retry without bitmap");
                AppUtils.logMessage("Retrying notification without bitmap " + e);
                showNotification(info, null, context, notificationManager);
            } else if (message.contains("bad array lengths") && artwork != null) {
                Log.i(logTag, "Retry without bitmap");
                AppUtils.logMessage("Retrying notification without bitmap " + e);
                showNotification(info, null, context, notificationManager);
            } else {
                Throwable cause = e.getCause();
                // A dead system service is logged, and openScreen(null) is called instead of
                // rethrowing; any other failure is rethrown to the caller.
                if (cause != null && isDeadSystem(e)) {
                    AppUtils.logMessage("dead system");
                    AppUtils.logException(e);
                    Log.w(logTag, "Dead system", e);
                    AppUtils.getAppUtilsApplication().openScreen(null);
                } else {
                    throw e;
                }
            }
        }
    }

    /**
     * Adds the transport buttons in order: optional rewind, optional back, play/pause, optional
     * forward, optional fast-forward, then stop. Back, play/pause and stop go to the compact view.
     * For example, when seeking is allowed, back=0, play=1, forward=2 and stop=3, giving compact
     * indexes [0,1,3]; with only rewind and fast-forward, the result is [1,3].
     */
    private static void addNotificationActions(Context context, NotificationCompat.Builder builder, androidx.media.app.NotificationCompat.MediaStyle mediaStyle, MediaInfo info) {
        PendingIntent stopIntent = createActionIntent(23554, "com.bratavex.mirroring.stop");
        PendingIntent playPauseIntent = createActionIntent(23234, "com.bratavex.mirroring.playtoggle");
        PendingIntent forwardIntent = createActionIntent(98743, "com.bratavex.mirroring.forward");
        PendingIntent backIntent = createActionIntent(69323, "com.bratavex.mirroring.back");
        PendingIntent rewindIntent = createActionIntent(27931, "com.bratavex.mirroring.rewind");
        PendingIntent skipIntent = createActionIntent(13552, "com.bratavex.mirroring.fastforward");
        List<Integer> skipButtonInd = new ArrayList();

        long duration = controller.getDuration();
        // Rewind and fast-forward appear only when the controller cannot seek, so they never show
        // alongside back and forward from the controller's point of view.
        if (controller.canRewind() && !controller.canSeek()) {
            builder.addAction(R.drawable.ic_rewind, context.getString(R.string.rewind), rewindIntent);
        }

        if (canSeek(info, duration)) {
            builder.addAction(R.drawable.ic_back, context.getString(R.string.back), backIntent);
            // mActions grows with each addAction, so size minus one is the index of the button
            // just added.
            skipButtonInd.add(builder.mActions.size() - 1);
            seekEnabled = true;
        } else {
            seekEnabled = false;
        }

        // The icon shows the action a press would take: play while paused, pause otherwise.
        builder.addAction(controller.isPaused() ? R.drawable.ic_play : R.drawable.ic_pause, context.getString(R.string.play_pause), playPauseIntent);
        skipButtonInd.add(builder.mActions.size() - 1);
        if (canSeek(info, duration)) {
            builder.addAction(R.drawable.ic_forward, context.getString(R.string.forward), forwardIntent);
        }

        if (controller.canFastForward() && !controller.canSeek()) {
            builder.addAction(R.drawable.ic_fast_forward, context.getString(R.string.fast_forward), skipIntent);
        }

        builder.addAction(R.drawable.ic_stop, context.getString(R.string.stop), stopIntent);
        skipButtonInd.add(builder.mActions.size() - 1);
        int[] indexesForCompact = new int[skipButtonInd.size()];
        for (int i = 0; i < skipButtonInd.size(); i++) {
            indexesForCompact[i] = skipButtonInd.get(i);
        }
        mediaStyle.setShowActionsInCompactView(indexesForCompact);
    }

    /**
     * FLAG_UPDATE_CURRENT with a fixed request code reuses one PendingIntent for every rebuild,
     * updating its extras instead of creating another.
     */
    private static PendingIntent createContentIntent() {
        Intent intent = new Intent(getAppContext(), PlayingActivity.class);
        return PendingIntent.getActivity(getAppContext(), 325212, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Each button uses its own request code and action, and all of them go to
     * PlayingBroadcastReceiver, which tells them apart by action.
     */
    private static PendingIntent createActionIntent(int requestCode, String action) {
        Intent intent = new Intent(getAppContext(), PlayingBroadcastReceiver.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(getAppContext(), requestCode, intent, 0);
    }

    /**
     * Minimal notification with only the generic text, used when startForeground is needed before
     * any real notification exists. It still creates the channel first, so it also works when it
     * is the very first post.
     */
    private static Notification createTempNotification() {
        Log.w(logTag, "Temp notification");
        NotificationManager notificationManager = getNotificationManager();
        Context context = getAppContext();
        createNotificationChannel(context, notificationManager);
        Notification notification = new NotificationCompat.Builder(context, "wvc_casting_notification_high")
                .setSmallIcon(R.drawable.ic_notification_small)
                .setContentText(context.getString(R.string.cast_notification_text))
                .setOngoing(true)
                .setAutoCancel(false)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(createContentIntent())
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .build();
        return notification;
    }

    private static void cacheArtwork(Bitmap artwork, String imageUrl) {
        currentArtwork = artwork;
        // The scaled copy, bounded by 140 dp, is what the notification shows, while the full
        // bitmap goes into the session metadata.
        scaledArtwork = ImageUtils.scaleDown(UiUtils.dpToPx(140), artwork, true);
        currentArtworkUrl = imageUrl;
    }

    private static void clearArtworkCache() {
        Log.w(logTag, "Resetting last bitmap");
        currentArtwork = null;
        scaledArtwork = null;
        currentArtworkUrl = null;
    }

    /**
     * True only when a notification is up, its last build had seek buttons, and seeking is still
     * possible for this media and duration.
     */
    private static boolean canSeekNotification(MediaInfo info, long duration) {
        return notification != null && seekEnabled && canSeek(info, duration);
    }

    /**
     * Zero counts as a known duration; only negative values mean unknown.
     */
    public static boolean hasDuration(long duration) {
        return duration >= 0;
    }

    /**
     * Decides whether a playback update should rebuild the notification. It returns early only
     * when the three-minute window since playStartTime has passed or the notification cannot seek,
     * and there is no play/pause change, no newly known duration, no rate change, and no
     * significant position jump while playing. For example, 60 seconds into a seekable item, every
     * update rebuilds; after 200 seconds with no other change, updates are skipped.
     */
    public static void onPlaybackUpdate(final MediaInfo info, final long duration, final MediaControl.PlayStateStatus status, final boolean significantPositionChange) {
        final boolean statusChange = isPlayPauseChange(status);
        long currentDuration = controller.getDuration();
        float newPlaybackRate = controller.getPlaybackRate();
        Log.i(logTag, "Duration update " + currentDuration + " position " + duration + " and status " + statusChange + " from " + lastStatus + ":" + status + " and playbackrate " + newPlaybackRate + " and big change " + significantPositionChange);
        final boolean playbackRateChange = lastPlaybackRate != newPlaybackRate;
        final boolean becameKnown = !durationKnown && hasDuration(currentDuration) && controller.isPlayingStatus(status);
        // With playStartTime at -1, the window test is always true, so only the other conditions
        // can force a rebuild while idle.
        if ((playStartTime + 180000L <= System.currentTimeMillis() || !canSeekNotification(info, duration)) && !statusChange && !becameKnown && !playbackRateChange && (!significantPositionChange || !controller.isPlayingStatus(status))) {
            return;
        } else {
            Log.i(logTag, "Will update notification due to position");
            uiExecutor.post(new Runnable() {
                public void run() {
                    // Re-checked on the main thread because state may have changed between posting
                    // and running; the rebuild reuses the cached artwork and starts artwork lookup
                    // at index 0.
                    if (canSeekNotification(info, duration) || statusChange || becameKnown || playbackRateChange || significantPositionChange) {
                        buildNotificationAsync(status, currentArtwork, scaledArtwork, 0);
                    }
                }
            });
        }
    }

    /**
     * Cancels by the shared id and nulls the field, which later makes handlePlayState treat the
     * notification as absent.
     */
    private static void cancelNotification(MediaControl.PlayStateStatus status) {
        getNotificationManager().cancel(367);
        notification = null;
    }

    private static void stopNotificationService(MediaControl.PlayStateStatus status) {
        Context context = getAppContext();
        if (context != null) {
            context.stopService(new Intent(context, MediaNotificationService.class));
        }
    }

    /**
     * The Application object from AppUtils provides every context used here, so nothing holds an
     * activity.
     */
    private static Context getAppContext() {
        return AppUtils.getAppUtilsApplication().getApplication();
    }

    private static PhoneAudioHost getAppInstance() {
        return (PhoneAudioHost) AppUtils.getAppUtilsApplication();
    }

    private static NotificationManager getNotificationManager() {
        return (NotificationManager) getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * DeadSystemException exists only from API 24, so the version check comes before the
     * instanceof test.
     */
    private static boolean isDeadSystem(RuntimeException e) {
        return Build.VERSION.SDK_INT >= 24 && e.getCause() instanceof DeadSystemException;
    }

    /**
     * Removes the older channel id if it is still registered, leaving only the current channel.
     */
    private static void deleteLegacyChannel(NotificationManager manager) {
        NotificationChannel channel = manager.getNotificationChannel("wvc_casting_notification");
        if (channel != null) {
            manager.deleteNotificationChannel("wvc_casting_notification");
        }
    }

    private static void setServiceRunning(boolean b) {
        serviceRunning = b;
    }

    /**
     * Maps the controller's float volume onto the provider's 0 to 25 range by truncation; for
     * example, 0.6 becomes 15 and 0.99 becomes 24.
     */
    private static void applyVolume(float currentVolume) {
        if (volumeProvider != null) {
            int currentPercentage = (int) (currentVolume * 25);
            Log.i(logTag, "Setting volume on volume provider " + currentPercentage);
            volumeProvider.setCurrentVolume(currentPercentage);
        }
    }

    /**
     * Rebuilds the full notification over the temporary one and clears serviceStarted, so a later
     * start request is again allowed through.
     */
    private static void restoreNotification() {
        buildNotificationAsync(lastPlayState, currentArtwork, scaledArtwork, 0);
        serviceStarted = false;
    }

    /**
     * Called from the service; posting keeps the write on the same executor as every read of
     * serviceRunning.
     */
    public static void postServiceRunning(boolean b) {
        uiExecutor.post(() -> {
            setServiceRunning(b);
        });
    }

    public static void postVolume(final float v) {
        uiExecutor.post(() -> applyVolume(v));
    }

    /**
     * Called by the service to enter the foreground with the real notification if it exists, or
     * with the temporary one otherwise. The full notification is then rebuilt on the executor.
     */
    protected static void startForegroundNotification(MediaNotificationService service) {
        AppUtils.logMessage("startForeground going to be called with notification " + (notification == null) + TimeFormatter.now());
        service.startForeground(367, notification == null ? createTempNotification() : notification);
        AppUtils.logMessage("startForeground called with notification " + TimeFormatter.now());
        uiExecutor.post(() -> restoreNotification());
    }

    @UiThread
    public static void handlePlayState(final MediaControl.PlayStateStatus thisStatus) {
        MediaHelperKtx.accessor.getInstance().shouldKeepWakeLock(new Continuation<Boolean>() {

            @Override
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(Object result) {
                boolean shouldKeepWakeLock = (Boolean) result;
                uiExecutor.post(new Runnable() {

                    public void run() {
                        MediaControl.PlayStateStatus status = controller.getPlayStatus();
                        boolean playState = controller.isPlayingStatus(status);
                        MediaInfo info = controller.getCurrentMediaInfo();
                        Log.i(logTag, "Got state for service " + status);
                        // Image items are treated like stopped playback, so showing a picture
                        // tears down the notification and the locks.
                        if (playState && info != null && info.getType() != MediaInfo.MediaType.IMAGE) {
                            Log.i(logTag, "Starting service and notification check " + playState);
                            // The service, start time and keep-alive poll are set up only when no
                            // notification exists; the receiver and locks are refreshed on every
                            // playing update.
                            if (notification != null) {
                                Log.i(logTag, "Notification already exists");
                            } else {
                                Log.i(logTag, "Making new notification");
                                lastPlayState = status;
                                playStartTime = System.currentTimeMillis();
                                startMediaService(status);
                                startKeepAliveTimer();
                            }

                            registerPhoneReceiver();
                            startWakeLock(status, shouldKeepWakeLock);

                        } else {
                            Log.i(logTag, "Canceling service and notification");

                            // While the service is still starting, the notification field is null,
                            // so only the local resources below are cleared and the service keeps
                            // running.
                            if (notification != null) {
                                Log.w(logTag, "Ending service and notification");
                                stopNotificationService(status);
                                setServiceRunning(false);
                                cancelNotification(status);
                            } else {
                                Log.w(logTag, "Not clearing notification as service hasn't started yet");
                            }
                            // The teardown order releases the session, the locks and the receiver,
                            // then clears the subscriptions and the artwork, and finally resets
                            // the flags so the next play starts a fresh cycle.
                            releaseMediaSession();
                            cancelWakeLock();
                            unregisterPhoneReceiver();
                            subscriptions.clear();
                            clearArtworkCache();
                            serviceStarted = false;
                            playStartTime = -1L;
                            lastStatus = MediaControl.PlayStateStatus.Unknown;
                        }
                    }
                });
            }
        });
    }

    /**
     * Requests the notification service at most once per cycle, as guarded by serviceStarted and
     * serviceRunning. It uses startForegroundService when supported while the app is not in the
     * foreground, and startService otherwise.
     */
    private static void startMediaService(MediaControl.PlayStateStatus status) {
        if (!serviceStarted && !serviceRunning) {
            Log.w(logTag, "STARTING service " + serviceStarted + ":" + serviceRunning);
            AppUtils.logMessage("STARTING service: " + status);
            Context context = getAppContext();
            Intent intent = new Intent(context, MediaNotificationService.class);
            intent.setPackage(context.getPackageName());
            if (DebugFlags.supportsForegroundService && !DebugFlags.isForeground(context)) {
                AppUtils.logMessage("Starting foreground service " + TimeFormatter.now());
                context.startForegroundService(intent);
                AppUtils.logMessage("Started foreground service " + TimeFormatter.now());
            } else {
                try {
                    context.startService(intent);
                } catch (IllegalStateException e) {
                    AppUtils.logException(e);
                    Log.w(logTag, e);
                    if (DebugFlags.supportsForegroundService) {
                        AppUtils.logMessage("Got exception because not on foreground, trying to start foreground service");
                        context.startForegroundService(intent);
                    }
                }
            }
            long startTime = System.currentTimeMillis();
            // Set after either start path, including a failed startService with no foreground
            // fallback, so no retry happens until restoreNotification or teardown resets it.
            serviceStarted = true;
        } else {
            Log.w(logTag, "NOT STARTING SERVICE " + serviceStarted + ":" + serviceRunning);
        }
    }

    private static void registerPhoneReceiver() {
        // Registers the receiver only once for phone state broadcasts; unregisterPhoneReceiver
        // undoes this at teardown.
        if (phoneReceiver == null) {
            phoneReceiver = new PhoneReceiver();
            getAppContext().registerReceiver(phoneReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        }
    }

    @WorkerThread
    private static void buildNotificationAsync(final MediaControl.PlayStateStatus status, final Bitmap p_artwork, final Bitmap p_scaledArtwork, int artworkIndex) {
        int imageIndex = artworkIndex;
        AppUtils.logMessage("Start notification if needed on " + Thread.currentThread());
        MediaInfo info = controller.getCurrentMediaInfo();
        final Bitmap artwork = filterArtwork(p_artwork, info);
        final Bitmap scaledArtwork = filterArtwork(p_scaledArtwork, info);
        Context context = getAppContext();
        // A failure in getting the session goes to onMediaSessionError, which rethrows it as a
        // RuntimeException carrying the current session's description.
        Observable.fromCallable(() -> getOrCreateMediaSession(context)).subscribeOn(AndroidSchedulers.mainThread()).observeOn(io.reactivex.schedulers.Schedulers.from(uiExecutor)).subscribe((session) -> {
            onMediaSessionReady(status, artwork, info, imageIndex, context, scaledArtwork, session);
        }, (error) -> {
            onMediaSessionError(error);
        });

    }

    /**
     * Creates the session on first use with the shared callback; later calls return the same
     * instance until releaseMediaSession clears it.
     */
    private static MediaSessionCompat getOrCreateMediaSession(Context context) throws Exception {
        MediaSessionCompat session;
        if (mediaSession == null) {
            AppUtils.logMessage("new media session ");
            session = new MediaSessionCompat(context, logTag);
            session.setCallback(sessionCallback);
            mediaSession = session;
            AppUtils.logMessage("Returning medias session not null" + session);
        } else {
            session = mediaSession;
            AppUtils.logMessage("Already have media session " + session);
        }
        return session;
    }

    private static void onMediaSessionReady(final MediaControl.PlayStateStatus status, Bitmap artwork, MediaInfo info, int imageIndex, Context context, Bitmap scaledArtwork, MediaSessionCompat session) throws Exception {
        int startArtworkIndex = imageIndex;
        // Stored again here so the session passed in is the current one when it is activated and
        // filled.
        mediaSession = session;
        // The session is activated before state, metadata and the notification are published, and
        // the notification then links to the session's token.
        session.setActive(true);
        updatePlaybackState(status, artwork, info, startArtworkIndex);
        NotificationManager manager = getNotificationManager();
        createNotificationChannel(context, manager);
        showNotification(info, scaledArtwork, context, manager);
    }

    /**
     * Always throws, with the error and current session only in the logs and the message; nothing
     * is retried.
     */
    private static void onMediaSessionError(Throwable error) throws Exception {
        AppUtils.logMessage("Got exception " + error);
        Log.w(logTag, error);
        StringBuilder sb = new StringBuilder();
        MediaSessionCompat session = mediaSession;
        sb.append("Exception getting media session ");
        sb.append(session);
        throw new RuntimeException(sb.toString());
    }

    /**
     * Polls right away and then every two minutes; the result is observed on the main thread and
     * stops when teardown clears subscriptions.
     */
    private static void startKeepAliveTimer() {
        Disposable disposable = Observable.interval(0L, 2L, TimeUnit.MINUTES).subscribeOn(Schedulers2.background()).observeOn(AndroidSchedulers.mainThread()).subscribe((position) -> {
            pollPlaybackPosition(position);
        });
        subscriptions.add(disposable);
    }

    /**
     * The tick value is ignored; a position refresh is requested only while the controller reports
     * playback as active.
     */
    private static void pollPlaybackPosition(Long aLong) throws Exception {
        if (controller.isPlaybackActive()) {
            controller.refreshPosition();
        }

    }

    /**
     * Publishes the session's playback state, metadata and remote volume handling, and records
     * durationKnown, lastPlaybackRate and lastStatus for the next onPlaybackUpdate. SEEK_TO is
     * offered and a real position published only when the duration is known; otherwise the
     * position is -1.
     */
    private static void updatePlaybackState(final MediaControl.PlayStateStatus status, Bitmap artwork, MediaInfo info, int imageIndex) {
        int artworkIndex = imageIndex;
        AppUtils.logMessage("mediasession " + mediaSession + " on " + Thread.currentThread());
        PlaybackStateCompat.Builder mediaState = new PlaybackStateCompat.Builder();
        long actions;
        int state;
        long position;
        long currentDuration = controller.getDuration();
        boolean noDuration = !hasDuration(currentDuration);
        if (!noDuration) {
            actions = PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_FAST_FORWARD | PlaybackStateCompat.ACTION_REWIND | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE;
            durationKnown = true;
        } else {
            actions = PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_FAST_FORWARD | PlaybackStateCompat.ACTION_REWIND | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE;
            durationKnown = false;
        }

        mediaState.setActions(actions);
        lastPlaybackRate = controller.getPlaybackRate();
        // Any status that isPausedStatus does not treat as paused is published as playing.
        boolean isPaused = controller.isPausedStatus(status);
        if (isPaused) {
            state = PlaybackStateCompat.STATE_PAUSED;
        } else {
            state = PlaybackStateCompat.STATE_PLAYING;
        }
        if (noDuration) {
            position = -1;
        } else {
            position = controller.getCurrentPosition();
        }
        mediaState.setState(state, position, lastPlaybackRate);


        mediaSession.setPlaybackState(mediaState.build());

        updateMetadata(mediaSession, artwork, info, artworkIndex, currentDuration);

        // The provider is built once per session and only when the controller can control volume
        // and the host supports it. The current volume is then fetched asynchronously and applied
        // through postVolume.
        if (volumeProvider == null) {
            VolumeControl.VolumeListener fetchAudioTrack = null;

            if (controller.canControlVolume()) {

                if (controller.getHost().isVolumeSupported()) {
                    volumeProvider = new RemoteVolumeProvider();

                    fetchAudioTrack = new VolumeControl.VolumeListener() {
                        public void onSuccess(final Float volume) {
                            postVolume(volume.floatValue());
                        }

                        public void onError(ServiceCommandError error) {
                        }
                    };


                }
            }

            if (fetchAudioTrack != null) {
                controller.requestVolume(fetchAudioTrack);
            }
        }

        // Remote playback is reapplied on every update while a provider exists, so session volume
        // keys keep going to the remote device.
        if (volumeProvider != null) {
            mediaSession.setPlaybackToRemote(volumeProvider);
        }
        // Recorded last, so isPlayPauseChange compares the next update against the state just
        // published.
        lastStatus = status;
    }

    /**
     * Sets the title, the optional album art and, when known, the duration on the session. It
     * returns false when there is no session or when setting metadata fails with a
     * RuntimeException or OutOfMemoryError.
     */
    private static boolean updateMetadata(MediaSessionCompat session, Bitmap artwork, MediaInfo info, int imageIndex, long duration) {
        if (session != null) {
            session.setFlags(3);
            MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, controller.getMediaTitle());

            // Album art is attached only when the app instance reports isFinished(); otherwise the
            // key is set to null.
            if (getAppInstance().isFinished()) {
                metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, artwork);
            } else {
                metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, null);
            }
            if (hasDuration(duration)) {
                metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
            }

            try {
                session.setMetadata(metadataBuilder.build());
                // A missing bitmap starts loading the image at imageIndex; a successful load
                // rebuilds with that bitmap, so this call does not repeat for the same item.
                if (artwork == null) {
                    loadArtwork(session, info, imageIndex);
                }
                return true;
            } catch (RuntimeException e) {
                AppUtils.logException(e);
                Log.w(logTag, e);
                return false;
            } catch (OutOfMemoryError e) {
                Log.w(logTag, e);
                return false;
            }
        } else {
            return false;
        }

    }

    /**
     * Glide target for one image of one media item; its callbacks post to the executor and act
     * only while the notification and session still exist for the same media.
     */
    private static class ArtworkTarget extends SimpleTarget<Bitmap> {

        private final MediaInfo info;
        private final int index;
        private final String url;

        public ArtworkTarget(String imageUrl, MediaInfo mediaInfo, int imageIndex) {
            info = mediaInfo;
            index = imageIndex;
            url = imageUrl;
        }

        /**
         * Moves to the next image when the current one fails; loadArtwork stops once the index
         * passes the end of the list.
         */
        private void retryArtwork() {
            MediaSessionCompat session = mediaSession;
            if (notification != null && session != null && info.equals(controller.getCurrentMediaInfo())) {
                loadArtwork(session, info, index + 1);
            }
        }

        /**
         * Caches the bitmap and rebuilds with index+1, so if filterArtwork rejects this bitmap,
         * for example because it is too small, the rebuild continues with the next image.
         */
        private void applyArtwork(Bitmap resource) {
            Log.i(logTag, "Got image resource " + resource);
            final boolean sessionActive = notification != null && mediaSession != null;
            if (sessionActive && info.equals(controller.getCurrentMediaInfo()) && resource != null) {
                cacheArtwork(resource, url);
                Log.i(logTag, "Starting notification on resource ready");
                buildNotificationAsync(controller.getPlayStatus(), currentArtwork, scaledArtwork, index + 1);
            }
        }

        @Override
        public void onLoadFailed(@Nullable Drawable drawable) {
            Log.w(logTag, "Failed");
            uiExecutor.post(() -> {
                this.retryArtwork();
            });
        }

        @Override
        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
            uiExecutor.post(() -> {
                this.applyArtwork(resource);
            });
        }
    }

    /**
     * Absolute volume with a maximum of 25 steps starting at 0; each step is sent to the
     * controller as four units, so 25 steps map to 100.
     */
    private static class RemoteVolumeProvider extends VolumeProviderCompat {

        /**
         * Last level sent to the controller; a repeated level is skipped, which cuts duplicate
         * commands from rapid key presses.
         */
        private volatile int lastVolume = -1;

        public RemoteVolumeProvider() {
            super(VolumeProviderCompat.VOLUME_CONTROL_ABSOLUTE, 25, 0);
        }

        /**
         * A nonzero direction moves one step from the current value; for example, current step 10
         * with an up press sends 44, and a down press sends 36. A direction of 0 sends nothing.
         */
        @Override
        public void onAdjustVolume(int i) {
            super.onAdjustVolume(i);
            int current = getCurrentVolume();
            Log.i(logTag, "Volume adjust " + i + " for current volume " + current);

            if (i != 0) {
                int newValue = current * 4;
                if (i > 0) {
                    newValue = newValue + 4;
                } else {
                    newValue = newValue - 4;
                }
                Log.i(logTag, "Volume set from direction " + newValue);
                if (lastVolume != newValue) {
                    lastVolume = newValue;
                    controller.setVolumeLevel(newValue, null);
                }

            }
        }

        @Override
        public void onSetVolumeTo(int volumeValue) {
            super.onSetVolumeTo(volumeValue);
            int newValue = volumeValue * 4;
            Log.i(logTag, "Volume set " + newValue);
            if (lastVolume != newValue) {
                lastVolume = newValue;
                controller.setVolumeLevel(newValue, null);
            }
        }
    }

    /**
     * Forwards session transport commands to the controller: seek goes to seekTo with the position
     * narrowed to int, and the other commands go through the subtitle helper.
     */
    private static class SessionCallback extends MediaSessionCompat.Callback {

        @Override
        public void onFastForward() {
            controller.getSubtitleHelper().fastForward();
        }

        @Override
        public void onPause() {
            controller.getSubtitleHelper().pause();
        }

        @Override
        public void onPlay() {
            controller.getSubtitleHelper().play();
        }

        @Override
        public void onRewind() {
            controller.getSubtitleHelper().rewind();
        }

        @Override
        public void onSeekTo(long position) {
            controller.seekTo((int) position);
        }

        @Override
        public void onStop() {
            controller.getSubtitleHelper().stop();
        }
    }
}
