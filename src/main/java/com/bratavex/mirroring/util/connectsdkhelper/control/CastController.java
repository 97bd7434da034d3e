/*
 * Keeps one controller that links the app to a single discovered cast device and runs playback on
 * it through Connect SDK. It starts discovery and chooses which of a device's services acts as
 * player, media control and volume control. It then passes play state, position, duration, media
 * info and volume on to the registered MediaListener consumers, the cast button, the mini
 * controller and PlaybackNotifier. A connection starts in the device picker, passes through
 * onDevicePicked (which may first offer a companion receiver app on the same TV) into
 * connectToDevice, and completes in onDeviceReady2 and onDeviceConnected, which subscribe to or
 * poll the device. Position, duration and media info requests go through RxJava subjects, so a
 * burst of requests becomes one device call. Much of the shared state sits in fields of the single
 * instance and is guarded by assertUiThread checks, and activities are expected to pair onResume
 * and onPause so the resumed-activity count stays balanced.
 */
package com.bratavex.mirroring.util.connectsdkhelper.control;

import com.bratavex.mirroring.bigscreen.WebVideoCasterApplication;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LiveData;

import com.connectsdk.core.AppInfo;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.SubtitleInfo;
import com.connectsdk.core.TrackInfo;
import com.connectsdk.core.Util;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.discovery.provider.FireTVInstallerDiscovery;
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;
import com.connectsdk.discovery.provider.TVAppRceiverDiscoveryProvider;
import com.connectsdk.discovery.provider.WebReceiverDiscoveryProvider;
import com.connectsdk.service.AirPlayService;
import com.connectsdk.service.DIALService;
import com.connectsdk.service.DLNAService;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.NetcastTVService;
import com.connectsdk.service.RokuChannelService;
import com.connectsdk.service.RokuService;
import com.connectsdk.service.RokuServiceBase;
import com.connectsdk.service.TVAppReceiverService;
import com.connectsdk.service.WebOSTVService;
import com.connectsdk.service.WebReceiverService;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.NotSupportedServiceCommandError;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.service.sessions.LaunchSession;
import com.connectsdk.service.sessions.WebAppSession;
import com.connectsdk.service.sessions.WebOSWebAppSession;
import com.bratavex.android.utils.DebugFlags;
import com.bratavex.android.utils.DialogHelper;
import com.bratavex.android.utils.FileUtils;
import com.bratavex.android.utils.ImageUtils;
import com.bratavex.android.utils.NetUtils;
import com.bratavex.android.utils.widgets.CheckableImageButton;
import com.bratavex.mirroring.util.connectsdkhelper.R;
import com.bratavex.mirroring.util.connectsdkhelper.ui.ImageController;
import com.bratavex.mirroring.util.connectsdkhelper.ui.MiniController;
import com.bratavex.mirroring.util.connectsdkhelper.ui.PlayingActivity;
import com.bratavex.mirroring.util.connectsdkhelper.ui.SmartTvDialog;
import com.bratavex.mirroring.util.connectsdkhelper.ui.AutoStartMode;
import com.safedk.android.utils.Logger;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppUtils;
import unnamed.BaseMediaInfo;
import kotlin.coroutines.CoroutineContext;
import unnamed.CheckBoxDialog;
import unnamed.ConnectDialog;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import io.reactivex.disposables.Disposable;
import io.reactivex.Notification;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import unnamed.FeatureFlags;
import unnamed.MediaProxy;
import unnamed.MediaTypeUtils;
import unnamed.MirroringPrefs;
import kotlin.Unit;
import unnamed.PairingCodeDialog;
import unnamed.PhoneAudioHost;
import unnamed.PhoneAudioPlayer;
import kotlin.coroutines.Continuation;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observer;
import io.reactivex.ObservableSource;
import io.reactivex.subjects.Subject;
import unnamed.SubtitleServlet;
import unnamed.SubtitlesManager;
import unnamed.TizenLauncher;
import io.reactivex.android.schedulers.AndroidSchedulers;
import unnamed.UiUtils;
import io.reactivex.functions.Consumer;
import unnamed.WebReceiverDialog;

/**
 * Singleton: the constructor is private and getInstance hands out the one instance, created on the
 * first call with either the given host or the application object as host.
 */
public class CastController {
   static final String LOG_TAG;
   private static CastController instance;
   /**
    * Set while the connect dialog is open; the dialog's dismiss listener resets it to null.
    */
   Dialog pickerDialog;
   /**
    * Each of the three disposables is created by the first request of its kind and then kept, so
    * the batching pipeline is built only once per instance while later requests only push
    * listeners into the subject.
    */
   private Disposable positionSubscription;
   private Disposable durationSubscription;
   private Disposable mediaInfoSubscription;
   /**
    * Non-null once subscribeMediaInfoEvents has subscribed, which keeps it from subscribing a
    * second time; the disconnect handling resets it so the next device subscribes again.
    */
   private MediaInfoUpdateListener mediaInfoListener;
   /**
    * Set when the device's play state is subscribed, which keeps subscribePlayStateIfNeeded from
    * subscribing twice; notifyStopped also reports Finished through it, and disconnect clears it.
    */
   private DefaultPlayStateListener playStateListener;
   /**
    * One listener instance is shared by every device: onDeviceAdded attaches it to each discovered
    * device and connectToDevice to the device being connected, and its callbacks compare devices
    * where it matters.
    */
   private final DeviceListener deviceListener = new DeviceListener();
   /**
    * Changed by a cast receiver message only while the current media is a stream, see
    * onDeviceReady2; also settable from outside.
    */
   private boolean korzEnabled = false;
   DiscoveryManager discoveryManager = null;
   /**
    * The media treated as playing; setMediaInfo replaces it, both when play starts and when
    * MediaInfoUpdateListener finds the device reporting other media.
    */
   private MediaInfo currentMediaInfo = null;
   /**
    * Assigned in onDeviceReady2 and reset in onDeviceDisconnected2; many checks go through
    * isConnected, which also needs the device to report itself connected.
    */
   private ConnectableDevice connectedDevice = null;
   /**
    * Both caches are filled by getMediaControl and getMediaPlayer and reset on disconnect so the
    * next device gets its own choice; a successful launch may replace mediaControl with the
    * control the launch returned.
    */
   private MediaControl mediaControl = null;
   private MediaPlayer mediaPlayer = null;
   private CheckableImageButton castButton = null;
   /**
    * A copy-on-write set, so a consumer may add or remove itself from inside a callback while a
    * notification loop is iterating, and the same consumer is held only once.
    */
   private Set<MediaListener> consumers = new CopyOnWriteArraySet<>();
   private PlaybackController subtitleHelper = new PlaybackController(this);
   private MiniController miniController = null;
   /**
    * The media most recently sent to play; MediaInfoUpdateListener compares the device's reported
    * URL with this one to decide whether the device still plays what was sent.
    */
   private MediaInfo pendingMediaInfo = null;
   /**
    * lastPosition is the device's last reported position in ms and lastPositionTime the wall clock
    * time of that report; -1 marks each as unknown, and resetPlaybackPositions clears both
    * together with duration.
    */
   private long lastPosition = -1L;
   private long lastPositionTime = -1L;
   /**
    * When set, the next onResumeWithBundle call is skipped once and the flag cleared;
    * handleDeviceSelected sets it from the picker's argument.
    */
   private boolean skipResume = false;
   /**
    * A non-null session counts as connected on its own, see isDeviceSessionActive; disconnect
    * handling clears it.
    */
   private WebAppSession webAppSession = null;
   /**
    * Last known device volume as a fraction, 0.0 to 1.0, the range volumeUp and volumeDown clamp
    * to.
    */
   private float volume = 0.0F;
   /**
    * Media duration in ms from the device, -1 while unknown; DurationListenerWrapper fills it and
    * resetPlaybackPositions clears it.
    */
   private long duration = -1L;
   private boolean ready = false;
   /**
    * Last play state reported by the device; null before any report and after a disconnect, which
    * isValidPlayStatus treats as not playing.
    */
   private MediaControl.PlayStateStatus playStatus = null;
   /**
    * Number of activities currently between onResume and onPause; it decides when discovery pauses
    * and how often PlayStateRefreshTask polls.
    */
   private int activityCount = 0;
   /**
    * True for a device that can neither subscribe to nor report its play state; requestPlayState
    * then answers Playing without asking the device, and phone audio starts right after the play
    * command.
    */
   private boolean statusForced = false;
   private Dialog pairingDialog = null;
   /**
    * Timer for PlayStateRefreshTask, used only for devices that report play state on request but
    * cannot subscribe to it.
    */
   private Timer pollTimer = null;
   /**
    * Stored by connectToDevice and handed to consumers in notifyDeviceConnected once the device is
    * ready.
    */
   private ConnectCallback connectCallback = null;
   private boolean debugEnabled = false;
   /**
    * Wall clock time when the last image began showing; checkSlideTimeout measures the slide
    * timeout from it.
    */
   private long lastImageTime = -1L;
   /**
    * Callers push listeners into these subjects; the pipelines built in requestPosition,
    * requestDuration and requestMediaInfo collect them into batches answered by one device call.
    */
   private PublishSubject<MediaControl.PositionListener> positionListeners = PublishSubject.create();
   private PublishSubject<MediaControl.DurationListener> durationListeners = PublishSubject.create();
   private PublishSubject<MediaPlayer.MediaInfoListener> mediaInfoListeners = PublishSubject.create();
   PhoneAudioHost host;
   Context appContext;

   static {
      LOG_TAG = "com.bratavex.mirroring.util.connectsdkhelper.control.f";
      TimeZone.getTimeZone("UTC");
      instance = null;
   }

   /**
    * Discovery is started from here, so the first getInstance call also begins scanning; the host
    * must not be null because its application context is read at once.
    */
   private CastController(PhoneAudioHost host) {
      this.debugEnabled = DebugFlags.isDebugEnabled();
      this.host = host;
      this.appContext = host.getApplicationContext();
      this.initDiscoveryManager();
   }

   /**
    * Synchronized so two threads cannot build two instances. The host argument matters only on the
    * very first call; later calls return the existing instance whatever they pass, and with null
    * the application object is cast to PhoneAudioHost.
    */
   public static synchronized CastController getInstance(@Nullable PhoneAudioHost host) {
      if (instance == null) {
         instance = new CastController(host == null ? (PhoneAudioHost) AppUtils.getAppUtilsApplication() : host);
      }

      return instance;
   }

   public Context getAppContext() {
      return this.appContext;
   }

   /**
    * Asks the resolved MediaPlayer for its own type first; only when no player can be resolved
    * does it fall back to whether the connected device carries a cast service of SDK2 or later.
    */
   @UiThread
   public boolean isCastDevice() {
      AppUtils.logMessage("isCastDevice");
      MediaPlayer player = this.getMediaPlayer();
      if (player != null) {
         return this.isChromecastPlayer(player);
      } else {
         return this.isConnected() ? this.isChromecastDevice(this.connectedDevice) : false;
      }
   }

   private boolean isCastMediaPlayer(MediaPlayer player) {
      return this.isChromecastPlayer(player);
   }

   /**
    * Either cast SDK generation counts; a null player is not a cast player.
    */
   private boolean isChromecastPlayer(MediaPlayer player) {
      return player != null && (player.isChromecastSDK2() || player.isChromecastSDK3());
   }

   /**
    * Unlike isChromecastPlayer this is true only for the SDK2 kind, and false when no player can
    * be resolved.
    */
   public boolean isChromecastSdk2Player() {
      AppUtils.logMessage("isCastDevice");
      MediaPlayer player = this.getMediaPlayer();
      if (player != null) {
         return player.isChromecastSDK2();
      } else {
         return false;
      }
   }

   public boolean isDlnaConnected() {
      return this.isConnected() ? this.hasDlnaService(this.connectedDevice) : false;
   }

   /**
    * Connected means the device reports itself connected or a web app session exists, so this can
    * be true while connectedDevice is null.
    */
   public boolean isConnected() {
      return this.isDeviceSessionActive(this.connectedDevice);
   }

   public boolean isWebOsConnected() {
      return this.isConnected() ? this.hasWebOsService(this.connectedDevice) : false;
   }

   public boolean isRemoteConnected() {
      return this.isWebReceiverConnected() || this.isTvAppReceiverConnected();
   }

   /**
    * Reads the stored status, so the answer is only as fresh as the last play state report or
    * poll.
    */
   public boolean isPaused() {
      return this.isPausedStatus(this.getPlayStatus());
   }

   /**
    * Unknown counts as paused only when the connected device has a service named "Roku Legacy"; on
    * any other device an Unknown status is not paused.
    */
   public boolean isPausedStatus(MediaControl.PlayStateStatus status) {
      return status == MediaControl.PlayStateStatus.Paused || status == MediaControl.PlayStateStatus.Unknown && this.isRokuLegacyDevice(this.connectedDevice);
   }

   /**
    * Active means connected and in any state isValidPlayStatus accepts, so Paused and Buffering
    * count as active, unlike isPlayingNow.
    */
   public boolean isPlaybackActive() {
      return this.isPlayingStatus(this.getPlayStatus());
   }

   /**
    * The service checks below look a service up by the name Connect SDK registers it under; the
    * device must not be null, except in isRokuLegacyDevice, which tests for null itself.
    */
   public boolean hasWebOsService(ConnectableDevice device) {
      return device.getServiceByName("webOS TV") != null;
   }

   public boolean hasRokuChannel(ConnectableDevice device) {
      return device.getServiceByName("Roku Channel") != null;
   }

   @NonNull
   public boolean isWebReceiverDevice(ConnectableDevice device) {
      return device.getServiceByName("WebReceiverService") != null;
   }

   final boolean isRokuChannelDevice(ConnectableDevice device) {
      return device.getServiceByName("Roku Channel") != null;
   }

   public boolean isChromecastDevice(ConnectableDevice device) {
      return device.isChromecastServiceSDK2orHigher();
   }

   /**
    * Null-safe because callers pass connectedDevice directly, which is null while nothing is
    * connected.
    */
   public boolean isRokuLegacyDevice(ConnectableDevice device) {
      return device != null && device.getServiceByName("Roku Legacy") != null;
   }

   public boolean isRokuLegacy() {
      return this.isConnected() ? this.isRokuLegacyDevice(this.connectedDevice) : false;
   }

   /**
    * Case-insensitive substring match on the model description; false when no device is set or the
    * description is empty.
    */
   public boolean isActionsMicro() {
      if (this.connectedDevice != null) {
         String modelDesc = this.connectedDevice.getModelDescription();
         if (!TextUtils.isEmpty(modelDesc)) {
            return modelDesc.toLowerCase().contains("actions-micro");
         }
      }

      return false;
   }

   public boolean hasDlnaService(ConnectableDevice device) {
      return device.getServiceByName("DLNA") != null;
   }

   public int getHostIndex() {
      return this.host.getIndex();
   }

   public int getHostPort() {
      return this.host.getPort();
   }

   public LiveData<Integer> getHostState() {
      return this.host.getStatusLiveData();
   }

   /**
    * By operator precedence this is (device non-null and connected) or (web app session present),
    * so a session alone counts even with a null device.
    */
   private boolean isDeviceSessionActive(ConnectableDevice device) {
      return device != null && device.isConnected() || this.webAppSession != null;
   }

   public boolean isAirPlayDevice() {
      return this.isConnected() ? this.hasAirPlayService(this.connectedDevice) : false;
   }

   /**
    * Casts the service found under "AirPlay" to AirPlayService; false when the device has no such
    * service.
    */
   public boolean isAppleTv4(ConnectableDevice device) {
      DeviceService service = device.getServiceByName("AirPlay");
      return service != null && ((AirPlayService) service).isProbablyAppleTV4();
   }

   public boolean isNetcastDevice(ConnectableDevice device) {
      return device.getServiceByName("Netcast TV") != null;
   }

   public boolean isSamsungTv() {
      return this.isConnected() ? this.isSamsungDevice(this.connectedDevice) : false;
   }

   /**
    * The first string is matched against model name, manufacturer and description, the second
    * against the model number.
    */
   public boolean isSamsungDevice(ConnectableDevice device) {
      return this.matchesModelOrManufacturer(device, "samsung", "allshare");
   }

   private boolean isWdTvConnected() {
      return this.isConnected() ? this.isWdTvDevice(this.connectedDevice) : false;
   }

   private boolean isWdTvDevice(ConnectableDevice device) {
      return this.matchesModelOrManufacturer(device, "wd tv", "wd tv");
   }

   /**
    * Walks the device's services and stops at the first match. modelName is searched in model
    * name, manufacturer and model description, modelNumber only in the model number; every test is
    * a lowercase substring test, so both search strings must be given in lowercase. Null fields
    * are skipped, and a device with no services gives false.
    */
   protected boolean matchesModelOrManufacturer(ConnectableDevice device, String modelName, String modelNumber) {
      boolean found = false;

      for (DeviceService service : device.getServices()) {
         ServiceDescription desc = service.getServiceDescription();
         found = desc.getModelName() != null && desc.getModelName().toLowerCase().contains(modelName) || desc.getModelNumber() != null && desc.getModelNumber().toLowerCase().contains(modelNumber) || desc.getManufacturer() != null && desc.getManufacturer().toLowerCase().contains(modelName) || desc.getModelDescription() != null && desc.getModelDescription().toLowerCase().contains(modelName);
         if (found) {
            break;
         }
      }

      return found;
   }

   /**
    * True when the player advertises SRT subtitles, or for a device with a DLNA service that is
    * neither a "webOS TV" device nor a cast device, even without that capability.
    */
   public boolean isSubtitleSupported() {
      return this.isConnected() && (this.hasMediaPlayerCapability("MediaPlayer.Subtitle.SRT") || this.isDlnaConnected() && !this.isWebOsConnected() && !this.isCastDevice());
   }

   public boolean isSubtitleStyleSupported() {
      MediaPlayer player = this.getMediaPlayer();
      return player != null ? player.isSubtitleStyleSupported() : false;
   }

   public boolean supportsWebVtt() {
      return this.isConnected() ? this.hasMediaPlayerCapability("MediaPlayer.Subtitle.WebVTT") : false;
   }

   /**
    * Needs a DLNA service on the device as well as the SRT capability of the player.
    */
   public boolean isSrtSupported() {
      return this.isConnected() && this.isDlnaConnected() ? this.hasMediaPlayerCapability("MediaPlayer.Subtitle.SRT") : false;
   }

   /**
    * Either kind of subtitle support is enough to offer subtitles.
    */
   public boolean canUseSubtitles() {
      UiUtils.assertUiThread();
      return this.isSubtitleSupported() || this.supportsWebVtt();
   }

   public boolean supportsSubtitleEdgeColor() {
      MediaPlayer player = this.getMediaPlayer();
      return player != null ? player.isSubtitleTextEdgeColorSupported() : false;
   }

   /**
    * Stricter than isPlaybackActive: only Playing or Buffering count, Paused does not.
    */
   public boolean isPlayingNow() {
      return this.isPlayingState(this.getPlayStatus());
   }

   public boolean isPlayingStatus(MediaControl.PlayStateStatus status) {
      return this.isConnected() && this.isValidPlayStatus(status);
   }

   /**
    * Probes with a 1 ms position, so an AirPlayService player, which is judged by the sign of the
    * position, answers true.
    */
   public boolean canStartVideo() {
      return this.canStartVideoAt(1L);
   }

   /**
    * An AirPlayService player is judged by the value alone: positions above 0 are accepted. Other
    * player services need "MediaPlayer.Play.VideoAtPosition"; with no resolvable player the
    * device's capability decides, with the same positive-value rule for AirPlay. playVideoInternal
    * passes the duration here, so with duration -1 on AirPlay the media starts without a position
    * and resumeSeek seeks afterwards.
    */
   private boolean canStartVideoAt(long positionMillis) {
      AppUtils.logMessage("canStartVideoAtPosition");
      MediaPlayer player = this.getMediaPlayer();
      if (player != null && player instanceof DeviceService) {
         if (player instanceof AirPlayService) {
            return positionMillis > 0L;
         } else {
            DeviceService service = (DeviceService) player;
            return service.hasCapability("MediaPlayer.Play.VideoAtPosition");
         }
      } else if (this.connectedDevice != null && this.connectedDevice.hasCapability("MediaPlayer.Play.VideoAtPosition")) {
         return this.isAirPlayDevice() ? positionMillis > 0L : true;
      } else {
         return false;
      }
   }

   private boolean hasMediaInfoGetCapability() {
      return this.isConnected() ? this.hasMediaPlayerCapability("MediaPlayer.MediaInfo.Get") : false;
   }

   public boolean canRewind() {
      return this.isConnected() ? this.connectedDevice.hasAnyCapability("MediaControl.Rewind") : false;
   }

   public boolean canFastForward() {
      return this.isConnected() ? this.connectedDevice.hasAnyCapability("MediaControl.FastForward") : false;
   }

   /**
    * True when either a real seek or a start at a position is possible, the two ways a resume can
    * be done.
    */
   public boolean canSeekOrStart() {
      return this.canSeek() || this.canStartVideo();
   }

   public boolean canSeek() {
      return this.isConnected() ? this.connectedDevice.hasAnyCapability("MediaControl.Seek") : false;
   }

