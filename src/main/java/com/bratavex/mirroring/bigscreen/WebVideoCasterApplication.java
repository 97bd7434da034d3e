/*
 * Bootstraps the casting app and then serves as the process-wide context object that players,
 * screens and helpers call back into. performOnCreate runs startup in a fixed order: framework
 * onCreate, settings, split check (which can stop startup early), Room database, cast controller,
 * embedded media server, download manager, browser component state, a background signature check
 * and an update check. Playback goes from playInfo through playVideoAsync to a VideoLoadTask on
 * mainExecutor; failures come back through PlaybackListener to handlePlayFailure, which rewrites
 * the URL and queues the next retry stage. Premium, trial and verification state sit in static
 * fields shared by every method here. Firebase analytics and crash calls are skipped while
 * AppSettings.isShowNavDrawer is true, and retry while the SDK is not ready.
 */
package com.bratavex.mirroring.bigscreen;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import androidx.multidex.MultiDex;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.documentfile.provider.DocumentFile;
import androidx.lifecycle.LiveData;
import androidx.multidex.MultiDexApplication;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.work.ListenableWorker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.SubtitleInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.M3U8Servlet;
import com.connectsdk.service.RokuChannelService;
import com.connectsdk.service.WebReceiverIOServlet;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceDescription;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.missingsplits.MissingSplitsManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bratavex.android.utils.DebugFlags;
import com.bratavex.android.utils.DialogHelper;
import com.bratavex.android.utils.FileUtils;
import com.bratavex.android.utils.NetUtils;
import com.bratavex.android.utils.StreamIssue;
import com.bratavex.android.utils.StringUtils;
import com.bratavex.mirroring.bigscreen.db.AppDB;
import com.bratavex.mirroring.bigscreen.db.AppDao;
import com.bratavex.mirroring.bigscreen.db.AppDatabase;
import com.bratavex.mirroring.bigscreen.help.FAQActivity;
import com.bratavex.mirroring.util.connectsdkhelper.control.CastController;
import com.bratavex.mirroring.util.connectsdkhelper.control.MediaListener;
import com.bratavex.mirroring.util.connectsdkhelper.control.MediaNotificationService;
import com.bratavex.mirroring.util.connectsdkhelper.ui.AutoStartMode;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AdsController;
import unnamed.AppContext;
import unnamed.AppConfig;
import unnamed.PhoneAudioHost;
import android.app.ActivityManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import androidx.preference.PreferenceManager;
import com.connectsdk.service.capability.VolumeControl;
import unnamed.AppOpsMonitor;
import unnamed.AppSettings;
import unnamed.AppUtils;
import unnamed.AssetServlet;
import io.reactivex.functions.Consumer;
import kotlin.coroutines.CoroutineContext;
import unnamed.CastConfig;
import unnamed.CastServerFactory;
import unnamed.CorsProxyServlet;
import io.reactivex.disposables.Disposable;
import unnamed.DownloadManager2;
import kotlin.coroutines.EmptyCoroutineContext;
import unnamed.ExtraInfoMediaInfo;
import unnamed.FileStreamServlet;
import unnamed.GdprManager;
import unnamed.HlsPlaylistProxy;
import unnamed.HlsProxyServlet;
import io.reactivex.schedulers.Schedulers;
import unnamed.LeakCanaryHelper;
import io.reactivex.android.schedulers.AndroidSchedulers;
import unnamed.BaseMediaInfo;
import unnamed.MediaProxy;
import unnamed.MediaTypeUtils;
import unnamed.MirroringPrefs;
import unnamed.OtfServlet;
import unnamed.PlayServices;
import unnamed.PrefsHelper;
import unnamed.PremiumDialogs;
import unnamed.Price;
import unnamed.QueueHelper;
import unnamed.RemoteConfig;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.ObservableOnSubscribe;
import unnamed.AnalyticsAndAdsInitializedListener;
import io.reactivex.Scheduler;
import unnamed.StethoSetup;
import unnamed.SubtitleRegistry;
import unnamed.SubtitleServlet;
import unnamed.SubtitleUrlAndTime;
import kotlin.coroutines.Continuation;
import unnamed.ThreadPools;
import unnamed.ThumbnailServlet;
import unnamed.UiUtils;
import unnamed.UrlBuilder;
import unnamed.UserAgent;
import unnamed.VideoAddressHelper;
import unnamed.WebCastController;
import unnamed.WebVideo;

/**
 * Main class, default constructor gets called first.
 */
public class WebVideoCasterApplication extends MultiDexApplication implements AppContext, androidx.work.Configuration.Provider {
    /**
     * Set by initSdks only when analytics is enabled for the context. trackAnalyticsEvent logs
     * through it directly when it is non-null and skips that step when it is null; the event still
     * goes through logFirebaseEvent either way.
     */
    private static FirebaseAnalytics firebaseAnalytics;

    /**
     * Built at most once per process in performOnCreate, under the name "webvideoroom", with the
     * four migrations that take the schema from version 1 to version 5. onTerminate sets it back
     * to null, so a later performOnCreate builds it again.
     */
    private static AppDB appDb;

    /**
     * Taken from appDb when the database is built. getStatusLiveData dereferences it without a
     * check, so callers must wait until performOnCreate has built the database.
     */
    private static AppDao appDao;
    /**
     * Created and registered on the UI thread by startMediaHelper. onTerminate removes it from the
     * cast controller, but only when it has been created.
     */
    private PlaybackListener playbackListener;

    protected static WeakReference<PremiumDialogs.ConfirmListener> appCallbackRef;

    /**
     * Armed by the first Playing status of a non-playlist video and cleared by clearRepeatFlags
     * and by a user stop. Together with firstPlayDone and repeatingNow it decides whether a
     * finished video replays.
     */
    private static boolean repeatEnabled;

    static final String TAG = WebVideoCasterApplication.class.getName();

    /**
     * A single-thread RxJava scheduler, so work placed on it runs one task at a time in submission
     * order.
     */
    public static final Scheduler sharedScheduler = Schedulers.from(Executors.newSingleThreadExecutor());

    /**
     * Read once when the class loads, so a change to the debug flag later in the process does not
     * affect timing logs, StrictMode or debug-only logging.
     */
    private static final boolean debugBuild = DebugFlags.isDebugEnabled();

    /**
     * handlePlayFailure runs here. Because this is a single thread, two failures reported close
     * together are decided one after the other, never at the same time.
     */
    private static final Scheduler playbackScheduler = Schedulers.from(Executors.newSingleThreadExecutor());

    /**
     * Shared background pool for startup work, video loads, playback metrics, history writes and
     * IP refreshes. getExecutor also hands it out to other code.
     */
    public static ExecutorService mainExecutor = ThreadPools.create("mainapp");
    public static ExecutorService cachedExecutor = Executors.newCachedThreadPool();
    /**
     * Headers loaded from config, looked up case-insensitively.
     */
    private static Map<String, String> requestHeaders = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Debug toggle
     */
    public static boolean debugFlag = false;

    /**
     * Stays null until isFirstLaunch first reads the stored flag. It is a Boolean, not a boolean,
     * so that null can mean "not read yet".
     */
    private static Boolean firstRun = null;

    /**
     * Time of the previous timing log entry.
     */
    private static long checkHlsJsFlag = -1L;

    /**
     * Holds -1 until ensureFirstOpenTime has run on mainExecutor. Readers that run early in
     * startup can therefore still see -1.
     */
    protected static long firstOpenTime = -1L;

    /**
     * Written only by setPremiumState. isPremiumAllowed starts from it, and isPremium combines it
     * with an active trial.
     */
    protected static boolean premiumActive = false;

    /**
     * Result of the signature check.
     */
    private static boolean verified = false;

    /**
     * True only when getApplication() returns an object whose class is exactly this class, not a
     * subclass. CrashReportTask ANDs it into verified once the signature check has passed.
     */
    private static boolean debugClient = false;

    /**
     * Set once the signature check has finished.
     */
    private static boolean verificationChecked = false;

    /**
     * Copy of the stored "webvideo.uhp" premium flag. It is loaded only when loadUhpFlag is
     * called; setPremiumState writes the preference but does not update this field.
     */
    protected static boolean uhpFlag = false;

    /**
     * Start time of the session.
     */
    private static long startTime = System.currentTimeMillis();

    protected static String cachedInstanceId = null;
    protected static String packageId = null;

    /**
     * Becomes true the first time setPremiumState receives true. Nothing in this class sets it
     * back to false.
     */
    private static boolean premiumPurchased = false;

    /**
     * Reset to false by playFromPosition and by clearRepeatFlags, and set to true on the first
     * Playing status. This makes only the first Playing status of each video arm repeat.
     */
    private static boolean firstPlayDone = false;

    /**
     * Becomes true when setPremiumState sees premium go from on to off, or when setHadPremium sets
     * it. Once true, a later premium activation no longer calls AppSettings.enableCastSetup.
     */
    private static boolean hadPremium = false;

    /**
     * 7,200,000 ms is two hours, the length of a trial that setTrialExpiry starts.
     */
    private static final long TRIAL_LENGTH_MILLIS = 7200000L;

    /**
     * clientKey, cachedDeviceId, cachedPackageId, adsAppKey, partnerId and partnerKey are filled
     * lazily by their getters from embedded encoded strings. Null means the getter has not run yet
     * or decoding failed; after a failure the next call tries again.
     */
    private String clientKey;
    private String cachedDeviceId;
    private String cachedPackageId;
    private String adsAppKey;
    private String partnerId;
    private String partnerKey;
    /**
     * Created by getWebCastController on its first call. Every later caller gets the same
     * controller object.
     */
    private WebCastController browserHelper;
    private String appKey = null;
    private volatile boolean servicesReady = false;
    /**
     * Every read and write synchronizes on the list itself. Listeners are called while that lock
     * is held, so adding or removing a listener from another thread waits until a broadcast has
     * finished.
     */
    private List<PhoneAudioHost.StatusListener> purchaseListeners = new ArrayList<PhoneAudioHost.StatusListener>();
    private String cachedToken = null;
    /**
     * Holds the persistent random id returned by getNetworkType, so the preference is read only
     * once per process unless a new id is requested.
     */
    private String cachedUid = null;
    private SubtitleInfo subtitleInfo = null;
    /**
     * -1 means not computed yet. getDelayMillis fills it once per process; after that, changes in
     * the preference or in remote config are not picked up until the process restarts.
     */
    private long interstitialDelayMillis = -1L;
    /**
     * Set by checkAppUpdate when the offered build is far enough ahead. startUpdateFlow and
     * clearAvailableUpdate set it back to null.
     */
    private AppUpdateInfo availableUpdate = null;
    /**
     * Set only for builds more than 500 version codes ahead, and only when the last major-update
     * dismissal is over 30 days old. dismissMajorUpdate clears it.
     */
    private AppUpdateInfo majorUpdate = null;
    /**
     * Set when a repeat replay starts. It stops the Idle or Finished status that follows from
     * triggering a second replay before the next first Playing status re-arms repeat.
     */
    private boolean repeatingNow = false;

    /**
     * Run when application is created
     */
    public WebVideoCasterApplication() {
        super();
        // Runs in the constructor, before attachBaseContext and onCreate. AppUtils can therefore
        // reach this instance from the very start of the process.
        AppUtils.initApplication(this);
    }

    @Nullable
    public static FirebaseAnalytics getFirebaseAnalytics(Context context) {
        // Returns null when analytics is disabled for the context, so every caller must check for
        // null. initSdks only calls it inside the enabled branch.
        if (CastConfig.INSTANCE.isAnalyticsEnabled(context)) {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            return firebaseAnalytics;
        } else {
            return null;
        }
    }

    /**
     * In debug builds, logs the milliseconds since the previous call and then stores the current
     * time. The first call logs 0. Example: calls at t=1000 and t=1250 log "0 - a" and then "250 -
     * b". Release builds do nothing here.
     */
    private static void logTiming(final String msg) {
        if (debugBuild) {
            final long currentTime = System.currentTimeMillis();
            if (checkHlsJsFlag < 0) {
                checkHlsJsFlag = currentTime;
            }
            long diff = currentTime - checkHlsJsFlag;
            Log.i(TAG, diff + " - " + msg);
            checkHlsJsFlag = currentTime;
        }
    }

    public static int getDaysSinceFirstOpen() {
        // Whole periods of 1,123,200,000 ms (13 days) are counted. Example: 30 days elapsed is
        // 2,592,000,000 ms, which gives 2. When the elapsed time is zero or negative the method
        // returns -1.
        long timeSinceFirstOpen = System.currentTimeMillis() - firstOpenTime;
        int days = -1;
        if (timeSinceFirstOpen > 0) {
            days = (int) (timeSinceFirstOpen / 1123200000L);
        }
        return days;
    }

    public static boolean isPremiumPurchased() {
        return premiumPurchased;
    }

    final CastController getMediaHelper() {
        // Returns the shared CastController singleton each time, so the result never needs to be
        // cached.
        CastController mediaHelper = CastController.getInstance(this);
        return mediaHelper;
    }

    protected static void clearTrialPrefs(Context context) {
        // Removes the encrypted trial expiry under the same key that setTrialExpiry writes and
        // getTrialRemainingMillis reads. showTrialDialog then sees no stored expiry and does not
        // show its dialog again.
        PrefsHelper.remove2(context, "");
    }

    private void saveLastPlayPosition() {
        // The position is asked from the device asynchronously and saved only in onSuccess. Device
        // errors are ignored, and any throwable thrown while building the request is logged
        // instead of being passed on.
        try {
            final com.connectsdk.core.MediaInfo info = getMediaHelper().getCurrentMediaInfo();
            if (info != null) {
                getMediaHelper().requestPosition(new com.connectsdk.service.capability.MediaControl.PositionListener() {

                    @Override
                    public void onSuccess(final Long position) {
                        MediaPlaybackHelper.INSTANCE.saveLastPosition(position, info, WebVideoCasterApplication.this);
                    }

                    @Override
                    public void onError(ServiceCommandError error) {

                    }
                });
            } else {
                Log.w(TAG, "Last media info is null, not saving position.");
            }
        } catch (Throwable t) {
            Log.w(TAG, "Unable to save last position.", t);
        }
    }

    private void sendDebugMessage(final boolean withVersion) {
        // Sends the JSON {"enableDebug": withVersion} over the cast channel. A failed send is
        // recorded as an exception, but playback is not affected.
        final JSONObject message = new JSONObject();
        try {
            message.put("enableDebug", withVersion);
            getMediaHelper().sendChannelMessage(message.toString(), new ResponseListener<Object>() {
                @Override
                public void onError(ServiceCommandError error) {
                    Log.w(TAG, "Error sending message  " + error, error);
                    recordException(new Exception("Error sending enable debug message", error));
                }

                @Override
                public void onSuccess(Object object) {
                    Log.i(TAG, "Send message " + object);
                }
            });
        } catch (JSONException e) {
            Log.w(TAG, "Unable to send enable debug ", e);
        }
    }

    public static long getFirstOpenTime() {
        return firstOpenTime;
    }

    private void sendPurchaseEvents() {
        // Each listener is called inside its own try, so an exception in one listener is logged
        // and recorded and the remaining listeners are still notified.
        synchronized (purchaseListeners) {
            if (!purchaseListeners.isEmpty()) {
                for (final PhoneAudioHost.StatusListener purchaseListener : purchaseListeners) {
                    try {
                        Log.i(TAG, "sendPurchaseEvent to " + purchaseListener);
                        purchaseListener.onFinished();
                    } catch (Throwable t) {
                        Log.w(TAG, "Error sending purchase event.", t);
                        recordException(t);
                    }
                }
            }
        }
    }

    public static AppDB getAppDb() {
        return appDb;
    }

    private void sendPurchaseEvent(final int responseCode, final String s) {
        // Same per-listener isolation as sendPurchaseEvents, except that each listener receives
        // the response code and message through onStatus.
        synchronized (purchaseListeners) {
            if (!purchaseListeners.isEmpty()) {
                for (final PhoneAudioHost.StatusListener purchaseListener : purchaseListeners) {
                    try {
                        Log.i(TAG, "sendPurchaseEvent to " + purchaseListener);
                        purchaseListener.onStatus(responseCode, s);
                    } catch (Throwable t) {
                        Log.w(TAG, "Error sending purchase event.", t);
                        recordException(t);
                    }
                }
            }
        }
    }

