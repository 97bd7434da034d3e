/*
 * Tracks the device's current network addresses and provides HTTP and URL helpers. On first use
 * the object registers for connectivity changes: a default network callback on newer releases, a
 * broadcast receiver otherwise. Each change re-reads the Wi-Fi address in setWifiManagerIP and
 * schedules refreshIpAddress, which picks a local address from the network interfaces, reconciles
 * it with the Wi-Fi address and then refreshes the public address. The results live in shared
 * mutable fields that getIpAddress, getWifiIpAddress, isReady and getIpAddressBase36 read. The
 * HTTP helpers build OkHttp clients that share one disk cache, and the remaining functions parse
 * or rewrite URLs, content types and user agents.
 */
package com.bratavex.android.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log
import android.webkit.CookieManager
import androidx.annotation.WorkerThread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.apache.http.conn.util.InetAddressUtils
import org.json.JSONObject
import unnamed.AppUtils
import unnamed.NullableChecks
import unnamed.TaskQueue
import unnamed.UiUtils
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.math.BigInteger
import java.net.InetAddress
import java.net.MalformedURLException
import java.net.NetworkInterface
import java.net.SocketException
import java.net.URI
import java.net.URISyntaxException
import java.net.URL
import java.net.UnknownHostException
import java.nio.ByteOrder
import java.util.Collections
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

/**
 * Process-wide singleton whose fields are written from coroutines, the refresh queue and system
 * callbacks without any locking.
 */
object NetUtils {
    /**
     * Last public address from fetchPublicIp and the epoch-millisecond time of that lookup;
     * getPublicIp checks them against a five-minute window.
     */
    private var cachedPublicIp: String? = null
    private var lastPublicIpTime: Long = 0

    private val TAG = NetUtils::class.java.name
    /**
     * Queue that runs refreshIpAddress's work; only that method submits to it.
     */
    private val executor = TaskQueue()

    @JvmStatic
    val defaultClient: OkHttpClient by lazy { createClient(true) }
    /**
     * Same setup as defaultClient but does not follow HTTP or HTTPS redirects, so a 3xx response
     * reaches the caller.
     */
    private val noRedirectClient: OkHttpClient by lazy { createClient(false) }

    @JvmStatic
    val cache: Cache by lazy {
        val cacheDir = File(AppUtils.cacheDir, "okhttp_cache")
        cacheDir.mkdirs()
        Cache(cacheDir, 50L * 1024 * 1024)
    }

    /**
     * Chosen local address, written only by refreshIpAddress; null until the first refresh
     * completes.
     */
    private var ipAddress: String? = null
    /**
     * Address read from WifiManager by setWifiManagerIP; null when Wi-Fi reports zero or the byte
     * conversion fails.
     */
    private var wifiIpAddress: String? = null
    /**
     * Fallback answer for hasNetworkConnection when neither platform check applies; updated at the
     * end of each setWifiManagerIP job.
     */
    private var connected = false
    /**
     * Guards refreshIpAddress against overlapping runs; set inside the queued task and cleared in
     * its finally block.
     */
    @Volatile private var refreshing = false
    /**
     * Copy-on-write set, so dispatch in the broadcast receiver iterates a snapshot and an add or
     * remove during dispatch doesn't throw.
     */
    private val listeners = CopyOnWriteArraySet<IntentListener>()

    /**
     * Starts true; refreshIpAddress sets it false when the two addresses agree ignoring case but
     * differ exactly.
     */
    private var ready = true

    private val IPV4_PATTERN: Pattern = Pattern.compile(
        "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$"
    )
    /**
     * Labels of letters, digits, hyphens and dots that start and end with a letter or digit; the
     * outer star lets the group repeat.
     */
    private val HOSTNAME_PATTERN: Pattern =
        Pattern.compile("(([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-\\.]*[a-zA-Z0-9]))*")

    // Numeric bounds of the 192.168/16, 10/8 and 172.16/12 private ranges
    private val PRIVATE_RANGES: Array<LongArray> = arrayOf(
        longArrayOf(0xC0A80000L, 0xC0A8FFFFL),
        longArrayOf(0x0A000000L, 0x0AFFFFFFL),
        longArrayOf(0xAC100000L, 0xAC1FFFFFL)
    )