   public boolean canChangePlayRate() {
      MediaPlayer player = this.getMediaPlayer();
      return player != null ? player.canChangePlayRate() : false;
   }

   public boolean canRotateVideo() {
      return this.canRotateVideoPlayer(this.getMediaPlayer());
   }

   protected boolean canRotateVideoPlayer(MediaPlayer player) {
      return player == null ? false : player.canRotateVideo();
   }

   public boolean canZoomImage() {
      return this.canZoomImagePlayer(this.getMediaPlayer());
   }

   protected boolean canZoomImagePlayer(MediaPlayer player) {
      return player == null ? false : player.canZoomImage();
   }

   public boolean canZoomVideo() {
      return this.canZoomVideoPlayer(this.getMediaPlayer());
   }

   protected boolean canZoomVideoPlayer(MediaPlayer player) {
      return player == null ? false : player.canZoomVideo();
   }

   /**
    * Both get and set are required because volumeUp and volumeDown read the current level before
    * writing a new one.
    */
   public boolean canControlVolume() {
      return this.isConnected() && this.hasVolumeCapability("VolumeControl.Set") && this.hasVolumeCapability("VolumeControl.Get");
   }

   public boolean canSetSubtitlesOnTheFly() {
      MediaPlayer player = this.getMediaPlayer();
      return player != null ? player.canSetSubtitlesOnTheFly() : false;
   }

   /**
    * Tells whether the device answers play state requests; ensurePollingTimer uses it to decide
    * whether polling is possible.
    */
   public boolean hasPlayStateCapability() {
      return this.isConnected() ? this.hasMediaControlCapability("MediaControl.PlayState") : false;
   }

   /**
    * Decides between subscribing and polling in subscribePlayStateIfNeeded, ensurePollingTimer and
    * playVideoInternal; it tests connectedDevice for null rather than isConnected.
    */
   private boolean hasPlayStateSubscribe() {
      return this.connectedDevice != null ? this.hasMediaControlCapability("MediaControl.PlayState.Subscribe") : false;
   }

   /**
    * Asks the chosen player service first, so the answer reflects the service that will receive
    * the commands rather than any service of the device; it falls back to the whole device when
    * the player is not a DeviceService or cannot be resolved.
    */
   private boolean hasMediaPlayerCapability(String capability) {
      AppUtils.logMessage("hasMediaPlayerCapability");
      MediaPlayer player = this.getMediaPlayer();
      if (player != null && player instanceof DeviceService) {
         DeviceService service = (DeviceService) player;
         return service.hasCapability(capability);
      } else {
         return this.connectedDevice != null && this.connectedDevice.hasCapability(capability);
      }
   }

   /**
    * Same rule as hasMediaPlayerCapability, but for the service chosen by getMediaControl.
    */
   private boolean hasMediaControlCapability(String capability) {
      MediaControl control = this.getMediaControl();
      if (control != null && control instanceof DeviceService) {
         DeviceService service = (DeviceService) control;
         return service.hasCapability(capability);
      } else {
         return this.connectedDevice != null && this.connectedDevice.hasCapability(capability);
      }
   }

   private boolean hasMediaInfoSubscribeCapability() {
      return this.isConnected() ? this.hasMediaPlayerCapability("MediaPlayer.MediaInfo.Subscribe") : false;
   }

   private boolean hasVolumeSubscribe(ConnectableDevice device) {
      return this.hasVolumeCapability("VolumeControl.Subscribe");
   }

   /**
    * Same rule again for the volume service, which getVolumeControl resolves afresh on every call.
    */
   private boolean hasVolumeCapability(String capability) {
      VolumeControl control = this.getVolumeControl();
      if (control != null && control instanceof DeviceService) {
         DeviceService service = (DeviceService) control;
         return service.hasCapability(capability);
      } else {
         return this.connectedDevice != null && this.connectedDevice.hasCapability(capability);
      }
   }

   /**
    * Used by PlayStateBundleListener to decide whether to open the playing screen; Unknown is
    * never active here, even on devices where isPausedStatus accepts it.
    */
   private static boolean isActiveStatus(MediaControl.PlayStateStatus status) {
      return status == MediaControl.PlayStateStatus.Buffering || status == MediaControl.PlayStateStatus.Playing || status == MediaControl.PlayStateStatus.Paused;
   }

   /**
    * Null is invalid. Idle, Finished and Unknown are invalid, except that Unknown is valid when
    * the connected device has a "Roku Legacy" service; Playing, Paused and Buffering are valid.
    * Example: Paused gives true, Finished gives false.
    */
   public boolean isValidPlayStatus(MediaControl.PlayStateStatus status) {
      return status != null ? (status == MediaControl.PlayStateStatus.Unknown && this.isRokuLegacyDevice(this.connectedDevice) ? true : status != MediaControl.PlayStateStatus.Idle && status != MediaControl.PlayStateStatus.Finished && status != MediaControl.PlayStateStatus.Unknown) : false;
   }

   public boolean isPlayingState(MediaControl.PlayStateStatus playState) {
      return this.isConnected() && playState != null && (playState.equals(MediaControl.PlayStateStatus.Playing) || playState.equals(MediaControl.PlayStateStatus.Buffering));
   }

   public boolean isNotPlaying(MediaControl.PlayStateStatus playStatus) {
      return !this.isPlayingStatus(playStatus);
   }

   /**
    * Null when not connected, which the UI may get while a device is still connecting.
    */
   public String getDeviceName() {
      return this.isConnected() && this.connectedDevice != null ? this.connectedDevice.getFriendlyName() : null;
   }

   public String getDeviceModelName() {
      return this.isConnected() && this.connectedDevice != null ? this.connectedDevice.getModelName() : null;
   }

   /**
    * Adding the same consumer twice has no further effect because consumers is a set.
    */
   public void addConsumer(MediaListener consumer) {
      UiUtils.assertUiThread();
      this.consumers.add(consumer);
   }

   public void removeConsumer(MediaListener consumer) {
      UiUtils.assertUiThread();
      this.consumers.remove(consumer);
   }

   public DiscoveryManager getDiscoveryManager() {
      return this.discoveryManager;
   }

   /**
    * A plain flag kept for callers; nothing in this class reads it apart from isReady.
    */
   public void setReady(boolean ready) {
      UiUtils.assertUiThread();
      this.ready = ready;
   }

   public boolean isReady() {
      UiUtils.assertUiThread();
      return this.ready;
   }

   /**
    * cancel stops further runs; resetting the field lets ensurePollingTimer create a fresh timer
    * for the next device, and PlayStateRefreshTask stops rescheduling once it sees null.
    */
   private void cancelPollTimer() {
      UiUtils.assertUiThread();
      if (this.pollTimer != null) {
         this.pollTimer.cancel();
         this.pollTimer = null;
      }

   }

   /**
    * Does nothing unless connected to a cast device, and the listener is then never called, so
    * callers cannot rely on a reply.
    */
   public void sendChannelMessage(String message, ResponseListener<Object> listener) {
      AppUtils.logMessage("sendChannelMessage");
      if (this.isConnected() && this.isCastDevice()) {
         MediaPlayer player = this.getMediaPlayer();
         player.sendMessage(message, listener);
      }

   }

   public long getLastPosition() {
      return this.lastPosition;
   }

   @Nullable
   public MediaInfo getCurrentMediaInfo() {
      return this.currentMediaInfo;
   }

   public MediaControl.PlayStateStatus getPlayStatus() {
      return this.playStatus;
   }

   /**
    * Returns the extrapolated position rather than the raw report, or -1 while either the position
    * or its report time is unknown.
    */
   public long getCurrentPosition() {
      long lastPos = this.lastPosition;
      long lastTime = this.lastPositionTime;
      return lastPos >= 0L && lastTime >= 0L ? this.estimatePosition(lastPos, lastTime) : -1L;
   }

   /**
    * Adds the wall time elapsed since the last report, scaled by the playback rate, to the last
    * position; the stored fields replace the arguments when the stored position is positive.
    * Example: last position 60000 ms reported 2000 ms ago at rate 1.5 gives 60000 + 3000 = 63000
    * ms. Returns -1 when either value is unknown.
    */
   private long estimatePosition(long lastPos, long lastTime) {
      long lastKnownPosition = this.lastPosition;
      long lastPositionUpdateMillis = this.lastPositionTime;
      if (lastKnownPosition > 0L && lastPositionUpdateMillis >= 0L) {
         lastPos = lastKnownPosition;
         lastTime = lastPositionUpdateMillis;
      }

      return lastPos >= 0L && lastTime >= 0L ? lastPos + (long) ((System.currentTimeMillis() - lastTime) * this.getPlaybackRate()) : -1L;
   }

   /**
    * Calls the listener with the estimate and returns true, or returns false without calling it
    * when no position is known, leaving the fallback to the caller.
    */
   protected boolean reportEstimatedPosition(MediaControl.PositionListener listener) {
      long lastPos = this.lastPosition;
      long lastTime = this.lastPositionTime;
      long estimated = this.estimatePosition(lastPos, lastTime);
      Log.i(LOG_TAG, "Go error, returning calculated " + estimated + " for last pos " + lastPos + " and last time " + lastTime);
      if (estimated >= 0L) {
         listener.onSuccess(estimated);
         return true;
      }
      return false;
   }

   /**
    * Uses the player's current rate only while playback is active; otherwise, or with no player,
    * the rate is taken as 1.0.
    */
   public float getPlaybackRate() {
      MediaPlayer player = this.getMediaPlayer();
      return player != null && this.isPlaybackActive() ? player.getCurrentPlaybackRate() : 1.0F;
   }

   public long getDuration() {
      return this.duration;
   }

   /**
    * Only a change of status triggers a media info request, so repeated identical reports from
    * polling do not flood the device; a null status is ignored and keeps the old one.
    */
   private void setLastPlayStatus(MediaControl.PlayStateStatus status) {
      AppUtils.logMessage("setLastKnownPlayStatus");
      if (status != null) {
         if (this.playStatus == null || this.playStatus != status) {
            this.playStatus = status;
            if (this.isConnected() && this.hasMediaInfoGetCapability()) {
               MediaPlayer player = this.getMediaPlayer();
               if (player != null) {
                  this.requestMediaInfo(player, new MediaInfoUpdateListener());
               }
            }
         }
      }
   }

   public String getMediaTitle() {
      return this.getMediaDescription(this.getCurrentMediaInfo());
   }

   /**
    * Gives the title followed by the description when there is one. Without media info it gives a
    * resource string plus the device name while connected, or an empty string otherwise.
    */
   public String getMediaDescription(MediaInfo info) {
      String str = "";
      if (info != null) {
         str = str + info.getTitle();
         if (info.getDescription() != null) {
            str = str + " " + info.getDescription();
         }
      } else {
         if (!this.isConnected()) {
            return str;
         }

         str = str + this.appContext.getString(R.string.i3) + " " + this.connectedDevice.getFriendlyName();
      }

      return str;
   }

   /**
    * Lets the host map the media URL back to its source; null for null info.
    */
   public String getSourceUrl(MediaInfo info) {
      if (info != null) {
         return this.host.getSourceUrl(info.getUrl());
      }
      return null;
   }

   /**
    * Replaces currentMediaInfo, possibly with null, then asks the device for its play state and
    * tells consumers on the main thread; debug logging shows which pending media is being
    * replaced.
    */
   public void setMediaInfo(MediaInfo info) {
      if (this.debugEnabled) {
         if (info != null) {
            Log.i(LOG_TAG, "info " + info.getUrl());
         }

         if (this.pendingMediaInfo != null) {
            Log.i(LOG_TAG, "info from play " + this.pendingMediaInfo.getUrl());
         }

         Log.i(LOG_TAG, "Replacing " + this.pendingMediaInfo + " with " + info);
      }

      Log.i(LOG_TAG, "setting media info " + info + " :b: " + this.currentMediaInfo + ":pm:" + this.pendingMediaInfo);
      this.currentMediaInfo = info;
      this.requestPlayState(null, true);
      this.notifyMediaInfoChanged();
   }

   /**
    * Each consumer is called inside its own try block, so one failing consumer does not stop the
    * others or the notification update that follows.
    */
   private void notifyPositionChanged(Long position, boolean refreshNotification) {
      UiUtils.assertUiThread();

      for (MediaListener consumer : this.consumers) {
         try {
            consumer.onPositionChanged(position);
         } catch (Throwable e) {
            Log.w(LOG_TAG, "Failure notifying consumer of volume change " + consumer, e);
         }
      }

      this.updateNotification(refreshNotification);
   }

   /**
    * Consumers hear about the new duration first, then the notification is rebuilt.
    */
   private void notifyDurationChanged(Long duration) {
      for (MediaListener consumer : this.consumers) {
         try {
            consumer.onDurationChanged(duration);
         } catch (Throwable e) {
            Log.w(LOG_TAG, "Failure notifying consumer of error " + consumer, e);
         }
      }

      this.updateNotification(true);
   }

   /**
    * Sends the current media, position and status to PlaybackNotifier; refresh is passed on as
    * given.
    */
   private void updateNotification(boolean refresh) {
      PlaybackNotifier.onPlaybackUpdate(this.getCurrentMediaInfo(), this.getLastPosition(), this.getPlayStatus(), refresh);
   }

   private void refreshNotification() {
      this.updateNotification(true);
   }

   /**
    * The notifier always receives the new value, but consumers are told only when it differs from
    * the stored volume.
    */
   final void setVolumeInternal(float newVolume) {
      UiUtils.assertUiThread();
      float oldVolume = this.volume;
      this.volume = newVolume;
      PlaybackNotifier.postVolume(newVolume);
      if (oldVolume != newVolume) {
         for (MediaListener consumer : this.consumers) {
            try {
               consumer.onVolumeChanged();
            } catch (Throwable e) {
               Log.w(LOG_TAG, "Failure notifying consumer of volume change " + consumer, e);
            }
         }
      }
   }

   /**
    * Passes the subscription listener, which may be null; requestMediaInfo then puts a fresh
    * MediaInfoUpdateListener in its place.
    */
   public void retryMediaInfo() {
      if (this.hasMediaPlayerCapability("MediaPlayer.MediaInfo.Get")) {
         MediaPlayer player = this.getMediaPlayer();
         if (player != null) {
            this.requestMediaInfo(player, this.mediaInfoListener);
         }
      }

   }

   /**
    * Tries again every 500 ms while tries is at most 240. Tracing resumeSeek(0) through the chain,
    * retries run until retrySeek sees 241, about 241 × 0.5 s ≈ 2 minutes, and then a toast reports
    * failure.
    */
   private void retrySeek(final int position, final int tries) {
      UiUtils.getMainHandler().postDelayed(new Runnable() {
         @Override
         public void run() {
            int triesToAttempt = 240;
            if (tries <= triesToAttempt) {
               CastController.this.resumeSeek(position, tries + 1);
            } else {
               Log.w(CastController.LOG_TAG, "Resume: Unable to seek again " + tries);
               Toast.makeText(CastController.this.appContext, CastController.this.appContext.getString(R.string.f3), Toast.LENGTH_LONG).show();
            }

         }
      }, 500L);
   }

   /**
    * Waits until the device reports a playing-type status and a position above 500 ms before
    * seeking, so the seek is not sent before the media has begun; otherwise it refreshes the
    * position and schedules another attempt.
    */
   private void resumeSeek(final int position, final int tries) {
      final MediaControl.PlayStateStatus status = this.getPlayStatus();
      Log.w(LOG_TAG, "Resume: Seek attempt got status " + status);
      if (this.isPlayingStatus(status)) {
         Log.w(LOG_TAG, "Resume: Got valid status for check " + status);
         long playerPosition = this.getLastPosition();
         if (playerPosition > 500L) {
            Log.w(LOG_TAG, "Resume: Got current position, will attempt to seek to " + position + " current " + playerPosition);
            this.seekTo(position);
            this.verifyResumePosition(position, tries);
         } else {
            Log.w(LOG_TAG, "Resume: Got current position, but it is not high enough, will try again " + position + " currentPosition");
            this.refreshPosition();
            this.scheduleSeekRetry(position, tries);
         }
      } else {
         Log.w(LOG_TAG, "Resume: Going to attempt to seek again because of status " + status);
         this.scheduleSeekRetry(position, tries);
      }

   }

   /**
    * Up to 60 s short of the target counts as success. Example: target 300000 ms and reported
    * 250000 ms gives 250000 + 60000 = 310000 ≥ 300000, so the resume is done; reported 200000 ms
    * gives 260000 and another retry. A null position or an error also retries.
    */
   private void verifyResumePosition(final int position, final int tries) {
      this.requestPosition(new MediaControl.PositionListener() {
         @Override
         public void onSuccess(Long value) {
            if (value != null && value + 60000L >= (long) position) {
               Log.w(CastController.LOG_TAG, "Resume: Looks like resume worked, new postion is " + value + " and requested was " + position);
            } else {
               Log.w(CastController.LOG_TAG, "Resume: Retrying resume because position is " + value + " and needs to be " + position);
               CastController.this.retrySeek(position, tries);
            }

         }

         @Override
         public void onError(ServiceCommandError error) {
            Log.w(CastController.LOG_TAG, "Resume: Error getting position, trying again");
            CastController.this.retrySeek(position, tries);
         }
      });
   }

   private void scheduleSeekRetry(final int position, final int tries) {
      this.retrySeek(position, tries);
   }

   /**
    * Error code 1062 is returned to listeners when no media control can be resolved.
    */
   private static ServiceCommandError mediaControlNullError() {
      return new ServiceCommandError(1062, "Media control is null.", null);
   }

   /**
    * Sends each consumer the error's code and payload together with the position, duration, player
    * and unchanged attempt number.
    */
   private void notifyPlaybackError(MediaInfo info, long pos, long duration, ServiceCommandError error, MediaPlayer player, int attemptSequence) {
      UiUtils.assertUiThread();

      for (MediaListener consumer : this.consumers) {
         try {
            consumer.onPlaybackFailed(info, pos, duration, error.getCode(), error.getPayload(), player, attemptSequence);
         } catch (Throwable e) {
            Log.w(LOG_TAG, "Failure notifying consumer of error " + consumer, e);
         }
      }

   }

   /**
    * Public counterpart of notifyPlaybackError: it takes the code and payload already split and
    * calls onPlaybackError instead of onPlaybackFailed.
    */
   public void reportPlaybackError(MediaInfo info, long pos, long duration, int code, Object payload, MediaPlayer player, int attemptSequence) {
      UiUtils.assertUiThread();

      for (MediaListener consumer : this.consumers) {
         try {
            consumer.onPlaybackError(info, pos, duration, code, payload, player, attemptSequence);
         } catch (Throwable e) {
            Log.w(LOG_TAG, "Failure notifying consumer of error " + consumer, e);
         }
      }
   }

   @NonNull
   public boolean hasDialService(ConnectableDevice device) {
      return device.getServiceByName("DIAL") != null;
   }

   public boolean hasAirPlayService(ConnectableDevice device) {
      return device.getServiceByName("AirPlay") != null;
   }

   /**
    * Reconnecting to the last device is posted to the main thread rather than run inside the
    * constructor.
    */
   private void initRemoteDiscovery() {
      UiUtils.runOnUiThread(new ReconnectLastDeviceRunnable(this));
   }

   /**
    * statusForced is cleared so the new device is asked for its real state. Subscriptions are set
    * up before consumers are told, and the first media info and play state requests follow, so
    * their answers reach listeners that already exist.
    */
   private void onDeviceConnected(ConnectableDevice connectedDevice) {
      UiUtils.assertUiThread();
      this.statusForced = false;
      this.subscribePlayStateIfNeeded();
      this.subscribeMediaInfoEvents();
      this.subscribePositionAndDuration();
      this.notifyDeviceConnected(connectedDevice);
      MediaPlayer player = this.getMediaPlayer();
      if (player != null) {
         this.requestMediaInfo(player, new MediaInfoUpdateListener());
      }

      this.requestPlayState(null, true);
   }

   /**
    * Updates the cast button before consumers hear of the connection, and passes them the callback
    * stored by connectToDevice.
    */
   @UiThread
   private void notifyDeviceConnected(ConnectableDevice device) {
      this.updateCastButton();
      UiUtils.assertUiThread();

      for (MediaListener consumer : this.consumers) {
         try {
            consumer.onDeviceConnected(device, this.connectCallback);
         } catch (Throwable e) {
            Log.w(LOG_TAG, "Failure notifying consumer of error " + consumer, e);
         }
      }

   }

   /**
    * The play state goes to PlaybackNotifier and the mini controller refreshes before consumers
    * get the new media; runOnUiThreadOrNow lets this be called from the io-thread pipeline of
    * MediaInfoUpdateListener.
    */
   private void notifyMediaInfoChanged() {
      UiUtils.runOnUiThreadOrNow(new Runnable() {
         @Override
         public void run() {
            CastController controller = CastController.this;
            controller.dispatchPlayStatus(controller.getPlayStatus());
            CastController.this.showMiniController();

            for (MediaListener consumer : CastController.this.consumers) {
               try {
                  consumer.onMediaInfoChanged(CastController.this.getCurrentMediaInfo());
               } catch (Throwable e) {
                  Log.w(CastController.LOG_TAG, "Failure notifying consumer of error " + consumer, e);
               }
            }

         }
      });
   }