    public static String getServletForUrl(String url) {
        // Checks run in order and a later match overwrites an earlier one, so the HLS prefix check
        // has the final say. URLs that are not local give null, unless the cast controller has
        // korz enabled; then they, and local URLs nothing matched, give "kors-cc".
        String type = null;
        if (isLocalServerUrl(url)) {
            if (url.startsWith(UrlBuilder.getServerPlusPrefix())) {
                type = "media";
            }
            if (url.startsWith(CorsProxyServlet.getProxyPrefix())) {
                type = "cors";
            }
            if (VideoAddressHelper.isLocalFileServerUrl(url)) {
                type = "file";
            }
            if (url.startsWith(HlsProxyServlet.getServerPlusPrefix())) {
                type = "";
            }
            if (type == null) {
                Log.w(TAG, "Couldn't figure out servlet for " + url);
            }
        }

        if (type == null && CastController.getInstance(null).isKorzEnabled()) {
            return "kors-cc";
        }

        return type;
    }

    /**
     * Sets the userId for crash reporting.
     *
     * @param userId
     */
    public static void setCrashUserId(Context ctx, String userId) {
        // FirebaseCrashlytics.getInstance throws IllegalStateException when Firebase has not been
        // initialized. That case is only logged, and a null userId is ignored.
        try {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            if (userId != null) {
                crashlytics.setUserId(userId);
            }
        } catch (IllegalStateException e) {
            Log.w(TAG, e);
        }
    }

    public static long getTrialRemainingMillis(final Context ctx) {
        // The expiry is stored encrypted. It is decrypted, parsed as epoch milliseconds, and the
        // time left is returned; the result is negative once the trial has expired. Example: an
        // expiry of now+7,200,000 read one hour later returns 3,600,000. A missing value returns
        // -1.
        SharedPreferences prefs = PrefsHelper.getPrefs(ctx);
        String trialExpiry = prefs.getString("", null);
        if (!TextUtils.isEmpty(trialExpiry)) {
            try {
                String decryptedString = AppDatabase.decryptString(trialExpiry);
                long trialEnd;
                long currentTimeMillis;
                try {
                    trialEnd = Long.parseLong(decryptedString);
                    currentTimeMillis = System.currentTimeMillis();
                } catch (NumberFormatException nan) {
                    Log.w(TAG, nan);
                    AppUtils.logException(nan);
                    Toast.makeText(AppUtils.getAppUtilsApplication().getApplication(), AppUtils.getAppUtilsApplication().getApplication().getString(com.sollano.adsforcast.R.string.ThemeOverlay_MaterialComponents_MaterialAlertDialog_Picker_Date_Header_Text_Day) + " - 1015", Toast.LENGTH_LONG).show();
                    clearTrialPrefs(ctx);
                    return -1;
                }
                return trialEnd - currentTimeMillis;
            } catch (NoSuchPaddingException | BadPaddingException | InvalidAlgorithmParameterException | NoSuchProviderException | UnsupportedEncodingException | IllegalBlockSizeException | NoSuchAlgorithmException | InvalidKeyException e) {
                Log.w(TAG, e);
                Toast.makeText(AppUtils.getAppUtilsApplication().getApplication(), AppUtils.getAppUtilsApplication().getApplication().getString(com.sollano.adsforcast.R.string.ThemeOverlay_MaterialComponents_MaterialAlertDialog_Picker_Date_Header_Text_Day) + " - 1016", Toast.LENGTH_LONG).show();
                clearTrialPrefs(ctx);
            }
        }
        return -1;
    }

    public static void setRequestHeaders(Map<String, String> requestHeaders) {
        // The existing map is emptied and refilled rather than replaced, so every holder of the
        // getRequestHeaders reference sees the new contents. Passing null simply leaves the map
        // empty.
        WebVideoCasterApplication.requestHeaders.clear();
        if (requestHeaders != null) {
            WebVideoCasterApplication.requestHeaders.putAll(requestHeaders);
        }
    }

    private void checkFirstRun() {
        // The stored flag defaults to true and is set to false the first time it is read. Later
        // processes therefore read false, while the field keeps this process's value for the rest
        // of its life.
        final SharedPreferences prefs = PrefsHelper.getPrefs(this);
        firstRun = prefs.getBoolean("webvideo.firstrun", true);
        AppUtils.logEvent("f_appOpen", null, null);
        if (firstRun) {
            PrefsHelper.putBoolean(this, "webvideo.firstrun", false);
        } else {
            AppUtils.logEvent("f_firstOpen", null, null);
        }
    }

    @WorkerThread
    protected static Bundle buildPlaybackMetrics(MediaPlayer player, MediaInfo info) {
        Bundle metricBundle = new Bundle();
        if (info != null) {
            String url = info.getUrl();
            VideoAddressHelper.resolveUrl(url);
            String playerType;
            if (info instanceof ExtraInfoMediaInfo) {
                ExtraInfoMediaInfo extra = (ExtraInfoMediaInfo) info;
                final WebVideo webVideo = extra.getWebVideo();
                playerType = webVideo != null ? webVideo.getCreatedAt() : "null";
                metricBundle.putString("info", "extra");
                extra.getAlbum();
            } else {
                metricBundle.putString("info", "plain");
                playerType = "null";
            }
            String proxy = "n/a";
            // Only URLs on the local media server are classified by servlet. Other URLs report
            // "korz" when CORS is on for the media, otherwise "n/a".
            if (url.startsWith(MediaProxy.getServerUrl())) {
                proxy = getServletForUrl(url);
            } else if (info.isCorsOn()) {
                proxy = "korz";
            }
            metricBundle.putString("source", playerType);
            metricBundle.putString("proxy", proxy);
        } else {
            metricBundle.putString("info", "null");
        }
        String detectedManufacturer = null;
        final ConnectableDevice connectedDevice = CastController.getInstance(null).getConnectedDevice();
        if (connectedDevice != null) {
            // Manufacturer detection uses only the DLNA service's description. Devices without a
            // DLNA service add no manufacturer key at all.
            final DeviceService dlnaService = connectedDevice.getServiceByName("DLNA");
            if (dlnaService != null) {
                final ServiceDescription serviceDescription = dlnaService.getServiceDescription();
                if (serviceDescription != null) {
                    // Order matters: the first token found in any description field wins. The
                    // two-letter "lg" token is checked last, so it only matches when no longer
                    // name has matched before it.
                    String[] manufacturers = new String[]{"samsung", "panasonic", "vestel", "tcl", "philips", "admiral", "audiovox", "condor", "coby", "daewoo", "emerson", "goldstar", "hisense", "hitachi", "jvc", "magnavox", "philco", "pioneer", "polaroid", "proscan", "rca", "sansui", "seiki", "sharp", "sony", "sylvania", "telefunken", "toshiba", "westinghouse", "xbox 360", "xbox one", "rockchip", "ipi", "sunplus", "waxrain", "wdtv", "lg",};
                    // The loop stops as soon as a match is found, because the condition checks
                    // detectedManufacturer before each step.
                    for (int i = 0; TextUtils.isEmpty(detectedManufacturer) && i < manufacturers.length; i++) {
                        detectedManufacturer = findManufacturerMatch(manufacturers[i], serviceDescription);
                    }
                    if (TextUtils.isEmpty(detectedManufacturer)) {
                        // When nothing matches, the raw manufacturer, model description and model
                        // name are joined with colons, so unknown devices can still be grouped in
                        // analytics.
                        metricBundle.putString("manufacturer_not_found", serviceDescription.getManufacturer() + ":" + serviceDescription.getModelDescription() + ":" + serviceDescription.getModelName());
                    } else {
                        metricBundle.putString("manufacturer_found", detectedManufacturer);
                    }
                }
            }
        }
        try {
            if (player != null) {
                metricBundle.putString("player", player.getClass().getSimpleName());
            } else {
                metricBundle.putString("player", "null");
            }
        } catch (Throwable t) {
            if (debugBuild) {
                Log.w(TAG, "error setting metric for " + player, t);
            }
            AppUtils.logException(t);
        }
        return metricBundle;
    }

