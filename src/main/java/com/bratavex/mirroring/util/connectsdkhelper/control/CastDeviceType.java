/*
 * Describes each kind of cast receiver the app can discover: its label, description, Connect SDK
 * service and discovery provider classes, preference key, icon and the media formats it accepts.
 * The formats are folded into one bitmask per type at construction, and supportsFormat checks that
 * mask through MediaFormat. Whether a type is on comes from the app's shared preferences under its
 * key, falling back to the type's default, and getEnabledTypes filters by that on every call.
 * findByServiceClass maps a service class back to its type.
 */
package com.bratavex.mirroring.util.connectsdkhelper.control;

import androidx.annotation.DrawableRes;

import com.connectsdk.discovery.DiscoveryProvider;
import com.connectsdk.discovery.provider.FireTVDiscoveryProvider;
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;
import com.connectsdk.discovery.provider.ZeroconfDiscoveryProvider;
import com.connectsdk.service.AirPlayService;
import com.connectsdk.service.DLNAService;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.FireTVService;
import com.connectsdk.service.NetcastTVService;
import com.connectsdk.service.RokuChannelService;
import com.connectsdk.service.RokuServiceBase;
import com.connectsdk.service.WebOSTVService;
import com.bratavex.mirroring.util.connectsdkhelper.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppUtils;
import unnamed.CastConfig;
import unnamed.MirroringPrefs;

public enum CastDeviceType {
    /**
     * Description strings are read from resources once, when the enum class is first initialized,
     * so AppUtils must already be able to supply resources by then. Chromecast is the only primary
     * type. It takes its service class, discovery class and default on/off state from
     * GoogleCastHelper and CastConfig rather than from fixed values.
     */
    Chromecast(
            "Google Cast",
            AppUtils.getResources().getString(R.string.W0),
            GoogleCastHelper.getServiceClass(),
            GoogleCastHelper.getDiscoveryProviderClass(),
            "pref_dt_cast",
            CastConfig.Defaults.castEnabled(),
            R.drawable.z1,
            true,
            false,
            (IpAddedListener) null,
            MediaFormat.MP4, MediaFormat.M3U8, MediaFormat.WEBM, MediaFormat.MPD, MediaFormat.GIF, MediaFormat.JPEG, MediaFormat.JPG, MediaFormat.MP3, MediaFormat.PNG, MediaFormat.WEBP, MediaFormat.M4A
    ),
    DLNA(
            "DLNA",
            AppUtils.getResources().getString(R.string.l0),
            DLNAService.class,
            SSDPDiscoveryProvider.class,
            "pref_dt_dlna",
            true,
            R.drawable.z1,
            false,
            false,
            (IpAddedListener) null,
            MediaFormat.MP4,
            MediaFormat.GIF,
            MediaFormat.JPEG,
            MediaFormat.JPG,
            MediaFormat.MP3,
            MediaFormat.PNG,
            MediaFormat.M4A
    ),
    /**
     * Roku is the only seekable type and the only one with an IP listener, which forwards each
     * address to RokuServiceBase.addIP.
     */
    Roku(
            "Roku",
            AppUtils.getResources().getString(R.string.z1),
            RokuChannelService.class,
            SSDPDiscoveryProvider.class,
            "pref_dt_roku",
            true,
            R.drawable.z1,
            false,
            true,
            new IpAddedListener() {
                @Override
                public void onIpAdded(String ip) {
                    RokuServiceBase.addIP(ip);
                }
            },
            MediaFormat.MP4,
            MediaFormat.M3U8,
            MediaFormat.MPD,
            MediaFormat.TS,
            MediaFormat.GIF,
            MediaFormat.JPEG,
            MediaFormat.JPG,
            MediaFormat.MP3,
            MediaFormat.PNG,
            MediaFormat.M4A
    ),
    FireTV(
            "Fire TV",
            AppUtils.getResources().getString(R.string.J0),
            FireTVService.class,
            FireTVDiscoveryProvider.class,
            "pref_dt_fling",
            true,
            R.drawable.z1,
            false,
            false,
            (IpAddedListener) null,
            MediaFormat.MP4,
            MediaFormat.M3U8,
            MediaFormat.GIF,
            MediaFormat.JPEG,
            MediaFormat.JPG,
            MediaFormat.MP3,
            MediaFormat.PNG
    ),
    AppleTV(
            "Apple TV",
            AppUtils.getResources().getString(R.string.c),
            AirPlayService.class,
            ZeroconfDiscoveryProvider.class,
            "pref_dt_airplay",
            true,
            R.drawable.z1,
            false,
            false,
            (IpAddedListener) null,
            MediaFormat.MP4,
            MediaFormat.M3U8,
            MediaFormat.GIF,
            MediaFormat.JPEG,
            MediaFormat.JPG,
            MediaFormat.MP3,
            MediaFormat.PNG
    ),
    WebOSTV(
            "LG webOS",
            AppUtils.getResources().getString(R.string.t3),
            WebOSTVService.class,
            SSDPDiscoveryProvider.class,
            "pref_dt_webos",
            true,
            R.drawable.z1,
            false,
            false,
            (IpAddedListener) null,
            MediaFormat.MP4,
            MediaFormat.M3U8,
            MediaFormat.GIF,
            MediaFormat.JPEG,
            MediaFormat.JPG,
            MediaFormat.MP3,
            MediaFormat.PNG
    ),
    NetCastTV(
            "LG NetCast",
            AppUtils.getResources().getString(R.string.h1),
            NetcastTVService.class,
            SSDPDiscoveryProvider.class,
            "pref_dt_netcast",
            true,
            R.drawable.z1,
            false,
            false,
            (IpAddedListener) null,
            MediaFormat.MP4,
            MediaFormat.GIF,
            MediaFormat.JPEG,
            MediaFormat.JPG,
            MediaFormat.MP3,
            MediaFormat.PNG
    );