   private void notifyMediaPlayingAsync(MediaControl.PlayStateStatus status) {
      UiUtils.runOnUiThread(() -> this.updatePlayState(status));
   }

   /**
    * Runs on the main thread when called elsewhere; unlike the other notifications there is no
    * per-consumer try block.
    */
   private void notifyPlayStateChanged(final MediaControl.PlayStateStatus status) {
      UiUtils.runOnUiThreadOrNow(new Runnable() {
         @Override
         public void run() {
            for (MediaListener consumer : CastController.this.consumers) {
               consumer.onPlayStateChanged(status);
            }

         }
      });
   }

   /**
    * Makes the mini controller visible, forwards the state to PlaybackNotifier on the main thread,
    * and sets its paused look.
    */
   private void onMediaPlaying(MediaControl.PlayStateStatus status) {
      if (this.debugEnabled) {
         Log.i(LOG_TAG, "mediaPlayingFunctions");
      }

      this.showMiniControllerVisible();
      this.notifyMediaPlayingAsync(status);
      this.updateMiniControllerPaused(status);
   }

   /**
    * Unknown falls through to the Paused case only on a device with a "Roku Legacy" service,
    * matching isPausedStatus; on other devices it breaks and the mini controller is left as it is.
    * A null status is logged and ignored.
    */
   private void updateMiniControllerPaused(MediaControl.PlayStateStatus status) {
      if (status == null) {
         AppUtils.logException(new NullPointerException("status null"));
         return;
      }

      switch (status) {
         case Unknown:
            if (!this.isRokuLegacyDevice(this.connectedDevice)) {
               break;
            }
         case Paused: {
            MiniController controller = this.miniController;
            if (controller != null) {
               controller.setPlaybackPaused(true);
            }
            break;
         }
         default: {
            MiniController controller = this.miniController;
            if (controller != null) {
               controller.setPlaybackPaused(false);
            }
            break;
         }
      }
   }