    private void loadFirstOpenTimeAsync() {
        // Moves the preference read and, on the first run, the write of the first-open time off
        // the main thread during startup.
        mainExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ensureFirstOpenTime();
            }
        });
    }

    public static void setTrialExpiry() {
        // The expiry is now + 7,200,000 ms, stored encrypted. If encryption fails, error code 1014
        // is shown and nothing is stored, so no trial starts.
        final long trialExpiry = System.currentTimeMillis() + TRIAL_LENGTH_MILLIS;
        try {
            String trialString = Long.toString(trialExpiry);
            String encryptedString = AppDatabase.encryptString(trialString);
            PrefsHelper.putString(AppUtils.getAppUtilsApplication().getApplication(), "", encryptedString);
        } catch (NoSuchPaddingException | BadPaddingException | InvalidAlgorithmParameterException | NoSuchProviderException | UnsupportedEncodingException | IllegalBlockSizeException | NoSuchAlgorithmException | InvalidKeyException e) {
            Log.w(TAG, e);
            Toast.makeText(AppUtils.getAppUtilsApplication().getApplication(), AppUtils.getAppUtilsApplication().getApplication().getString(com.sollano.adsforcast.R.string.ThemeOverlay_MaterialComponents_MaterialAlertDialog_Picker_Date_Header_Text_Day) + " - 1014", Toast.LENGTH_LONG).show();
        }
    }

    private static boolean hasActiveTrial(final Context ctx) {
        // A result of zero still counts as active. The -1 returned for a missing or unreadable
        // expiry counts as inactive.
        return getTrialRemainingMillis(ctx) >= 0;
    }

    public static boolean showTrialDialog(final Context ctx) {
        // The dialog needs three things: no active trial, a stored expiry (which means a trial ran
        // and ended), and a BaseCastActivity context. The return value is whether the trial is
        // still active, not whether the dialog was shown.
        final boolean trialActive = hasActiveTrial(ctx);
        if (!trialActive && PrefsHelper.contains2(ctx, "") && ctx instanceof BaseCastActivity) {
            final BaseCastActivity activity = (BaseCastActivity) ctx;
            final com.afollestad.materialdialogs.MaterialDialog.Builder promptBuilder = new com.afollestad.materialdialogs.MaterialDialog.Builder(ctx).title(R.string.trial_over_dialog_title).content(R.string.trial_over_dialog_message).positiveText(com.connectsdk.R.string.get_premium_dialog_button).negativeText(com.sollano.adsforcast.R.string.ShapeAppearanceOverlay_BottomRightCut).neutralText(R.string.future_free_dialog_button).onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull final com.afollestad.materialdialogs.MaterialDialog materialDialog, @NonNull final com.afollestad.materialdialogs.DialogAction dialogAction) {
                    materialDialog.dismiss();
                    AppUtils.logEvent("trial_done", "button", "get_premium");
                    PremiumDialogs.showWhatIsPremiumDialog(activity, (WebVideoCasterApplication) activity.getApplication(), "trialend", new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {

                        }
                    }, null);
                }
            }).onNegative(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull final com.afollestad.materialdialogs.MaterialDialog materialDialog, @NonNull final com.afollestad.materialdialogs.DialogAction dialogAction) {
                    AppUtils.logEvent("trial_done", "button", "go_free");
                    materialDialog.dismiss();
                }
            }).onNeutral(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull final com.afollestad.materialdialogs.MaterialDialog materialDialog, @NonNull final com.afollestad.materialdialogs.DialogAction dialogAction) {
                    materialDialog.dismiss();
                    AppUtils.logEvent("trial_done", "button", "trial_again");
                    activity.startTrial();
                }
            });

            // The stored expiry is cleared just before the dialog shows, so each ended trial
            // produces the dialog only once. If the activity is not alive, the expiry is kept and
            // a later call can show the dialog.
            if (UiUtils.isActivityAlive(activity)) {
                clearTrialPrefs(activity);
                promptBuilder.show();
                AppUtils.logEvent("trial_done", "shown", null);
            }
        }
        return trialActive;
    }

    private void runOnMainThreadWithBrowser(final AnalyticsAndAdsInitializedListener callback, final Context context) {
        // setupInterstitialTimer is always posted to the main handler, so it runs on the main
        // thread even when showPicker is called from another thread.
        UiUtils.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                setupInterstitialTimer(context, callback);
            }
        });
    }

    public static void openFaq(final Activity activity, final StreamIssue issue) {
        // The event is logged with the calling screen's name. The FAQQuestionType extra is added
        // only when an issue is given, so a null issue opens the general FAQ.
        AppUtils.logEvent("faq", activity.getClass().getSimpleName(), issue == null ? null : issue.toString());
        Intent intent = new Intent(activity, FAQActivity.class);
        if (issue != null) {
            intent.putExtra("FAQQuestionType", issue);
        }
        startActivitySafely(activity, intent);
    }

    public void showPremiumFromActivity(String page, String reason, Activity activity) {
        // Uses the current offer's price, with the discount price taking precedence, and passes no
        // confirm listener.
        startPurchase(activity, getCurrentPremiumPrice(), null, page, reason);
    }

    public static void showPremiumDialog(final String page, final String reason, final Activity activity) {
        ((WebVideoCasterApplication) activity.getApplication()).showPremiumFromActivity(page, reason, activity);
    }

    protected static void initSdks(final Context context, final String sdk, final AnalyticsAndAdsInitializedListener callback, Boolean atGdpr) {
        // This value comes from AppSettings.isShowNavDrawer. When it is true, Crashlytics
        // collection is switched off and analytics collection is disabled below.
        final boolean reportingEnabled = AppSettings.isShowNavDrawer();
        // isPremiumOrTrial returns the auto-connect setting if the user has set it, otherwise the
        // GDPR-country flag. The result is used as the personalizedAds value and, inverted, as the
        // restricted flag for the ad SDKs.
        boolean freeCrash = isPremiumOrTrial();
        AppLovinSdk.SdkInitializationListener listener = new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration appLovinSdkConfiguration) {
                GdprManager.initWithConfiguration(context, appLovinSdkConfiguration);
                GdprManager.notifyMopubInitialized();
            }
        };
        final boolean restricted = !isPremiumOrTrial();
        GdprManager.initAdSdks(context, sdk, listener, restricted);
        // The crash keys, analytics setup, consent write and cast UI call all run only when
        // GdprManager reports that ads are not initialized yet. The callback at the end is
        // notified either way.
        if (!GdprManager.adsInitialized) {
            logTiming("MoPub");
            if (!reportingEnabled) {
                setCrashUserId(context, AppUtils.getAppUtilsApplication().getNetworkType(false));
                final Locale locale = Locale.getDefault();
                try {
                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    if (locale != null) {
                        crashlytics.setCustomKey("Locale", locale.getDisplayLanguage());
                    }
                    final String gdprString;
                    // A null atGdpr means GDPR applicability is unknown. It is recorded as the
                    // string "null", so unknown stays distinct from false in crash keys and
                    // events.
                    if (atGdpr == null) {
                        gdprString = "null";
                    } else {
                        gdprString = atGdpr ? "true" : "false";
                    }
                    crashlytics.setCustomKey("gdprApplies", gdprString);
                    crashlytics.setCustomKey("disableReporting", reportingEnabled);
                    crashlytics.setCustomKey("personalizedAds", freeCrash);
                    final AdsController controller = AdsController.INSTANCE;
                    crashlytics.setCustomKey("android_mediation_test", controller.getMediationTest());
                    crashlytics.setCustomKey("video_list_banner", controller.getVideoListBanner());
                } catch (IllegalStateException e) {
                    Log.w(TAG, e);
                }
                Bundle params = new Bundle();
                params.putString("gdprApplies", atGdpr != null ? String.valueOf(atGdpr) : "null");
                params.putString("disableReporting", String.valueOf(reportingEnabled));
                params.putBoolean("personalizedAds", freeCrash);
                AppUtils.getAppUtilsApplication().trackEvent("GDPR_flags", params);
                // The extra GDPR_EU event is sent only when GDPR is known to apply; false and null
                // both skip it.
                if (atGdpr != null && atGdpr) {
                    Bundle eu_params = new Bundle();
                    eu_params.putString("disableReporting", String.valueOf(reportingEnabled));
                    eu_params.putBoolean("personalizedAds", freeCrash);
                    AppUtils.getAppUtilsApplication().trackEvent("GDPR_EU", eu_params);
                }
            } else {
                try {
                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    if (crashlytics != null) {
                        crashlytics.setCrashlyticsCollectionEnabled(false);
                    }
                } catch (IllegalStateException e) {
                    Log.w(TAG, e);
                }
            }
            logTiming("Fabric");
            try {
                // Inside this branch getFirebaseAnalytics returns a non-null instance, because it
                // checks the same isAnalyticsEnabled condition.
                if (CastConfig.INSTANCE.isAnalyticsEnabled(context)) {
                    FirebaseApp.initializeApp(context);
                    firebaseAnalytics = getFirebaseAnalytics(context);
                    firebaseAnalytics.setAnalyticsCollectionEnabled(!reportingEnabled);
                    logTiming("Firebase");
                    logTiming("Firebase app");
                    RemoteConfig remoteConfig = AppUtils.getRemoteConfig();
                    if (remoteConfig != null) {
                        remoteConfig.fetch();
                    }
                    logTiming("Firebase remote");
                }
            } catch (Throwable t) {
                Log.w(TAG, "Error init firebase", t);
                AppUtils.logException(t);
            }

            logTiming("Firebase end");
            GdprManager.writeIabConsent(context, freeCrash, atGdpr);
            logTiming("Setconsent");
            Log.w(TAG, context.getString(com.connectsdk.R.string.app_name) + ":sve:" + String.valueOf(verified));
            AppUtils.logEvent("app_name", context.getString(com.connectsdk.R.string.app_name), String.valueOf(verified));

            // AppUtils' registered application is cast to this class. The cast controller receives
            // the personalization and reporting flags so it can adjust its UI.
            final WebCastController helper = ((WebVideoCasterApplication) AppUtils.getAppUtilsApplication()).getWebCastController();
            if (helper != null) {
                helper.showCastUi(context, freeCrash, reportingEnabled);
            }
        }
        GdprManager.notifyAdsInitialized(callback);
    }

    protected static void postToastMessage(final String msg, final Context context) {
        // Toasts are created on the main thread here, so this method can be called from any
        // thread.
        UiUtils.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                showSetupErrorToast(context, msg);
            }
        });
    }

    /**
     * Remaining part of the first 48 hours of the current 13-day period since the given time.
     */
    protected static long getRemainingTrialMillis(final long millis) {
        // Example: a start time one day ago leaves 172,800,000 - 86,400,000 = 86,400,000 ms. A
        // start time three days ago gives -86,400,000, so no time is left. At 13 days and 1 hour
        // the modulo leaves 3,600,000 ms and 169,200,000 ms remain, because the window starts
        // again.
        return 172800000L - (System.currentTimeMillis() - millis) % 1123200000L;
    }

    public boolean isDebugBuild() {
        return debugBuild;
    }

    private boolean checkMissingSplits() {
        // Runs only in Google builds. A true result means Play Core has disabled the app because
        // required split APKs are missing, and performOnCreate then stops startup. Any error is
        // logged and reported 2 s later through the main handler.
        try {
            if (CastConfig.INSTANCE.isGoogleBuild()) {
                if (MissingSplitsManagerFactory.create(this).disableAppIfMissingRequiredSplits()) {
                    WebVideoCasterApplication.setCrashUserId(this, getNetworkType(false));
                    Log.w(TAG, "Failed splits check");
                    trackAnalyticsEvent("missing_splits_disable", "true", null);
                    return true;
                }
                trackAnalyticsEvent("missing_splits_disable", "false", null);
            }
        } catch (Throwable e) {
            Log.w(TAG, e);
            UiUtils.getMainHandler().postDelayed(() -> logThrowable(e), 2000L);
        }
        return false;
    }

    private static String findManufacturerMatch(String manufacturerString, ServiceDescription serviceDescription) {
        // A token matches if it appears, ignoring case, in the manufacturer, model description,
        // model name or model number, checked in that order. Null fields never match.
        if (containsIgnoreCase(manufacturerString, serviceDescription.getManufacturer())) {
            return manufacturerString;
        }
        if (containsIgnoreCase(manufacturerString, serviceDescription.getModelDescription())) {
            return manufacturerString;
        }
        if (containsIgnoreCase(manufacturerString, serviceDescription.getModelName())) {
            return manufacturerString;
        }
        if (containsIgnoreCase(manufacturerString, serviceDescription.getModelNumber())) {
            return manufacturerString;
        }
        return null;
    }

    public static boolean isBrowserAvailable(Context context) {
        // Always true. As a result canUseBrowser is true, isPremiumSession is false, and isLocked
        // reduces to having no active trial.
        return true;
    }

    private void checkForUpdates() {
        // The check is posted to the main handler so it runs after the current startup pass. It is
        // skipped entirely when updates are disabled.
        if (DebugFlags.updateEnabled) {
            UiUtils.getMainHandler().post(() -> checkAppUpdate());
        }
    }

    public static boolean isPremiumAllowed(Context context, boolean sdk) {
        DebugFlags.isDebugEnabled();
        // Starts from premiumActive. With sdk set, premium is refused when verification failed, or
        // when more than 120 s have passed without the check finishing. A refusal sets the
        // "prem_nv" crash key, and the answer then becomes whether a trial is active, which may
        // also show the trial-over dialog.
        boolean allowed = premiumActive;
        Log.w(TAG, "line 2 " + allowed);
        DebugFlags.isDebugEnabled();
        Log.w(TAG, "line 3 " + allowed + ":" + verified + ":" + verificationChecked + ":" + isFreshSession());
        // isFreshSession combined with !verificationChecked is true only when more than 120,000 ms
        // have passed since class load and the check has not finished. Example: three minutes in,
        // with the check still running, premium is refused.
        if (sdk && allowed && (!verified || isFreshSession() && !verificationChecked)) {
            try {
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                if (crashlytics != null) {
                    crashlytics.setCustomKey("prem_nv", true);
                }
            } catch (IllegalStateException e) {
                Log.w(TAG, e);
            }
            allowed = false;
        }
        if (!allowed) {
            allowed = showTrialDialog(context);
            Log.w(TAG, "tp: " + allowed);
        }
        Log.w(TAG, "line 5 " + allowed);
        return allowed;
    }

    private void clearRepeatFlags() {
        // Called on every playback failure. Disarming repeat and resetting firstPlayDone means a
        // failed load can never trigger a replay of its own.
        Log.w(TAG, "Repeat: clearing flags on failure");
        repeatEnabled = false;
        firstPlayDone = false;
    }

    protected static boolean loadUhpFlag(Context context) {
        // Reads the premium flag that setPremiumState stored, defaulting to false. It updates
        // uhpFlag, not premiumActive.
        final SharedPreferences prefs = PrefsHelper.getPrefs(context);
        uhpFlag = prefs.getBoolean("webvideo.uhp", false);
        return uhpFlag;
    }

    private static boolean containsIgnoreCase(String source, String query) {
        // The arguments are reversed compared with the name: it tests whether query contains
        // source. A null query gives false. Both strings are lower-cased with the default locale.
        return query != null && query.toLowerCase().contains(source.toLowerCase());
    }

    public static boolean isLocalServerUrl(@NonNull final String url) {
        // True for URLs that begin with either the server URL or the local URL of the media proxy.
        // The URL must not be null.
        return url.startsWith(MediaProxy.getServerUrl()) || url.startsWith(MediaProxy.getLocalUrl());
    }

    public static void markVideoFailed() {
        // Records a finished check that failed. isPremiumAllowed with sdk set then refuses premium
        // for the rest of the process, unless the check runs again.
        Log.w(TAG, "fv");
        verificationChecked = true;
        verified = false;
    }

    static String getCorsPrefix() {
        return CorsProxyServlet.getProxyPrefix();
    }

    public static boolean isFreshSession() {
        // True once the check has finished or 120,000 ms (two minutes) have passed since
        // startTime, which is set when the class loads.
        return verificationChecked || System.currentTimeMillis() > startTime + 120000L;
    }

    public static MediaInfo withZeroedUrl(MediaInfo playerInfo) {
        // Rewrites the URL of the given object in place to the CORS proxy form and returns the
        // same object, not a copy.
        String url = playerInfo.getUrl();
        url = CorsProxyServlet.toProxyUrl(url);
        playerInfo.setUrl(url);
        return playerInfo;
    }

    private static void logThrowable(Throwable e) {
        AppUtils.logException(e);
    }

    private static String randomId() {
        // Produces a 16-character alphanumeric id, which getNetworkType stores as the persistent
        // uid.
        return StringUtils.randomAlphanumeric(16);
    }

    private void checkAppUpdate() {
        final CastConfig config = CastConfig.INSTANCE;
        if (config.isGoogleBuild()) {
            // The Play update query completes asynchronously, so availableUpdate and majorUpdate
            // are filled some time after startup. getResult throws a RuntimeException for a failed
            // task; it is caught below.
            AppUpdateManagerFactory.create(this).getAppUpdateInfo().addOnCompleteListener(new OnCompleteListener<AppUpdateInfo>() {
                @Override
                public void onComplete(Task<AppUpdateInfo> task) {
                    try {
                        AppUpdateInfo result = task.getResult();
                        // 2: update available, 3: developer triggered update in progress
                        if (result.updateAvailability() == 2 || result.updateAvailability() == 3) {
                            try {
                                int versionCode = DebugFlags.getPackageInfo(WebVideoCasterApplication.this).versionCode;
                                // Example: installed code 1000 and offered 1600 is more than 500
                                // ahead, so both updates are set unless a major update was
                                // dismissed in the last 2,592,000,000 ms (30 days). Offered 1060
                                // only sets availableUpdate. Offered 1040 sets neither.
                                if (versionCode + 500 < result.availableVersionCode()) {
                                    if (PrefsHelper.getPrefs(WebVideoCasterApplication.this).getLong("pref_last_chck_major_update", 0L) + 2592000000L < System.currentTimeMillis()) {
                                        WebVideoCasterApplication.this.majorUpdate = result;
                                    }
                                    WebVideoCasterApplication.this.availableUpdate = result;
                                }
                                // Only the local copy is raised, so the second check asks whether
                                // the offered build is more than 50 codes ahead.
                                versionCode += 50;
                                if (versionCode < result.availableVersionCode()) {
                                    WebVideoCasterApplication.this.availableUpdate = result;
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                AppUtils.logException(e);
                                Log.w(TAG, e);
                            }
                        }
                    } catch (RuntimeException e) {
                        AppUtils.logException(e);
                        Log.w(TAG, e);
                    }
                }
            });
        } else if (config.isAmazonBuild() && getWebCastController() != null) {
            // Builds that are not from Google Play let the cast controller run its own start step
            // instead of the Play query.
            getWebCastController().onStart();
        }
    }

    private void setupInterstitialTimer(final Context context, final AnalyticsAndAdsInitializedListener callback) {
        // The ads key and the inverted personalization flag are passed with a value of 0. The
        // callback is handed through so GdprManager can report completion.
        GdprManager.initialize(context, getAdsAppKey(), callback, 0, !isPremiumOrTrial());
    }

    private static void rethrowSilently(final Throwable t) {
        // Rethrows any Throwable, including a checked one, without declaring it, by going through
        // rethrow. performOnCreate posts it to the main thread so that a settings failure crashes
        // the process after a short delay.
        try {
            throw t;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public static void performOnCreate(WebVideoCasterApplication app) {
        // Application.onCreate must run first, before any of the startup steps below.
        app.callSuperOnCreate();
        final long startTime = System.currentTimeMillis();
        Log.w(TAG, "Starting " + AppUtils.getPackageName(app) + ":" + DebugFlags.getVersionName(app) + ":" + app.getString(com.connectsdk.R.string.app_name));
        AppOpsMonitor.registerAppOpsCallback(app);
        // Compares the exact runtime class, so a subclass of this application sets debugClient to
        // false.
        debugClient = app.getApplication().getClass() == WebVideoCasterApplication.class;
        Log.w(TAG, "cc " + debugClient);
        try {
            logTiming("onCreate");
            LeakCanaryHelper.install(app);
            logTiming("init leak canary");
            AppUtils.initDependencies();
            logTiming("init app utils");
            // Only schedules the read. firstOpenTime may still be -1 while the remaining startup
            // steps run.
            app.loadFirstOpenTimeAsync();
            logTiming("Prefs");
            logTiming("Init ANR watcher");
            // A settings load failure shows a toast, records the exception, and rethrows it 2 s
            // later on the main thread. The process therefore crashes after startup has moved on.
            try {
                AppSettings.loadSettings(app);
            } catch (Throwable t) {
                Log.w(TAG, "Error converting config ", t);
                Toast.makeText(app, R.string.error_loading_settings, Toast.LENGTH_LONG).show();
                app.recordException(t);
                UiUtils.getMainHandler().postDelayed(() -> rethrowSilently(t), 2000L);
            }
            AppStartup.INSTANCE.init();
            logTiming("Config");
            logTiming("splits");
            app.startSplitsCheck();
            logTiming("Start log capture");

            // StrictMode VM checks run only in debug builds. The listener, which runs on
            // mainExecutor, is attached only on API 28 and above, where penaltyListener exists.
            if (debugBuild) {
                final StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    builder.penaltyListener(mainExecutor, new VmViolationListener(app));
                }
                builder.detectLeakedRegistrationObjects().detectLeakedSqlLiteObjects().detectActivityLeaks();
                StrictMode.setVmPolicy(builder.build());
            }

            logTiming("Debug");
            // If the app was disabled because of missing splits, the return skips everything after
            // this point, including the database, the media servers and the signature check.
            if (app.checkMissingSplits()) {
                return;
            }
            logTiming("uid");

            // On API 28 and above, each process that uses WebView needs its own data directory,
            // and the suffix must be set before the first WebView is created. Only the main
            // process sets it; any other process has its name logged 5 s later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                final String processName = Application.getProcessName();
                if (processName.equals(DebugFlags.getPackageName(app))) {
                    WebView.setDataDirectorySuffix("main_proc");
                } else {
                    Log.w(TAG, "Must be a different process.");
                    UiUtils.getMainHandler().postDelayed(() -> app.logProcessName(processName), 5000L);
                }
                logTiming("");
            }

            StethoSetup.init(app);
            logTiming("Stetho");
            logTiming("Proxy");
            AdBlockList.getBlockList();
            logTiming("Adblock");
            app.setBrowserEnabledFor(app, 0);
            logTiming("IAB");
            // The database is built only when none exists yet, so calling performOnCreate again in
            // the same process keeps the existing instance.
            if (appDb == null) {
                final RoomDatabase.Builder<AppDB> appDatabaseBuilder = Room.databaseBuilder(app, AppDB.class, "webvideoroom");
                final Migration[] migrations = new Migration[4];
                final AppDB.Companion companion = AppDB.Companion;
                migrations[0] = companion.getMigration1To2();
                migrations[1] = companion.getMigration2To3();
                migrations[2] = companion.getMigration3To4();
                migrations[3] = companion.getMigration4To5();
                appDb = appDatabaseBuilder.addMigrations(migrations).build();
                appDao = appDb.getDao();
            }

            AppDatabase.open(app.getApplicationContext());
            logTiming("DB");
            // Must run after the database is open, because the playback listener it registers
            // saves history and positions.
            app.startMediaHelper();
            logTiming("MediaHelper");
            app.startMediaServers();
            logTiming("MediaServer");
            logTiming("IPAddress");
            app.initDownloadManager();
            logTiming("DownloadManagerStart");
            app.setBrowserComponentEnabled();
            logTiming("register as browser");
            Log.i(TAG, "vcatr");
            // The signature check runs on mainExecutor and sets verificationChecked when it
            // finishes. Until then, isPremiumAllowed counts on the 120 s grace period.
            mainExecutor.execute(app.new CrashReportTask());
            Log.i(TAG, "vcr");
            logTiming("befsplash");
            app.checkForUpdates();
            logTiming("final");
        } catch (Throwable t) {
            app.log("Error creating application " + t);
            Log.w(TAG, "Error creating app", t);
            app.recordException(t);
            throw t;
        }
        // The timing event covers the whole of performOnCreate and is sent only when reporting is
        // not disabled.
        if (!AppSettings.isShowNavDrawer()) {
            Bundle data = new Bundle();
            final long createTime = System.currentTimeMillis() - startTime;
            if (debugBuild) {
                Log.i(TAG, "Entire oncreate took " + createTime);
            }
            data.putLong("Took", createTime);
            app.trackEvent("app_on_create", data);
        }
    }

    private void logProcessName(final String processName) {
        AppUtils.logEvent("wvproc", processName, DebugFlags.getPackageName(WebVideoCasterApplication.this));
    }

    private void sendPurchaseEventOnMain(final int responseCode, final String message) {
        // Delegates directly. The caller has already moved to the UI thread and replaced an empty
        // message.
        sendPurchaseEvent(responseCode, message);
    }

    public static Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    private void ensureFirstOpenTime() {
        // The first process stores the current time under "pref_oit". Every later process loads
        // that stored value, so the offer window counts from the first open.
        final SharedPreferences prefs = PrefsHelper.getPrefs(this);
        firstOpenTime = prefs.getLong("pref_oit", -1L);
        if (firstOpenTime < 0) {
            firstOpenTime = System.currentTimeMillis();
            PrefsHelper.putLong(this, "pref_oit", firstOpenTime);
        }
    }

    public static AppDao getDao() {
        return appDao;
    }

    private static void showSetupErrorToast(Context context, String message) {
        // The support address is formatted into the resource string, and the setup error message
        // is appended after " : ".
        Toast.makeText(context, context.getString(com.connectsdk.R.string.iab_setup_error_message_start, "app@support.example") + " : " + message, Toast.LENGTH_LONG).show();
    }

    protected static Price defaultPremiumOffer() {
        // The default regular price. getPriceMicros reports -1 instead of a real micros amount, so
        // callers must not use it in calculations.
        return new Price("premium.regular.price", "$4.99", null) {
            @Override
            public long getPriceMicros() {
                return -1L;
            }
        };
    }

    /**
     * Resolves local files and content uris to stream urls, applies the proxy where needed and starts playback.
     */
    final void playFromPosition(final MediaInfo mediaInfo, final long startPosition, final long endPosition, final int currentAddress, final boolean isWeb, final String videoUrl, final String isPageUrl) {
        MediaInfo playerInfo = mediaInfo;
        final String url = videoUrl;
        // The rewrites here change mediaInfo's URL, but the later checks keep using the original
        // url value, so proxy choices are based on what the caller passed in.
        if (url.startsWith("/") && new File(url).exists()) {
            mediaInfo.setUrl(FileStreamServlet.buildStreamUrl(url, null));
        }
        // Content URIs are served through the local file stream servlet. The document's display
        // name goes along when it can be resolved, otherwise null is passed.
        if (url.startsWith("content://")) {
            DocumentFile file = DocumentFile.fromSingleUri(WebVideoCasterApplication.this, Uri.parse(url));
            String fileName = null;
            if (file != null) {
                fileName = FileUtils.getDocumentFileName(file);
            }
            mediaInfo.setUrl(FileStreamServlet.buildStreamUrl(url, fileName));
        }
        final boolean isVersionCast = url.contains("");
        final boolean useProxy = isWeb && (!VideoAddressHelper.isLocalFileServerUrl(url) || isVersionCast) && (isPageUrl == null || !url.startsWith(isPageUrl) || isVersionCast);
        if (useProxy) {
            playerInfo = applyProxyToInfo(mediaInfo);
        }
        // Images from a host other than the page are proxied, even when the step above has already
        // wrapped them. Content URIs are the exception.
        if (isPageUrl != null && !url.startsWith(isPageUrl)) {
            if (playerInfo.getType() == MediaInfo.MediaType.IMAGE && !url.startsWith("content://")) {
                playerInfo = applyProxyToInfo(playerInfo);
            }
        }
        Log.w(TAG, "Repeat: setting videoPlayedOnce flag to false on video start");
        // Resetting firstPlayDone lets the first Playing status of this new video arm repeat
        // again.
        firstPlayDone = false;
        Log.i(TAG, "Going to play video with start position " + startPosition + " and count " + currentAddress);
        // currentAddress is passed on as the retry stage, so a failure can report back where
        // handlePlayFailure should continue.
        getMediaHelper().playVideoStoppingFirst(playerInfo, startPosition, endPosition, currentAddress);
        if (getMediaHelper().isCastDevice() && MediaTypeUtils.isHlsMime(playerInfo.getMimeType())) {
            AppUtils.logEvent("chromecast_hls_video_attempt", String.valueOf(AppSettings.isUseHlsJs()), null);
        }
    }

    public static PremiumOffer defaultOffer() {
        // Has no discount price. Its window runs from firstOpenTime, which may still be -1 early
        // in startup.
        final PremiumOffer premiumOffer = new PremiumOffer(null, defaultPremiumOffer(), firstOpenTime);
        return premiumOffer;
    }

    private void playVideoAsync(final MediaInfo mediaInfo, long startPosition, final long endTm, final boolean isWeb, final int currentAddress, final boolean isPageUrl) {
        // The video is loaded on mainExecutor. handlePlayFailure passes its CORS flag in the isWeb
        // position and the next stage in currentAddress.
        mainExecutor.execute(new VideoLoadTask(this, currentAddress, mediaInfo, isWeb, startPosition, endTm, isPageUrl));
    }

    private static boolean isPremiumOrTrial() {
        // Uses the auto-connect setting once the user has set it. Otherwise it uses the
        // GDPR-country answer, where an unknown country (null) counts as false.
        final Application application = AppUtils.getAppUtilsApplication().getApplication();
        if (AppSettings.hasAutoConnectSet(application)) {
            return AppSettings.isAutoConnect();
        }

        final Boolean gdpr = GdprManager.isGdprCountry(application);
        return gdpr != null ? gdpr : false;
    }

    @Override
    public boolean useHlsJsForChromecast() {
        // On the first call, when nothing is stored yet, the default is true. A non-empty
        // "use_hlsjs_chromecast" remote value overrides it, and Boolean.parseBoolean turns
        // anything other than "true" (ignoring case) into false. The choice is then stored and the
        // A/B marker is set.
        if (!AppSettings.hasHlsJsChromecastSet(this)) {
            boolean useHlsJs = true;
            RemoteConfig remoteConfig = AppUtils.getRemoteConfig();
            if (remoteConfig != null) {
                String value = remoteConfig.getString("use_hlsjs_chromecast");
                if (!TextUtils.isEmpty(value)) {
                    useHlsJs = Boolean.parseBoolean(value);
                    AppUtils.logEvent("has_use_hlsjs_chromecast_value", value, null);
                }
            }
            AppSettings.setUseHlsJs(this, useHlsJs);
            PrefsHelper.putBoolean(this, "pref.manual.chromecast.hlsjs.abtest", true);
        }
        return AppSettings.isUseHlsJs();
    }

    @Override
    public boolean handleActivityResult(final Activity a, final int requestCode, final int resultCode, final Intent data) {
        // Returns false when no cast controller exists. Otherwise the controller decides whether
        // it has consumed the result.
        return getWebCastController() != null && getWebCastController().onActivityResultHandled(a, requestCode, resultCode, data);
    }

    @Override
    public WebCastController getWebCastController() {
        // Created on the first call and reused afterwards. CastServerFactory decides which
        // controller this build gets.
        if (browserHelper == null) {
            browserHelper = CastServerFactory.createServer(this);
        }
        return browserHelper;
    }

    /**
     * Offer snapshot: optional discount price, regular price and the first-open time. The
     * remaining time comes from the repeating 13-day window, not from the two-hour trial.
     */
    public static class PremiumOffer {
        private long firstOpenMillis = -1L;
        private Price discountPrice = null;
        private Price regularPrice = null;

        public PremiumOffer(Price discountPrice, Price regularPrice, long firstOpenMillis) {
            this.discountPrice = discountPrice;
            this.regularPrice = regularPrice;
            this.firstOpenMillis = firstOpenMillis;
        }

        public Price getRegularPrice() {
            return regularPrice;
        }

        public Price getDiscountPrice() {
            return discountPrice;
        }

        public long getRemainingMillis() {
            return WebVideoCasterApplication.getRemainingTrialMillis(firstOpenMillis);
        }
    }

    @Override
    public String getDisplayName() {
        // Decoded once, with TV devices and other devices choosing different encoded strings, and
        // cached in cachedPackageId. A decoding failure leaves null and is retried on the next
        // call.
        if (cachedPackageId == null) {
            try {
                cachedPackageId = StringUtils.decodeBase64(UiUtils.isTvDevice(getApplicationContext()) ? "" : "").trim();
            } catch (final UnsupportedEncodingException e) {
                Log.e(TAG, "Unable to decode value ", e);
            }
        }
        return cachedPackageId;
    }

    public void playWebVideo(final WebVideo webVideo) {
        // Only the first alternative source (index 0) supplies the URL and title. Playback starts
        // at 0 with no end position (-1), and a failed lookup is only logged.
        MediaPlaybackHelper.loadExtraInfoMediaInfo(this, webVideo, webVideo.getOther(0).getSourceUrl(), webVideo.getReferrer(), webVideo.getOther(0).getTitle()).subscribe(new SingleObserver<ExtraInfoMediaInfo>() {
            @Override
            public void onSuccess(final ExtraInfoMediaInfo extraInfoMediaInfo) {
                playInfo(extraInfoMediaInfo, 0L, -1L, false, AppSettings.isUseInternalBrowser());
            }

            @Override
            public void onError(final Throwable e) {
                Log.w(TAG, "Error getting mediainfo", e);
            }

            @Override
            public void onSubscribe(final Disposable d) {

            }
        });
    }

    @Override
    public void trackEvent(String eventName, Bundle params) {
        // Events are dropped while reporting is disabled. Otherwise they go to logFirebaseEvent
        // starting at attempt 0, which retries while analytics is unavailable.
        if (!AppSettings.isShowNavDrawer()) {
            logFirebaseEvent(eventName, params, 0);
        }
    }

    public AppUpdateInfo getMajorUpdate() {
        return majorUpdate;
    }

    public void startPurchase(final Activity a, final Price price, final PremiumDialogs.ConfirmListener confirmListener, final String pageName, final String reason) {
        trackAnalyticsEvent("buy_clicked", pageName, null);
        Log.i(TAG, "buy clicked");
        // A missing price is logged, but the purchase still goes to the controller, which has to
        // cope with a null price.
        if (price == null || price.getPrice() == null) {
            AppUtils.logMessage("Got null premium price");
        }
        final WebCastController mBilling = getWebCastController();
        // Without a cast controller the click is tracked but nothing else happens.
        if (mBilling != null) {
            mBilling.startCast(a, price, confirmListener, pageName, reason);
        }
    }

    @Override
    public void showPicker(Activity activity, AnalyticsAndAdsInitializedListener callback) {
        runOnMainThreadWithBrowser(callback, activity);
    }

    public void refreshIpAddress() {
        mainExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The name is set on the pool thread that runs this task and stays on that thread
                // afterwards.
                Thread.currentThread().setName("refreshIPAddress");
                NetUtils.refreshIpAddress();
            }
        });
    }

    @Override
    @NonNull
    public String getFileUrl(@NonNull String path) {
        return FileStreamServlet.buildStreamUrl(path, null);
    }

    public String getClientKey() {
        // Decoded and trimmed once, then cached. A decoding failure leaves null, and the next call
        // decodes again.
        if (clientKey == null) {
            try {
                clientKey = StringUtils.decodeBase64("").trim();
            } catch (final UnsupportedEncodingException e) {
                Log.e(TAG, "Unable to decode value ", e);
            }
        }
        return clientKey;
    }

    @Override
    public LiveData<Integer> getStatusLiveData() {
        // Room LiveData with the count of played media. appDao must already be built, or this
        // throws.
        return appDao.countPlayedMediaLiveData();
    }

    public String getAdsAppKey() {
        if (adsAppKey == null) {
            try {
                adsAppKey = StringUtils.decodeBase64("").trim();
            } catch (final UnsupportedEncodingException e) {
                Log.e(TAG, "Unable to decode value ", e);
            }
        }
        return adsAppKey;
    }

    public void dismissMajorUpdate() {
        majorUpdate = null;
        // The dismissal time is stored so that checkAppUpdate does not offer a major update again
        // for 2,592,000,000 ms (30 days).
        PrefsHelper.putLong(this, "pref_last_chck_major_update", System.currentTimeMillis());
    }

    public String getAdsSdkKey() {
        // Shares the adsAppKey cache with getAdsAppKey, so whichever getter runs first fills the
        // field and both return that value.
        if (adsAppKey == null) {
            try {
                adsAppKey = StringUtils.decodeBase64("").trim();
            } catch (final UnsupportedEncodingException e) {
                Log.e(TAG, "Unable to decode value ", e);
            }
        }
        return adsAppKey;
    }

    public void clearAvailableUpdate() {
        // Dropping the update info makes isUpdateAvailable false until the next checkAppUpdate
        // finds an update.
        availableUpdate = null;
    }

    @Override
    public void showDialog(Activity activity, String page, DialogInterface.OnDismissListener onDismissListener, boolean purchase) {
        // The purchase flag picks the purchase dialog; otherwise the explanation dialog opens.
        if (purchase) {
            PremiumDialogs.showPurchaseDialog(activity, this, page, onDismissListener, null);
        } else {
            PremiumDialogs.showWhatIsPremiumDialog(activity, this, page, onDismissListener, null);
        }
    }

    public String getAppKey() {
        // Unlike clientKey, the decoded value is not trimmed, so surrounding whitespace is kept.
        if (appKey == null) {
            try {
                appKey = StringUtils.decodeBase64("");
            } catch (final UnsupportedEncodingException e) {
                Log.e(TAG, "Unable to decode value ", e);
                AppUtils.logException(e);
            }
        }
        return appKey;
    }

    @Override
    public void showMessage(Context context, String sdk, AnalyticsAndAdsInitializedListener callback, Boolean gdprApplies) {
        // Entry point for consent flows. It runs the SDK setup with whatever GDPR answer the
        // caller has.
        initSdks(context, sdk, callback, gdprApplies);
    }

    public String decodeDeviceId() {
        // Decodes again on every call. getAppDeviceId caches the result, and a decoding failure
        // returns null.
        try {
            return StringUtils.decodeBase64("").trim();
        } catch (final UnsupportedEncodingException e) {
            Log.e(TAG, "Unable to decode value ", e);
            return null;
        }
    }

    public void sendKorzMessage() {
        // Sends the receiver its text hint and its loading and buffering messages as JSON. Cast
        // devices receive this on connect.
        final JSONObject message = new JSONObject();
        try {
            message.put("textHint", getMediaTitle());
            message.put("loadingMessage", getString(com.sollano.adsforcast.R.string.Widget_Material3_BottomNavigationView_ActiveIndicator));
            message.put("bufferingMessage", getString(com.jirbo.adcolony.R.string.Base_Widget_AppCompat_CompoundButton_Switch));
            getMediaHelper().sendChannelMessage(message.toString(), new ResponseListener<Object>() {
                @Override
                public void onError(ServiceCommandError error) {
                    Log.w(TAG, "Error sending message  " + error, error);
                    recordException(new Exception("Error sending korz message", error));
                }

                @Override
                public void onSuccess(Object object) {
                    Log.i(TAG, "Send message " + object);
                }
            });
        } catch (JSONException e) {
            Log.w(TAG, "Unable to send text hint ", e);
        }
    }

    @Override
    public void recordException(Throwable t) {
        // Starts the retry sequence at attempt 0.
        recordException(t, 0);
    }

    public String getPartnerKey() {
        // Same lazy decode as partnerId, untrimmed. A failure is logged and reported, leaves null,
        // and is retried on the next call.
        if (partnerKey == null) {
            try {
                partnerKey = StringUtils.decodeBase64("");
            } catch (final UnsupportedEncodingException e) {
                Log.e(TAG, "Unable to decode value ", e);
                AppUtils.logException(e);
            }
        }
        return partnerKey;
    }

    @Override
    public boolean isMuted() {
        return AppSettings.isRingPause();
    }

    public String getPartnerId() {
        // A null value here means the decode failed earlier. Callers must handle null.
        if (partnerId == null) {
            try {
                partnerId = StringUtils.decodeBase64("");
            } catch (final UnsupportedEncodingException e) {
                Log.e(TAG, "Unable to decode value ", e);
                AppUtils.logException(e);
            }
        }
        return partnerId;
    }

    /**
     * Logs the event, retrying every 5 seconds up to 10 times while analytics is not available.
     */
    protected void logFirebaseEvent(final String eventName, final Bundle params, final int attempt) {
        FirebaseAnalytics instance = FirebaseAnalytics.getInstance(this);
        // Example: attempts 0 through 9 each schedule the next one, and attempt 10 gives up. That
        // is ten retries spread over 50 s.
        if (instance != null) {
            instance.logEvent(eventName, params);
        } else if (attempt < 10) {
            Log.w(TAG, "Fabric was not initialized");
            UiUtils.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    logFirebaseEvent(eventName, params, attempt + 1);
                }
            }, 5000L);
        } else {
            Log.w(TAG, "Fabric not initialized, giving up");
        }
    }

    @Override
    public boolean isPremiumSession() {
        // Always false, because canUseBrowser always returns true.
        return !canUseBrowser();
    }

    public Price getCurrentPremiumPrice() {
        // The discount price wins whenever the current offer has one; otherwise the regular price
        // is used.
        PremiumOffer offer = getCurrentOffer();
        return offer.getDiscountPrice() == null ? offer.getRegularPrice() : offer.getDiscountPrice();
    }

    /**
     * Records the exception, retrying every second up to 10 times while crash reporting is not available.
     */
    protected void recordException(final Throwable t, final int attempt) {
        // Nothing is recorded while reporting is disabled. A missing Crashlytics instance is
        // retried up to 10 times, 1 s apart, keeping the same throwable.
        if (!AppSettings.isShowNavDrawer()) {
            FirebaseCrashlytics crashlytics = null;
            try {
                crashlytics = FirebaseCrashlytics.getInstance();
            } catch (IllegalStateException e) {
                Log.w(TAG, e);
            }
            if (crashlytics != null) {
                crashlytics.recordException(t);
            } else {
                Log.w(TAG, "Fabric not initialized");
                if (attempt < 10) {
                    UiUtils.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            recordException(t, attempt + 1);
                        }
                    }, 1000L);
                } else {
                    Log.w(TAG, "Fabric never initialized for", t);
                }
            }
        }
    }

    @Override
    @Nullable
    public Object awaitConnection(@NonNull Continuation<? super Boolean> continuation) {
        // A Kotlin suspend function called from Java: the returned object is either the Boolean
        // answer or the suspension marker, and the continuation is resumed later only when the
        // call suspends.
        return QueueHelper.INSTANCE.isPlayingPlaylistOrAboutToOnUiThread(continuation);
    }

    @Override
    @NonNull
    public Executor getExecutor() {
        // Other code that submits work here shares the pool with startup and playback tasks.
        return mainExecutor;
    }

    protected String getVersionCodeString() {
        // Added to the signature-check event when verification fails.
        return String.valueOf(DebugFlags.getVersionCode(this));
    }

    protected void sendPurchaseEventsOnUi() {
        Log.i(TAG, "sendPurchaseEventOnUIThread");
        // Listeners are notified on the UI thread, so they can update views directly.
        UiUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sendPurchaseEvents();
            }
        });
    }

    @Override
    public boolean isRunning() {
        return AppSettings.isKeepAlive();
    }

    @Override
    public boolean isFirstLaunch() {
        // The first call in a process reads the stored flag, which also logs the open event and
        // clears the stored flag. The answer then stays fixed for this process.
        if (firstRun == null) {
            checkFirstRun();
        }
        return firstRun;
    }

    protected void sendPurchaseEventOnUiThread(final int responseCode, final String message) {
        Log.i(TAG, "sendPurchaseEventOnUIThread");
        final String msg;
        // Listeners never receive a null or empty message; it is replaced with "No message".
        if (!TextUtils.isEmpty(message)) {
            msg = message;
        } else {
            msg = "No message";
        }

        UiUtils.runOnUiThread(() -> sendPurchaseEventOnMain(responseCode, msg));
    }

    @Override
    public boolean isVerified() {
        return verified;
    }

    public String getProtocolVersion() {
        return String.valueOf(2);
    }

    @Override
    public void playMedia(final MediaPlayer player, final MediaInfo info) {
        // Metrics are built on mainExecutor because buildPlaybackMetrics is marked for a worker
        // thread and may query device descriptions.
        mainExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Bundle bundle = buildPlaybackMetrics(player, info);
                    if (bundle == null) {
                        return;
                    }
                    trackEvent("video_casted", bundle);
                    if (player != null && player.isChromecastSDK3() && MediaTypeUtils.isHlsMime(info.getMimeType())) {
                        trackAnalyticsEvent("chromecast_hls_video_casted", String.valueOf(AppSettings.isUseHlsJs()), null);
                        // The A/B event counts only casts where the user has not set the option by
                        // hand and useHlsJsForChromecast has stored the remote-config choice.
                        if (!PrefsHelper.getPrefs(WebVideoCasterApplication.this).getBoolean("pref.manual.chromecast.hlsjs", false)
                                && PrefsHelper.getPrefs(WebVideoCasterApplication.this).getBoolean("pref.manual.chromecast.hlsjs.abtest", false)) {
                            AppUtils.logEvent("ab_chromecast_hls_video_casted", String.valueOf(AppSettings.isUseHlsJs()), null);
                        }
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "Unexpected excetion ", t);
                    AppUtils.logException(t);
                }
            }
        });
    }

    @Override
    public long getPlaybackPosition() {
        // Returns the last interstitial time that seekTo stored, or 0 when none has been stored.
        return PrefsHelper.getPrefs(this).getLong("webvideo.ads.interstitial.playing", 0L);
    }

    public Object getTrialEndTimeText() {
        GregorianCalendar calendar = new GregorianCalendar();
        // Adds the remaining trial time to now; two hours fits easily in an int. With no trial, -1
        // is added, which gives the current time.
        calendar.add(Calendar.MILLISECOND, (int) getTrialRemainingMillis(this));
        Date time = calendar.getTime();
        return DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(time);
    }

    public void setBrowserComponentState(final int componentState) {
        final ComponentName componentName = getBrowserComponent();
        final int componentEnabledSetting = getPackageManager().getComponentEnabledSetting(componentName);
        // The component is written only when its state differs, which avoids needless package
        // manager writes. DONT_KILL_APP keeps the process alive.
        if (componentEnabledSetting != componentState) {
            getPackageManager().setComponentEnabledSetting(componentName, componentState, PackageManager.DONT_KILL_APP);
        }
    }

    public AppUpdateInfo getUpdateInfo() {
        return availableUpdate;
    }

    @Override
    public int getVolume() {
        return AppSettings.getConnectTimeoutSec();
    }

    public void setPremiumState(boolean premiumActive) {
        Log.i(TAG, "Set hp " + premiumActive);
        // The old static value is compared before it is overwritten at the end. Example: old true
        // with new false sets hadPremium. Old false with new true, for a user who never had
        // premium, enables cast setup.
        if (!premiumActive && WebVideoCasterApplication.premiumActive) {
            AppUtils.logEvent("hadPremium", "true", "true");
            hadPremium = true;
        }
        if (!hadPremium && !WebVideoCasterApplication.premiumActive && premiumActive) {
            AppSettings.enableCastSetup(this);
        }
        // Stored as "webvideo.uhp", which is what loadUhpFlag reads back.
        final SharedPreferences.Editor edit = PrefsHelper.getEditor(this);
        edit.putBoolean("webvideo.uhp", premiumActive);
        edit.apply();
        try {
            FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
            if (!AppSettings.isShowNavDrawer() && firebaseCrashlytics != null) {
                firebaseCrashlytics.setCustomKey("Premium", String.valueOf(premiumActive));
            }
        } catch (IllegalStateException e) {
            Log.w(TAG, e);
        }

        if (premiumActive) {
            premiumPurchased = true;
        }
        WebVideoCasterApplication.premiumActive = premiumActive;
    }

    @Override
    public String resolveLocalPath(final String address) {
        // Only a resolution to an absolute file path ("/...") is returned. Remote or unresolved
        // addresses give null.
        if (address == null) {
            return null;
        }
        final String resolved = VideoAddressHelper.resolveAddress(address);
        if (resolved.startsWith("/")) {
            return resolved;
        }
        return null;
    }

    /**
     * Decides how to retry a failed play command. The address count selects the next attempt: 0 redirect or
     * original url, 1 direct on cast devices, 2 proxy, 3 cors proxy, 4 retry with cors; anything else stops.
     */
    protected boolean handlePlayFailure(MediaInfo mediaInfo, long startPosition, long endPosition, int errorCode, Object payload, MediaPlayer mediaPlayer, int currentAddress) {
        MediaInfo playerInfo = mediaInfo;
        AppUtils.logMessage("PlayVideo: handlePlayCommandFailure " + currentAddress);
        Log.w(TAG, "Error playing video " + errorCode + " with payload " + payload + " with url " + mediaInfo.getUrl());
        // Payloads that mention malformed data are also reported as exceptions, together with the
        // whole media info.
        if (payload != null && payload.toString().contains("malformed data")) {
            AppUtils.logException(new Exception("Error playing video " + errorCode + " with payload " + payload + " with url " + mediaInfo));
        }
        boolean hlsFlag = true;
        // An error of 871265 while hls.js is in use on Chromecast turns hls.js off and retries the
        // same stage without advancing it.
        final boolean isChromecastHlsPlayError = errorCode == 871265 && mediaInfo.isUseHLSJSForChromecast();
        // Local files, content URIs, URLs on the embedded server, and all URLs while the global
        // proxy setting is on jump to stage 5. That ends the retries, and the caller reports the
        // error.
        if ((VideoAddressHelper.isLocalFileServerUrl(mediaInfo.getUrl()) || mediaInfo.getUrl().startsWith("/") || mediaInfo.getUrl().startsWith("content://"))
                && !mediaInfo.getUrl().contains("")
                || AppSettings.isUseProxy() || VideoAddressHelper.isServerUrl(mediaInfo.getUrl())) {
            Log.i(TAG, "Stopping retries because it is local video.");
            currentAddress = 5;
        }
        // Unwraps any local proxy or CORS wrapper, giving the source address used by the stages
        // below.
        final String url = VideoAddressHelper.resolveAddress(mediaInfo.getUrl());
        String sourceUrl = null;

        // At stage 0 a web video first tries its next redirect source, when that differs from the
        // current URL, and otherwise the URL found by HLS analysis.
        if (currentAddress == 0 && mediaInfo instanceof ExtraInfoMediaInfo) {
            final ExtraInfoMediaInfo extraInfoMediaInfo = (ExtraInfoMediaInfo) mediaInfo;
            final WebVideo.OtherSource current = extraInfoMediaInfo.getWebVideo().findSource(url);
            if (current != null && current.getNext() != null && !url.equals(current.getNext().getSourceUrl())) {
                if (debugBuild) {
                    Log.w(TAG, "Using redirect " + current.getNext().getSourceUrl());
                }
                sourceUrl = current.getNext().getSourceUrl();
            }
            if (TextUtils.isEmpty(sourceUrl) && extraInfoMediaInfo.getHlsAnalysis() != null) {
                sourceUrl = extraInfoMediaInfo.getHlsAnalysis().url;
            }
        }
        Log.i(TAG, "PlayVideo: have address " + currentAddress);
        final boolean hlsFallback = isChromecastHlsPlayError;
        boolean actionTaken;
        boolean corsOn;

        if (hlsFallback) {
            mediaInfo.setUseHLSJSForChromecast(false);
            actionTaken = true;
            hlsFlag = false;
            corsOn = false;
        } else if (currentAddress == 0 && !TextUtils.isEmpty(sourceUrl)) {
            // The original URL is kept so that stages 1 and 2 can go back to it after this
            // alternative source fails.
            mediaInfo.setOriginalURL(mediaInfo.getUrl());
            mediaInfo.setUrl(sourceUrl);
            actionTaken = true;
            hlsFlag = false;
            corsOn = false;
        } else if (currentAddress == 0 || currentAddress == 1 || currentAddress == 2) {
            boolean retryDirect = false;
            if (currentAddress != 2) {
                if (currentAddress == 0) {
                    currentAddress++;
                }
                if (!TextUtils.isEmpty(mediaInfo.getOriginalURL())) {
                    mediaInfo.setUrl(mediaInfo.getOriginalURL());
                }
                if (getMediaHelper().isCastDevice()) {
                    retryDirect = true;
                } else {
                    currentAddress++;
                }
            }
            if (retryDirect) {
                actionTaken = true;
                hlsFlag = false;
                corsOn = true;
            } else {
                // A URL that is already proxied is unwrapped to its source instead of being
                // wrapped a second time.
                if (!mediaInfo.getUrl().startsWith(UrlBuilder.getServerPlusPrefix())) {
                    playerInfo = applyProxyToInfo(mediaInfo);
                } else {
                    mediaInfo.setUrl(url);
                }
                actionTaken = true;
                hlsFlag = false;
                corsOn = false;
            }
        } else if (currentAddress == 3) {
            // Stage 3 unwraps the proxy if needed and then wraps the URL in the CORS proxy; the
            // next stage is 4.
            if (mediaInfo.getUrl().startsWith(UrlBuilder.getServerPlusPrefix())) {
                mediaInfo.setUrl(url);
            }
            playerInfo = withZeroedUrl(mediaInfo);
            actionTaken = true;
            hlsFlag = false;
            corsOn = false;
        } else if (currentAddress == 4) {
            // Stage 4 keeps the URL, turns the CORS flag on, and is the only stage that leaves
            // hlsFlag true.
            actionTaken = true;
            corsOn = true;
        } else {
            // Stages 5 and above clear the playlist and return false, so the caller reports the
            // error.
            Log.w(TAG, "PlayList: clearing playing because of failure");
            QueueHelper.INSTANCE.clearPlayingAsync();
            actionTaken = false;
            hlsFlag = false;
            corsOn = false;
        }

        HlsPlaylistProxy.PlaylistInfo hlsAnalysis = playerInfo.getHlsAnalysis();
        // The analysis audioLive flag is set to match hlsFlag. A missing analysis is created only
        // when the flag is true, which happens only at stage 4.
        if (hlsAnalysis == null && hlsFlag || hlsAnalysis != null && hlsAnalysis.audioLive != hlsFlag) {
            if (hlsAnalysis == null) {
                playerInfo.setHlsAnalysis(new HlsPlaylistProxy.PlaylistInfo(false, hlsFlag, null));
            } else {
                hlsAnalysis.audioLive = hlsFlag;
            }
        }
        Log.i(TAG, "PlayVideo: load again " + currentAddress);
        if (actionTaken) {
            // The next stage is current+1, except after the hls.js fallback, which repeats the
            // same stage.
            playVideoAsync(playerInfo, startPosition, endPosition, corsOn, !hlsFallback ? currentAddress + 1 : currentAddress, false);
        }
        return actionTaken;
    }

    @Override
    public String getSubtitleProxyUrl(String path) {
        return SubtitleServlet.buildSubtitleUrl(path, null);
    }

    public boolean canUseBrowser() {
        // Always true, because isBrowserAvailable ignores its context.
        return isBrowserAvailable(this);
    }

    @Override
    public boolean isAudioDetection() {
        // Reads the audio-detection setting; the interface exposes it to the cast controller.
        return AppSettings.isAudioDetect();
    }

    public void setHadPremium(boolean hadPremium) {
        WebVideoCasterApplication.hadPremium = hadPremium;
    }

    @Override
    public void startCasting(final Activity activity) {
        final SharedPreferences preferences = PrefsHelper.getPrefs(activity.getApplicationContext());
        // The counter goes up on every call, so the dialog appears only on the third call. After
        // that the count is past 3 and the dialog never shows again.
        int shown = preferences.getInt("webvideo.icount", 0) + 1;
        preferences.edit().putInt("webvideo.icount", shown).apply();
        if (shown == 3) {
            DialogHelper.tryShowDialog(new com.afollestad.materialdialogs.AlertDialogWrapper.Builder(activity).setTitle(com.connectsdk.R.string.dont_like_ads_dialog_title).setMessage(com.connectsdk.R.string.dont_like_ads_message).setNegativeButton(com.connectsdk.R.string.close_dialog_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            }).setPositiveButton(com.sollano.adsforcast.R.string.Base_Widget_Material3_Light_ActionBar_Solid, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    showPremiumDialog("dont_like_ads", "interstitial", activity);
                }
            }).setNeutralButton(com.connectsdk.R.string.what_is_premium_menu_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    PremiumDialogs.showWhatIsPremiumDialog(activity, (WebVideoCasterApplication) activity.getApplication(), "dont_like_ads", new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {

                        }
                    }, null);
                }
            }).create(), activity);
            // Records that the dialog was shown, for other code to read.
            PrefsHelper.getEditor(activity.getApplicationContext()).putBoolean("webvideo.dontlikeads.shown", true).apply();
        }
    }

    public void markFirstFlagsCleared() {
        // Marks the check as finished with a failure, the same as markVideoFailed.
        verified = false;
        verificationChecked = true;
    }

    public boolean isUpdateAvailable(AppHooks appHooks) {
        final CastConfig config = CastConfig.INSTANCE;
        // Google builds need a stored update that allows the flexible flow. Amazon builds ask the
        // cast controller. Other builds always get false.
        if (config.isGoogleBuild()) {
            AppUpdateInfo updateInfo = getUpdateInfo();
            return DebugFlags.updateEnabled && updateInfo != null && updateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE);
        }
        if (config.isAmazonBuild()) {
            return getWebCastController().isSupported(appHooks);
        }
        return false;
    }

    protected void setBrowserEnabledFor(WebVideoCasterApplication application, int mode) {
        // Passes the mode on to the controller's onSeek.
        getWebCastController().onSeek(mode);
    }

    @Override
    protected void attachBaseContext(final Context base) {
        super.attachBaseContext(base);
        if (CastConfig.INSTANCE.isAmazonBuild()) {
            CastServerFactory.warmUp(base);
        }
        // MultiDex must be installed before classes from secondary dex files load.
        // attachBaseContext runs before onCreate.
        MultiDex.install(WebVideoCasterApplication.this);
    }

    @Override
    public void showNotification(final Context context, final boolean injectErrorVal, final boolean injectNavVal) {
        AppSettings.applyInjectSettings(context, injectErrorVal, injectNavVal);
    }

    @Override
    public void addStatusListener(PhoneAudioHost.StatusListener purchaseEventListener) {
        // A listener that is already registered is not added again, so it is notified only once
        // per event.
        synchronized (purchaseListeners) {
            if (!purchaseListeners.contains(purchaseEventListener)) {
                purchaseListeners.add(purchaseEventListener);
            }
        }
        // The controller refreshes after every registration so that a new listener can receive the
        // current state.
        refreshBrowserState();
    }

    @Override
    public void disconnectCast() {
        getWebCastController().onDisconnect();
    }

    @NonNull
    @Override
    public String getMediaTitle() {
        // Also used as the receiver's text hint in sendKorzMessage.
        return getString(com.sollano.adsforcast.R.string.Media2_Widget_TimeText_Interpunct);
    }

    @Override
    public boolean isEnabled() {
        return AppSettings.isShowAds();
    }

    @Override
    public String resolveRemoteUrl(final String path) {
        // Same stream URL as getFileUrl, with no display name.
        return FileStreamServlet.buildStreamUrl(path, null);
    }

    public void startMediaHelper() {
        // The cast controller is created off the main thread. The listener is attached on the UI
        // thread, and first-run defaults are applied once.
        final Thread mediaHelperStart = new Thread("media_helper_start") {
            @Override
            public void run() {
                Log.w(TAG, "About to init media helper");
                final CastController mediaHelper = CastController.getInstance(WebVideoCasterApplication.this);
                UiUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mediaHelper.addConsumer(playbackListener = new PlaybackListener());
                    }
                });
                if (isFirstLaunch()) {
                    AppSettings.setFirstRunDefaults(WebVideoCasterApplication.this, false);
                }
            }
        };
        mediaHelperStart.setDaemon(true);
        mainExecutor.execute(mediaHelperStart);
    }

    public void startUpdateFlow(final Activity activity) {
        if (CastConfig.INSTANCE.isGoogleBuild()) {
            if (DebugFlags.updateEnabled) {
                AppUpdateInfo availableUpdate = getUpdateInfo();
                // Only a stored update that allows the flexible flow starts the update. Otherwise
                // an error dialog is shown.
                if (availableUpdate != null && availableUpdate.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                    try {
                        final AppUpdateManager manager = AppUpdateManagerFactory.create(WebVideoCasterApplication.this);
                        // The listener shows a "downloading" snackbar once, then a snackbar with
                        // no timeout whose action installs the download. It unregisters itself
                        // when the download finishes, fails or is cancelled.
                        manager.registerListener(new InstallStateUpdatedListener() {
                            boolean shown = false;

                            private static void completeUpdate(final Activity activity, final AppUpdateManager manager, final View view) {
                                if (activity instanceof WebBrowser) {
                                    WebBrowser browser = (WebBrowser) activity;
                                    browser.setInstallingUpdate(true);
                                }
                                manager.completeUpdate();
                            }

                            @Override
                            public void onStateUpdate(InstallState state) {
                                int status = state.installStatus();
                                switch (status) {
                                    case InstallStatus.DOWNLOADING:
                                        if (!shown) {
                                            shown = true;
                                            Snackbar snackbar = Snackbar.make(activity.findViewById(com.connectsdk.R.id.coordinator), getString(com.sollano.adsforcast.R.string.TextAppearance_Material3_HeadlineSmall), Snackbar.LENGTH_LONG);
                                            TextView textView = snackbar.getView().findViewById(com.connectsdk.R.id.snackbar_text);
                                            textView.setTextColor(Color.WHITE);

                                            UiUtils.configureSnackbarText(snackbar, 1);
                                            snackbar.show();
                                        }

                                        break;
                                    case InstallStatus.DOWNLOADED:
                                        Snackbar snackbar = Snackbar.make(activity.findViewById(com.connectsdk.R.id.coordinator), getString(R.string.update_downloaded_message), Snackbar.LENGTH_INDEFINITE);
                                        snackbar.setAction(getString(com.jirbo.adcolony.R.string.Widget_AppCompat_Light_ActionBar_Solid_Inverse), (view) -> {
                                            completeUpdate(activity, manager, view);
                                        });
                                        snackbar.setActionTextColor(getResources().getColor(com.connectsdk.R.color.color_accent));
                                        TextView textView = snackbar.getView().findViewById(com.connectsdk.R.id.snackbar_text);
                                        textView.setTextColor(Color.WHITE);

                                        UiUtils.configureSnackbarText(snackbar, 1);
                                        snackbar.show();
                                        manager.unregisterListener(this);
                                        break;
                                    case InstallStatus.FAILED:
                                    case InstallStatus.CANCELED:
                                        manager.unregisterListener(this);
                                }
                            }
                        });
                        // Request code 45231 identifies the update flow's result. Clearing the
                        // stored update afterwards stops the prompt from being offered again in
                        // this process.
                        manager.startUpdateFlowForResult(availableUpdate, AppUpdateType.FLEXIBLE, activity, 45231);
                        clearAvailableUpdate();
                        if (activity instanceof WebBrowser) {
                            WebBrowser betterWebBrowser = (WebBrowser) activity;
                            betterWebBrowser.onUpdateFlowStarted();
                        }
                    } catch (IntentSender.SendIntentException e) {
                        Log.w(TAG, e);
                        DialogHelper.showErrorDialogFromResources(this, com.connectsdk.R.string.generic_error_dialog_title, R.string.error_making_update_request);
                    }
                } else {
                    DialogHelper.showErrorDialogFromResources(this, com.connectsdk.R.string.generic_error_dialog_title, R.string.error_making_update_request);
                }
            }
        } else if (CastConfig.INSTANCE.isAmazonBuild()) {
            // Amazon builds hand the activity to the cast controller.
            getWebCastController().onResume(activity);
        }
    }

    @Override
    public boolean isHiddenMode() {
        return AppSettings.isTransparentMode();
    }

    @Override
    public void showDialog(Activity activity, StreamIssue issue) {
        // A null issue becomes StreamIssue.NONE, so the FAQ always receives an issue extra.
        WebVideoCasterApplication.openFaq(activity, issue == null ? StreamIssue.NONE : issue);
    }

    public void showWhatIsPremium(Activity activity, String page, String reason, DialogInterface.OnDismissListener onDismissListener, PremiumDialogs.ConfirmListener callback) {
        // The event keeps page and reason apart, while the dialog receives them joined as
        // "page_reason".
        trackAnalyticsEvent("show_what_is_premium", page, reason);
        PremiumDialogs.showWhatIsPremiumDialog(activity, this, page + "_" + reason, onDismissListener, callback);
    }

    @Override
    public void setAutoStartMode(AutoStartMode autoStartMode) {
        AppSettings.setPreferTvApp(this, autoStartMode);
    }

    @Override
    public Observable<Boolean> getReadyFlow() {
        // Never completes. Each address the media proxy emits is checked again on the main thread,
        // giving true only when connected, media is loaded, and the URL is served by the local
        // server but not by the file servlet, or when korz is on.
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(final ObservableEmitter<Boolean> emitter) throws Exception {
                MediaProxy.getAddressObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
                    @Override
                    public void accept(final String server) throws Exception {
                        CastController controller = getMediaHelper();
                        if (!controller.isConnected() || !controller.isMediaLoaded()) {
                            emitter.onNext(Boolean.FALSE);
                            return;
                        }
                        final MediaInfo currentMediaInfo = controller.getCurrentMediaInfo();
                        if (currentMediaInfo != null) {
                            final String url = currentMediaInfo.getUrl();
                            if (server != null) {
                                emitter.onNext(url != null && url.startsWith(server) && !VideoAddressHelper.isLocalFileServerUrl(url) || controller.isKorzEnabled());
                                return;
                            } else {
                                AppUtils.logException(new Exception("Httpserver is null"));
                                Log.w(TAG, "Http server is null");
                            }
                        }
                        emitter.onNext(Boolean.FALSE);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(final Throwable e) throws Exception {
                        Log.w(TAG, "Got error ", e);
                        emitter.onNext(Boolean.FALSE);
                    }
                });

            }
        });
    }

    public boolean isNotDebug() {
        return !DebugFlags.isDebugEnabled();
    }

    public void initDownloadManager() {
        DownloadManager2.getInstance();
    }

    @Override
    public Single<Boolean> getPlayingFlow() {
        // Same check as getReadyFlow, but without the file-servlet exclusion or the korz case. A
        // Single keeps only the first value, so later addresses are ignored.
        return Single.create(new SingleOnSubscribe<Boolean>() {
            @Override
            public void subscribe(final SingleEmitter<Boolean> emitter) throws Exception {
                MediaProxy.getAddressObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
                    @Override
                    public void accept(final String server) throws Exception {
                        CastController controller = getMediaHelper();
                        if (!controller.isConnected() || !controller.isMediaLoaded()) {
                            emitter.onSuccess(Boolean.FALSE);
                            return;
                        }
                        final MediaInfo currentMediaInfo = controller.getCurrentMediaInfo();
                        if (currentMediaInfo != null) {
                            final String url = currentMediaInfo.getUrl();
                            if (server != null) {
                                final boolean playing = url != null && url.startsWith(server);
                                emitter.onSuccess(playing);
                                return;
                            } else {
                                AppUtils.logException(new Exception("Httpserver is null"));
                                Log.w(TAG, "Http server is null");
                            }
                        }
                        emitter.onSuccess(Boolean.FALSE);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(final Throwable e) throws Exception {
                        Log.w(TAG, "Got error ", e);
                        emitter.onSuccess(Boolean.FALSE);
                    }
                });
            }
        });
    }

    public void refreshBrowserState() {
        // Tells the controller to refresh its connection. It is called after listener registration
        // and on reset.
        final WebCastController castController = getWebCastController();
        if (castController != null) {
            castController.onConnect();
        }
    }

    protected void startSplitsCheck() {
        // Split tracking starts only when the notifications setting is on.
        if (AppSettings.isShowNotifications()) {
            DebugFlags.startTrackingSplits(this);
        }
    }

    @Override
    public String getSessionId() {
        // Decoded once and cached. A failure leaves null and is retried on the next call.
        if (cachedToken == null) {
            try {
                cachedToken = StringUtils.decodeBase64("");
            } catch (final UnsupportedEncodingException e) {
                Log.e(TAG, "Unable to decode value ", e);
                AppUtils.logException(e);
            }
        }
        return cachedToken;
    }

    @Override
    public String buildUrl(@NonNull String videoUrl, @Nullable Map<String, String> headerMap) {
        // An empty or null URL gives null.
        if (TextUtils.isEmpty(videoUrl)) {
            Log.w(TAG, "Got null url for generating");
            return null;
        }
        // Unwraps any existing local wrapper first, so the proxy never wraps one of its own URLs.
        videoUrl = loadSubtitleText(videoUrl);
        videoUrl = UrlBuilder.buildProxyUrl(videoUrl, headerMap, false, null);
        return videoUrl;
    }

    public void setBrowserComponentEnabled() {
        // The setting decides whether the browser component is enabled; the state is written only
        // when it changes.
        boolean register = AppSettings.isShowHomeScreen();
        if (register) {
            setBrowserComponentState(PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        } else {
            setBrowserComponentState(PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        }
    }

    /**
     * Returns true if any of the encoded values matches.
     */
    protected boolean checkSignatures(String... sigs) throws UnsupportedEncodingException {
        // Each non-null value is decoded, trimmed and parsed as an int; a bad value throws
        // NumberFormatException to the caller. The method returns at the first match.
        for (String sig : sigs) {
            if (sig != null && DebugFlags.isSplitInstalled(this, Integer.parseInt(StringUtils.decodeBase64(sig).trim()))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isSupported() {
        // True while fullscreen mode is off.
        return !AppSettings.isFullscreenMode();
    }

    @Override
    public int getRetryCount() {
        // Returns the reconnect timeout in seconds.
        return AppSettings.getReconnectTimeoutSec();
    }

    @Override
    public void seekTo(long lastInterstitialTime) {
        // In debug builds, logs the minutes between the new time and the previously stored one.
        if (debugBuild) {
            final long currentShow = getPlaybackPosition();
            Log.i(TAG, "Last shown interstitial " + (lastInterstitialTime - currentShow) / 60000L);
        }
        PrefsHelper.getEditor(this).putLong("webvideo.ads.interstitial.playing", lastInterstitialTime).apply();
    }

    @Override
    public boolean isShowAdsEnabled() {
        return AppSettings.isOverlayControls();
    }

    @Nullable
    public String getPremiumDialogText() {
        // The discount percentage is shown only when the offer has both prices and the 48-hour
        // part of the current 13-day window has time left.
        final WebCastController webCastController = getWebCastController();
        if (webCastController != null) {
            PremiumOffer currentPremiumOffer = webCastController.getCastApplication();
            if (currentPremiumOffer.discountPrice != null && currentPremiumOffer.regularPrice != null && getRemainingTrialMillis(firstOpenTime) > 0L) {
                return PremiumDialogs.discountPercent(currentPremiumOffer.discountPrice, currentPremiumOffer.regularPrice);
            }
        }
        return null;
    }

    @Override
    public String getSubtitleUrl() {
        SubtitleInfo info = subtitleInfo;
        if (info != null) {
            return info.getUrl();
        }
        return null;
    }

    @Override
    public void removeStatusListener(PhoneAudioHost.StatusListener purchaseEventListener) {
        synchronized (purchaseListeners) {
            purchaseListeners.remove(purchaseEventListener);
        }
    }

    public void startMediaServers() {
        // The port is set on the calling thread. Servlets are registered and the server started on
        // a daemon thread, so URLs built right after this may point at a server that is not
        // listening yet.
        MediaProxy.startOnPort(30001);
        final Map servlets = new HashMap<>();
        final Map filterMap = new HashMap<>();
        final Thread webrtc = new Thread() {
            @Override
            public void run() {
                Thread.currentThread().setName("start_media_servers");
                servlets.put("/cors/*", new ServletHolder(new CorsProxyServlet()));
                servlets.put("/thumbnail/*", new ServletHolder(new ThumbnailServlet()));
                servlets.put("/proxy/*", new ServletHolder(new UrlBuilder()));
                servlets.put("/file/*", new ServletHolder(new FileStreamServlet()));
                servlets.put("/subtitle/*", new ServletHolder(new SubtitleServlet()));
                servlets.put("/m3u8tots/*", new ServletHolder(new HlsProxyServlet()));
                servlets.put("/remote_playback/*", new ServletHolder(new RokuChannelService.RemotePlaybackServlet()));
                servlets.put(M3U8Servlet.M3U8_SERVLET_PREFIX + "*", new ServletHolder(new M3U8Servlet()));
                servlets.put("/web-receiver/*", new ServletHolder(new AssetServlet("/web-receiver/", "web-receiver")));
                servlets.put("/web-receiver-io/*", new ServletHolder(new WebReceiverIOServlet()));
                servlets.put("/otf/*", new ServletHolder(new OtfServlet()));
                MediaProxy.startServer(servlets, filterMap);
            }
        };
        webrtc.setDaemon(true);
        webrtc.start();
    }

    @Override
    public void log(final String str) {
        try {
            // Breadcrumbs are dropped while reporting is disabled or Crashlytics is unavailable;
            // only the local log keeps them then.
            FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
            if (!AppSettings.isShowNavDrawer() && firebaseCrashlytics != null) {
                firebaseCrashlytics.log(str);
            } else {
                Log.w(TAG, "Not logging: " + str);
            }
        } catch (IllegalStateException e) {
            Log.w(TAG, e);
        }
    }

    @Override
    public boolean isPaused() {
        // Returns the dark-theme setting.
        return AppSettings.isUseDarkTheme();
    }

    @Override
    public boolean isFinished() {
        // Returns the preload-fonts setting.
        return AppSettings.isPreloadFonts();
    }

    public boolean hasHadPremium() {
        return hadPremium;
    }

    @Override
    public String getNetworkType(boolean createNew) {
        // Returns the persistent random id stored as "webvideo.uid". createNew skips the stored
        // value and overwrites it with a fresh 16-character id.
        if (cachedUid == null || createNew) {
            String uid = null;
            if (!createNew) {
                uid = PrefsHelper.getPrefs(this).getString("webvideo.uid", null);
            }
            if (uid == null) {
                uid = randomId();
                PrefsHelper.putString(this, "webvideo.uid", uid);
            }
            cachedUid = uid;
        }
        return cachedUid;
    }

    @Override
    public boolean isLocked() {
        // Because isBrowserAvailable is always true, this is simply "no active trial".
        return isBrowserAvailable(this) && !hasActiveTrial(this);
    }

    public void stopMediaServices() {
        // Releases download resources, ends playback, and stops the notification service that
        // shows media controls.
        DownloadManager2.getInstance().releaseResources();

        getMediaHelper().finishPlayback();

        stopService(new Intent(this, MediaNotificationService.class));
    }

    @Override
    public boolean isSeeking() {
        return AppSettings.isCompactLayout();
    }

    @Override
    public void exitApp(@Nullable Activity activity) {
        // The browser is flagged as exiting before it releases resources, so its own callbacks can
        // tell that the app is closing.
        if (activity != null) {
            if (activity instanceof WebBrowser) {
                WebBrowser browser = (WebBrowser) activity;
                browser.setExiting(true);
                browser.releaseResources();
            }
            try {
                activity.moveTaskToBack(true);
            } catch (NullPointerException n) {
                Log.w(TAG, n);
            }
            activity.finish();
        }
        stopMediaServices();
        MediaProxy.stopServer();
        // Ends the process, so nothing placed after this call runs.
        System.exit(0);
    }

    public boolean isBrowserEnabled() {
        // Only the explicit enabled state counts; the default state from the manifest returns
        // false.
        final ComponentName componentName = getBrowserComponent();
        return getPackageManager().getComponentEnabledSetting(componentName) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    @Override
    public AutoStartMode getAutoStartMode() {
        return AppSettings.getPreferTvApp();
    }

    @Override
    public List<SubtitleUrlAndTime> getTracks() {
        return SubtitleRegistry.getUnmodifiableSubtitles();
    }

    public MediaInfo applyProxyToInfo(final MediaInfo playerInfo) {
        final String inputUrl = playerInfo.getUrl();
        String inputUrl2;
        // Local file-server URLs are proxied as they are. Every other URL is first unwrapped to
        // its source, so wrappers do not nest.
        final boolean isLocalFile = VideoAddressHelper.isLocalFileServerUrl(playerInfo.getUrl()) && playerInfo.getUrl().endsWith("");
        if (isLocalFile) {
            inputUrl2 = inputUrl;
        } else {
            inputUrl2 = VideoAddressHelper.resolveUrl(playerInfo.getUrl());
        }
        // The media's headers go into the proxy URL. The object is changed in place and returned.
        final String url = UrlBuilder.buildProxyUrl(inputUrl2, playerInfo.getHeaders(), false, null);
        playerInfo.setUrl(url);
        return playerInfo;
    }

    @Override
    public void reset() {
        // Reset is handled the same way as a new listener: by refreshing the controller.
        refreshBrowserState();
    }

    @Override
    public void trackAnalyticsEvent(final String appId, final String action, final String label) {
        if (!AppSettings.isShowNavDrawer()) {
            Bundle bundle = new Bundle();
            bundle.putString("action", action);
            bundle.putString("label", label);
            // When the cached instance exists, the event is logged through it, then again through
            // logFirebaseEvent, and finally forwarded to the controller.
            final FirebaseAnalytics analytics = firebaseAnalytics;
            if (analytics != null) {
                try {
                    analytics.logEvent(appId, bundle);
                } catch (Throwable e) {
                    Log.w(TAG, "error sending event ", e);
                    recordException(e);
                }
            }
            try {
                logFirebaseEvent(appId, bundle, 0);
            } catch (Throwable e) {
                Log.w(TAG, "error sending event ", e);
                recordException(e);
            }
            final WebCastController castController = getWebCastController();
            if (castController != null) {
                castController.showMessage(appId, action, label);
            }
        }
    }

    @Override
    public String getUserAgent() {
        String userAgentString;
        // Order of precedence: a "User-Agent" request header from config (matched ignoring case),
        // then the cached override, then the default.
        UserAgent override = UserAgentManager.getCachedUserAgent();
        if (override == null) {
            override = UserAgent.getDefault();
        }
        if (override != null) {
            userAgentString = override.getUserAgentString();
        } else {
            userAgentString = null;
        }
        final String userAgentString2 = WebVideoCasterApplication.requestHeaders.get("User-Agent");
        if (!TextUtils.isEmpty(userAgentString2)) {
            userAgentString = userAgentString2;
        }
        return userAgentString;
    }

    @Override
    @NonNull
    public String getInstallUuid() {
        // A random UUID is created on first use and stored, so every later call returns the same
        // value.
        final SharedPreferences prefs = PrefsHelper.getPrefs(this);
        String uuid = prefs.getString("pref_install_uuid", null);
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            PrefsHelper.putString(this, "pref_install_uuid", uuid);
        }
        return uuid;
    }

    @NonNull
    public ComponentName getBrowserComponent() {
        // The class name is fixed, and getPackageName supplies the package.
        return new ComponentName(getPackageName(), "com.bratavex.mirroring.BrowserComponent");
    }

    @Override
    public long getBufferedPosition() {
        // Returns the interstitial delay in milliseconds, computed by getDelayMillis.
        return getDelayMillis();
    }

    public long getDelayMillis() {
        final long currentDelay = interstitialDelayMillis;
        // The stored minutes default to 5, and a negative stored value also falls back to 5. A
        // numeric remote value then replaces it and is stored. Example: a remote value of "10"
        // gives 600,000 ms.
        if (currentDelay < 0) {
            final SharedPreferences prefs = PrefsHelper.getPrefs(this);
            int delay = 5;
            int storedDelay = prefs.getInt("pref_test_delay", 5);
            if (storedDelay >= 0) {
                delay = storedDelay;
            }
            if (!AppSettings.isShowNavDrawer()) {
                try {
                    String configVal = null;
                    try {
                        RemoteConfig remoteConfig = AppUtils.getRemoteConfig();
                        if (remoteConfig != null) {
                            configVal = remoteConfig.getString("interstitial_time_minutes");
                        }
                    } catch (IllegalStateException e) {
                        Log.w(TAG, e);
                    }
                    if (!TextUtils.isEmpty(configVal)) {
                        try {
                            delay = Integer.parseInt(configVal);
                            PrefsHelper.putInt(this, "pref_test_delay", delay);
                            FirebaseAnalytics fa = getFirebaseAnalytics(this);
                            if (fa != null) {
                                fa.setUserProperty("interstitial_time_minute", String.valueOf(delay));
                            }
                        } catch (NumberFormatException n) {
                            Log.w(TAG, n);
                            AppUtils.logException(new Exception("Could not convert " + configVal, n));
                        }
                    }
                } catch (NullPointerException e) {
                    Log.w(TAG, e);
                }
            }
            if (debugBuild) {
                Log.i(TAG, "Got delay in minutes of " + delay);
            }
            // The value is cached so the work above runs once per process.
            interstitialDelayMillis = delay * 60 * 1000;
        } else if (currentDelay < 0) {
            interstitialDelayMillis = 300000L;
        }
        return interstitialDelayMillis;
    }

    @Override
    public boolean isAudioOnly() {
        return AppSettings.isTransparentActivity();
    }

    @Override
    @Nullable
    @WorkerThread
    public String loadSubtitleText(@Nullable final String url) {
        // Despite the name, this only resolves the URL to its source and returns null for null.
        if (url == null) {
            return null;
        }
        return VideoAddressHelper.resolveUrl(url);
    }

    @Override
    public boolean isRepeating() {
        // Returns the legacy-mode setting.
        return AppSettings.isUseLegacyMode();
    }

    @Override
    public String getDefaultUserAgent() {
        // Ignores cached overrides and configured headers.
        UserAgent override = UserAgent.getDefault();
        return override != null ? override.getUserAgentString() : null;
    }

    public PremiumOffer getCurrentOffer() {
        // The controller's offer is used when a controller exists; otherwise the fixed default
        // offer.
        final WebCastController castController = getWebCastController();
        if (castController != null) {
            return castController.getCastApplication();
        }
        return defaultOffer();
    }

    @Override
    public String getCustomUrl() {
        return AppSettings.getCustomUrl();
    }

    @Override
    public boolean isAutoStartEnabled() {
        return AppSettings.isAutoStartCast();
    }

    @Override
    public String generatedSubtitlePath(String path) {
        return SubtitleServlet.generatedSubtitlePath(path);
    }

    @Override
    public String getAppDeviceId() {
        // Caches the decoded device id, or a failed null, which is retried on the next call.
        if (cachedDeviceId == null) {
            cachedDeviceId = decodeDeviceId();
        }
        return cachedDeviceId;
    }

    @Override
    public void selectSubtitle(SubtitleInfo subtitleInfo) {
        // Only the URL is exposed later, through getSubtitleUrl.
        this.subtitleInfo = subtitleInfo;
    }

    @Override
    public long getTimestamp() {
        // Returns the time this class was loaded.
        return startTime;
    }

    @Override
    public Object awaitPlayback(Continuation<? super Boolean> coroutineScope) {
        // Logs the calling thread and then delegates.
        Log.i(TAG, "aThread0 " + Thread.currentThread());
        return awaitConnection(coroutineScope);
    }

    public void playInfo(MediaInfo info, long position, long endPosition, boolean extraInfoMediaInfo, boolean w) {
        // The hls.js choice is fixed when playback starts, and handlePlayFailure may turn it off
        // later. Playback starts at stage 0.
        info.setUseHLSJSForChromecast(useHlsJsForChromecast());
        playVideoAsync(info, position, endPosition, extraInfoMediaInfo, 0, w);
    }

    public static void startActivitySafely(Activity activity, Intent intent) {
        // A null intent is ignored. Otherwise the activity starts it directly.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    @Override
    public long getDuration() {
        // Returns a fixed 90,000 ms.
        return 90000L;
    }

    @Override
    public String getFeedbackEmail() {
        return "app@support.example";
    }

    @NonNull
    @Override
    public String getLabel() {
        return "http://www.app.example/privacypolicy";
    }

    @Override
    public int getIconRes() {
        return 2131231615;
    }

    @Override
    public String getPurchaseEmail() {
        return "iap@support.example";
    }

    @Override
    public String getAppName() {
        return "WVC";
    }

    @Override
    public Application getApplication() {
        // Returns this instance, which is the same object AppUtils was given in the constructor.
        return this;
    }

    /**
     * Emulated processes only (a device never calls it): the media server and the download manager that observes
     * the Room database stop with the process, the next process builds its own database, the playback listener
     * leaves the cast controller, which outlives it, and the playback dialogs that MediaPlaybackHelper keeps (one
     * connect dialog at a time) close.
     */
    @Override
    public void onTerminate() {
        MediaProxy.stopServer();
        MediaPlaybackHelper.dismissAllDialogs();
        if (playbackListener != null) {
            CastController.getInstance(this).removeConsumer(playbackListener);
        }
        // dropped, not closed: a close waits for the database's open lock, which a query still opening it on a
        // background thread holds while it waits for the close (Room's close/open deadlock)
        appDb = null;
        DownloadManager2.release();
        super.onTerminate();
    }

    @Override
    public void onCreate() {
        // The instrumentation hook runs before startup begins.
        Logger.d("SafeDK|SafeDK: App> Lcom/bratavex/mirroring/bigscreen/WebVideoCasterApplication;->onCreate()V");
        DexBridge.appClassOnCreateBefore(this);
        performOnCreate(this);
    }

    /**
     * WorkManager starts on first use with this configuration. Its factory hands the application to
     * RecheckAcknowledge; other workers get the default (context, parameters) constructor.
     */
    @NonNull
    @Override
    public androidx.work.Configuration getWorkManagerConfiguration() {
        return new androidx.work.Configuration.Builder().setWorkerFactory(new WorkerFactory() {
            @Override
            public ListenableWorker createWorker(@NonNull Context appContext, @NonNull String workerClassName, @NonNull WorkerParameters workerParameters) {
                // Only RecheckAcknowledge receives the application. Returning null for any other
                // worker lets WorkManager fall back to its default construction.
                return RecheckAcknowledge.class.getName().equals(workerClassName)
                        ? new RecheckAcknowledge(WebVideoCasterApplication.this, appContext, workerParameters) : null;
            }
        }).build();
    }

    @Override
    public boolean isSubtitleEnabled() {
        return true;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T lets a checked exception leave without a throws clause. The
        // return type only lets callers write "throw rethrow(t)".
        throw (T) thrown;
    }

    public interface AppHooks {
    }

    /**
     * Runs once on mainExecutor during startup. It records the signature result in crash keys and
     * analytics, and always sets verificationChecked at the end, even after a failure.
     */
    private class CrashReportTask implements Runnable {
        private static void setVersionKey(final FirebaseCrashlytics firebaseCrashlytics) {
            if (firebaseCrashlytics != null) {
                firebaseCrashlytics.setCustomKey("vs", verified);
            }
        }

        @Override
        public void run() {
            Log.w(TAG, "vcring");
            FirebaseCrashlytics firebaseCrashlytics;
            try {
                firebaseCrashlytics = FirebaseCrashlytics.getInstance();
            } catch (IllegalStateException e) {
                Log.w(TAG, e);
                firebaseCrashlytics = null;
            }
            try {
                // A value that does not parse throws NumberFormatException. The catch below sets
                // the "vf" crash key and verified stays unchanged.
                verified = checkSignatures("", "", "", "");
                Log.w(TAG, "csoa " + verified);
                Log.w(TAG, "cv " + debugClient);
                if (firebaseCrashlytics != null) {
                    firebaseCrashlytics.setCustomKey("vs", verified);
                }
                final Bundle params = new Bundle();
                params.putBoolean("v", verified);
                params.putBoolean("cl", debugClient);
                // Reports whether the app is locked (no active trial) together with the
                // verification result.
                final boolean hp = isLocked();
                params.putBoolean("hp", hp);
                if (hp) {
                    params.putBoolean("hpv", verified);
                }
                if (!verified) {
                    params.putString("bs", getVersionCodeString());
                }
                params.putString("name", getString(com.connectsdk.R.string.app_name));
                params.putString("package", DebugFlags.getPackageName(WebVideoCasterApplication.this));
                final boolean psm = PlayServices.isAvailable(WebVideoCasterApplication.this);
                Log.w(TAG, "psm " + psm);
                params.putBoolean("playServices", psm);
                if (!psm) {
                    params.putInt("playServicesMissingVer", GoogleApiAvailability.getInstance().getClientVersion(WebVideoCasterApplication.this));
                }
                trackEvent("sve", params);
                final FirebaseCrashlytics finalFa = firebaseCrashlytics;
                // The key is written again 2 s later, and setVersionKey reads verified at that
                // time, after the debugClient step below has run.
                UiUtils.getMainHandler().postDelayed(() -> setVersionKey(finalFa), 2000L);
                if (verified) {
                    // After this line, verified is true only when a signature matched and the
                    // application class is exactly this class.
                    verified = debugClient;
                }
                trackAnalyticsEvent("ver_sve", DebugFlags.getVersionCode(WebVideoCasterApplication.this) + ":" + DebugFlags.getVersionName(WebVideoCasterApplication.this), null);
            } catch (UnsupportedEncodingException | NumberFormatException e) {
                Exception exception = e;
                if (firebaseCrashlytics != null) {
                    firebaseCrashlytics.setCustomKey("vf", true);
                }
                Log.w(TAG, exception);
                AppUtils.logException(exception);
            }
            verificationChecked = true;
        }
    }

    /**
     * Registered with the cast controller. It saves positions and history, arms and runs repeat,
     * passes playlist status on, and sends failures into the retry chain.
     */
    private class PlaybackListener implements MediaListener {
        public long lastUpdateTime = -1L;

        private static void logAndReport(final Throwable t) {
            Log.w(TAG, t);
            AppUtils.logException(t);
        }

        /**
         * A null resolution becomes an empty string, which the subscriber ignores.
         */
        private static String resolveSafeUrl(final String url) throws Exception {
            final String resolvedUrl = VideoAddressHelper.resolveUrl(url);
            return resolvedUrl == null ? "" : resolvedUrl;
        }

        private static void logAndReportAgain(final Throwable t) {
            Log.w(TAG, t);
            AppUtils.logException(t);
        }

        /**
         * Saves the position at most every 30 seconds.
         */
        private void throttledSave() {
            if (lastUpdateTime + 30000L <= System.currentTimeMillis()) {
                saveLastPlayPosition();
                lastUpdateTime = System.currentTimeMillis();
            }
        }

        @Override
        public void onPlayStateChanged(final MediaControl.PlayStateStatus playStatus) {
            final MediaInfo info = getMediaHelper().getCurrentMediaInfo();
            // The source URL is resolved on the IO scheduler only while a device is connected and
            // playing, and stored through MediaPlaybackHelper on the main thread.
            if (getMediaHelper().getConnectedDevice() != null && getMediaHelper().getPlayStatus() == MediaControl.PlayStateStatus.Playing && info != null) {
                final String url = info.getUrl();
                if (url != null) {
                    Observable.fromCallable(() -> resolveSafeUrl(url)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
                        @Override
                        public void accept(final String s) throws Exception {
                            if (!TextUtils.isEmpty(s)) {
                                MediaPlaybackHelper.setLastErrorMessage(s);
                            }
                        }
                    }, t -> logAndReportAgain(t));
                }
            }
            UiUtils.runOnUiThreadOrNow(() -> throttledSave());
            // A true result means playlist playback, and the queue handles the status change.
            // False means a single video, and the repeat rules below apply.
            WebVideoCasterApplication.this.awaitConnection(new Continuation<Boolean>() {
                @Override
                public CoroutineContext getContext() {
                    return EmptyCoroutineContext.INSTANCE;
                }

                @Override
                public void resumeWith(Object o) {
                    boolean connected = (Boolean) o;
                    if (connected) {
                        QueueHelper.INSTANCE.onPlayStateChanged(playStatus);
                    } else {
                        Log.w(TAG, "Repeat: playstatusupdate " + String.valueOf(playStatus));
                        if (!firstPlayDone && playStatus == MediaControl.PlayStateStatus.Playing) {
                            Log.w(TAG, "Repeat: setting repeat to true because it is the first time the video played for " + String.valueOf(playStatus));
                            repeatEnabled = true;
                            firstPlayDone = true;
                            repeatingNow = false;
                        }
                        Log.w(TAG, "Playlist: not playlist " + String.valueOf(playStatus));
                        // Replays from 0 on Idle or Finished only when repeat is armed, no repeat
                        // is already under way, and the user's "pref_cast_repeat" setting is on.
                        // The media's CORS flag is kept.
                        if (playStatus == MediaControl.PlayStateStatus.Idle || playStatus == MediaControl.PlayStateStatus.Finished) {
                            Log.w(TAG, "Repeat: checking repeat " + String.valueOf(playStatus) + " and flag " + repeatEnabled);
                            if (!repeatEnabled || repeatingNow) {
                                Log.i(TAG, "Repeat: ignore because " + repeatEnabled + " or " + repeatingNow);
                            } else {
                                Log.i(TAG, "Repeat: repeat flag " + repeatEnabled);
                                final boolean preferRepeat = MirroringPrefs.getPrefs(WebVideoCasterApplication.this.getApplicationContext()).getBoolean("pref_cast_repeat", false);
                                if (preferRepeat) {
                                    Log.w(TAG, "Repeat: Going to repeat " + String.valueOf(info));
                                    if (info != null) {
                                        repeatingNow = true;
                                        WebVideoCasterApplication.this.playInfo(info, 0L, -1L, info.isCorsOn(), false);
                                    } else {
                                        Log.w(TAG, "Repeat: Repeat failed on null info ");
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onPlaybackError(final MediaInfo mediaInfo, final long startPosition, final long endPosition, final int errorCode, final Object payload, final MediaPlayer mediaPlayer, final int currentAddress) {
            // Errors disarm repeat, so a failed video is not replayed.
            clearRepeatFlags();
            AppUtils.logEvent("f_failedToCast", null, null);
        }

        @Override
        public void onDeviceConnected(ConnectableDevice connectableDevice, final CastController.ConnectCallback connectCallback) {
            // Only cast devices receive the receiver messages, and the debug message goes only to
            // debug builds.
            if (getMediaHelper().isCastDevice()) {
                sendKorzMessage();
                if (DebugFlags.isDebugEnabled()) {
                    sendDebugMessage(debugBuild);
                }
            }
        }

        @Override
        public void onMediaInfoChanged(MediaInfo playerInfo) {
            WebVideoCasterApplication.this.saveLastPlayPosition();
        }

        @Override
        public void onPositionChanged(final Long position) {
            // Saves every reported position without throttling, unlike throttledSave.
            MediaPlaybackHelper.INSTANCE.saveLastPosition(position, getMediaHelper().getCurrentMediaInfo(), WebVideoCasterApplication.this);
        }

        @Override
        public void onSeekCompleted() {
            WebVideoCasterApplication.this.saveLastPlayPosition();
        }

        @Override
        public void onPlaybackStarted(final MediaInfo info) {
            // History is written on mainExecutor. The duration of a BaseMediaInfo is cast to int;
            // other media pass -1.
            mainExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (info instanceof BaseMediaInfo) {
                        final long duration = ((BaseMediaInfo) info).getDuration();
                        MediaPlaybackHelper.INSTANCE.saveVideoToHistory(info, -1L, (int) duration, WebVideoCasterApplication.this);
                    } else {
                        MediaPlaybackHelper.INSTANCE.saveVideoToHistory(info, -1L, -1L, WebVideoCasterApplication.this);
                    }
                }
            });
            AppUtils.logEvent("f_played", null, null);
        }

        @Override
        public void onPlaybackStoppedByUser() {
            Log.w(TAG, "QUEUE user stopped playback");
            // A user stop clears the playlist and disarms repeat, so the Idle status that follows
            // does not replay.
            QueueHelper.INSTANCE.clearPlayingAsync();
            Log.w(TAG, "Repeat: setting flag to false");
            repeatEnabled = false;
        }

        @Override
        public void onPlaybackFailed(final MediaInfo info, final long startPosition, final long endPosition, final int errorCode, final Object payload, final MediaPlayer mediaPlayer, final int currentAddress) {
            // Retry decisions run one at a time on playbackScheduler. The result comes back on the
            // main thread, where an unhandled failure is handed to the controller as an error.
            Observable.fromCallable(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return handlePlayFailure(info, startPosition, endPosition, errorCode, payload, mediaPlayer, currentAddress);
                }
            }).subscribeOn(playbackScheduler).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(final Boolean handled) throws Exception {
                    clearRepeatFlags();
                    if (!handled) {
                        getMediaHelper().reportPlaybackError(info, startPosition, endPosition, errorCode, payload, mediaPlayer, currentAddress);
                    }
                }
            }, t -> logAndReport(t));
        }

        @Override
        public void onVolumeChanged() {

        }

        @Override
        public void onDeviceDisconnected(final ConnectableDevice connectableDevice) {

        }

        @Override
        public void onDurationChanged(final Long position) {

        }

        @Override
        public void onPairingRequired(final ConnectableDevice connectedDevice, final DeviceService dlnaService, final DeviceService.PairingType pairingType) {

        }

        @Override
        public void onConnectionFailed(final ConnectableDevice connectableDevice, final ServiceCommandError serviceCommandError) {

        }

        @Override
        public void onFailedToAutoPlay(ConnectableDevice connectableDevice) {

        }

        @Override
        public void onFailedToGoFullScreen(ConnectableDevice connectableDevice) {

        }

        @Override
        public void onSubtitleLoadFailed(ConnectableDevice connectableDevice) {

        }
    }

    private void callSuperOnCreate() {
        // Lets the static performOnCreate call Application.onCreate through the instance.
        super.onCreate();
    }

    // PhoneAudioHost members the cast controller reads

    @Override
    public boolean isConnected() {
        // Mirrors the controller's current connection.
        return getMediaHelper().isConnected();
    }

    @Override
    public boolean isBuffering() {
        // True only while the controller reports Buffering.
        return getMediaHelper().getPlayStatus() == MediaControl.PlayStateStatus.Buffering;
    }

    /**
     * The address a local wrapper URL (proxy, CORS proxy, file server) stands for.
     */
    @Override
    public String getSourceUrl(@NonNull String url) {
        return VideoAddressHelper.resolveUrl(url);
    }

    /**
     * The source address without its fragment, so wrapped and plain URLs of one video compare equal.
     */
    @Override
    public String normalizeUrl(@NonNull String url) {
        // Example: "video.mp4#t=10" becomes "video.mp4". A source without '#' is returned
        // unchanged.
        final String source = VideoAddressHelper.resolveUrl(url);
        final int fragment = source.indexOf('#');
        return fragment < 0 ? source : source.substring(0, fragment);
    }

    @Override
    public void showAdRemovalDialog(@NonNull Activity activity, @Nullable DialogInterface.OnDismissListener onDismissListener) {
        // Opens the explanation dialog with the page name "ad_removal".
        PremiumDialogs.showWhatIsPremiumDialog(activity, this, "ad_removal", onDismissListener, null);
    }

    @Override
    public String getInterstitialAdUnitId() {
        return AdsController.getInterstitialAdUnitId();
    }

    @Override
    public String getAppTitle() {
        return getString(R.string.app_name);
    }

    @Override
    public void showError(@NonNull Throwable error) {
        // The error is recorded first and then shown as a toast with its message.
        recordException(error);
        Toast.makeText(this, getString(com.sollano.adsforcast.R.string.ThemeOverlay_MaterialComponents_MaterialAlertDialog_Picker_Date_Header_Text_Day) + " - " + error.getMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * Seconds of a skip backward (the rewind setting).
     */
    @Override
    public int getIndex() {
        // Falls back to 10 s when the stored value is missing or not a number.
        return readSecondsPref(R.string.pref_key_rewind, 10);
    }

    /**
     * Seconds of a skip forward (the forward setting).
     */
    @Override
    public int getPort() {
        // Falls back to 30 s when the stored value is missing or not a number.
        return readSecondsPref(R.string.pref_key_forward, 30);
    }

    private int readSecondsPref(int keyRes, int fallback) {
        // Values are stored as strings. Example: " 15 " trims to 15, and "abc" returns the
        // fallback.
        final String value = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(keyRes), null);
        try {
            return value == null ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * The app's process is in the foreground.
     */
    @Override
    public boolean isVisible() {
        final ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        // Only IMPORTANCE_FOREGROUND counts; a process that is merely visible returns false.
        ActivityManager.getMyMemoryState(info);
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    /**
     * The player screen may open by itself: the app is on screen and not in quiet mode.
     */
    @Override
    public boolean isActive() {
        // Requires foreground importance and quiet mode off.
        return isVisible() && !AppSettings.isQuietMode();
    }

    @Override
    public boolean shouldReconnectLastDevice() {
        // Returns the remember-device setting.
        return AppSettings.isRememberDevice();
    }

    @Override
    public boolean isVolumeSupported() {
        final ConnectableDevice device = getMediaHelper().getConnectedDevice();
        // False with no connected device or with a device that cannot set volume.
        return device != null && device.hasCapability(VolumeControl.Volume_Set);
    }

    // AppUtilsApplication members the helpers read

    @Override
    public String getAppVersion() {
        // Returns the version name, not the version code.
        return DebugFlags.getVersionName(this);
    }

    @Override
    public String getAppIdentifier() {
        return getPackageName();
    }

    @Override
    public String getCountry() {
        // The country comes from the default locale and may be empty.
        return Locale.getDefault().getCountry();
    }

    @Override
    public String getLanguage() {
        return AppSettings.getLanguage();
    }

    @Override
    public String getLocale() {
        // Example: a German locale for Germany gives "de_DE".
        return Locale.getDefault().toString();
    }

    /**
     * The advertising id comes from the flavour helper.
     */
    @Override
    public AppConfig getConfig() {
        final WebCastController helper = getWebCastController();
        // Without a cast controller there is no config and callers get null.
        if (helper == null) {
            return null;
        }
        return new AppConfig() {
            @Override
            public Object getAdvertisingId(@NonNull Context context, @NonNull Continuation<? super String> continuation) {
                // The controller fetches the id as a Kotlin suspend call.
                return helper.getDeviceAdId(context, continuation);
            }
        };
    }

    @Override
    public String getSetting(String settingKey) {
        // Values of any type are returned as strings; for example, a stored Boolean true becomes
        // "true". Missing keys give null.
        final Object value = PreferenceManager.getDefaultSharedPreferences(this).getAll().get(settingKey);
        return value == null ? null : String.valueOf(value);
    }

    @Override
    public boolean isOnline() {
        final ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network counts as offline.
        final NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    @Override
    public boolean isTablet() {
        // Delegates tablet detection to UiUtils.
        return UiUtils.isTablet(this);
    }

    @Override
    public boolean isLoggingEnabled() {
        // Returns the debug-logging setting.
        return AppSettings.isDebugLogging();
    }

    @Override
    public boolean isRelease() {
        // The inverse of the debug flag read at class load.
        return !isDebugBuild();
    }

    @Override
    public void clearCache() {
        // The cache directory itself stays; only its contents are deleted.
        deleteContents(getCacheDir());
    }

    private static void deleteContents(File dir) {
        // listFiles returns null for plain files, which ends the recursion. Children are deleted
        // before their parent, so directories are empty when deleted. Failures are only logged.
        final File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteContents(file);
                if (!file.delete()) {
                    Log.w(TAG, "Unable to delete " + file);
                }
            }
        }
    }

    /**
     * Opens the app's start screen, from the given activity or as a new task.
     */
    @Override
    public void openScreen(@Nullable Activity activity) {
        // Apps without a launcher activity get null and nothing opens.
        final Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent == null) {
            return;
        }
        if (activity != null) {
            activity.startActivity(intent);
        } else {
            // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK,
            // because no task exists to join.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    public String getPreference(String key) {
        // Reads the app's own preference store, not the default settings store used by getSetting.
        final Object value = PrefsHelper.getPrefs(this).getAll().get(key);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * A remote-config value, else the stored setting, else empty.
     */
    @NonNull
    @Override
    public String getDefaultValue(String key) {
        // An empty remote value falls through to the stored setting, and a missing setting becomes
        // "".
        final String value = getStringValue(key);
        if (!value.isEmpty()) {
            return value;
        }
        final String setting = getSetting(key);
        return setting == null ? "" : setting;
    }

    @NonNull
    @Override
    public String getStringValue(String key) {
        // A null key or a null remote value gives "", so callers never receive null.
        final String value = key == null ? null : RemoteConfig.getInstance().getString(key);
        return value == null ? "" : value;
    }

    @Override
    public boolean isPremium() {
        // True with premium active or with any trial time left.
        return premiumActive || hasActiveTrial(this);
    }

    /**
     * Signature verification state for bug reports.
     */
    @Override
    public String getSvInfo() {
        // Example: "true:false" means verified, with the check not marked finished.
        return verified + ":" + verificationChecked;
    }

    /**
     * Premium state for bug reports.
     */
    @Override
    public String getPInfo() {
        // Example: "false:true:true" means premium is off now but was bought and later lost.
        return premiumActive + ":" + premiumPurchased + ":" + hadPremium;
    }

    /** Clears the browser's data now (cache, form data, cookies, web storage, SSL exceptions). */
    public void clearAppData(Activity activity) {
        // Delegates to the settings screen's cleaner with no callback.
        SettingsFragment.WebDataCleaner.clearAllWebData(activity, null);
    }

    // --- used by MediaPlaybackHelper ---

    /** Saved positions are written one at a time, in the order playback reported them. */
    public static final ExecutorService positionExecutor = Executors.newSingleThreadExecutor();

    /** Set once a position past 5 s has been saved in this process. */
    public static boolean firstPositionSaved = false;

    /** The file behind a subtitle URL served by the local server, else the URL itself. */
    public String getLocalSubtitlePath(String subtitleUrl) {
        // Local-server subtitle URLs map back to their file. URLs the proxy does not know are
        // returned unchanged.
        unnamed.ResolvedUrl entry = unnamed.StreamProxyHelper.findProxyEntry(subtitleUrl);
        return entry != null ? entry.getUrl() : subtitleUrl;
    }

    /** How the address reaches the device: through the phone's proxy, the CORS proxy, or directly. */
    public static String getProxyStatus(String url) {
        // The CORS prefix is checked first, so CORS-wrapped URLs report "cors" even if they would
        // also pass the local-server test.
        if (url == null) {
            return null;
        }
        if (url.startsWith(getCorsPrefix())) {
            return "cors";
        }
        return isLocalServerUrl(url) ? "proxy" : "direct";
    }

    // ---- AppContext members the playing screen calls ----

    /** A purchase broadcast arrived: read the purchases again. */
    @Override
    public void onPurchasesUpdated() {
        // Purchases are read again through PurchaseManager.
        PurchaseManager.INSTANCE.queryPurchases(this, false);
    }

    /** The connected device is one the TV's own remote steers as well. */
    @Override
    public boolean hasRemoteControl() {
        // The controller decides whether the device's own remote can steer playback.
        return getMediaHelper().showsRemoteHint();
    }

    /** Screen changes are kept as breadcrumbs for crash reports. */
    @Override
    public void onActivityResumed(Activity activity) {
        // Records the screen name as a breadcrumb.
        AppUtils.logMessage("resumed " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        AppUtils.logMessage("paused " + activity.getClass().getSimpleName());
    }

    @Override
    public void onInterstitialClosed(Activity activity) {
        AppUtils.logMessage("interstitial closed on " + activity.getClass().getSimpleName());
    }

    /** Debug logging of the video store (VideoManager) follows the debug build. */
    public static boolean isDebugMode() {
        // Same flag as isDebugBuild, available without an instance.
        return debugBuild;
    }

    // ---- list screens (downloads, recent videos, video list) ----

    /** Native ad unit of the list screens. Ads are a plain stand-in: nothing is loaded for it. */
    public String getNativeAdUnitId() {
        return "MAX_NATIVE_AD_UNIT_ID";
    }

    /** Shows an interstitial when one is due; ads are a plain stand-in, so none is shown. */
    public boolean triggerInterstitial() {
        return false;
    }

    // PhoneAudioHost members the subtitle search reads

    /**
     * The user agent the OpenSubtitles REST search identifies the app with ("Name vVersion").
     */
    @Override
    public String getCredentials() {
        // Example: the title "Caster" and version "5.1" give "Caster v5.1".
        return getAppTitle() + " v" + getAppVersion();
    }
}