    /**
     * Runs once, when NetUtils is first touched. Any failure while registering is logged and
     * swallowed, so the object still loads without change tracking.
     */
    init {
        try {
            val application = AppUtils.appUtilsApplication.getApplication()
            val wifiManager = application.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
            if (wifiManager == null) {
                Log.w(TAG, "WIFIMANAGER is null")
            }
            if (wifiManager != null) {
                setWifiManagerIP(wifiManager)
            }
            // On this callback path the listeners set is never notified; only the broadcast
            // receiver below delivers intents to it.
            if (ErrorActions.isAtLeastN) {
                val connectivityManager =
                    application.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
                if (NullableChecks.isNull(connectivityManager)) {
                    Log.w(TAG, "CONNECTIVITY SERVICE is null")
                }
                // Both callbacks do the same work: re-read the Wi-Fi address and schedule a local
                // address refresh.
                val networkCallback = object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        super.onAvailable(network)
                        Log.i(TAG, "Network available")
                        if (wifiManager != null) {
                            setWifiManagerIP(wifiManager)
                        }
                        refreshIpAddress()
                    }

                    override fun onUnavailable() {
                        super.onUnavailable()
                        Log.i(TAG, "Network unavailable")
                        if (wifiManager != null) {
                            setWifiManagerIP(wifiManager)
                        }
                        refreshIpAddress()
                    }
                }
                // Registration is skipped when the service is null; the initial Wi-Fi read above
                // has still run.
                connectivityManager?.registerDefaultNetworkCallback(networkCallback)
            } else {
                val filter = IntentFilter()
                filter.addAction("android.net.wifi.STATE_CHANGE")
                filter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
                // Both filtered actions take the same path, and every received intent is then
                // forwarded to each registered listener.
                application.registerReceiver(object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        if (intent.action == "android.net.wifi.STATE_CHANGE") {
                            Log.i(TAG, "Network state changed $intent")
                            if (wifiManager != null) {
                                setWifiManagerIP(wifiManager)
                            }
                            refreshIpAddress()
                        } else if (intent.action == "android.net.conn.CONNECTIVITY_CHANGE") {
                            Log.i(TAG, "Network state changed $intent")
                            if (wifiManager != null) {
                                setWifiManagerIP(wifiManager)
                            }
                            refreshIpAddress()
                        }
                        for (listener in listeners) {
                            listener.onIntent(intent)
                        }
                    }
                }, filter)
            }
        } catch (e: Throwable) {
            Log.w(TAG, "Unable to register wifi broadcast receiver", e)
            AppUtils.logException(e)
        }
    }

    /**
     * Receives raw connectivity intents from the broadcast receiver; register with addListener and
     * remove with removeListener.
     */
    interface IntentListener {
        fun onIntent(intent: Intent)
    }

    @WorkerThread
    @JvmStatic
    fun getResponse(address: String, headers: Map<String, String>? = null): Response? {
        return getResponse(address, headers, "GET", null)
    }

    /**
     * Builds defaultClient and noRedirectClient; the one flag covers both plain redirects and
     * HTTP-to-HTTPS redirects.
     */
    private fun createClient(followRedirects: Boolean): OkHttpClient {
        val request = OkHttpClient.Builder()
        configureClient(request, "Default")
        request.followRedirects(followRedirects)
            .followSslRedirects(followRedirects)
            .cache(cache)
        return request.build().also {
            // Lets up to 15 calls run at once to a single host, above OkHttp's default of 5.
            it.dispatcher.maxRequestsPerHost = 15
        }
    }

    /**
     * Blocks on a network call when the value is stale, so call it off the main thread. A blank
     * result counts as missing, so a failed lookup is retried on the next call rather than after
     * five minutes.
     */
    fun getPublicIp(): String? {
        // Looked up again when missing or older than five minutes
        if (cachedPublicIp.isNullOrBlank() || lastPublicIpTime + 300000 < System.currentTimeMillis()) {
            // The public_ip_url system property can override the lookup URL; the default service
            // answers with JSON holding an ip field.
            cachedPublicIp = fetchPublicIp(System.getProperty("public_ip_url", "https://api.ipify.org?format=json"))
            lastPublicIpTime = System.currentTimeMillis()
        }
        return cachedPublicIp
    }

    /**
     * Returns whatever the last lookup stored without any network call; null before the first
     * lookup.
     */
    fun getCachedPublicIp(): String? {
        return cachedPublicIp
    }

    /**
     * Returns null on a non-success status or any thrown error; a success whose JSON lacks an ip
     * field yields an empty string from optString.
     */
    private fun fetchPublicIp(url: String): String? {
        return try {
            val response = getResponse(url)
            if (response?.isSuccessful != true || response.body == null) {
                response?.close()
                return null
            }
            // string() reads the whole body and closes the response.
            JSONObject(response.body!!.string()).optString("ip")
        } catch (ex: Throwable) {
            AppUtils.logException(ex)
            null
        }
    }

    @JvmStatic
    fun normalizeUrl(urlStr: String): String {
        return try {
            val url = URL(urlStr)
            val port = if (url.port < 0) url.defaultPort else url.port
            URI(url.protocol, url.userInfo, url.host, port, url.path, url.query, url.ref).toURL().toString()
        } catch (ex: URISyntaxException) {
            Log.w(TAG, "Error encoding url $urlStr", ex)
            urlStr
        } catch (ex: MalformedURLException) {
            Log.w(TAG, "Error encoding url $urlStr", ex)
            urlStr
        }
    }

    @Suppress("DEPRECATION")
    @JvmStatic
    fun isHotspotEnabled(context: Context): Boolean {
        return try {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val method = wifiManager.javaClass.getMethod("isWifiApEnabled")
            val b = method.invoke(wifiManager) as Boolean
            Log.i(TAG, "Acting as hotspot $b")
            b
        } catch (e: Throwable) {
            Log.w(TAG, "Error checking whether it is a hotspot", e)
            AppUtils.logException(e)
            false
        }
    }

    /**
     * On API 23 and later this is true only when the active network carries Wi-Fi transport, so
     * mobile data alone gives false. Older releases read the Wi-Fi NetworkInfo when the Wi-Fi
     * app-op is allowed and otherwise fall back to the cached connected flag.
     */
    fun hasNetworkConnection(context: Context): Boolean {
        val connectivityManager = context.applicationContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val networkCapabilities = connectivityManager.getNetworkCapabilities(
                connectivityManager.activeNetwork
            ) ?: return false
            return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        } else if (ErrorActions.isWifiAppOpAllowed(AppUtils.appUtilsApplication)) {
            val networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                ?: return false
            return networkInfo.isConnected
        }
        return connected
    }

    @Suppress("DEPRECATION")
    fun setWifiManagerIP(wifiMgr: WifiManager) {
        val allowed = ErrorActions.isWifiAppOpAllowed(AppUtils.appUtilsApplication)
        // The fresh Exception only captures the caller's stack trace for the debug log.
        if (DebugFlags.isDebugEnabled()) {
            Log.w(TAG, "appops wifi $allowed", Exception())
        }
        if (allowed) {
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val wifiInfo = wifiMgr.connectionInfo
                    if (wifiInfo != null) {
                        val ip = wifiInfo.ipAddress
                        // Zero means no address is assigned, and wifiIpAddress is cleared.
                        if (ip != 0) {
                            val ipAddress =
                                if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
                                    Integer.reverseBytes(ip)
                                } else ip
                            // toByteArray gives the big-endian two's-complement bytes; a negative
                            // int such as 0xC0A80105 still yields exactly four bytes.
                            val ipByteArray = BigInteger.valueOf(ipAddress.toLong()).toByteArray()
                            if (ipByteArray != null && ipByteArray.isNotEmpty()) {
                                try {
                                    wifiIpAddress = InetAddress.getByAddress(ipByteArray).hostAddress
                                    Log.i(TAG, "Got wifi ip $wifiIpAddress")
                                } catch (ex: UnknownHostException) {
                                    Log.e(TAG, "Unable to get host address $ipAddress", ex)
                                    wifiIpAddress = null
                                }
                            }
                        } else {
                            Log.e(TAG, "Unable to get host address $ip")
                            Log.w(TAG, "Unable to get ip from $ip")
                            wifiIpAddress = null
                        }
                    }
                } catch (ex: Throwable) {
                    Log.w(TAG, ex)
                    AppUtils.logException(ex)
                }
                // Runs whether or not the read succeeded, which keeps the fallback flag current.
                connected = hasNetworkConnection(AppUtils.appUtilsApplication.getApplication())
            }
        }
    }

    /**
     * Checks every known network, not just the active one, and reports true if any of them carries
     * VPN transport.
     */
    suspend fun doesUserHaveVPNActive(): Boolean = withContext(Dispatchers.IO) {
        val cm = AppUtils.appUtilsApplication.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        var vpnInUse = false
        val networks = cm.allNetworks
        Log.i(TAG, "Network count: ${networks.size}")
        for (n in networks) {
            val caps = cm.getNetworkCapabilities(n)
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                vpnInUse = true
            }
        }
        vpnInUse
    }

    /**
     * Schedules one address refresh unless one is already running; results arrive asynchronously,
     * so callers read ipAddress later.
     */
    @JvmStatic
    fun refreshIpAddress() {
        if (!refreshing) {
            executor.execute(Runnable {
                refreshing = true
                Log.i(TAG, "Going to refresh ip")
                val existingAddress = ipAddress
                try {
                    // A local_ip system property overrides the interface scan.
                    var localAddress = System.getProperty("local_ip") ?: findLocalIpAddress(true)
                    // On a Chromebook, when the scan gave no private address, the host address
                    // from getprop replaces it if that address is private.
                    if (ErrorActions.isChromebook() && (localAddress == null || !isPrivateIp(localAddress))) {
                        val chromeAddr = getChromebookIp()
                        if (chromeAddr != null && isPrivateIp(chromeAddr)) {
                            Log.i(TAG, "Using chromebook ip instead")
                            localAddress = chromeAddr
                        }
                    }
                    Log.i(TAG, "IPs changing from $existingAddress to $localAddress")
                    ipAddress = localAddress
                    Log.i(TAG, "Got ips $ipAddress and $wifiIpAddress")
                    val ipv4Address = ipAddress
                    val wifiAddress = wifiIpAddress
                    if (ipv4Address.isNullOrBlank() && !wifiAddress.isNullOrBlank()) {
                        Log.w(
                            TAG,
                            "IPs don't match (ipv4 is null) $ipv4Address -  $wifiAddress going to use $wifiAddress"
                        )
                        ipAddress = wifiAddress
                    } else if (!ipv4Address.isNullOrBlank() && wifiAddress.isNullOrBlank()) {
                        Log.w(
                            TAG,
                            "IPs don't match (wifi is null) $ipv4Address -  $wifiAddress going to use $ipv4Address"
                        )
                    } else if (!ipv4Address.isNullOrBlank() && !wifiAddress.isNullOrBlank() &&
                        !ipv4Address.equals(wifiAddress, ignoreCase = true)
                    ) {
                        val chosenAddress = if (!isPrivateIp(ipv4Address) && isPrivateIp(wifiAddress)) {
                            wifiAddress
                        } else ipv4Address
                        Log.w(
                            TAG,
                            "IPs don't match (neither is null) $ipv4Address -  $wifiAddress going to use $chosenAddress"
                        )
                        ipAddress = chosenAddress
                    } else if (!ipv4Address.isNullOrBlank()) {
                        val ipMatch = ipv4Address == wifiAddress
                        AppUtils.logEvent(
                            "ipaddress match ",
                            "" + ipMatch,
                            "" + wifiAddress.isNullOrBlank()
                        )
                        if (!ipMatch) {
                            Log.w(TAG, "ipmatch $wifiAddress : $ipv4Address")
                        }
                        ready = ipMatch
                    }
                } finally {
                    Log.i(TAG, "Done refreshing ip")
                    refreshing = false
                    // Runs after every refresh, successful or not, and may block on the public
                    // address lookup inside the queued task.
                    getPublicIp()
                }
            })
        } else {
            Log.i(TAG, "Already refreshing ip, ignoring")
        }
    }

    /**
     * Logs every non-loopback address, then lets selectInterfaceAddress choose, preferring wlan
     * interfaces and then eth; null only on a SocketException.
     */
    private fun findLocalIpAddress(firstTry: Boolean): String? {
        try {
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (networkInterface in interfaces) {
                val addresses = Collections.list(networkInterface.inetAddresses)
                for (address in addresses) {
                    if (!address.isLoopbackAddress) {
                        val ip = address.hostAddress.uppercase(Locale.getDefault())
                        Log.i(
                            TAG,
                            "Going to look at ip $ip with name ${networkInterface.name} and ${networkInterface.displayName}"
                        )
                    }
                }
            }
            return selectInterfaceAddress(interfaces, "wlan", "eth")
        } catch (ex: SocketException) {
            Log.w(TAG, "Error getting address", ex)
            return null
        }
    }

    /**
     * Maps each non-loopback address, upper-cased, to its interface name in enumeration order; an
     * address found on two interfaces keeps the later name. A SocketException leaves the map as
     * filled so far.
     */
    @JvmStatic
    fun getInterfaceAddresses(): Map<String, String> {
        val addressMap = LinkedHashMap<String, String>()
        try {
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (networkInterface in interfaces) {
                val addresses = Collections.list(networkInterface.inetAddresses)
                for (address in addresses) {
                    if (!address.isLoopbackAddress) {
                        val ip = address.hostAddress.uppercase(Locale.getDefault())
                        Log.i(
                            TAG,
                            "Going to look at ip $ip with name ${networkInterface.name} and ${networkInterface.displayName}"
                        )
                    }
                }
            }
            for (networkInterface in interfaces) {
                val addresses = Collections.list(networkInterface.inetAddresses)
                for (address in addresses) {
                    if (!address.isLoopbackAddress) {
                        val ip = address.hostAddress.uppercase(Locale.getDefault())
                        addressMap[ip] = networkInterface.name
                    }
                }
            }
        } catch (ex: SocketException) {
            Log.w(TAG, "Error getting address", ex)
        }
        return addressMap
    }

    // Returns the first IPv4 address on an interface whose name contains a preferred name,
    // otherwise the last IPv4 address seen
    private fun selectInterfaceAddress(
        interfaces: List<NetworkInterface>,
        vararg preferredNames: String
    ): String? {
        // Stays empty rather than null when no IPv4 address is found, and is returned that way.
        var failSafeIp: String? = ""
        for (preferredName in preferredNames) {
            for (networkInterface in interfaces) {
                val addresses = Collections.list(networkInterface.inetAddresses)
                for (address in addresses) {
                    if (!address.isLoopbackAddress) {
                        val ip = address.hostAddress.uppercase(Locale.getDefault())
                        val isIpv4 = InetAddressUtils.isIPv4Address(ip)
                        Log.w(TAG, "Got address $ip is ipv4? $isIpv4")
                        // Defaults to point-to-point when the flag can't be read; this flag and
                        // the private check only change what is logged.
                        var isPtP = true
                        try {
                            isPtP = networkInterface.isPointToPoint
                        } catch (ex: SocketException) {
                            Log.w(TAG, ex)
                        }
                        if (isIpv4) {
                            val name = networkInterface.name
                            Log.w(TAG, "Got interface $name with address $ip")
                            // Trims spaces and control characters and lowercases, so WLAN0 matches
                            // wlan.
                            val normalized = name.trim { it <= ' ' }.lowercase(Locale.getDefault())
                            val matchesPreferred: Boolean? = normalized.contains(preferredName)
                            if (matchesPreferred == true) {
                                return ip
                            } else if (!isPtP) {
                                if (isPrivateIp(ip)) {
                                    Log.w(TAG, "Returning $ip")
                                } else {
                                    Log.w(
                                        TAG,
                                        "Setting fail safe because it doesn't appear to be private $ip"
                                    )
                                }
                            } else {
                                Log.w(TAG, "Setting fail safe because of net name $ip")
                            }
                            // Every IPv4 address overwrites the fallback, so the last one seen in
                            // the final pass wins.
                            failSafeIp = ip
                        }
                    }
                }
            }
        }
        return failSafeIp
    }

    @JvmStatic
    fun isIPv4Address(string: String?): Boolean {
        if (isIPv4(string)) {
            return true
        }
        return HOSTNAME_PATTERN.matcher(string).matches()
    }

    @JvmStatic
    fun isIPv4(string: String?): Boolean {
        return IPV4_PATTERN.matcher(string).matches()
    }

    @JvmStatic
    fun isPrivateIp(ip: String): Boolean {
        return ip.startsWith("192.168.") ||
                ip.startsWith("172.16.") ||
                ip.startsWith("172.17.") ||
                ip.startsWith("172.18.") ||
                ip.startsWith("172.19.") ||
                (ip.startsWith("172.2") && ip.getOrNull(6) == '.') ||
                ip.startsWith("172.30.") ||
                ip.startsWith("172.31.") ||
                ip.startsWith("10.")
    }

    @JvmStatic
    fun getIpAddressBase36(): String? {
        val ipStr = getIpAddress(true)
        if (ipStr.isNullOrBlank()) {
            return null
        }
        val longIp = ipToLong(ipStr)
        return normalizeIp(longIp).toString(36).let { if (it.length == 1) "0$it" else it }
    }

    // Makes addresses inside a private range relative to the start of that range
    private fun normalizeIp(valParam: Long): Long {
        // Bounds are exclusive, so the first and last address of each range come back unchanged.
        for (range in PRIVATE_RANGES) {
            val low = range[0]
            val high = range[1]
            if (valParam > low && valParam < high) {
                return valParam - low
            }
        }
        return valParam
    }

    fun ipToLong(ipAddress: String): Long {
        val elements = ipAddress.split(".")
        var result = 0L
        for (i in elements.indices) {
            result += elements[i].toInt() * Math.pow(256.0, (3 - i).toDouble()).toLong()
        }
        return result
    }

    @JvmStatic
    fun removeListener(listener: IntentListener) {
        listeners.remove(listener)
    }

    @JvmStatic
    fun extractCharset(rawContentType: String?): String? {
        if (rawContentType == null) return null
        // The lookbehind captures everything after charset= up to the next semicolon, e.g.
        // text/html; charset=UTF-8 yields UTF-8; quotes and trailing spaces are kept.
        val pattern = Pattern.compile("""(?<=charset=)[^;]*""")
        val matcher = pattern.matcher(rawContentType)
        return if (matcher.find()) {
            matcher.group(0)
        } else null
    }

    @WorkerThread
    @JvmStatic
    fun getCookie(url: String): String? {
        // Must be called off the main thread; an IllegalArgumentException from CookieManager is
        // logged and gives null.
        UiUtils.assertBackgroundThread()
        return try {
            CookieManager.getInstance().getCookie(url)
        } catch (ex: IllegalArgumentException) {
            Log.w(TAG, "Error getting cookies", ex)
            AppUtils.logException(ex)
            null
        }
    }

    /**
     * Moves getCookie onto Dispatchers.IO so its background-thread assertion holds even when
     * called from the main thread.
     */
    suspend fun getCookieOnSuspend(s: String): String? = withContext(Dispatchers.IO) {
        getCookie(s)
    }

    @JvmStatic
    fun getIpAddress(refresh: Boolean): String? {
        if (ipAddress == null) {
            refreshIpAddress()
            AppUtils.logException(Exception("Unable to return ipaddress because it is null"))
        }
        return ipAddress
    }

    @JvmStatic
    fun getWifiIpAddress(): String? {
        return wifiIpAddress
    }

    @WorkerThread
    @JvmStatic
    fun isReachable(address: String, headers: Map<String, String>): Boolean {
        return getResponse(address, headers)?.use { it.isSuccessful } == true
    }

    @JvmStatic
    fun resolveUrl(baseFullURL: String, possiblyPartial: String): String {
        var possiblyPartial = possiblyPartial
        try {
            if (!possiblyPartial.startsWith("http://") &&
                !possiblyPartial.startsWith("https://")
            ) {
                if (possiblyPartial.startsWith("//")) {
                    possiblyPartial = URL(baseFullURL).protocol + ":" + possiblyPartial
                } else {
                    val file = File(possiblyPartial)
                    val url = URL(baseFullURL)
                    val port = if (url.port < 0) url.defaultPort else url.port
                    val domain = url.protocol + "://" + url.host + ":" + port
                    if (file.isAbsolute) {
                        possiblyPartial = domain + possiblyPartial
                    } else {
                        val currentPath = url.path
                        var parent = File(if (currentPath == null || currentPath.isBlank()) "/" else currentPath)
                        // isDirectory checks the device's own filesystem, not the server, so a
                        // path without a trailing slash that is not a directory there is treated
                        // as a file and its parent is used.
                        if (currentPath?.endsWith("/") != true && !parent.isDirectory) {
                            parent = parent.parentFile
                        }
                        // absolutePath does not collapse . or .. segments, so ../b.png stays as
                        // /p/../b.png.
                        possiblyPartial = domain + File(parent, possiblyPartial).absolutePath
                    }
                }
            }
        } catch (ex: IOException) {
            Log.w(TAG, ex)
        }
        return possiblyPartial
    }

    /**
     * Reflects the last refresh that reached the matching-address check; stays true if no refresh
     * has reached it.
     */
    fun isReady(): Boolean {
        return ready
    }

    @JvmStatic
    fun addListener(listener: IntentListener) {
        listeners.add(listener)
    }

    @JvmStatic
    fun trimContentType(contentType: String): String {
        if (contentType.contains(";")) {
            return contentType.split(";").toTypedArray()[0].trim { it <= ' ' }
        }
        return contentType
    }

    // Strips the WebView markers so the user agent looks like the regular browser's
    @JvmStatic
    fun normalizeUserAgent(userAgent: String): String {
        var userAgent = userAgent
        // E.g. (Linux; Android 10; Model Build/X; wv) AppleWebKit ... Version/4.0 Chrome/N becomes
        // (Linux; Android 10; Model) AppleWebKit ... Chrome/N; the Build segment is cut up to the
        // next closing parenthesis.
        if (userAgent.contains("Version/4.0") && userAgent.contains("; wv")) {
            userAgent = userAgent.replace("; wv", "")
            userAgent = userAgent.replace("Version/4.0 ", "")
            val pos = userAgent.indexOf(" Build/")
            if (pos > 0) {
                val part1 = userAgent.substring(0, pos)
                val part2 = userAgent.substring(pos)
                val pos2 = part2.indexOf(")")
                userAgent = part1 + part2.substring(pos2)
            }
        }
        return userAgent
    }

    @JvmStatic
    fun getResponse(
        address: String,
        headers: Map<String, String>? = null,
        method: String = "GET",
        mediaType: RequestBody? = null,
        rethrow: Boolean = false
    ): Response? {
        val request = OkHttpClient.Builder()
        configureClient(request, "GetResponse")
        request.connectTimeout(45, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .writeTimeout(45, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .cache(cache)

        val client = request.build()

        try {
            val httpRequest = Request.Builder().method(method, mediaType).url(address)
            if (headers != null) {
                for (key in headers.keys) {
                    // Headers whose value is null are skipped.
                    val value = headers[key] ?: continue
                    httpRequest.addHeader(key, value)
                }
            }
            return client.newCall(httpRequest.build()).execute()
        } catch (ex: IOException) {
            Log.w(TAG, "Got exception for $address", ex)
            if (rethrow) throw ex
        } catch (ex: IllegalArgumentException) {
            Log.w(TAG, "Got exception for $address", ex)
            if (rethrow) throw ex
        }
        return null
    }

    suspend fun getResponseInSuspend(s: String, headers: Map<String, String>? = null): Response? =
        withContext(Dispatchers.IO) {
            getResponse(s, headers, "GET", null)
        }

    /**
     * Returns the first line trimmed, or null at end of stream or on a read error.
     */
    fun readFirstLine(istr: InputStream): String? {
        val reader = BufferedReader(InputStreamReader(istr))
        try {
            val line = reader.readLine()
            if (line != null) {
                return line.trim()
            }
        } catch (e: IOException) {
            Log.w(TAG, "Excpetion reading stream ", e)
            AppUtils.logException(e)
        }

        return null
    }

    /**
     * Reads the ARC host address property through getprop; errors from starting the process
     * propagate to the caller.
     */
    fun getChromebookIp(): String? {
        return readFirstLine(
            ProcessBuilder()
                .command("/system/bin/getprop", "arc.net.ipv4.host_address")
                .start().inputStream
        )
    }

    // Hook for per-client setup of the builders; currently does nothing
    @JvmStatic
    fun configureClient(request: OkHttpClient.Builder, name: String) {

    }

    /** True when the phone and the device share the first three parts of their IPv4 address. */
    @JvmStatic
    fun isIpMatch(deviceIp: String?): Boolean {
        val phone = getIpAddress(false) ?: return false
        return deviceIp != null && phone.substringBeforeLast('.') == deviceIp.substringBeforeLast('.')
    }

    /**
     * A Fire TV cannot reach this phone's loopback address: a local-server URL gets the phone's
     * network address instead; other URLs stay as they are.
     */
    @JvmStatic
    fun toFireTvUrl(url: String): String {
        val ip = getIpAddress(false) ?: return url
        return url.replaceFirst("://127.0.0.1", "://$ip").replaceFirst("://localhost", "://$ip")
    }
}