   /**
    * The activity is held weakly so the click listener, which lives as long as the button, does
    * not keep a finished activity alive. On click, if onPause has cleared the stored button, the
    * clicked view becomes the stored button again.
    */
   public void attachCastButton(CheckableImageButton castButton, AppCompatActivity activity) {
      UiUtils.assertUiThread();
      this.castButton = castButton;
      final WeakReference<AppCompatActivity> activityRef = new WeakReference<>(activity);
      if (castButton != null) {
         castButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               if (CastController.getInstance(null).castButton == null) {
                  CastController.getInstance(null).castButton = (CheckableImageButton) v;
               }

               CastController.this.updateCastButton();
               CastController.this.showDevicePickerOrDisconnect(activityRef.get(), false, null);
            }
         });
         this.updateCastButton();
      }

   }

   /**
    * Both branches make the button non-checkable, so only the checked state shows the connection;
    * connectToDevice makes it checkable while a connection is pending.
    */
   public void updateCastButton() {
      UiUtils.runOnUiThreadOrNow(new Runnable() {
         @Override
         public void run() {
            if (CastController.this.castButton != null) {
               if (CastController.this.isConnected()) {
                  CastController.this.castButton.setCheckable(false);
                  CastController.this.castButton.setChecked(true);
               } else {
                  CastController.this.castButton.setCheckable(false);
                  CastController.this.castButton.setChecked(false);
               }
            }

         }
      });
   }

   /**
    * A finishing or null activity gets nothing; a connected device offers disconnect, otherwise
    * the picker opens.
    */
   public void showDevicePickerOrDisconnect(AppCompatActivity activity, boolean skipResume, CastController.ConnectCallback callback) {
      if (activity != null && !activity.isFinishing()) {
         if (this.isConnected()) {
            this.showDisconnectDialog(activity);
         } else {
            this.showDevicePicker(activity, skipResume, callback);
         }
      }

   }

   /**
    * Ignored while any service of the current device still reports connected, so losing one of
    * several services does not end the session. Otherwise per-device state is dropped, playback is
    * treated as finished, consumers are told and the saved last-device id is removed.
    */
   private void onDeviceDisconnected2(final ConnectableDevice device) {
      Log.w(LOG_TAG, "Device disconnected " + device);
      if (this.connectedDevice != null) {
         for (DeviceService service : this.connectedDevice.getServices()) {
            if (service.isConnected()) {
               Log.w(LOG_TAG, "One service still connected " + service.getServiceName() + " ignoring disconnect");
               return;
            }
         }
      }

      UiUtils.assertUiThread();
      this.notifyPlayStateChanged(MediaControl.PlayStateStatus.Idle);
      this.cancelPollTimer();
      this.webAppSession = null;
      this.connectedDevice = null;
      this.mediaControl = null;
      this.mediaPlayer = null;
      this.playStateListener = null;
      this.mediaInfoListener = null;
      this.statusForced = false;
      this.playStatus = null;
      this.updateCastButton();
      this.onPlaybackFinished();

      for (MediaListener consumer : this.consumers) {
         try {
            consumer.onDeviceDisconnected(device);
         } catch (Throwable e) {
            Log.w(LOG_TAG, "Failure notifying consumer of error " + consumer, e);
         }
      }

      this.clearLastDevicePref();
   }

   /**
    * Runs the full disconnect handling when the device no longer reports connected, even if
    * connectedDevice is already null.
    */
   public void cleanupIfDisconnected() {
      if (!this.isConnected()) {
         this.onDeviceDisconnected2(this.connectedDevice);
      }
   }

   final void clearLastDevicePref() {
      PreferenceManager.getDefaultSharedPreferences(this.appContext).edit().remove("connectsdkhelper.lastdevice").apply();
   }

   /**
    * An already connected device goes straight to onDeviceReady2. Otherwise the shared listener is
    * added so onDeviceReady arrives later, the cast button shows a pending state, and a device
    * with both a DLNAService and an AirPlayService connects only its DLNA service while other
    * devices connect as a whole.
    */
   final void connectToDevice(ConnectableDevice connectedDevice, CastController.ConnectCallback callback, boolean suppressMissingPickerError) {
      UiUtils.assertUiThread();
      Log.w(LOG_TAG, "Connect called for " + connectedDevice.getFriendlyName());
      this.connectCallback = callback;
      if (connectedDevice.isConnected()) {
         Log.w(LOG_TAG, "Device is ready");
         this.onDeviceReady2(connectedDevice);
      } else {
         Log.w(LOG_TAG, "Device is not ready, will connect");
         connectedDevice.addListener(this.deviceListener);
         if (this.castButton != null) {
            this.castButton.setChecked(false);
            this.castButton.setCheckable(true);
         } else {
            if (!suppressMissingPickerError) {
               AppUtils.logException(new Exception("Device picker was null"));
            }
            Log.w(LOG_TAG, "Device picked was null");
         }

         DeviceService dlnaService = null;
         DeviceService airService = null;

         for (DeviceService deviceService : connectedDevice.getServices()) {
            if (deviceService instanceof DLNAService) {
               dlnaService = deviceService;
            }

            if (deviceService instanceof AirPlayService) {
               airService = deviceService;
            }
         }

         if (dlnaService != null && airService != null) {
            Log.w(LOG_TAG, "Device is not ready, dlna connect");
            dlnaService.connect();
         } else {
            Log.w(LOG_TAG, "Device is not ready, calling connect");
            connectedDevice.connect();
         }

         AppUtils.logEvent("connecting", connectedDevice.getModelName(), connectedDevice.getModelNumber());
      }

   }

   /**
    * The device and its id are stored first, so the cast-specific setup and onDeviceConnected see
    * it as connectedDevice. For cast devices, receiver messages carrying "korzEnabled" update the
    * flag, but only while the current media is a stream; a message that is not JSON is logged. The
    * analytics event uses the manufacturer (or model name when empty) and the description (or
    * model number when empty).
    */
   private void onDeviceReady2(ConnectableDevice connectedDevice) {
      UiUtils.assertUiThread();
      System.currentTimeMillis();
      this.connectedDevice = connectedDevice;
      this.initDeviceUi();
      PreferenceManager.getDefaultSharedPreferences(this.appContext).edit().putString("connectsdkhelper.lastdevice", connectedDevice.getId()).apply();
      if (this.isChromecastDevice(connectedDevice)) {
         AppUtils.logMessage("deviceIsReady");
         MediaPlayer player = this.getMediaPlayer();
         if (this.isCastMediaPlayer(player)) {
            if (player != null) {
               player.subscribeMessageReceived(new MediaPlayer.MessageReceivedListener() {
                  @Override
                  public void onSuccess(String message) {
                     Log.i(CastController.LOG_TAG, "Got message " + message);

                     try {
                        JSONObject reply = new JSONObject(message);
                        if (reply.has("korzEnabled") && CastController.this.isCurrentMediaStreaming()) {
                           CastController.this.korzEnabled = reply.getBoolean("korzEnabled");
                        }
                     } catch (JSONException e) {
                        AppUtils.logException(new Exception("Unable to parse " + message, e));
                        Log.w(CastController.LOG_TAG, e);
                     }

                  }

                  @Override
                  public void onError(ServiceCommandError error) {
                     Log.w(CastController.LOG_TAG, "Got message error ", error);
                  }
               });
            } else {
               boolean connected = connectedDevice.isConnected();
               Log.w(LOG_TAG, "MediaPlayer is null for some reason: " + connected);
               AppUtils.logException(new Exception("Mediaplayer is null : " + connected));
               AppUtils.logEvent("mediaplayernull", String.valueOf(connected), null);
            }
         } else {
            Log.w(LOG_TAG, "MediaPlayer is not cast device for some reason: " + player);
            AppUtils.logException(new Exception("Mediaplayer is not cast device " + player));
            AppUtils.logEvent("mediaplayernotcc", player == null ? "null" : player.getClass().getSimpleName(), null);
         }
      }

      this.onDeviceConnected(connectedDevice);
      this.subscribeVolume(connectedDevice);
      String df = connectedDevice.getManufacturer();
      if (TextUtils.isEmpty(df)) {
         df = connectedDevice.getModelName();
      }

      String data = connectedDevice.getModelDescription();
      if (TextUtils.isEmpty(data)) {
         data = connectedDevice.getModelNumber();
      }

      AppUtils.logEvent("connected", df, data);
   }

   /**
    * Subscribes only when volume can be both read and set and the volume service can subscribe;
    * errors from the subscription are dropped.
    */
   private void subscribeVolume(final ConnectableDevice connectedDevice) {
      if (this.canControlVolume() && this.hasVolumeSubscribe(connectedDevice)) {
         VolumeControl control = this.getVolumeControl();
         if (control != null) {
            control.subscribeVolume(new VolumeControl.VolumeListener() {
               @Override
               public void onSuccess(Float object) {
                  CastController.this.setVolumeInternal(object);
               }

               @Override
               public void onError(ServiceCommandError error) {
               }
            });
         }
      }

   }

   /**
    * Closes the receiver dialogs, which are no longer needed once a device is ready.
    */
   private void initDeviceUi() {
      WebReceiverDialog.dismiss();
      SmartTvDialog.INSTANCE.dismissTvDialog();
   }

   public boolean isHostVisible() {
      return this.host.isVisible();
   }

   public PhoneAudioHost getHost() {
      return this.host;
   }

   protected Dialog createPinDialog(Activity activity, ConnectableDevice device) {
      return (new PairingCodeDialog(activity, device)).createDialogFromResource(R.string.t1);
   }

   protected Dialog createFirstScreenDialog(Activity activity, ConnectableDevice device) {
      return (new PairingCodeDialog(activity, device)).createMessageDialog(R.string.K1, R.string.L1);
   }

   /**
    * Does nothing while a pairing dialog is already showing. FIRST_SCREEN gets a message dialog,
    * PIN_CODE and MIXED a code-entry dialog, and any other type none; the dismiss listener clears
    * the field so a later request can show a dialog again.
    */
   public void showPairingDialog(Activity activity, ConnectableDevice device, DeviceService.PairingType type) {
      UiUtils.assertUiThread();
      Dialog dialog = this.pairingDialog;
      if (dialog == null || !dialog.isShowing()) {
         switch (type) {
            case FIRST_SCREEN:
               this.pairingDialog = this.createFirstScreenDialog(activity, device);
               break;
            case PIN_CODE:
            case MIXED:
               this.pairingDialog = this.createPinDialog(activity, device);
               break;
            default:
               break;
         }

         if (this.pairingDialog != null) {
            this.pairingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
               @Override
               public void onDismiss(DialogInterface dialogInterface) {
                  CastController.this.pairingDialog = null;
               }
            });
            this.pairingDialog.show();
         }
      }
   }

   private void dispatchPlayStatus(MediaControl.PlayStateStatus status) {
      PlaybackNotifier.handlePlayState(status);
   }

   /**
    * Resends the stored status, which may be null, to PlaybackNotifier.
    */
   public void dispatchCurrentStatus() {
      this.dispatchPlayStatus(this.playStatus);
   }

   private void updatePlayState(MediaControl.PlayStateStatus state) {
      this.dispatchPlayStatus(state);
   }

   /**
    * Picks and caches the control service. A device with both DLNA and AirPlay uses its DLNA
    * control; one with DLNA or AirPlay plus a cast service uses the cast control, and that second
    * rule wins when all three are present. Otherwise the device's own capability lookup decides.
    * Example: DLNA, AirPlay and cast services give the cast control. The cache lasts until
    * disconnect or until a launch replaces it.
    */
   protected MediaControl getMediaControl() {
      if (this.mediaControl == null && this.isConnected()) {
         MediaControl dlnaControl = null;
         MediaControl googleCastControl = null;
         boolean isDlnaDevice = false;
         boolean isAppleTv = false;
         boolean hasGoogleCast = false;

         for (DeviceService service : this.connectedDevice.getServices()) {
            if (service instanceof DLNAService) {
               if (service instanceof MediaControl) {
                  dlnaControl = (MediaControl) service;
               }

               isDlnaDevice = true;
            } else if (service instanceof AirPlayService) {
               isAppleTv = true;
            } else if (this.isChromecastService(service)) {
               if (service instanceof MediaControl) {
                  googleCastControl = (MediaControl) service;
               }

               hasGoogleCast = true;
            }
         }

         if (isDlnaDevice && isAppleTv && dlnaControl != null) {
            this.mediaControl = dlnaControl;
         }

         if ((isDlnaDevice || isAppleTv) && hasGoogleCast && googleCastControl != null) {
            this.mediaControl = googleCastControl;
         }

         if (this.mediaControl == null) {
            this.mediaControl = this.connectedDevice.getCapability(MediaControl.class);
         }
      }

      return this.mediaControl;
   }

   private boolean isChromecastService(DeviceService service) {
      return service.isChromecastServiceSDK2orHigher();
   }

   /**
    * Same service preference as getMediaControl. The result is stored even when null, so the
    * lookup runs again on each call until a player is found; it works with a web app session
    * alone, but the service walk then needs a non-null device.
    */
   public MediaPlayer getMediaPlayer() {
      ConnectableDevice device = this.connectedDevice;
      MediaPlayer player = this.mediaPlayer;
      if (player == null && this.isDeviceSessionActive(device)) {
         MediaPlayer dlnaPlayer = null;
         MediaPlayer googleCastPlayer = null;
         boolean isDlnaDevice = false;
         boolean isAppleTv = false;
         boolean hasGoogleCast = false;

         for (DeviceService service : device.getServices()) {
            if (service instanceof DLNAService) {
               if (service instanceof MediaPlayer) {
                  dlnaPlayer = (MediaPlayer) service;
               }

               isDlnaDevice = true;
            } else if (service instanceof AirPlayService) {
               isAppleTv = true;
            } else if (this.isChromecastService(service)) {
               if (service instanceof MediaPlayer) {
                  googleCastPlayer = (MediaPlayer) service;
               }

               hasGoogleCast = true;
            }
         }

         if (isDlnaDevice && isAppleTv && dlnaPlayer != null) {
            player = dlnaPlayer;
         }

         if ((isDlnaDevice || isAppleTv) && hasGoogleCast && googleCastPlayer != null) {
            player = googleCastPlayer;
         }

         if (player == null && this.isDeviceSessionActive(device)) {
            player = device.getCapability(MediaPlayer.class);
         }
      }

      this.mediaPlayer = player;
      return player;
   }

   /**
    * Runs only while an image is playing. The host says whether a slideshow is active; if neither
    * that nor "pref.slide.enabled" holds, the check is simply rescheduled. Otherwise, once the
    * image has shown longer than "pref.slide.timeout" seconds (5 by default), the next item is
    * played. Example: image shown at t=10000 ms with timeout 5 is due once now exceeds 15000.
    */
   private void checkSlideTimeout() {
      if (this.isPlaybackActive() && this.getCurrentMediaInfo().getType() == MediaInfo.MediaType.IMAGE) {
         Log.i(LOG_TAG, "SLIDE: going to check slide timeout");

         this.host.awaitConnection(new Continuation<Boolean>() {
            @Override
            public CoroutineContext getContext() {
               return EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(Object result) {
               int timeoutSeconds = MirroringPrefs.getPrefs(CastController.this.appContext).getInt("pref.slide.timeout", 5);
               boolean pref = MirroringPrefs.getPrefs(CastController.this.appContext).getBoolean("pref.slide.enabled", false);
               if (!(Boolean) result && !pref) {
                  Log.i(CastController.LOG_TAG, "SLIDE:not a slide show, checking again in case the option changes " + result + ":" + pref);
                  CastController.this.scheduleNextSlide();
               } else {
                  Log.i(CastController.LOG_TAG, "SLIDE: going to check timeout of " + timeoutSeconds);
                  if (CastController.this.lastImageTime + timeoutSeconds * 1000 < System.currentTimeMillis()) {
                     Log.i(CastController.LOG_TAG, "SLIDE: slide ready for next");
                     Continuation<Boolean> onHasNext = new Continuation<Boolean>() {
                        @Override
                        public CoroutineContext getContext() {
                           return EmptyCoroutineContext.INSTANCE;
                        }

                        @Override
                        public void resumeWith(Object nextSlide) {
                           Log.i(CastController.LOG_TAG, "SLIDE: slide has next " + nextSlide);
                           // The has-next answer is only logged here; playNext is given the host's
                           // slideshow result.
                           MediaHelperKtx.accessor.getInstance().playNext((Boolean) result, new Continuation<Unit>() {
                              @Override
                              @NonNull
                              public CoroutineContext getContext() {
                                 return EmptyCoroutineContext.INSTANCE;
                              }

                              @Override
                              public void resumeWith(@NonNull Object nextResult) {
                              }
                           });
                        }
                     };
                     // A suspend call that completes at once returns its value instead of resuming.
                     Object hasNext = MediaHelperKtx.accessor.getInstance().getHasNextItem(onHasNext);
                     if (hasNext != IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                        onHasNext.resumeWith(hasNext);
                     }
                  } else {
                     Log.i(CastController.LOG_TAG, "SLIDE: slide not ready for next " + timeoutSeconds + " : " + System.currentTimeMillis() + " : " + CastController.this.lastImageTime);
                     CastController.this.scheduleNextSlide();
                  }
               }

            }
         });
      } else {
         Log.i(LOG_TAG, "SLIDE: not an image or not playing, not going to check slide timeout");
      }

   }

   /**
    * 5001 ms is just over the default 5 s timeout: scheduled right after lastImageTime is set, the
    * next check finds lastImageTime + 5000 < now and moves on.
    */
   private void scheduleNextSlide() {
      Log.i(LOG_TAG, "SLIDE: checkIfItShouldLoadNextImage");
      UiUtils.getMainHandler().postDelayed(() -> this.checkSlideTimeout(), 5001L);
   }

   /**
    * Returns false when not connected, and the listener is never called. With continuePositionPoll
    * the listener is wrapped in DefaultPlayStateListener, which also stores the status and drives
    * the mini controller, position refresh and finish handling. While statusForced the device is
    * not asked and Playing is reported at once; an exception from the device call becomes error
    * 1061 and a false return.
    */
   public boolean requestPlayState(MediaControl.PlayStateListener listener, boolean continuePositionPoll) {
      Log.i(LOG_TAG, "requesting state ");
      if (this.isConnected()) {
         if (continuePositionPoll) {
            listener = new DefaultPlayStateListener(listener);
         }

         try {
            if (this.statusForced) {
               listener.onSuccess(MediaControl.PlayStateStatus.Playing);
            } else {
               MediaControl control = this.getMediaControl();
               if (control != null) {
                  control.getPlayState(listener);
               } else {
                  listener.onError(mediaControlNullError());
               }
            }

            return true;
         } catch (Exception e) {
            Log.w(LOG_TAG, "Error getting playback state.");
            if (listener != null) {
               listener.onError(new ServiceCommandError(1061, "Error getting playback state", e));
            }

            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Returns true after sending PlaybackNotifier Finished when disconnected or the stored status
    * when not active; false tells the caller playback is active.
    */
   protected boolean handleDisconnectedState(Context context) {
      if (!this.isConnected()) {
         this.dispatchPlayStatus(MediaControl.PlayStateStatus.Finished);
         return true;
      } else if (!this.isPlaybackActive()) {
         this.dispatchPlayStatus(this.getPlayStatus());
         return true;
      } else {
         return false;
      }
   }

   /**
    * A pending skipResume uses up this call only; while statusForced nothing is asked. Otherwise
    * an active state reported by the device opens the playing screen through
    * PlayStateBundleListener.
    */
   public void onResumeWithBundle(Activity activity, Bundle extras) {
      if (this.skipResume) {
         this.skipResume = false;
      } else if (!this.statusForced) {
         boolean positionPoll = true;
         this.requestPlayState(new CastController.PlayStateBundleListener(activity, extras), positionPoll);
      }
   }

   public void resumeFromActivity(Activity activity) {
      this.onResumeWithBundle(activity, null);
   }

   /**
    * Each activity calls this on resume with its own button, consumer and mini controller; a count
    * that is not positive afterwards is logged as unbalanced. A false from requestPlayState (not
    * connected) runs the finish handling, and discovery is told the UI resumed.
    */
   public void onResume(AppCompatActivity activity, CheckableImageButton castButton, MediaListener consumer, MiniController miniController) {
      UiUtils.assertUiThread();
      ++this.activityCount;
      if (this.activityCount <= 0) {
         AppUtils.logException(new Exception("Activity count is " + this.activityCount + " on resume of " + activity.getClass().getSimpleName()));
      }

      this.miniController = miniController;
      this.attachCastButton(castButton, activity);
      this.addConsumer(consumer);
      if (!this.requestPlayState(null, true)) {
         this.onPlaybackFinished();
      }

      if (this.discoveryManager != null && this.activityCount > 0) {
         this.discoveryManager.uiResumed();
      } else {
         AppUtils.logException(new Exception("Discovery manager is null, very odd"));
      }

      this.updateMiniControllerVisibility();
      if (miniController != null) {
         miniController.showTutorialIfNeeded();
      }

   }

   /**
    * The button and mini controller are cleared only when they are still the ones this activity
    * registered, so a newer activity's registrations survive an older activity's late pause;
    * discovery pauses once the count drops to zero or below.
    */
   public void onPause(Activity activity, CheckableImageButton castButton, MediaListener consumer, MiniController miniController) {
      UiUtils.assertUiThread();
      --this.activityCount;
      if (this.activityCount > 0) {
         AppUtils.logException(new Exception("Activity count is " + this.activityCount + " on pause of " + activity.getClass().getSimpleName()));
      }

      if (this.miniController == miniController) {
         this.miniController = null;
      }

      this.clearCastButton(castButton);
      this.removeConsumer(consumer);
      if (this.discoveryManager != null && this.activityCount <= 0) {
         this.discoveryManager.uiPaused();
      } else {
         AppUtils.logException(new Exception("Discovery manager is null, very odd"));
      }

      if (miniController != null) {
         miniController.hideDozeWarning();
      }

   }

   /**
    * Identity check, so clearing with a stale button leaves a newer one in place.
    */
   public void clearCastButton(CheckableImageButton button) {
      UiUtils.assertUiThread();
      if (this.castButton == button) {
         this.castButton = null;
      }
   }

   public boolean isCurrentMediaStreaming() {
      return this.isStreamingMedia(this.getCurrentMediaInfo());
   }

   /**
    * Needs a MIME type; then a streaming MIME type or an .m3u8 or .mpd extension counts. Example:
    * "video/mp4" with a URL ending ".m3u8" is streaming; a null MIME type is not, whatever the
    * URL.
    */
   public boolean isStreamingMedia(MediaInfo info) {
      if (info != null) {
         String mimeType = info.getMimeType();
         if (mimeType != null) {
            mimeType = mimeType.toLowerCase().trim();
            String ext = FileUtils.getFileExtension(info.getUrl());
            ext = ext == null ? "" : ext.toLowerCase().trim();
            return MediaTypeUtils.isStreamingMime(mimeType) || "m3u8".equals(ext) || "mpd".equals(ext);
         }
      }

      return false;
   }

   /**
    * In the loop, each consumer's notification is followed by a Finished report through the
    * subscribed play state listener, if any; with no consumers nothing is reported.
    */
   public void notifyStopped() {
      UiUtils.assertUiThread();

      for (MediaListener consumer : this.consumers) {
         try {
            consumer.onPlaybackStoppedByUser();
            if (this.playStateListener != null) {
               this.playStateListener.onSuccess(MediaControl.PlayStateStatus.Finished);
            }
         } catch (Throwable e) {
            Log.w(LOG_TAG, "Failure notifying consumer of user stopping playback " + consumer, e);
         }
      }

   }

   /**
    * WebOSWebAppSession controls are skipped. The wrappers have no inner listener, so subscribed
    * updates only refresh the stored position and duration and notify consumers.
    */
   private void subscribePositionAndDuration() {
      if (this.isConnected()) {
         MediaControl control = this.getMediaControl();
         if (control != null & this.hasMediaControlCapability("MediaControl.Position.Subscribe") && !(control instanceof WebOSWebAppSession)) {
            control.subscribePosition(new PositionListenerWrapper(null));
         }

         if (control != null && this.hasMediaControlCapability("MediaControl.Duration.Subscribe") && !(control instanceof WebOSWebAppSession)) {
            control.subscribeDuration(new DurationListenerWrapper(null));
         }
      }

   }

   /**
    * Runs at most once per connection because the listener field guards it; a device that cannot
    * subscribe gets one request instead, answered through the batching pipeline.
    */
   private void subscribeMediaInfoEvents() {
      AppUtils.logMessage("subscribeToMediaInfoEvents");
      if (this.isConnected() && this.mediaInfoListener == null) {
         if (this.hasMediaInfoSubscribeCapability()) {
            this.mediaInfoListener = new MediaInfoUpdateListener();
            MediaPlayer player = this.getMediaPlayer();
            if (player != null) {
               player.subscribeMediaInfo(this.mediaInfoListener);
            } else {
               this.retryMediaInfo();
            }
         } else {
            this.retryMediaInfo();
         }
      }
   }

   /**
    * Subscribes when the control can; otherwise it sets up polling, or forces the status, and asks
    * for the state once right away.
    */
   private void subscribePlayStateIfNeeded() {
      if (this.playStateListener == null && this.isConnected()) {
         MediaControl control = this.getMediaControl();
         if (control != null && this.hasPlayStateSubscribe()) {
            this.playStateListener = new DefaultPlayStateListener(null);
            control.subscribePlayState(this.playStateListener);
         } else {
            this.fallbackPlayStatePoll();
            this.requestPlayState(null, true);
         }
      }

   }

   /**
    * When no poll timer can run because the device neither subscribes nor reports play state,
    * statusForced makes the rest of the class assume Playing.
    */
   private void fallbackPlayStatePoll() {
      if (!this.ensurePollingTimer()) {
         this.statusForced = true;
      }

   }

   /**
    * Polling counts as foreground while any activity is resumed; PlayStateRefreshTask then uses
    * the shorter period.
    */
   private boolean isTimerActive() {
      UiUtils.assertUiThread();
      return this.activityCount > 0;
   }

   /**
    * Returns true when a poll timer runs or was just started. One is started only for devices that
    * report play state on request but cannot subscribe; its first task runs at once and
    * reschedules itself. False when the device has neither ability; a subscribing device with no
    * timer reaches the last branch, which logs and returns false.
    */
   private boolean ensurePollingTimer() {
      UiUtils.assertUiThread();
      boolean hasPlayStateSubscribe = this.hasPlayStateSubscribe();
      boolean hasPlayState = this.hasPlayStateCapability();
      if (!hasPlayStateSubscribe && hasPlayState && this.pollTimer == null) {
         this.pollTimer = new Timer();
         this.pollTimer.schedule(new CastController.PlayStateRefreshTask(), 0L);
         return true;
      } else if (!hasPlayStateSubscribe && !hasPlayState) {
         return false;
      } else if (this.pollTimer != null) {
         return true;
      } else {
         this.host.log("Odd exception " + this.pollTimer + " : " + hasPlayStateSubscribe + " : " + hasPlayState);
         return false;
      }
   }

   public ConnectableDevice getConnectedDevice() {
      return this.connectedDevice;
   }

   /**
    * False when not connected rather than asking a missing device.
    */
   public boolean hasDeviceCapability(String capabilityName) {
      return this.isConnected() ? this.connectedDevice.hasCapability(capabilityName) : false;
   }

   /**
    * Example of the 60 s window: a report at wall time 100000 ms is extrapolated when asked at
    * 130000, but at 170000 the device is asked. A missing or zero answer, or an error, then falls
    * back to the estimate when one exists; with no estimate the raw answer or the error is passed
    * on.
    */
   public void requestPositionWithFallback(final MediaControl.PositionListener listener) {
      UiUtils.assertUiThread();
      final long lastPos = this.lastPosition;
      final long lastTime = this.lastPositionTime;
      // A recent enough known position is extrapolated instead of asking the device
      if (lastPos > 0L && lastTime > 0L && 60000L + lastTime >= System.currentTimeMillis() ? !this.reportEstimatedPosition(listener) : true) {
         this.requestPosition(new MediaControl.PositionListener() {
            @Override
            public void onSuccess(Long value) {
               Log.i(CastController.LOG_TAG, "Got requested positon " + value);
               if (value != null && value > 0L) {
                  listener.onSuccess(value);
               } else if (lastPos >= 0L && lastTime >= 0L) {
                  if (!CastController.this.reportEstimatedPosition(listener)) {
                     listener.onSuccess(value);
                  }
               } else {
                  listener.onSuccess(value);
               }
            }

            @Override
            public void onError(ServiceCommandError error) {
               if (!CastController.this.reportEstimatedPosition(listener)) {
                  Util.postError(listener, error);
               }
            }
         });
      }
   }

   /**
    * buffer closes a batch after 1 s with no new request (the debounce), so requests arriving less
    * than a second apart keep extending one batch. Each request is wrapped in
    * PositionListenerWrapper, so every answer also updates lastPosition even for a null listener.
    * Without a control or the "MediaControl.Position" capability every listener gets
    * onError(null).
    */
   public void requestPosition(MediaControl.PositionListener listener) {
      Log.w(LOG_TAG, "Request position " + listener);
      if (this.positionSubscription == null) {
         // Requests arriving within a second of each other are answered by one device call
         this.positionSubscription = this.positionListeners.doOnEach(new Consumer<Notification<MediaControl.PositionListener>>() {
            @Override
            public void accept(Notification<MediaControl.PositionListener> positionListenerEmission) throws Exception {
               Log.i(CastController.LOG_TAG, "Accepting position listener " + positionListenerEmission);
            }
         }).buffer(this.positionListeners.debounce(1000L, TimeUnit.MILLISECONDS)).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<MediaControl.PositionListener>>() {
            @Override
            public void accept(final List<MediaControl.PositionListener> list) throws Exception {
               Log.i(CastController.LOG_TAG, "Request position connected for listeners: " + list);
               MediaControl control = CastController.this.getMediaControl();
               boolean getPositionCap = CastController.this.hasMediaControlCapability("MediaControl.Position");
               if (control != null && getPositionCap) {
                  Log.i(CastController.LOG_TAG, "Requesting position");
                  control.getPosition(new MediaControl.PositionListener() {
                     @Override
                     public void onSuccess(Long value) {
                        Log.w(CastController.LOG_TAG, "Got position " + value);

                        for (MediaControl.PositionListener listener : list) {
                           listener.onSuccess(value);
                        }

                     }

                     @Override
                     public void onError(ServiceCommandError error) {
                        for (MediaControl.PositionListener listener : list) {
                           listener.onError(error);
                        }

                     }
                  });
               } else {
                  Log.i(CastController.LOG_TAG, "Request position no media control");

                  for (MediaControl.PositionListener positionListener : list) {
                     positionListener.onError(null);
                  }
               }

            }
         });
      }

      // Pushed after the pipeline is built so the first request is not lost; a PublishSubject
      // drops items sent while nobody is subscribed.
      this.positionListeners.onNext(new PositionListenerWrapper(listener));
   }

   /**
    * Same batching as requestPosition, also gated by the "MediaControl.Position" capability;
    * answers pass through DurationListenerWrapper, which stores the duration.
    */
   public void requestDuration(MediaControl.DurationListener listener) {
      Log.w(LOG_TAG, "Request duration");
      if (this.durationSubscription == null) {
         this.durationSubscription = this.durationListeners.doOnEach(new Consumer<Notification<MediaControl.DurationListener>>() {
            @Override
            public void accept(Notification<MediaControl.DurationListener> durationListenerEmission) throws Exception {
            }
         }).buffer(this.durationListeners.debounce(1000L, TimeUnit.MILLISECONDS)).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<MediaControl.DurationListener>>() {
            @Override
            public void accept(final List<MediaControl.DurationListener> list) throws Exception {
               Log.i(CastController.LOG_TAG, "Request duration connected for listeners: " + list.size());
               MediaControl control = CastController.this.getMediaControl();
               boolean getPositionCap = CastController.this.hasMediaControlCapability("MediaControl.Position");
               if (control != null && getPositionCap) {
                  Log.i(CastController.LOG_TAG, "Requesting duration");
                  control.getDuration(new MediaControl.DurationListener() {
                     @Override
                     public void onSuccess(Long value) {
                        Log.w(CastController.LOG_TAG, "Got duration " + value);

                        for (MediaControl.DurationListener listener : list) {
                           listener.onSuccess(value);
                        }

                     }

                     @Override
                     public void onError(ServiceCommandError error) {
                        for (MediaControl.DurationListener listener : list) {
                           listener.onError(error);
                        }

                     }
                  });
               } else {
                  Log.i(CastController.LOG_TAG, "Request duration no media control");

                  for (MediaControl.DurationListener durationListener : list) {
                     durationListener.onError(null);
                  }
               }

            }
         });
      }

      this.durationListeners.onNext(new DurationListenerWrapper(listener));
   }

   /**
    * Batches media info requests, with one device call per 1 s quiet gap. The player used for
    * each batch is looked up when the batch runs, so it follows the current device; calls only
    * add their listener. A null listener is replaced by a MediaInfoUpdateListener.
    */
   private void requestMediaInfo(final MediaPlayer player, MediaPlayer.MediaInfoListener listener) {
      if (this.mediaInfoSubscription == null) {
         this.mediaInfoSubscription = this.mediaInfoListeners.doOnEach(new Consumer<Notification<MediaPlayer.MediaInfoListener>>() {
            @Override
            public void accept(Notification<MediaPlayer.MediaInfoListener> mediaInfoListenerEmission) throws Exception {
            }
         }).buffer(this.mediaInfoListeners.debounce(1000L, TimeUnit.MILLISECONDS)).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<MediaPlayer.MediaInfoListener>>() {
            @Override
            public void accept(final List<MediaPlayer.MediaInfoListener> list) throws Exception {
               if (CastController.this.isConnected()) {
                  Log.i(CastController.LOG_TAG, "Request media info for listeners: " + list.size());
                  CastController.this.getMediaControl();
                  CastController.this.hasMediaControlCapability("MediaControl.Position");
                  MediaPlayer currentPlayer = CastController.this.getMediaPlayer();
                  if (currentPlayer != null) {
                     currentPlayer.getMediaInfo(CastController.this.getCurrentMediaInfo(), new MediaPlayer.MediaInfoListener() {
                        @Override
                        public void onSuccess(MediaInfo mediaInfo) {
                           for (MediaPlayer.MediaInfoListener listener : list) {
                              listener.onSuccess(mediaInfo);
                           }

                        }

                        @Override
                        public void onError(ServiceCommandError error) {
                           for (MediaPlayer.MediaInfoListener listener : list) {
                              // Listeners get onError(null) instead of the device's error.
                              listener.onError(null);
                           }

                        }
                     });
                  }
               } else {
                  Log.i(CastController.LOG_TAG, "Request media info not connected");

                  // Batches that run after a disconnect fail every listener in them.
                  for (MediaPlayer.MediaInfoListener mediaInfoListener : list) {
                     mediaInfoListener.onError(null);
                  }
               }

            }
         });
      }

      MediaPlayer.MediaInfoListener listenerUse = listener == null ? new MediaInfoUpdateListener() : listener;
      this.mediaInfoListeners.onNext(listenerUse);
   }

   /**
    * After the seek command the position is refreshed at 1.5 s and again 5 s later (6.5 s after
    * the seek), so consumers see the position the device settles on.
    */
   public void seekTo(int position) {
      this.seekPosition(position, new CastController.SeekResponseListener());
      UiUtils.getMainHandler().postDelayed(new Runnable() {
         @Override
         public void run() {
            CastController.this.refreshPosition();
            UiUtils.getMainHandler().postDelayed(new Runnable() {
               @Override
               public void run() {
                  CastController.this.refreshPosition();
               }
            }, 5000L);
         }
      }, 1500L);
   }

   /**
    * A null listener still updates the stored position through PositionListenerWrapper.
    */
   public void refreshPosition() {
      this.requestPosition(null);
   }

   /**
    * Nothing happens when not connected, and the listener is never called. On success the device
    * is asked for its new position, which is passed to PhoneAudioPlayer so phone audio follows the
    * seek.
    */
   public void seekPosition(int playerPosition, final ResponseListener<Object> listener) {
      if (this.isConnected()) {
         MediaControl control = this.getMediaControl();
         ResponseListener<Object> posListener = new ResponseListener<Object>() {
            @Override
            public void onSuccess(Object object) {
               if (listener != null) {
                  listener.onSuccess(object);
               }

               CastController.this.requestPosition(new MediaControl.PositionListener() {
                  @Override
                  public void onSuccess(Long value) {
                     PhoneAudioPlayer.seekTo(value);
                  }

                  @Override
                  public void onError(ServiceCommandError error) {
                  }
               });
            }

            @Override
            public void onError(ServiceCommandError error) {
               if (listener != null) {
                  listener.onError(error);
               }

            }
         };
         if (control != null) {
            control.seek((long) playerPosition, posListener);
         } else if (listener != null) {
            listener.onError(mediaControlNullError());
         }

      }
   }

   /**
    * Tells only PlaybackNotifier; the stored status and consumers are left alone.
    */
   public void finishPlayback() {
      this.dispatchPlayStatus(MediaControl.PlayStateStatus.Finished);
   }

   /**
    * The first service that maps to a CastDeviceType decides alone; with no device, or no service
    * that maps, the format is assumed supported.
    */
   public boolean isServiceSupported(String capability) {
      if (this.connectedDevice != null) {
         for (DeviceService service : this.connectedDevice.getServices()) {
            CastDeviceType type = CastDeviceType.findByServiceClass(service.getClass());
            if (type != null) {
               return type.supportsFormat(capability);
            }
         }
      }

      return true;
   }

   /**
    * Enabling registers every enabled type sharing this type's discovery provider and, for
    * Chromecast, sets up its discovery; disabling unregisters just this type's pair. Discovery
    * restarts either way, and a registration failure is rethrown unchecked.
    */
   public void setServiceEnabled(CastDeviceType type, boolean enabled) {
      type.setEnabled(enabled);
      DiscoveryManager discoveryManagerLocal = this.getDiscoveryManager();
      if (enabled) {
         try {
            this.registerDeviceServices(type);
            if (type.equals(CastDeviceType.Chromecast)) {
               GoogleCastHelper.setupDiscovery(this.appContext, true);
            }
         } catch (DiscoveryManager.AddingServiceException e) {
            AppUtils.logException(e);
            Log.w(LOG_TAG, e);
            throw new RuntimeException(e);
         }
      } else {
         discoveryManagerLocal.unregisterDeviceService(type.getServiceClass(), type.getDiscoveryClass());
      }

      this.restartDiscovery(false);
   }

   /**
    * Stops at once and starts again 2.5 s later on the main thread; forceRescan is set on the
    * manager in between.
    */
   public void restartDiscovery(boolean forceRescan) {
      UiUtils.assertUiThread();
      this.discoveryManager.stop();
      DiscoveryManager.getInstance().setForceRescan(forceRescan);
      UiUtils.getMainHandler().postDelayed(new Runnable() {
         @Override
         public void run() {
            CastController.this.discoveryManager.start();
         }
      }, 2500L);
   }

   /**
    * Every enabled type that shares the given type's discovery provider is registered, so types
    * found by one provider are scanned together.
    */
   protected void registerDeviceServices(CastDeviceType type) throws DiscoveryManager.AddingServiceException {
      for (CastDeviceType other : CastDeviceType.values()) {
         if (other.isEnabled() && other.getDiscoveryClass() != null && other.getServiceClass() != null && other.getDiscoveryClass().equals(type.getDiscoveryClass())) {
            Log.i(LOG_TAG, "Scanning for " + other.getDiscoveryClass() + " for " + other.getServiceClass());
            this.discoveryManager.registerDeviceService(other.getServiceClass(), other.getDiscoveryClass());
         }
      }
   }

   /**
    * Device services are registered in a runnable posted to the main thread, so registration
    * happens after start has been called and after this method returns. A Throwable during setup
    * is logged and shown as a toast rather than rethrown; a registration failure inside the posted
    * runnable is rethrown there.
    */
   public void initDiscoveryManager() {
      try {
         DiscoveryManager.init(this.appContext);
         this.discoveryManager = DiscoveryManager.getInstance();
         AppUtils.logMessage("Discovery manager " + this.discoveryManager);
         if (this.host.shouldReconnectLastDevice()) {
            this.initRemoteDiscovery();
         }

         this.discoveryManager.setPairingLevel(DiscoveryManager.PairingLevel.ON);
         this.discoveryManager.addListener(new DiscoveryManagerListener() {
            @Override
            public void onDeviceAdded(DiscoveryManager manager, ConnectableDevice device) {
               device.addListener(CastController.this.deviceListener);
            }

            @Override
            public void onDeviceRemoved(DiscoveryManager manager, ConnectableDevice device) {
               device.removeListener(CastController.this.deviceListener);
            }

            @Override
            public void onDeviceUpdated(DiscoveryManager manager, ConnectableDevice device) {
            }

            @Override
            public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error) {
            }
         });
         this.discoveryManager.start();
         UiUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               List<CastDeviceType> types = CastDeviceType.getEnabledTypes();
               try {
                  for (CastDeviceType type : types) {
                     if (CastController.this.debugEnabled) {
                        Log.i(CastController.LOG_TAG, "Registering " + type.getLabel());
                     }

                     CastController.this.registerDeviceServices(type);
                  }

                  // These three pairs are registered on every start, whatever CastDeviceType
                  // values are enabled.
                  CastController.this.discoveryManager.registerDeviceService(WebReceiverService.class, WebReceiverDiscoveryProvider.class);
                  CastController.this.discoveryManager.registerDeviceService(TVAppReceiverService.class, TVAppRceiverDiscoveryProvider.class);
                  CastController.this.discoveryManager.registerDeviceService(DIALService.class, SSDPDiscoveryProvider.class);
               } catch (DiscoveryManager.AddingServiceException e) {
                  Log.w(CastController.LOG_TAG, e);
                  AppUtils.logException(e);
                  throw new RuntimeException(e);
               }
            }
         });
         UiUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               // Sends the notifier the initial state, Finished when nothing is connected yet.
               CastController.this.handleDisconnectedState(CastController.this.appContext);
            }
         });
      } catch (final Throwable error) {
         if (this.appContext != null) {
            UiUtils.runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  Log.w(CastController.LOG_TAG, "Showing unexpected error because of exception ", error);
                  Toast.makeText(CastController.this.appContext, CastController.this.appContext.getString(R.string.T0) + " - 1024", Toast.LENGTH_LONG).show();
               }
            });
         } else {
            AppUtils.logException(new Exception("Context is null!"));
         }

         Log.w(LOG_TAG, "Error ", error);
         AppUtils.logException(error);
      }
   }

   /**
    * The offset goes to the cast receiver as the JSON message {"subtitleTiming": time}; style
    * preferences are reapplied afterwards whatever the outcome, and the send itself only happens
    * when connected to a cast device.
    */
   private void sendSubtitleTiming(final long time) {
      AppUtils.logMessage("Starting subtitles timing " + time);

      final JSONObject stylePayload = new JSONObject();

      try {
         stylePayload.put("subtitleTiming", time);
         this.sendChannelMessage(stylePayload.toString(), new ResponseListener<Object>() {
            @Override
            public void onSuccess(Object object) {
               AppUtils.logMessage("Timing message sent " + time);
            }

            @Override
            public void onError(ServiceCommandError error) {
               AppUtils.logMessage("Timing message failed " + time);
               Log.w(CastController.LOG_TAG, "Error setting subtitle timing ", error);
               AppUtils.logException(new Exception("Error setting subtitle timing " + time, error));
            }
         });
      } catch (JSONException e) {
         AppUtils.logMessage("Timing message json exception " + time);
         Log.w(LOG_TAG, "unexpected error subtitle timing", e);
         AppUtils.logException(e);
      }

      SubtitlesManager.getInstance().applyStylePreferences(this.appContext);
   }

   public void changeSubtitleTiming(Context context, long time) {
      AppUtils.logMessage("Changing timing " + time);
      MediaInfo info = this.getCurrentMediaInfo();
      if (this.isCastDevice() && (info == null || info.getSubtitleInfo() == null || TextUtils.isEmpty(info.getSubtitleInfo().getUrl()))) {
         this.sendSubtitleTiming(time);
      } else {
         SubtitleInfo subtitleInfo = info != null ? info.getSubtitleInfo() : null;
         if (subtitleInfo != null && subtitleInfo.getUrl() != null) {
            String currentUrl = subtitleInfo.getUrl();
            String language = subtitleInfo.getLanguage();
            Uri orig = Uri.parse(currentUrl);
            Uri.Builder builder = new Uri.Builder();
            builder.scheme(orig.getScheme()).encodedAuthority(orig.getAuthority()).path(orig.getPath());

            for (String name : orig.getQueryParameterNames()) {
               if (!name.equals("t")) {
                  for (String parameter : orig.getQueryParameters(name)) {
                     builder.appendQueryParameter(name, parameter);
                  }
               }
            }

            builder.appendQueryParameter("t", String.valueOf(time));
            builder.appendQueryParameter("millis", String.valueOf(System.currentTimeMillis()));
            this.startSubtitleOnDevice(context, language, builder.build().toString());
         } else {
            AppUtils.logException(new Exception("Attempting to set timing on media info without subtitle info for device " + this.connectedDevice));
         }

      }
   }

   /**
    * Changes and returns the given info; the MIME type is text/vtt when the device takes WebVTT
    * and text/srt otherwise, and a non-empty URL turns the "don't use subtitles" preference off.
    */
   public MediaInfo attachSubtitles(Context context, MediaInfo info, String url, String language) {
      if (!TextUtils.isEmpty(url)) {
         MirroringPrefs.setDontUseSubtitles(context, false);
      }

      SubtitleInfo.Builder subTitleInfoBuilder = new SubtitleInfo.Builder(url);
      subTitleInfoBuilder.setLabel(language);
      subTitleInfoBuilder.setLanguage(language);
      subTitleInfoBuilder.setMimeType("text/" + (this.supportsWebVtt() ? "vtt" : "srt"));
      info.setSubtitleInfo(subTitleInfoBuilder.build());
      return info;
   }

   /**
    * Only while connected, active and subtitle-capable. A player that cannot change subtitles live
    * is paused and restarted from the estimated position without them; others drop them live.
    */
   public void clearSubtitles() {
      if (this.isConnected() && this.isPlaybackActive() && this.canUseSubtitles()) {
         MediaInfo currentMediaInfo = this.getCurrentMediaInfo();
         if (currentMediaInfo != null) {
            if (!this.canSetSubtitlesOnTheFly()) {
               this.subtitleHelper.pause();
            }

            currentMediaInfo.setSubtitleInfo(null);
            long currentPosition = this.getCurrentPosition();
            long duration = this.getDuration();
            if (!this.canSetSubtitlesOnTheFly()) {
               this.playVideoStoppingFirst(currentMediaInfo, currentPosition, duration, 0);
            } else {
               this.removeSubtitles();
            }
         }

      }
   }

   public PlaybackController getSubtitleHelper() {
      return this.subtitleHelper;
   }

   /**
    * Needs a resolvable player; callers check canSetSubtitlesOnTheFly first.
    */
   private void removeSubtitles() {
      this.getMediaPlayer().removeSubtitlesOnTheFly();
   }

   /**
    * A null URL is ignored entirely, including the style update.
    */
   private void setSubtitleUrl(String url) {
      if (url != null) {
         if (this.canSetSubtitlesOnTheFly()) {
            this.getMediaPlayer().setSubtitleOnTheFly(url);
         }

         SubtitlesManager.getInstance().applyStylePreferences(this.appContext);
      }
   }

   /**
    * Same split as clearSubtitles: a player that cannot change subtitles live is restarted from
    * the estimated position with the new subtitle attached, others switch live; the position is
    * refreshed afterwards.
    */
   public void startSubtitleOnDevice(Context context, String language, String subtitleUrl) {
      if (this.isConnected() && this.isPlaybackActive() && this.canUseSubtitles()) {
         MediaInfo mediaInfo = this.getCurrentMediaInfo();
         if (mediaInfo != null) {
            if (!this.canSetSubtitlesOnTheFly()) {
               this.subtitleHelper.pause();
            }

            mediaInfo = this.attachSubtitles(context, mediaInfo, subtitleUrl, language);
            long currentPosition = this.getCurrentPosition();
            if (!this.canSetSubtitlesOnTheFly()) {
               this.playVideoStoppingFirst(mediaInfo, currentPosition, this.getDuration(), 0);
            } else {
               this.setSubtitleUrl(subtitleUrl);
            }

            SubtitlesManager.getInstance().applyStylePreferences(this.appContext);
            this.refreshPosition();
         }
      }
   }

   private void scheduleRefreshAfterDelay() {
      UiUtils.getMainHandler().postDelayed(() -> this.refreshNotification(), 1000L);
   }

   /**
    * Hands the work to PlayVideoRunnable on the main thread; attemptSequence is passed through to
    * error reports.
    */
   public void playVideoStoppingFirst(MediaInfo info, long position, long duration, int attemptSequence) {
      AppUtils.logMessage("PlayVideo: playVideoStoppingFirst");
      UiUtils.runOnUiThreadOrNow(new PlayVideoRunnable(this, info, position, duration, attemptSequence));
   }

   /**
    * Lists the player kinds that can take a new item without stopping the current one first.
    */
   final boolean canPlayWithoutStoppingFirst() {
      AppUtils.logMessage("serviceCanPlayWithoutStoppingFirst");
      MediaPlayer player = this.getMediaPlayer();
      return player instanceof AirPlayService || this.isCastDevice() || player instanceof WebOSTVService || player instanceof RokuChannelService || player instanceof WebReceiverService || player instanceof TVAppReceiverService;
   }

   /**
    * For images on a RokuServiceBase player the URL may be swapped, on an io thread, for a smaller
    * image; the original is kept in originalImageURL. On error the unchanged info plays.
    */
   final void playMediaWithImageCheck(final MediaInfo info, final long position, final long duration, final int attemptSequence) {
      if (info.getType() == MediaInfo.MediaType.IMAGE && this.getMediaPlayer() instanceof RokuServiceBase) {
         Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
               String url = info.getUrl();
               emitter.onNext(url != null ? RokuServiceBase.changeImageIfTooLarge(url) : url);
            }
         }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new Observer<String>() {
            @Override
            public void onNext(String url) {
               info.setOriginalImageURL(info.getUrl());
               info.setUrl(url);
               CastController.this.playVideoInternal(info, position, duration, attemptSequence);
            }

            @Override
            public void onError(Throwable error) {
               AppUtils.logException(new Exception("checkimagesize", error));
               Log.w(CastController.LOG_TAG, error);
               CastController.this.playVideoInternal(info, position, duration, attemptSequence);
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onSubscribe(Disposable disposable) {
            }
         });
      } else {
         this.playVideoInternal(info, position, duration, attemptSequence);
      }

   }

   /**
    * Positions are reset, the info becomes both pending and current, and HLS and MPEG-TS MIME
    * types are normalized before the launch. A successful launch records any returned media
    * control, starts phone audio unless statusForced, applies subtitles live where possible and
    * runs the setup in succeeded.
    */
   private void playVideoInternal(final MediaInfo info, final long position, final long duration, final int attemptSequence) {
      AppUtils.logMessage("PlayVideo: playVideoCheckingForImageResize");
      UiUtils.assertUiThread();
      this.resetPlaybackPositions();
      if (!(info instanceof BaseMediaInfo)) {
         AppUtils.logException(new Exception("Mediainfo is not helpermediainfo " + info.getClass().getName()));
      }

      final SubtitleInfo subtitleInfo = info.getSubtitleInfo();
      if (this.canSetSubtitlesOnTheFly()) {
         info.getSubtitleInfo();
      }

      final MediaPlayer player = this.getMediaPlayer();
      this.pendingMediaInfo = info;
      // The MIME type is rewritten in place, so the caller's info object changes too.
      if (MediaTypeUtils.isHlsMime(info.getMimeType())) {
         info.setMimeType("application/vnd.apple.mpegurl");
      } else if (info.getMimeType() != null && "video/x-mpegts".equals(info.getMimeType().toLowerCase())) {
         info.setMimeType("video/mp2t");
      }

      Log.i(LOG_TAG, "Set media info from play");
      this.setMediaInfo(info);
      MediaPlayer.LaunchListener listener = new MediaPlayer.LaunchListener() {
         @Override
         public void onSuccess(MediaPlayer.MediaLaunchObject launchObject) {
            if (launchObject != null) {
               CastController.this.mediaControl = launchObject.mediaControl;
            }

            this.succeeded();
            if (!CastController.this.statusForced) {
               CastController.this.host.playMedia(player, info);
            }

            if (CastController.this.canSetSubtitlesOnTheFly()) {
               if (subtitleInfo != null) {
                  CastController.this.setSubtitleUrl(subtitleInfo.getUrl());
               } else {
                  CastController.this.removeSubtitles();
               }
            }

         }

         private void succeeded() {
            Log.i(LOG_TAG, "Video start command successful");
            UiUtils.assertUiThread();
            CastController.this.resetPlaybackPositions();
            CastController.this.subscribeMediaInfoEvents();
            CastController.this.subscribePlayStateIfNeeded();
            if (CastController.this.isSubtitleStyleSupported()) {
               SubtitlesManager.getInstance().applyStylePreferences(CastController.this.appContext);
            }

            // A player that could not be given a start position resumes by seeking after start,
            // and only for positive positions.
            if (!CastController.this.canStartVideoAt(duration)) {
               if (position > 0L) {
                  Log.w(LOG_TAG, "Resume: Will attempt to seek to position");
                  CastController.this.resumeSeek((int) position, 0);
               } else {
                  Log.w(LOG_TAG, "Resume: Not resuming as start position was " + position);
               }
            }

            for (MediaListener consumer : CastController.this.consumers) {
               try {
                  consumer.onPlaybackStarted(info);
               } catch (Throwable e) {
                  Log.w(LOG_TAG, "Failure notifying consumer of success " + consumer, e);
               }
            }

            // Devices without play state subscription get one position and state refresh 2 s after
            // start.
            if (!CastController.this.hasPlayStateSubscribe()) {
               UiUtils.getMainHandler().postDelayed(new Runnable() {
                  @Override
                  public void run() {
                     CastController.this.refreshPosition();
                     CastController.this.requestPlayState(null, true);
                  }
               }, 2000L);
            }

            CastController.this.showMiniController();
            // Those that can report play state on request also get an immediate request and
            // another 10 s later.
            if (CastController.this.connectedDevice != null && !CastController.this.hasPlayStateSubscribe() && CastController.this.hasMediaControlCapability("MediaControl.PlayState")) {
               CastController.this.requestPlayState(null, true);
               UiUtils.getMainHandler().postDelayed(new Runnable() {
                  @Override
                  public void run() {
                     CastController.this.requestPlayState(null, true);
                  }
               }, 10000L);
            }

            // Images start the slideshow clock here, with the first timeout check 5001 ms later.
            if (info.getType() == MediaInfo.MediaType.IMAGE) {
               CastController.this.lastImageTime = System.currentTimeMillis();
               CastController.this.scheduleNextSlide();
            }

         }

         @Override
         public void onError(ServiceCommandError error) {
            Log.d(LOG_TAG, "Display video failure: ", error);
            MediaPlayer currentPlayer = CastController.this.getMediaPlayer();
            // An AirPlayService error with code 453 is handled as a success; other errors go to
            // consumers.
            boolean airPlayDevice = currentPlayer != null && currentPlayer instanceof AirPlayService && error.getCode() == 453;
            if (!airPlayDevice) {
               CastController.this.notifyPlaybackError(info, position, duration, error, currentPlayer, attemptSequence);
            } else {
               this.succeeded();
            }

         }
      };
      if (player != null) {
         // FireTV targets get their URL rewritten before the play command.
         if (this.isFireTvDevice(this.connectedDevice)) {
            String url = info.getUrl();
            if (url != null) {
               info.setUrl(NetUtils.toFireTvUrl(url));
            }
         }

         AppUtils.logMessage("PlayVideo: playMedia command ");
         // Same position rule as above: a start position is sent only when canStartVideoAt accepts
         // the duration.
         if (this.canStartVideoAt(duration)) {
            player.playMedia(info, position, duration, false, listener);
         } else {
            player.playMedia(info, false, listener);
         }

         // With a forced status no real state will arrive, so phone audio starts right after the
         // command rather than on success.
         if (this.statusForced) {
            this.host.playMedia(player, info);
         }
      } else {
         // With no player, consumers get error 1060 with a resource message.
         this.notifyPlaybackError(info, position, duration, new ServiceCommandError(1060, this.appContext.getString(R.string.v1), null), player, attemptSequence);
      }

   }

   /**
    * -1 marks all three as unknown, so getCurrentPosition returns -1 until the device reports
    * again.
    */
   private void resetPlaybackPositions() {
      UiUtils.assertUiThread();
      this.lastPosition = -1L;
      this.lastPositionTime = -1L;
      this.duration = -1L;
   }

   /**
    * Identity comparison, not equals; false when no device is connected.
    */
   private boolean isSameDevice(ConnectableDevice device) {
      boolean same = false;
      if (this.connectedDevice != null) {
         if (device == this.connectedDevice) {
            same = true;
         }

         Log.w(LOG_TAG, "Device " + device.getFriendlyName() + " is the same as " + this.connectedDevice.getFriendlyName() + " :" + same);
      }

      return same;
   }

   /**
    * Runs the disconnect handling directly rather than waiting for the device's event;
    * onDeviceDisconnected2 still returns early if a service reports connected.
    */
   public void disconnectDevice() {
      UiUtils.assertUiThread();
      if (this.webAppSession != null) {
         this.webAppSession.disconnectFromWebApp();
      }

      if (this.connectedDevice != null) {
         this.connectedDevice.disconnect(true);
         this.onDeviceDisconnected2(this.connectedDevice);
      }

   }

   /**
    * Shown only while the activity is alive; a RuntimeException from show is logged rather than
    * thrown.
    */
   private void showDisconnectDialog(Activity activity) {
      com.afollestad.materialdialogs.MaterialDialog.Builder builder = new com.afollestad.materialdialogs.MaterialDialog.Builder(activity);
      builder.content(activity.getString(R.string.Z, this.connectedDevice.getFriendlyName())).cancelable(true).negativeText(activity.getString(R.string.W)).onNegative(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
         @Override
         public void onClick(@NonNull com.afollestad.materialdialogs.MaterialDialog dialog, @NonNull com.afollestad.materialdialogs.DialogAction which) {
            dialog.dismiss();
         }
      }).positiveText(activity.getString(R.string.j0)).onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
         @Override
         public void onClick(@NonNull com.afollestad.materialdialogs.MaterialDialog dialog, @NonNull com.afollestad.materialdialogs.DialogAction which) {
            dialog.dismiss();
            CastController.this.disconnectDevice();
         }
      });
      Dialog dialog = builder.build();
      if (UiUtils.isActivityAlive(activity)) {
         try {
            dialog.show();
         } catch (RuntimeException e) {
            Log.w(LOG_TAG, e);
         }
      }

   }

   /**
    * Rescans unless a scan is running, then shows the picker; a selection goes to onDevicePicked
    * with the same skipResume and callback.
    */
   private void showDevicePicker(final AppCompatActivity activity, final boolean skipResume, final CastController.ConnectCallback callback) {
      UiUtils.assertUiThread();
      this.discoveryManager.forceRescanIfNotActivelyScanning();
      this.pickerDialog = ConnectDialog.showConnectDialog(activity, new DialogInterface.OnDismissListener() {
         @Override
         public void onDismiss(DialogInterface dialogInterface) {
            CastController.this.pickerDialog = null;
         }
      }, new ConnectDialog.DeviceSelectedListener() {
         @Override
         public void onDeviceSelected(ConnectableDevice device) {
            CastController.this.onDevicePicked(activity, device, skipResume, callback);
         }
      });
   }

   // Looks for a companion receiver app on the same TV and offers to use it before connecting directly.
   private void onDevicePicked(final Activity activity, final ConnectableDevice device, final boolean skipResume, final CastController.ConnectCallback callback) {
      AppUtils.logEvent("f_connectPressed", null, null);
      String uuid = device.getUUID();
      String ipAddress = device.getIpAddress();
      boolean connectDirectly = true;
      // Without a UUID or an IP address no companion device is searched for and the picked device
      // is connected directly.
      if (uuid != null && ipAddress != null) {
         ConcurrentHashMap<DiscoveryManager.DeviceKey, ConnectableDevice> allDevices = this.getDiscoveryManager().getAllDevices();
         ConnectableDevice webOsDevice = this.hasWebOsService(device) ? device : null;
         ConnectableDevice tizenDevice = this.isTizenDevice(device) ? device : null;
         ConnectableDevice netcastDevice = this.isNetcastDevice(device) ? device : null;
         ConnectableDevice fireTvDevice = this.isFireTvDevice(device) ? device : null;
         ConnectableDevice appleTvDevice = this.isAppleTv4(device) ? device : null;
         ConnectableDevice rokuChannelDevice = null;
         ConnectableDevice tvAppDevice = null;
         ConnectableDevice dialDevice = null;
         ConnectableDevice dialCandidate = null;
         boolean multipleDialCandidates = false;

         // Scans every discovered device: one whose UUID starts with the picked UUID and has a
         // "Roku Channel" service is the channel companion; any TVAppReceiver device is the
         // receiver; same-IP devices supply the webOS, Netcast, DIAL and Tizen matches; for a
         // FireTV pick, DIAL devices with the same friendly name are candidates.
         for (ConnectableDevice other : allDevices.values()) {
            if (other != device) {
               String otherUuid = other.getUUID();
               if (otherUuid != null && otherUuid.startsWith(uuid)) {
                  if (this.hasRokuChannel(other)) {
                     rokuChannelDevice = other;
                  }
               } else if (otherUuid == null) {
                  AppUtils.logException(new Exception("Null uuid for other " + other));
               }

               // The last TVAppReceiver device seen wins, wherever its address.
               if (this.isTvAppReceiverDevice(other)) {
                  tvAppDevice = other;
               } else if (ipAddress.equals(other.getIpAddress())) {
                  if (this.hasWebOsService(other)) {
                     webOsDevice = other;
                  } else if (netcastDevice == null && this.isNetcastDevice(other)) {
                     netcastDevice = other;
                  } else if (this.hasDialService(other)) {
                     dialDevice = other;
                  } else if (this.isTizenDevice(other)) {
                     tizenDevice = other;
                  }
               } else if (dialDevice == null && fireTvDevice != null && this.hasDialService(other) && fireTvDevice.getFriendlyName().equals(other.getFriendlyName())) {
                  if (dialCandidate == null) {
                     dialCandidate = other;
                  } else {
                     multipleDialCandidates = true;
                  }
               }
            }
         }

         // A DIAL device matched only by the FireTV's name is used when it is the only one
         if (dialDevice == null && dialCandidate != null && !multipleDialCandidates) {
            dialDevice = dialCandidate;
         }

         Log.i(LOG_TAG, "Found " + rokuChannelDevice + ":" + webOsDevice + ":" + tvAppDevice + ":" + dialDevice);
         final Bundle bundle = new Bundle();
         bundle.putBoolean("webOSDevice", webOsDevice != null);
         bundle.putBoolean("dlna", tvAppDevice != null);
         bundle.putBoolean("dial", dialDevice != null);
         bundle.putBoolean("netcast", netcastDevice != null);
         bundle.putBoolean("smarttv", tvAppDevice != null);
         bundle.putBoolean("tizen", tizenDevice != null);
         bundle.putBoolean("firetv", fireTvDevice != null);
         bundle.putBoolean("appletv", appleTvDevice != null);
         AppUtils.logEventWithParams("webosIf1", bundle);
         // NEVER connects directly without asking; ALWAYS starts the companion without asking;
         // otherwise a dialog asks.
         boolean neverUseApp = this.host.getAutoStartMode() == AutoStartMode.NEVER;
         boolean alwaysUseApp = this.host.getAutoStartMode() == AutoStartMode.ALWAYS;

         // Breaking out of this block falls through to a direct connection unless connectDirectly
         // was cleared; returning means a dialog or startCasting has taken over the connection.
         decision: {
            if (neverUseApp) {
               AppUtils.logEventWithParams("tvapp_neveruse", bundle);
               break decision;
            }

            if (rokuChannelDevice != null && this.hasRokuChannel(rokuChannelDevice) && this.isRokuLegacyDevice(device)) {
               if (alwaysUseApp) {
                  this.handleDeviceSelected(activity, rokuChannelDevice, skipResume, callback, false);
                  break decision;
               }

               final ConnectableDevice rokuDevice = rokuChannelDevice;
               // tryShowDialog returning false, meaning no dialog was shown, falls back to a
               // direct connection through break.
               if (DialogHelper.tryShowDialog(new CheckBoxDialog.Builder(activity).setTitleRes(R.string.y1).setMessageRes(R.string.x1).setNegativeButton(R.string.j1, new CheckBoxDialog.Callback() {
                  @Override
                  public void onClick(DialogInterface dialog, int which, boolean remember) {
                     dialog.dismiss();
                     CastController.this.handleDeviceSelected(activity, device, skipResume, callback, false);
                     CastController.this.saveAutoStartMode(AutoStartMode.NEVER, remember);
                  }
               }).setPositiveButton(R.string.x3, new CheckBoxDialog.Callback() {
                  @Override
                  public void onClick(DialogInterface dialog, int which, boolean remember) {
                     CastController.this.handleDeviceSelected(activity, rokuDevice, skipResume, callback, false);
                     CastController.this.saveAutoStartMode(AutoStartMode.ALWAYS, remember);
                  }
               }).build(), activity)) {
                  return;
               }

               break decision;
            }

            // Every remaining path needs a TVAppReceiver device to act as the app receiver.
            if (tvAppDevice == null) {
               AppUtils.logEventWithParams("smartTVNull", bundle);
               break decision;
            }

            final ConnectableDevice appReceiverDevice = tvAppDevice;
            final ConnectableDevice launcherDevice = dialDevice;
            AppUtils.logEventWithParams("webosIf2", bundle);
            boolean hasWebOs = this.hasWebOsService(device);
            boolean looksLikeWebOs = this.isWebOsDevice(device);
            // The picked device is not webOS by service, same-IP match or description; Netcast,
            // Tizen, FireTV and Apple TV are then tried in that order.
            if (webOsDevice == null && !hasWebOs && !looksLikeWebOs) {
               if (netcastDevice != null) {
                  String modelNumber = netcastDevice.getModelNumber();
                  if (modelNumber != null) {
                     // The model number is read as a version, and 3.0 or above gets the app offer.
                     // Example: "4.0" leads to the offer, "2.5" logs NoNetcast and connects
                     // directly, and an unparsable number stays -1.0 and connects directly.
                     double version = -1.0;
                     try {
                        version = Double.parseDouble(modelNumber);
                     } catch (NumberFormatException e) {
                        Log.w(LOG_TAG, "Unable to parse " + modelNumber);
                        AppUtils.logException(e);
                        AppUtils.logEvent("netcast_model", modelNumber, null);
                     }

                     if (version >= 3.0) {
                        if (alwaysUseApp) {
                           this.startCasting(activity, true, appReceiverDevice, launcherDevice, device, skipResume, callback, "Mi Cast App", true, false, false, false);
                           return;
                        }

                        if (DialogHelper.tryShowDialog(new CheckBoxDialog.Builder(activity).setMessageRes(R.string.p3).setTitleRes(R.string.q3)
                              .setNegativeButton(R.string.j1, (dialog, which, remember) -> this.onNetcastDeclined(bundle, activity, device, skipResume, callback, dialog, which, remember))
                              .setPositiveButton(R.string.x3, (dialog, which, remember) -> this.onNetcastAccepted(bundle, activity, appReceiverDevice, launcherDevice, device, skipResume, callback, dialog, which, remember))
                              .build(), activity)) {
                           return;
                        }

                        break decision;
                     }

                     AppUtils.logEvent("NoNetcast", modelNumber, String.valueOf(version));
                     break decision;
                  }

                  AppUtils.logEvent("netcast_model", modelNumber == null || !modelNumber.isEmpty() ? null : "empty", null);
                  break decision;
               }

               if (tizenDevice != null && !FeatureFlags.INSTANCE.isTizenAppDisabled()) {
                  AppUtils.logEventWithParams("foundTizen", bundle);
                  if (alwaysUseApp) {
                     this.startCasting(activity, true, appReceiverDevice, launcherDevice, device, skipResume, callback, "com.bratavex.mirroring.bigscreen", false, true, false, false);
                     return;
                  }

                  if (DialogHelper.tryShowDialog(new CheckBoxDialog.Builder(activity).setMessageRes(R.string.z3).setTitleRes(R.string.e2)
                        .setNegativeButton(R.string.j1, (dialog, which, remember) -> this.onTizenDeclined(bundle, activity, device, skipResume, callback, dialog, which, remember))
                        .setPositiveButton(R.string.x3, (dialog, which, remember) -> this.onTizenAccepted(bundle, activity, appReceiverDevice, launcherDevice, device, skipResume, callback, dialog, which, remember))
                        .build(), activity)) {
                     return;
                  }

                  break decision;
               }

               // A FireTV pick needs a DIAL launcher device that has the Launcher capability.
               if (fireTvDevice != null && launcherDevice != null) {
                  if (launcherDevice.getCapability(Launcher.class) != null) {
                     AppUtils.logEventWithParams("foundFireTV", bundle);
                     if (alwaysUseApp) {
                        this.startCasting(activity, true, appReceiverDevice, launcherDevice, device, skipResume, callback, "com.bratavex.mirroring.receiver", true, false, true, true);
                        return;
                     }

                     if (DialogHelper.tryShowDialog(new CheckBoxDialog.Builder(activity).setMessageRes(R.string.z3).setTitleRes(R.string.I0)
                           .setNegativeButton(R.string.j1, (dialog, which, remember) -> this.onFireTvDeclined(bundle, activity, device, skipResume, callback, dialog, which, remember))
                           .setPositiveButton(R.string.x3, (dialog, which, remember) -> this.onFireTvAccepted(bundle, activity, appReceiverDevice, launcherDevice, device, skipResume, callback, dialog, which, remember))
                           .build(), activity)) {
                        return;
                     }

                     // If the dialog cannot be shown here, connectDirectly is cleared, so this
                     // path ends without connecting.
                     connectDirectly = false;
                     break decision;
                  }

                  break decision;
               }

               if (appleTvDevice != null) {
                  AppUtils.logEventWithParams("foundAppleTV", bundle);
                  if (alwaysUseApp) {
                     this.startCasting(activity, true, appReceiverDevice, launcherDevice, device, skipResume, callback, "com.bratavex.mirroring.receiver", true, false, false, false);
                     return;
                  }

                  if (DialogHelper.tryShowDialog(new CheckBoxDialog.Builder(activity).setMessageRes(R.string.z3).setTitleRes(R.string.f)
                        .setNegativeButton(R.string.j1, (dialog, which, remember) -> this.onAppleTvDeclined(bundle, activity, device, skipResume, callback, dialog, which, remember))
                        .setPositiveButton(R.string.x3, (dialog, which, remember) -> this.onAppleTvAccepted(bundle, activity, appReceiverDevice, launcherDevice, device, skipResume, callback, dialog, which, remember))
                        .build(), activity)) {
                     return;
                  }
               }

               break decision;
            }

            AppUtils.logEventWithParams("webosIf3", bundle);
            if ((!hasWebOs || webOsDevice != null) && webOsDevice == null && looksLikeWebOs) {
               AppUtils.logEventWithParams("webosIfFriendly", bundle);
            }

            // The device itself has a "webOS TV" service: a plain dialog offers the app, and its
            // negative button connects directly.
            if (hasWebOs) {
               AppUtils.logEventWithParams("webosIf4", bundle);
               com.afollestad.materialdialogs.MaterialDialog.Builder builder = new com.afollestad.materialdialogs.MaterialDialog.Builder(activity).title(R.string.q3).content(R.string.z3).negativeText(R.string.j1).onNegative(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                  @Override
                  public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                     bundle.putBoolean("app", false);
                     AppUtils.logEventWithParams("webosFoundWebOSYesNo", bundle);
                     dialog.dismiss();
                     CastController.this.handleDeviceSelected(activity, device, skipResume, callback, false);
                  }
               }).positiveText(R.string.x3);
               if (DialogHelper.tryShowDialog(builder.onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                  @Override
                  public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                     bundle.putBoolean("app", false);
                     AppUtils.logEventWithParams("webosFoundWebOSYesNo", bundle);
                     CastController.this.startCasting(activity, true, appReceiverDevice, launcherDevice, device, skipResume, callback, "com.bratavex.mirroring.bigscreen", true, false, false, false);
                  }
               }).build(), activity)) {
                  return;
               }

               break decision;
            }

            // Remaining case: webOS matched only by a same-IP device or by description; the app is
            // offered through the same dialog text as the Netcast prompt.
            AppUtils.logEventWithParams("webosElse1", bundle);
            if (alwaysUseApp) {
               AppUtils.logEventWithParams("webosFoundDLNAAlways", bundle);
               this.startCasting(activity, true, appReceiverDevice, launcherDevice, device, skipResume, callback, "com.bratavex.mirroring.bigscreen", true, false, false, false);
               return;
            }

            if (DialogHelper.tryShowDialog(new CheckBoxDialog.Builder(activity).setMessageRes(R.string.p3).setTitleRes(R.string.q3)
                  .setNegativeButton(R.string.j1, (dialog, which, remember) -> this.onWebOsDlnaDeclined(bundle, activity, device, skipResume, callback, dialog, which, remember))
                  .setPositiveButton(R.string.x3, (dialog, which, remember) -> this.onWebOsDlnaAccepted(bundle, activity, appReceiverDevice, launcherDevice, device, skipResume, callback, dialog, which, remember))
                  .build(), activity)) {
               return;
            }
         }
      } else {
         AppUtils.logException(new Exception("Null uuid for main " + device));
      }

      if (connectDirectly) {
         this.handleDeviceSelected(activity, device, skipResume, callback, false);
      }
   }

   /**
    * The declined handlers below connect directly to the picked device and store NEVER only if
    * remember was ticked; the accepted handlers start the companion and store ALWAYS under the
    * same rule.
    */
   private void onTizenDeclined(Bundle bundle, Activity activity, ConnectableDevice device, boolean skipResume, CastController.ConnectCallback callback, DialogInterface dialog, int which, boolean remember) {
      dialog.dismiss();
      bundle.putBoolean("app", false);
      this.handleDeviceSelected(activity, device, skipResume, callback, false);
      this.saveAutoStartMode(AutoStartMode.NEVER, remember);
      AppUtils.logEventWithParams("tizenYesNo", bundle);
   }

   private void onTizenAccepted(Bundle bundle, Activity activity, ConnectableDevice appReceiverDevice, ConnectableDevice launcherDevice, ConnectableDevice selectedDevice, boolean skipResume, CastController.ConnectCallback callback, DialogInterface dialog, int which, boolean remember) {
      bundle.putBoolean("app", true);
      dialog.dismiss();
      this.startCasting(activity, true, appReceiverDevice, launcherDevice, selectedDevice, skipResume, callback, "com.bratavex.mirroring.bigscreen", false, true, false, false);
      this.saveAutoStartMode(AutoStartMode.ALWAYS, remember);
      AppUtils.logEventWithParams("tizenYesNo", bundle);
   }

   private void onFireTvDeclined(Bundle bundle, Activity activity, ConnectableDevice device, boolean skipResume, CastController.ConnectCallback callback, DialogInterface dialog, int which, boolean remember) {
      dialog.dismiss();
      bundle.putBoolean("app", false);
      this.handleDeviceSelected(activity, device, skipResume, callback, false);
      this.saveAutoStartMode(AutoStartMode.NEVER, remember);
      AppUtils.logEventWithParams("fireTVYesNo", bundle);
   }

   private void onFireTvAccepted(Bundle bundle, Activity activity, ConnectableDevice appReceiverDevice, ConnectableDevice launcherDevice, ConnectableDevice selectedDevice, boolean skipResume, CastController.ConnectCallback callback, DialogInterface dialog, int which, boolean remember) {
      bundle.putBoolean("app", true);
      dialog.dismiss();
      this.startCasting(activity, true, appReceiverDevice, launcherDevice, selectedDevice, skipResume, callback, "com.bratavex.mirroring.receiver", true, false, true, true);
      this.saveAutoStartMode(AutoStartMode.ALWAYS, remember);
      AppUtils.logEventWithParams("fireTVYesNo", bundle);
   }

   private void onAppleTvDeclined(Bundle bundle, Activity activity, ConnectableDevice device, boolean skipResume, CastController.ConnectCallback callback, DialogInterface dialog, int which, boolean remember) {
      dialog.dismiss();
      bundle.putBoolean("app", false);
      this.handleDeviceSelected(activity, device, skipResume, callback, false);
      this.saveAutoStartMode(AutoStartMode.NEVER, remember);
      AppUtils.logEventWithParams("appleTVYesNo", bundle);
   }

   private void onAppleTvAccepted(Bundle bundle, Activity activity, ConnectableDevice appReceiverDevice, ConnectableDevice launcherDevice, ConnectableDevice selectedDevice, boolean skipResume, CastController.ConnectCallback callback, DialogInterface dialog, int which, boolean remember) {
      bundle.putBoolean("app", true);
      dialog.dismiss();
      this.startCasting(activity, true, appReceiverDevice, launcherDevice, selectedDevice, skipResume, callback, "com.bratavex.mirroring.receiver", true, false, false, false);
      this.saveAutoStartMode(AutoStartMode.ALWAYS, remember);
      AppUtils.logEventWithParams("appleTVYesNo", bundle);
   }

   private void onWebOsDlnaDeclined(Bundle bundle, Activity activity, ConnectableDevice device, boolean skipResume, CastController.ConnectCallback callback, DialogInterface dialog, int which, boolean remember) {
      dialog.dismiss();
      bundle.putBoolean("app", false);
      AppUtils.logEventWithParams("webosFoundDLNAYesNo", bundle);
      this.handleDeviceSelected(activity, device, skipResume, callback, false);
      this.saveAutoStartMode(AutoStartMode.NEVER, remember);
   }

   private void onWebOsDlnaAccepted(Bundle bundle, Activity activity, ConnectableDevice appReceiverDevice, ConnectableDevice launcherDevice, ConnectableDevice selectedDevice, boolean skipResume, CastController.ConnectCallback callback, DialogInterface dialog, int which, boolean remember) {
      bundle.putBoolean("app", true);
      AppUtils.logEventWithParams("webosFoundDLNAYesNo", bundle);
      dialog.dismiss();
      this.startCasting(activity, true, appReceiverDevice, launcherDevice, selectedDevice, skipResume, callback, "com.bratavex.mirroring.bigscreen", true, false, false, false);
      this.saveAutoStartMode(AutoStartMode.ALWAYS, remember);
   }

   private void onNetcastDeclined(Bundle bundle, Activity activity, ConnectableDevice device, boolean skipResume, CastController.ConnectCallback callback, DialogInterface dialog, int which, boolean remember) {
      dialog.dismiss();
      bundle.putBoolean("app", false);
      this.handleDeviceSelected(activity, device, skipResume, callback, false);
      AppUtils.logEventWithParams("netcastYesNo", bundle);
      this.saveAutoStartMode(AutoStartMode.NEVER, remember);
   }

   private void onNetcastAccepted(Bundle bundle, Activity activity, ConnectableDevice appReceiverDevice, ConnectableDevice launcherDevice, ConnectableDevice selectedDevice, boolean skipResume, CastController.ConnectCallback callback, DialogInterface dialog, int which, boolean remember) {
      bundle.putBoolean("app", true);
      dialog.dismiss();
      this.startCasting(activity, true, appReceiverDevice, launcherDevice, selectedDevice, skipResume, callback, "Mi Cast App", true, false, false, false);
      this.saveAutoStartMode(AutoStartMode.ALWAYS, remember);
      AppUtils.logEventWithParams("netcastYesNo", bundle);
   }

   /**
    * Without remember the mode goes back to PROMPT, so the question is asked again next time; with
    * remember the chosen mode sticks.
    */
   private void saveAutoStartMode(AutoStartMode mode, boolean remember) {
      this.host.setAutoStartMode(!remember ? AutoStartMode.PROMPT : mode);
   }

   /**
    * Connects first, then shows the matching receiver dialog. When the device's non-DLNA,
    * non-AirPlay services include a WebOSTVService or NetcastTVService, a major version below 2
    * shows an error dialog; a Netcast service alone leaves the version unset at -1, so the dialog
    * shows. Example: "4.1.0" gives 4, no dialog.
    */
   private void handleDeviceSelected(Activity activity, ConnectableDevice device, boolean skipResume, CastController.ConnectCallback callback, boolean fromApp) {
      this.skipResume = skipResume;
      this.connectToDevice(device, callback, false);
      if (this.isWebReceiverDevice(device)) {
         WebReceiverDialog.show(activity);
      } else if (this.isTvAppReceiverDevice(device)) {
         SmartTvDialog.INSTANCE.showTvDialog(activity, device, fromApp, callback, skipResume);
      }

      String version = null;
      boolean hasLgService = false;

      for (DeviceService service : device.getServices()) {
         if (service instanceof DLNAService || service instanceof AirPlayService) {
            continue;
         }

         if (service instanceof WebOSTVService) {
            ServiceDescription description = service.getServiceDescription();
            if (description != null) {
               version = description.getVersion();
            }
         } else if (!(service instanceof NetcastTVService)) {
            boolean isRoku = service instanceof RokuService;
            continue;
         }

         hasLgService = true;
      }

      if (hasLgService) {
         int majorVersion = -1;
         if (version != null) {
            String[] parts = version.trim().split("\\.");
            if (parts.length > 0) {
               try {
                  majorVersion = Integer.parseInt(parts[0].trim());
               } catch (NumberFormatException e) {
                  AppUtils.logException(e);
                  Log.w(LOG_TAG, e);
               }
            }
         }

         if (majorVersion < 2) {
            DialogHelper.showErrorDialogAsync(activity, activity.getString(R.string.V0), activity.getText(R.string.c1), null);
         }
      }
   }

   /**
    * Failures of the mini controller are logged so a broken view cannot interrupt playback
    * handling.
    */
   private void showMiniController() {
      try {
         if (this.miniController != null) {
            this.miniController.refresh();
         }
      } catch (Throwable e) {
         Log.w(LOG_TAG, "Error showing mini controller.", e);
      }

   }

   private void hideMiniController() {
      try {
         if (this.miniController != null) {
            this.miniController.setVisibility(View.GONE);
         }
      } catch (Throwable e) {
         Log.w(LOG_TAG, "Error hiding mini controller.", e);
      }

   }

   /**
    * Shown for any active state, Paused included, hidden otherwise.
    */
   private void updateMiniControllerVisibility() {
      if (this.isPlaybackActive()) {
         this.showMiniControllerVisible();
      } else {
         this.hideMiniController();
      }

   }

   private void showMiniControllerVisible() {
      try {
         if (this.miniController != null) {
            this.miniController.setVisibility(View.VISIBLE);
            this.showMiniController();
         }
      } catch (Throwable e) {
         Log.w(LOG_TAG, "Error showing mini controller.", e);
      }

   }

   /**
    * Besides hiding the mini controller and telling the notifier, stops phone audio and clears
    * positions so later estimates do not extrapolate from the old media.
    */
   private void onPlaybackFinished() {
      this.hideMiniController();
      this.dispatchPlayStatus(MediaControl.PlayStateStatus.Finished);
      this.stopPhoneAudio();
      this.resetPlaybackPositions();
   }

   private void stopPhoneAudio() {
      PhoneAudioPlayer.stop();
   }

   public boolean isHostEnabled() {
      return this.host.isSeeking();
   }

   public boolean isHostActive() {
      return this.host.isMuted();
   }

   /**
    * False while statusForced, when the Playing state is assumed rather than reported.
    */
   public boolean isPlayStateReliable() {
      return !this.statusForced;
   }

   /**
    * The subtitle URL is built on an io thread and used on the main thread; errors are logged.
    */
   public void loadSubtitleAsync(final Context context, final String language, final String url) {
      Observable.fromCallable(new Callable<String>() {
         @Override
         public String call() throws Exception {
            return SubtitleServlet.buildSubtitleUrl(url, null);
         }
      }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new Consumer<String>() {
         @Override
         public void accept(String loaded) throws Exception {
            CastController.this.startSubtitleOnDevice(context, language, loaded);
         }
      }, error -> logError(error));
   }

   private static void logError(Throwable error) {
      Log.w(LOG_TAG, error);
      AppUtils.logException(error);
   }

   /**
    * Resolved afresh on each call, not cached. Unlike getMediaControl the DLNA rule returns first,
    * so a device with DLNA, AirPlay and a cast service uses the DLNA volume control.
    */
   public VolumeControl getVolumeControl() {
      if (this.isConnected()) {
         VolumeControl dlnaControl = null;
         VolumeControl googleCastControl = null;
         boolean isDlnaDevice = false;
         boolean isAppleTv = false;
         boolean hasGoogleCast = false;

         for (DeviceService service : this.connectedDevice.getServices()) {
            if (service instanceof DLNAService) {
               if (service instanceof VolumeControl) {
                  dlnaControl = (VolumeControl) service;
               }

               isDlnaDevice = true;
            } else if (service instanceof AirPlayService) {
               isAppleTv = true;
            } else if (this.isChromecastService(service)) {
               if (service instanceof VolumeControl) {
                  googleCastControl = (VolumeControl) service;
               }

               hasGoogleCast = true;
            }
         }

         if (isDlnaDevice && isAppleTv && dlnaControl != null) {
            return dlnaControl;
         } else if ((isDlnaDevice || isAppleTv) && hasGoogleCast && googleCastControl != null) {
            return googleCastControl;
         } else {
            return this.connectedDevice.getCapability(VolumeControl.class);
         }
      } else {
         return null;
      }
   }

   /**
    * The listener is never called when not connected or when there is no volume control; the
    * stored volume is updated either way on success.
    */
   public void requestVolume(final VolumeControl.VolumeListener listener) {
      UiUtils.runOnUiThreadOrNow(new Runnable() {
         @Override
         public void run() {
            if (CastController.this.isConnected()) {
               VolumeControl control = CastController.this.getVolumeControl();
               if (control != null) {
                  control.getVolume(new VolumeControl.VolumeListener() {
                     @Override
                     public void onSuccess(Float value) {
                        if (CastController.this.volume != value) {
                           CastController.this.setVolumeInternal(value);
                        }

                        CastController.this.volume = value;
                        if (listener != null) {
                           listener.onSuccess(value);
                        }
                     }

                     @Override
                     public void onError(ServiceCommandError error) {
                        if (listener != null) {
                           listener.onError(error);
                        }
                     }
                  });
               }
            }
         }
      });
   }

   /**
    * Reads the level first, then sets it 0.05 lower with 0 as the floor; a reading above 1.0 is
    * left alone. Example: 0.03 becomes 0.0.
    */
   public void volumeDown() {
      UiUtils.runOnUiThread(new Runnable() {
         @Override
         public void run() {
            CastController.this.requestVolume(new VolumeControl.VolumeListener() {
               @Override
               public void onSuccess(Float value) {
                  if (value <= 1.0) {
                     try {
                        float newVolume = Math.max(value - 0.05F, 0.0F);
                        CastController.this.setVolumeAsync(null, newVolume);
                     } catch (Exception e) {
                        Log.e(CastController.LOG_TAG, "unable to set volume", e);
                     }
                  }
               }

               @Override
               public void onError(ServiceCommandError error) {
               }
            });
         }
      });
   }

   /**
    * Same as volumeDown upward with 1.0 as the ceiling. Example: 0.98 becomes 1.0.
    */
   public void volumeUp() {
      UiUtils.runOnUiThread(new Runnable() {
         @Override
         public void run() {
            CastController.this.requestVolume(new VolumeControl.VolumeListener() {
               @Override
               public void onSuccess(Float value) {
                  if (value <= 1.0) {
                     try {
                        float newVolume = Math.min(value + 0.05F, 1.0F);
                        CastController.this.setVolumeAsync(new ResponseListener<Object>() {
                           @Override
                           public void onError(ServiceCommandError error) {
                           }

                           @Override
                           public void onSuccess(Object object) {
                           }
                        }, newVolume);
                     } catch (Exception e) {
                        Log.e(CastController.LOG_TAG, "unable to set volume", e);
                     }
                  }
               }

               @Override
               public void onError(ServiceCommandError error) {
               }
            });
         }
      });
   }

   /**
    * SetVolumeRunnable does the device call on the main thread.
    */
   private void setVolumeAsync(ResponseListener<Object> listener, float volume) {
      UiUtils.runOnUiThreadOrNow(new SetVolumeRunnable(this, volume, listener));
   }

   public boolean isWebReceiverConnected() {
      return this.connectedDevice != null && this.isWebReceiverDevice(this.connectedDevice);
   }

   public boolean isTvAppReceiverConnected() {
      return this.connectedDevice != null && this.isTvAppReceiverDevice(this.connectedDevice);
   }

   @NonNull
   public boolean isTvAppReceiverDevice(ConnectableDevice device) {
      return device.getServiceByName("TVAppReceiverService") != null;
   }

   /**
    * Ignored when no player can be resolved, as is setTextTrack.
    */
   public void setAudioTrack(TrackInfo trackInfo, MediaInfo info) {
      MediaPlayer player = this.getMediaPlayer();
      if (player != null) {
         player.setCurrentAudioTrack(trackInfo, info);
      }

   }

   public void setTextTrack(TrackInfo trackInfo, MediaInfo info) {
      MediaPlayer player = this.getMediaPlayer();
      if (player != null) {
         player.setCurrentTextTrack(trackInfo, info);
      }

   }

   /**
    * Images open ImageController, other media PlayingActivity. Without media info the device may
    * be asked once and the method called again with registerListenerOnFail false, so there is at
    * most one retry; the answer is also passed to the subscription listener.
    */
   public void startPlayingActivity(final Context context, final Bundle bundle, boolean registerListenerOnFail) {
      try {
         MediaInfo info = this.getCurrentMediaInfo();
         if (info != null) {
            Class<?> classRef = info.getType() == MediaInfo.MediaType.IMAGE ? ImageController.class : PlayingActivity.class;
            Intent intent = new Intent(context, classRef);
            intent.addFlags(8);
            if (bundle != null && DebugFlags.isTv) {
               startActivityWithOptions(context, intent, bundle);
            } else {
               startActivityChecked(context, intent);
            }
         } else if (registerListenerOnFail) {
            this.requestMediaInfo(this.getMediaPlayer(), new MediaPlayer.MediaInfoListener() {
               @Override
               public void onSuccess(MediaInfo mediaInfo) {
                  if (CastController.this.mediaInfoListener != null) {
                     CastController.this.mediaInfoListener.onSuccess(mediaInfo);
                  }

                  CastController.this.startPlayingActivity(context, bundle, false);
               }

               @Override
               public void onError(ServiceCommandError error) {
                  if (CastController.this.mediaInfoListener != null) {
                     CastController.this.mediaInfoListener.onError(error);
                  }

               }
            });
         }

      } catch (Throwable e) {
         Log.w(LOG_TAG, "Error starting activity.", e);
         this.host.showError(e);
      }
   }

   /**
    * Ignored unless connected and the player supports subtitle styling.
    */
   public void setSubtitleStyle(int fontSize, int subtitleColor, float x, boolean isDisplayed, int g, int f, int textEdgeColor, int edgeTextColor) {
      AppUtils.logMessage("setStyleOnSubtitles");
      if (this.isConnected() && this.isSubtitleStyleSupported()) {
         this.getMediaPlayer().setStyleOnSubtitles(fontSize, subtitleColor, x, isDisplayed, g, f, textEdgeColor, edgeTextColor);
      }
   }

   /**
    * Sets up cast discovery only when Chromecast is among the enabled types.
    */
   public void initGoogleCast(Context context) {
      boolean found = false;

      for (CastDeviceType type : CastDeviceType.getEnabledTypes()) {
         if (type.equals(CastDeviceType.Chromecast)) {
            GoogleCastHelper.setupDiscovery(context, CastDeviceType.Chromecast.isEnabled());
            found = true;
         }
      }

      Log.w(LOG_TAG, "Google cast init " + found);
   }

   /**
    * Success shows the rate as a toast such as "x1.5"; either outcome refreshes the notification 1
    * s later.
    */
   public void setPlaybackRate(final double value) {
      MediaPlayer player = this.getMediaPlayer();
      if (player != null) {
         player.setPlaybackRate(value, new ResponseListener<Object>() {
            @Override
            public void onError(ServiceCommandError error) {
               Log.w(CastController.LOG_TAG, error);
               Toast.makeText(AppUtils.getAppUtilsApplication().getApplication(), AppUtils.getAppUtilsApplication().getApplication().getString(R.string.T0) + " - 1025", Toast.LENGTH_LONG).show();
               CastController.this.scheduleRefreshAfterDelay();
            }

            @Override
            public void onSuccess(Object object) {
               Toast.makeText(AppUtils.getAppUtilsApplication().getApplication(), "x" + String.valueOf(value), Toast.LENGTH_SHORT).show();
               CastController.this.scheduleRefreshAfterDelay();
            }
         });
      }

   }

   public float getVolume() {
      return this.volume;
   }

   /**
    * A player that cannot rotate gets a rotated copy made on an io thread and replayed from the
    * start as new media; errors of that path are dropped.
    */
   protected void rotateImage(final int angle) {
      MediaPlayer player = this.getMediaPlayer();
      if (player == null) {
         Log.w(LOG_TAG, "media player is null for " + this.getPlaybackDevice());
      } else {
         if (!player.canRotateImage()) {
            Observable.create(new ObservableOnSubscribe<String>() {
               @Override
               public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                  String dataUrlWithRotation = ImageUtils.editImage(CastController.this.getCurrentMediaInfo().getUrl(), angle, null);
                  emitter.onNext(CastController.this.host.resolveRemoteUrl(dataUrlWithRotation));
               }
            }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new Observer<String>() {
               @Override
               public void onNext(String url) {
                  MediaInfo currentMediaInfo = CastController.this.getCurrentMediaInfo();
                  currentMediaInfo.setUrl(url);
                  CastController.this.playVideoStoppingFirst(currentMediaInfo, -1L, -1L, 0);
               }

               @Override
               public void onComplete() {
               }

               @Override
               public void onError(Throwable error) {
               }

               @Override
               public void onSubscribe(Disposable disposable) {
               }
            });
         } else {
            player.rotateImage(angle);
         }

      }
   }

   public void rotateLeft() {
      this.rotateImage(-90);
   }

   public void rotateRight() {
      this.rotateImage(90);
   }

   protected ConnectableDevice getPlaybackDevice() {
      return this.connectedDevice;
   }

   public void zoomIn() {
      this.zoomBy(0.1F);
   }

   public void zoomOut() {
      this.zoomBy(-0.1F);
   }

   /**
    * Does nothing unless the player can zoom images.
    */
   protected void zoomBy(float by) {
      MediaPlayer mediaPlayer = this.getMediaPlayer();
      if (this.canZoomImagePlayer(mediaPlayer)) {
         mediaPlayer.zoom(by);
      }

   }

   public void setVolumeMax() {
      this.setVolumeLevel(100, null);
   }

   public void setVolumeMin() {
      this.setVolumeLevel(0, null);
   }

   /**
    * Percent to fraction: 50 becomes 0.5, 100 becomes 1.0.
    */
   public void setVolumeLevel(int targetVolume, ResponseListener<Object> listener) {
      this.setVolumeAsync(listener, targetVolume / 100.0F);
   }

   public boolean isKorzEnabled() {
      return this.korzEnabled;
   }

   public void setKorzEnabled(boolean korzEnabled) {
      this.korzEnabled = korzEnabled;
   }

   /**
    * TV builds never take volume keys. Key codes 24 and 25 are Android's volume up and down and
    * action 0 is key down; a key is consumed only while the device's volume can be controlled,
    * otherwise false lets the phone handle it.
    */
   public boolean handleVolumeKey(KeyEvent event) {
      if (DebugFlags.isTv) {
         return false;
      } else {
         int action = event.getAction();
         int keyCode = event.getKeyCode();
         switch (keyCode) {
            case 24:
               if (action == 0) {
                  if (this.isConnected() && this.canControlVolume()) {
                     this.volumeUp();
                     return true;
                  }

                  Log.e(LOG_TAG, "dispatchKeyEvent - volume up");
               }
               break;
            case 25:
               if (action == 0) {
                  if (this.isConnected() && this.canControlVolume()) {
                     this.volumeDown();
                     return true;
                  }

                  Log.e(LOG_TAG, "dispatchKeyEvent - volume up");
               }
               break;
         }

         return false;
      }
   }

   /**
    * The toast appears only when asked for and when the device can report play state at all.
    */
   protected void reportPlayerError(ServiceCommandError error, boolean showToast) {
      Log.w(LOG_TAG, "Error getting player state.", error);
      if (this.hasPlayStateCapability() && showToast) {
         Toast.makeText(this.appContext, this.appContext.getString(R.string.x0) + ": " + error, Toast.LENGTH_LONG).show();
      }

   }

   /**
    * Optionally connects to the receiver device first, then launches the companion app on the
    * launcher device with the phone's address, adding the port only when it is not 30001. webOS
    * targets launch through WebOsClient on the executor, Tizen through TizenLauncher, FireTV
    * installs and then launches by DIAL, others launch by DIAL after 500 ms; a null launcher
    * device skips the launch.
    */
   public void startCasting(Activity activity, boolean changeDevice, ConnectableDevice connectedDevice, ConnectableDevice connectedAppDevice, ConnectableDevice connectedSmartTvDevice, boolean skipResume, CastController.ConnectCallback callback, String appId, boolean passLaunchParams, boolean useTizenLauncher, boolean useServerUrl, boolean installOnFireTv) {
      if (changeDevice) {
         this.handleDeviceSelected(activity, connectedDevice, skipResume, callback, true);
      }

      if (connectedAppDevice != null) {
         int port = MediaProxy.getActivePort();
         String hostAndPort = NetUtils.getIpAddress(true) + (port != 30001 ? ":" + port : "");
         if (this.isWebOsDevice(connectedSmartTvDevice)) {
            AppUtils.getAppUtilsApplication().getExecutor().execute(() -> this.launchWebOsApp(connectedSmartTvDevice, connectedAppDevice, appId, passLaunchParams, useServerUrl, hostAndPort));
         } else if (useTizenLauncher) {
            TizenLauncher.launch(connectedAppDevice, hostAndPort);
         } else if (installOnFireTv) {
            AppUtils.getAppUtilsApplication().getExecutor().execute(() -> installFireTvApp(appId, connectedSmartTvDevice));
            this.launchAppDelayed(connectedAppDevice, appId, passLaunchParams, useServerUrl, hostAndPort);
         } else {
            this.launchAppDelayed(connectedAppDevice, appId, passLaunchParams, useServerUrl, hostAndPort);
         }
      }

   }

   /**
    * Connects to the TV's websocket on port 3000 and falls back to a DIAL launch on failure; the
    * launcher's UUID, or the TV's when null, identifies the client.
    */
   private void launchWebOsApp(ConnectableDevice connectedSmartTvDevice, final ConnectableDevice connectedAppDevice, final String appId, final boolean passLaunchParams, final boolean useServerUrl, final String hostAndPort) {
      String serverUrl = "ws://" + connectedSmartTvDevice.getIpAddress() + ":3000";

      try {
         WebOsClient.WebOsListener listener = new WebOsClient.WebOsListener() {
            @Override
            public void fail() {
               Log.w(CastController.LOG_TAG, "Webos failure");
               CastController.this.launchDialApp(connectedAppDevice, appId, passLaunchParams, useServerUrl, hostAndPort);
            }

            @Override
            public void success() {
            }
         };
         String uniqueId = connectedAppDevice.getUUID() == null ? connectedSmartTvDevice.getUUID() : connectedAppDevice.getUUID();
         new WebOsClient(new URI(serverUrl), appId, hostAndPort, uniqueId, listener).connect();
      } catch (URISyntaxException e) {
         Log.w(LOG_TAG, e);
         AppUtils.logException(e);
      }
   }

   /**
    * Launch parameters are the server URL, "code=" plus host and port, or none when
    * passLaunchParams is false; a device without the Launcher capability is skipped.
    */
   private void launchDialApp(ConnectableDevice connectedDevice, String appId, boolean passLaunchParams, boolean useServerUrl, final String hostAndPort) {
      Launcher launcher = connectedDevice.getCapability(Launcher.class);
      if (launcher != null) {
         AppInfo appInfo = new AppInfo();
         appInfo.setId(appId);
         appInfo.setName(appId);
         launcher.launchAppWithInfo(appInfo, passLaunchParams ? (useServerUrl ? MediaProxy.getServerUrl() : "code=" + hostAndPort) : null, new Launcher.AppLaunchListener() {
            @Override
            public void onSuccess(LaunchSession launchSession) {
               Log.i(CastController.LOG_TAG, "Result of dial launch " + launchSession);
            }

            @Override
            public void onError(ServiceCommandError error) {
               Log.i(CastController.LOG_TAG, "Result of dial launch ", error);
            }
         });
      }

   }

   /**
    * Delays the DIAL launch by 500 ms on the main thread.
    */
   private void launchAppDelayed(final ConnectableDevice connectedDevice, final String appId, final boolean passLaunchParams, final boolean useServerUrl, final String hostAndPort) {
      UiUtils.getMainHandler().postDelayed(new Runnable() {
         @Override
         public void run() {
            CastController.this.launchDialApp(connectedDevice, appId, passLaunchParams, useServerUrl, hostAndPort);
         }
      }, 500L);
   }

   /**
    * By precedence this is (isSamsungTv and not Tizen) or isWdTvConnected.
    */
   public boolean isSamsungOrWdTv() {
      return this.isSamsungTv() && !this.isTizenConnected() || this.isWdTvConnected();
   }

   public boolean isTizenConnected() {
      return this.connectedDevice != null ? this.isTizenDevice(this.connectedDevice) : false;
   }

   /**
    * Case-insensitive match on the product capability string; empty means not Tizen.
    */
   public boolean isTizenDevice(ConnectableDevice device) {
      String cap = device.getProductCap();
      return !TextUtils.isEmpty(cap) ? cap.toLowerCase().contains("tizen") : false;
   }

   /**
    * Checks the service, then any service description containing "webos", then a friendly name
    * containing " webos " with the spaces, so a name merely starting with the word does not match.
    */
   private boolean isWebOsDevice(ConnectableDevice device) {
      if (this.hasWebOsService(device)) {
         return true;
      }

      String friendlyName = device.getFriendlyName();

      for (DeviceService service : device.getServices()) {
         ServiceDescription desc = service.getServiceDescription();
         if (desc != null && desc.getModelDescription() != null && desc.getModelDescription().toLowerCase().contains("webos")) {
            return true;
         }
      }

      return friendlyName == null ? false : friendlyName.toLowerCase().contains(" webos ");
   }

   public boolean isFireTvConnected() {
      return this.isConnected() ? this.isFireTvDevice(this.getPlaybackDevice()) : false;
   }

   public boolean isFireTvDevice(ConnectableDevice device) {
      return device.getServiceByName("FireTV") != null;
   }

   private static void installFireTvApp(String appId, ConnectableDevice connectedDevice) {
      FireTVInstallerDiscovery.INSTANCE.installApp(appId, connectedDevice.getId(), "YOUR_FIRE_TV_APP_ASIN");
   }

   /**
    * A null intent is ignored; otherwise the options bundle goes to startActivity.
    */
   public static void startActivityWithOptions(Context context, Intent intent, Bundle options) {
      Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;Landroid/os/Bundle;)V");
      if (intent == null) {
         return;
      }
      context.startActivity(intent, options);
   }

   public static void startActivityChecked(Context context, Intent intent) {
      Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
      if (intent == null) {
         return;
      }
      context.startActivity(intent);
   }

   /**
    * On success the position is refreshed and consumers are told; on failure a toast shows the
    * error.
    */
   private class SeekResponseListener implements ResponseListener<Object> {
      public SeekResponseListener() {
      }

      @Override
      public void onError(ServiceCommandError error) {
         Log.w(CastController.LOG_TAG, "Unable to seek ", error);
         Toast.makeText(CastController.this.appContext, CastController.this.appContext.getString(R.string.g3) + " " + error, Toast.LENGTH_LONG).show();
      }

      @Override
      public void onSuccess(Object object) {
         CastController.this.requestPosition(null);
         UiUtils.assertUiThread();

         for (MediaListener consumer : CastController.this.consumers) {
            try {
               consumer.onSeekCompleted();
            } catch (Throwable e) {
               Log.w(CastController.LOG_TAG, "Failure notifying consumer of error " + consumer, e);
            }
         }

      }
   }

   /**
    * Fires on the timer thread but works on the main thread. Each run asks for the state and
    * schedules the next: 60 s while playing with an activity resumed, otherwise 300 s. It stops
    * when no device is set, and after cancelPollTimer the null field stops rescheduling.
    */
   private class PlayStateRefreshTask extends TimerTask {
      @Override
      public void run() {
         UiUtils.runOnUiThreadOrNow(new Runnable() {
            @Override
            public void run() {
               if (CastController.this.connectedDevice != null) {
                  CastController.this.requestPlayState(null, true);
                  long periodMs = CastController.this.isPlayingStatus(CastController.this.playStatus) && CastController.this.isTimerActive() ? 60000L : 300000L;
                  if (CastController.this.pollTimer != null) {
                     CastController.this.pollTimer.purge();
                     CastController.this.pollTimer.schedule(new CastController.PlayStateRefreshTask(), periodMs);
                  }

               }
            }
         });
      }
   }

   public abstract static class ConnectCallback {
   }

   /**
    * The caller is held weakly so a pending batch does not keep it alive. The stored duration is
    * updated first, and copied into a BaseMediaInfo only while its own duration is unknown (below
    * 0); consumers hear only of a change.
    */
   private class DurationListenerWrapper implements MediaControl.DurationListener {
      private WeakReference<MediaControl.DurationListener> listenerRef = null;

      public DurationListenerWrapper(MediaControl.DurationListener wrapped) {
         if (wrapped != null) {
            this.listenerRef = new WeakReference<>(wrapped);
         }

      }

      @Override
      public void onSuccess(Long value) {
         if (value != null) {
            UiUtils.assertUiThread();
            if (CastController.this.duration != value) {
               CastController.this.duration = value;
               if (CastController.this.currentMediaInfo instanceof BaseMediaInfo) {
                  BaseMediaInfo currentMediaInfo = (BaseMediaInfo) CastController.this.currentMediaInfo;
                  if (currentMediaInfo.getDuration() < 0L) {
                     currentMediaInfo.setDuration(value);
                  }
               }

               CastController.this.notifyDurationChanged(value);
            }
         }

         if (this.listenerRef != null) {
            MediaControl.DurationListener listener = this.listenerRef.get();
            if (listener != null) {
               listener.onSuccess(value);
            }
         }

      }

      @Override
      public void onError(ServiceCommandError error) {
         if (this.listenerRef != null) {
            MediaControl.DurationListener listener = this.listenerRef.get();
            if (listener != null) {
               listener.onError(error);
            }
         }

      }
   }

   /**
    * Records the position and its time, then notifies consumers with the estimate; a duration not
    * yet known triggers a duration request. The difference from the earlier estimate is only
    * logged.
    */
   private class PositionListenerWrapper implements MediaControl.PositionListener {
      private WeakReference<MediaControl.PositionListener> listenerRef = null;

      public PositionListenerWrapper(MediaControl.PositionListener wrapped) {
         if (wrapped != null) {
            this.listenerRef = new WeakReference<>(wrapped);
         }

      }

      @Override
      public void onSuccess(Long value) {
         UiUtils.assertUiThread();
         Log.w(CastController.LOG_TAG, "Got position " + value);
         if (value >= 0L) {
            if (CastController.this.getDuration() <= 0L) {
               CastController.this.requestDuration(null);
            }

            long lastPosition = CastController.this.getCurrentPosition();
            CastController.this.lastPositionTime = System.currentTimeMillis();
            CastController.this.lastPosition = value;
            long difference = value - lastPosition;
            if (difference < 0L) {
               difference *= -1L;
            }

            Log.i(CastController.LOG_TAG, "Difference " + difference);
            CastController.this.notifyPositionChanged(CastController.this.getCurrentPosition(), true);
         }

         if (this.listenerRef != null) {
            MediaControl.PositionListener listener = this.listenerRef.get();
            if (listener != null) {
               listener.onSuccess(value);
            }
         }

      }

      @Override
      public void onError(ServiceCommandError error) {
         if (this.listenerRef != null) {
            MediaControl.PositionListener listener = this.listenerRef.get();
            if (listener != null) {
               listener.onError(error);
            }
         }

      }
   }

   /**
    * Opens the playing screen when the device is playing, paused or buffering and the host is
    * active; activity and extras are held weakly.
    */
   private static class PlayStateBundleListener implements MediaControl.PlayStateListener {
      CastController controller = CastController.getInstance(null);
      private final WeakReference<Activity> activityRef;
      private final WeakReference<Bundle> bundleRef;

      public PlayStateBundleListener(Activity activity, Bundle extras) {
         this.activityRef = new WeakReference<>(activity);
         this.bundleRef = new WeakReference<>(extras);
      }

      @Override
      @SuppressLint("NewApi")
      public void onSuccess(MediaControl.PlayStateStatus state) {
         if (CastController.isActiveStatus(state) && this.controller.host.isActive()) {
            Activity activity = this.activityRef.get();
            if (activity != null) {
               this.controller.startPlayingActivity(activity, this.bundleRef.get(), true);
            }
         }

      }

      @Override
      public void onError(ServiceCommandError error) {
         this.controller.reportPlayerError(error, false);
      }
   }

   /**
    * Works on an io thread with URLs normalized by the host. Track lists from the device are first
    * copied onto pending and current media. Then: the same URL as pending makes the pending info
    * current; with nothing known the device's info is used; otherwise the device's info replaces
    * when its URL differs from pending or current.
    */
   private class MediaInfoUpdateListener implements MediaPlayer.MediaInfoListener {
      @Override
      public void onSuccess(final MediaInfo mediaInfo) {
         if (mediaInfo != null && mediaInfo.getUrl() != null) {
            final String newUrl = mediaInfo.getUrl();
            final String pendingUrl = pendingMediaInfo != null ? pendingMediaInfo.getUrl() : null;
            final String currentUrl = currentMediaInfo != null ? currentMediaInfo.getUrl() : null;
            Observable
                  .wrap(new ObservableSource<MediaInfo>() {
                     @Override
                     public void subscribe(Observer<? super MediaInfo> sink) {
                        String normalizedCurrent = host.normalizeUrl(currentUrl);
                        String normalizedNew = host.normalizeUrl(newUrl);
                        String normalizedPending = host.normalizeUrl(pendingUrl);
                        List<TrackInfo> textTracks = mediaInfo != null ? mediaInfo.getTextTracks() : null;
                        List<TrackInfo> audioTracks = mediaInfo != null ? mediaInfo.getAudioTracks() : null;
                        if (audioTracks != null && !audioTracks.isEmpty()) {
                           if (pendingMediaInfo != null) {
                              pendingMediaInfo.setAudioTracks(audioTracks);
                           }

                           if (currentMediaInfo != null) {
                              currentMediaInfo.setAudioTracks(audioTracks);
                           }
                        }

                        if (textTracks != null && !textTracks.isEmpty()) {
                           if (pendingMediaInfo != null) {
                              pendingMediaInfo.setTextTracks(textTracks);
                           }

                           if (currentMediaInfo != null) {
                              currentMediaInfo.setTextTracks(textTracks);
                           }
                        }

                        // Example: pending and device both normalize to the same URL, so
                        // pendingMediaInfo becomes current unless it already is.
                        if (pendingMediaInfo != null && normalizedPending != null && normalizedPending.equals(normalizedNew)) {
                           if (pendingMediaInfo != currentMediaInfo) {
                              Log.i(LOG_TAG, "Media info replace with pm");
                              sink.onNext(pendingMediaInfo);
                           }
                        } else if (pendingMediaInfo == null && currentMediaInfo == null && mediaInfo != null) {
                           Log.i(LOG_TAG, "First media info replace");
                           sink.onNext(mediaInfo);
                        } else if (!TextUtils.isEmpty(normalizedNew)) {
                           if (TextUtils.isEmpty(normalizedPending) && TextUtils.isEmpty(normalizedCurrent)) {
                              Log.i(LOG_TAG, "Second media info replace");
                              sink.onNext(mediaInfo);
                           } else if (!TextUtils.isEmpty(normalizedPending) && !normalizedPending.equals(normalizedNew)) {
                              Log.i(LOG_TAG, "Third media info replace");
                              sink.onNext(mediaInfo);
                           } else if (!TextUtils.isEmpty(normalizedCurrent) && !normalizedCurrent.equals(normalizedNew)) {
                              Log.i(LOG_TAG, "Fourth media info replace");
                              sink.onNext(mediaInfo);
                           }
                        } else {
                           Log.i(LOG_TAG, "Not replacing, new info is empty url");
                        }

                        sink.onComplete();
                     }
                  })
                  .subscribeOn(Schedulers.io())
                  .observeOn(AndroidSchedulers.mainThread())
                  .subscribe(new Consumer<MediaInfo>() {
                     @Override
                     public void accept(MediaInfo resolvedInfo) throws Exception {
                        setMediaInfo(resolvedInfo);
                     }
                  });
         } else {
            Log.w(CastController.LOG_TAG, "Media info was null or url was null, ignoring");
         }
      }

      @Override
      public void onError(ServiceCommandError error) {
         Log.w(CastController.LOG_TAG, "Error getting media info", error);
         boolean notSupported = error instanceof NotSupportedServiceCommandError;
      }
   }

   /**
    * All instances feed one static subject, serialized and observed by one observer, so reports
    * from many listeners are handled one at a time against the singleton.
    */
   private static class DefaultPlayStateListener implements MediaControl.PlayStateListener {
      private static Subject<MediaControl.PlayStateStatus> playStateSubject = PublishSubject.create();
      private static Observer<MediaControl.PlayStateStatus> playStateObserver = new Observer<MediaControl.PlayStateStatus>() {
         @Override
         public void onNext(MediaControl.PlayStateStatus status) {
            Log.w(CastController.LOG_TAG, "DefaultPlayStateListener onNext status " + status);
            CastController.getInstance(null).setLastPlayStatus(status);
            CastController.getInstance(null).notifyPlayStateChanged(status);
            // Unknown, Paused, Buffering and Playing show the mini controller and refresh the
            // position; Finished and Idle end playback.
            switch (status) {
               case Unknown:
               case Paused:
               case Buffering:
               case Playing:
                  CastController.getInstance(null).onMediaPlaying(status);
                  CastController.getInstance(null).refreshPosition();
                  break;
               case Finished:
               case Idle:
                  CastController.getInstance(null).onPlaybackFinished();
                  break;
               default:
                  break;
            }

         }

         @Override
         public void onError(Throwable error) {
            AppUtils.logException(new Exception("defplaystate", error));
         }

         @Override
         public void onComplete() {
         }

         @Override
         public void onSubscribe(Disposable disposable) {
         }
      };
      private final MediaControl.PlayStateListener delegate;

      static {
         playStateSubject.toSerialized().subscribe(playStateObserver);
      }

      public DefaultPlayStateListener(MediaControl.PlayStateListener delegate) {
         this.delegate = delegate;
      }

      @Override
      public void onSuccess(MediaControl.PlayStateStatus status) {
         Log.w(CastController.LOG_TAG, "DefaultPlayStateListener onSuccess status " + status);
         CastController.getInstance(null).getPlayStatus();
         playStateSubject.onNext(status);
         if (this.delegate != null) {
            this.delegate.onSuccess(status);
         }

      }

      @Override
      public void onError(ServiceCommandError error) {
         if (this.delegate != null) {
            this.delegate.onError(error);
         }

      }
   }

   /**
    * One instance serves every device; disconnect events act only for the current device, while
    * failures and hints are passed to consumers.
    */
   private class DeviceListener implements ConnectableDeviceListener {
      @Override
      public void onCapabilityUpdated(ConnectableDevice device, List<String> added, List<String> removed) {
         Log.w(CastController.LOG_TAG, "Capability updated, removed: " + removed);
      }

      @Override
      public void onConnectionFailed(ConnectableDevice device, ServiceCommandError error) {
         Log.w(CastController.LOG_TAG, "Connection failed " + device, error);
         CastController.this.updateCastButton();

         for (MediaListener consumer : CastController.this.consumers) {
            try {
               consumer.onConnectionFailed(device, error);
            } catch (Throwable e) {
               Log.w(CastController.LOG_TAG, "Failure notifying consumer of pairing requirement " + consumer, e);
            }
         }

         AppUtils.logEvent("f_connectFailed", null, null);
      }

      /**
       * Compared on the main thread so a late event from an old device cannot tear down the
       * current session.
       */
      @Override
      public void onDeviceDisconnected(final ConnectableDevice device) {
         UiUtils.runOnUiThreadOrNow(new Runnable() {
            @Override
            public void run() {
               if (CastController.this.isSameDevice(device)) {
                  Log.i(CastController.LOG_TAG, "Device disconnected event " + device.getFriendlyName());
                  CastController.this.onDeviceDisconnected2(device);
               } else {
                  Log.w(CastController.LOG_TAG, "Ignoring disconnect because devices aren't the same");
               }

            }
         });
         AppUtils.logEvent("f_disconnected", null, null);
      }

      @Override
      public void onDeviceReady(final ConnectableDevice device) {
         UiUtils.runOnUiThreadOrNow(new Runnable() {
            @Override
            public void run() {
               CastController.this.onDeviceReady2(device);
            }
         });
         AppUtils.logEvent("f_connected", null, null);
      }

      @Override
      public void onFailedToAutoPlay(ConnectableDevice device) {
         Log.w(CastController.LOG_TAG, "onFailedToAutoPlay " + device);
         CastController.this.updateCastButton();

         for (MediaListener consumer : CastController.this.consumers) {
            try {
               consumer.onFailedToAutoPlay(device);
            } catch (Throwable e) {
               Log.w(CastController.LOG_TAG, "Failure notifying consumer  " + consumer, e);
            }
         }

      }

      @Override
      public void onFailedToGoFullScreen(ConnectableDevice device) {
         Log.w(CastController.LOG_TAG, "onFailedToGoFullScreen " + device);
         CastController.this.updateCastButton();

         for (MediaListener consumer : CastController.this.consumers) {
            try {
               consumer.onFailedToGoFullScreen(device);
            } catch (Throwable e) {
               Log.w(CastController.LOG_TAG, "Failure notifying consumer  " + consumer, e);
            }
         }

      }

      @Override
      public void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType pairingType) {
         CastController.this.isSameDevice(device);
         Log.w(CastController.LOG_TAG, "Pairing required " + pairingType + " for " + device);
         UiUtils.assertUiThread();

         for (MediaListener consumer : CastController.this.consumers) {
            try {
               consumer.onPairingRequired(device, service, pairingType);
            } catch (Throwable e) {
               Log.w(CastController.LOG_TAG, "Failure notifying consumer of pairing requirement " + consumer, e);
            }
         }

      }

      @Override
      public void onSubtitleLoadFailed(ConnectableDevice device) {
         Log.w(CastController.LOG_TAG, "onSubtitleLoadFailed " + device);
         CastController.this.updateCastButton();

         for (MediaListener consumer : CastController.this.consumers) {
            try {
               consumer.onSubtitleLoadFailed(device);
            } catch (Throwable e) {
               Log.w(CastController.LOG_TAG, "Failure notifying consumer  " + consumer, e);
            }
         }

      }
   }

   // --- Checks of the connected device that MediaPlaybackHelper's cast flow asks ---

   /** The cast receivers and the app's own receivers keep a queue of items. */
   public boolean supportsQueue() {
      return this.isConnected() && (this.isCastDevice() || this.isWebReceiverConnected() || this.isTvAppReceiverConnected());
   }

   /**
    * True when the connected device lacks the display-image capability.
    */
   public boolean isImageCastingUnsupported() {
      return this.isConnected() && !this.hasDeviceCapability(MediaPlayer.Display_Image);
   }

   /**
    * Depends on isServiceSupported, so devices not mapped to a CastDeviceType count as supporting
    * the format.
    */
   public boolean supportsHlsNatively() {
      return this.isServiceSupported("m3u8");
   }

   /** HLS sent through the phone's proxy reaches the device as a TS stream. */
   public boolean supportsHlsWithProxy() {
      return this.isServiceSupported("ts");
   }

   /** Players that fetch the address themselves, without the page's headers or cookies. */
   public boolean isRouteThroughPhoneRecommended() {
      return this.isConnected() && (this.isDlnaConnected() || this.isSamsungOrWdTv() || this.isRokuLegacy());
   }

   /** Only the cast receivers can be given request headers; other devices need the proxy. */
   public boolean isProxyNeededForProtected() {
      return this.isConnected() && !this.isCastDevice();
   }

   /**
    * Counts a "Roku Legacy" or "Roku Channel" service on the connected device.
    */
   public boolean isRegionRestrictedDevice() {
      return this.isConnected() && (this.isRokuLegacy() || this.hasRokuChannel(this.connectedDevice));
   }

   /** Receivers that pass on the HTTP status of a failed load. */
   public boolean reportsHttpErrors() {
      return this.isConnected() && (this.isCastDevice() || this.isWebReceiverConnected());
   }

   /**
    * Friendly name, manufacturer, model name and model number joined by spaces; null when not
    * connected.
    */
   public String getDeviceDescription() {
      if (!this.isConnected() || this.connectedDevice == null) {
         return null;
      }
      return this.connectedDevice.getFriendlyName() + " " + this.connectedDevice.getManufacturer() + " "
              + this.connectedDevice.getModelName() + " " + this.connectedDevice.getModelNumber();
   }

   // ---- Members the playing screens call (PlayingActivity, ImageController) ----
   private boolean playingScreenVisible = false;

   /** A media item is loaded on the connected device. */
   public boolean isMediaLoaded() {
      return this.isConnected() && this.currentMediaInfo != null;
   }

   /**
    * Judged by the chosen control service, falling back to the device.
    */
   public boolean canStop() {
      return this.isConnected() && this.hasMediaControlCapability("MediaControl.Stop");
   }

   /** The device itself can skip to the next item. */
   public boolean canPlayNext() {
      return this.isConnected() && this.hasMediaControlCapability("MediaControl.Next");
   }

   /** Page up/down is sent as fast-forward/rewind. */
   public boolean supportsPageControl() {
      return this.canRewind() && this.canFastForward();
   }

   /** Channel up/down is sent as next/previous. */
   public boolean supportsChannelControl() {
      return this.isConnected() && this.hasMediaControlCapability("MediaControl.Next") && this.hasMediaControlCapability("MediaControl.Previous");
   }

   /**
    * Page and channel keys go through the playback controller: page up fast-forwards, page down
    * rewinds, channel up and down skip to next and previous.
    */
   public void pageUp() {
      this.subtitleHelper.fastForward();
   }

   public void pageDown() {
      this.subtitleHelper.rewind();
   }

   public void channelUp() {
      this.subtitleHelper.next();
   }

   public void channelDown() {
      this.subtitleHelper.previous();
   }

   /** A Cast device has no remote of its own; the others may also be steered with the TV's remote. */
   public boolean showsRemoteHint() {
      return this.isConnected() && !this.isCastDevice();
   }

   /** Repeating needs to see playback finish, so a real play state is required. */
   public boolean supportsRepeat() {
      return this.hasPlayStateCapability() && this.isPlayStateReliable();
   }

   /** The current media comes from this phone's own server. */
   public boolean isServingLocalMedia() {
      MediaInfo info = this.currentMediaInfo;
      return info != null && info.getUrl() != null && WebVideoCasterApplication.isLocalServerUrl(info.getUrl());
   }

   /** Subtitles are refused for this media because it is a stream, whatever the device. */
   public boolean isUnsupportedSubtitleSource() {
      return this.isConnected() && this.isCurrentMediaStreaming();
   }

   /**
    * Set by the playing screens; read only by canShowInterstitial.
    */
   public void setActivityVisible(boolean visible) {
      this.playingScreenVisible = visible;
   }

   /** An interstitial may show over the playing screen while media is loaded. */
   public boolean canShowInterstitial() {
      return this.playingScreenVisible && this.isMediaLoaded();
   }

   /** The video list's auto-play hint matters once there is a device to play on. */
   public boolean shouldShowAutoPlayHint() {
      return this.isConnected();
   }
}