    private String label;
    private String description;
    private Class<? extends DeviceService> serviceClass;
    private Class<? extends DiscoveryProvider> discoveryClass;
    private final int iconRes;
    /**
     * OR of the flags of every format passed to the constructor. No constant passes UNKNOWN, so
     * its bit is never set in any mask.
     */
    private final int formatMask;
    private String prefKey;
    private boolean defaultEnabled;
    private final IpAddedListener ipListener;
    private final boolean seekable;
    private boolean primary;

    /**
     * Duplicate formats cannot change the mask, and JPG and JPEG share one bit, so listing either
     * allows both. For DLNA, 2 | 256 | 32 | 32 | 512 | 64 | 2048 gives 2914.
     */
    private CastDeviceType(String label, String description, Class<? extends DeviceService> serviceClass, Class<? extends DiscoveryProvider> discoveryClass, @DrawableRes String prefKey, boolean defaultEnabled, int iconRes, boolean primary, boolean seekable, IpAddedListener ipListener, MediaFormat... formats) {
        this.primary = primary;
        this.description = description;
        this.serviceClass = serviceClass;
        this.discoveryClass = discoveryClass;
        this.label = label;
        this.prefKey = prefKey;
        this.defaultEnabled = defaultEnabled;
        int temp = 0;

        for (MediaFormat f : formats) {
            temp |= f.getFlag();
        }

        this.formatMask = temp;
        this.iconRes = iconRes;
        this.seekable = seekable;
        this.ipListener = ipListener;
    }

    /**
     * Only Roku supplies a listener; on every other type ipListener is null, so callers must limit
     * this to Roku.
     */
    public void addIp(String ip) {
        ipListener.onIpAdded(ip);
    }

    public String getDescription() {
        return this.description;
    }

    public Class<? extends DeviceService> getServiceClass() {
        return this.serviceClass;
    }

    public Class<? extends DiscoveryProvider> getDiscoveryClass() {
        return this.discoveryClass;
    }

    /**
     * Scans in declaration order and returns the first type whose service class equals the
     * argument. It returns null when none does, which includes a null argument.
     */
    public static CastDeviceType findByServiceClass(Class<? extends DeviceService> serviceClass) {
        CastDeviceType[] types = values();
        int count = types.length;

        for (int index = 0; index < count; ++index) {
            CastDeviceType c = types[index];
            if (c.serviceClass != null && c.serviceClass.equals(serviceClass)) {
                return c;
            }
        }

        return null;
    }

    /**
     * Returns a new list in declaration order. Each call re-reads every type's preference, so the
     * result reflects any setEnabled calls made since the last one.
     */
    public static List<CastDeviceType> getEnabledTypes() {
        CastDeviceType[] types = values();
        int count = types.length;
        List<CastDeviceType> enabled = new ArrayList();

        for (int index = 0; index < count; ++index) {
            CastDeviceType d = types[index];
            if (d.isEnabled()) {
                enabled.add(d);
            }
        }

        return enabled;
    }

    public int getIconRes() {
        return this.iconRes;
    }

    public String getLabel() {
        return this.label;
    }

    public String getPrefKey() {
        return this.prefKey;
    }

    public boolean isSeekable() {
        return this.seekable;
    }

    public boolean isDefaultEnabled() {
        return this.defaultEnabled;
    }

    /**
     * Until setEnabled has written this key, no value is stored and isDefaultEnabled decides the
     * result.
     */
    public boolean isEnabled() {
        return MirroringPrefs.getPrefs(AppUtils.getAppUtilsApplication().getApplication()).getBoolean(this.getPrefKey(), this.isDefaultEnabled());
    }

    /**
     * A null or unrecognized extension maps to UNKNOWN, whose bit no mask has, so the result is
     * false. Matching is case-insensitive. With DLNA's mask 2914, "jpg" gives 2914 & 32 = 32,
     * which is true, and "webm" gives 2914 & 8 = 0, which is false.
     */
    public boolean supportsFormat(String ext) {
        MediaFormat fm = MediaFormat.fromName(ext);
        return fm.containsFlag(this.formatMask);
    }

    public boolean isPrimary() {
        return this.primary;
    }

    /**
     * Writes under the same key that isEnabled reads, so once this has been called for a type its
     * default no longer applies.
     */
    public void setEnabled(boolean enable) {
        MirroringPrefs.savePrefBoolean(AppUtils.getAppUtilsApplication().getApplication(), this.getPrefKey(), enable);
    }

    private interface IpAddedListener {
        void onIpAdded(String ip);
    }
}
