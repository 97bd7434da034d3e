/*
 * Runs an embedded Jetty server on a local port with caller-supplied servlets and filters keyed by
 * path, and exposes the addresses clients use to reach it. All state lives in companion fields.
 * startServer stops any running server and launches a daemon ServerThread, which walks through
 * ports until buildServer starts one, then records it in server and initialPort. activePort reads
 * proxyPort until a server exists and initialPort afterwards, so startOnPort must run before
 * startServer to set the first port tried. addressObservable waits on an io thread for a LAN
 * address and emits the server URL.
 */
package unnamed

import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import com.bratavex.android.utils.DebugFlags
import com.bratavex.android.utils.NetUtils
import com.bratavex.android.utils.R
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.schedulers.Schedulers
import java.util.EnumSet
import java.util.EventListener
import javax.servlet.DispatcherType
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.servlet.FilterHolder
import org.eclipse.jetty.servlet.ServletContextHandler
import org.eclipse.jetty.servlet.ServletHolder

class MediaProxy {

    private class ContextListener : EventListener

    companion object {
        private var toastShown = false
        /**
         * Preferred port. startOnPort and setProxyPort change it, and it is the first port tried
         * when no server exists yet.
         */
        private var proxyPort: Int = 31643
        /**
         * Port of the most recent successful start; startOnPort also resets it.
         */
        private var initialPort: Int = proxyPort
        /**
         * Count of requests begun but not yet ended, kept by logRequestStart and logRequestEnd
         * under the companion's lock.
         */
        private var requestCount: Int = 0
        private val TAG: String = MediaProxy::class.java.name
        /**
         * Holds what the last startServer call received; each ServerThread works from its own
         * copies.
         */
        private var servlets: Map<String, ServletHolder>? = null
        private var filters: Map<String, FilterHolder>? = null
        private var server: Server? = null
        fun getProxyPort(): Int = proxyPort
        fun getDefaultPort(): Int = getProxyPort()
        /** The preferred port; a server that had to move above it reports a higher activePort. */
        @JvmStatic
        val port: Int get() = getProxyPort()
        fun setProxyPort(port: Int) { proxyPort = port }
        @JvmStatic
        fun startOnPort(port: Int) { setProxyPort(port); initialPort = getProxyPort() }
        @JvmStatic
        fun startServer(servlets: Map<String, ServletHolder>?, filters: Map<String, FilterHolder>?) {
            // Stops the server from an earlier start on the caller's thread before the new thread
            // begins.
            server?.stop()
            MediaProxy.servlets = servlets
            MediaProxy.filters = filters
            // A daemon thread does not keep the process alive, and this method returns before the
            // server is up.
            val t = ServerThread(servlets, filters); t.isDaemon = true; t.start()
        }
        @JvmStatic
        fun stopServer() { server?.stop() }
        /**
         * Until ServerThread assigns server, this logs and returns the preferred port, so an early
         * caller gets that port even if startup later settles on a higher one.
         */
        @JvmStatic
        val activePort: Int get() = if(server==null) { AppUtils.logMessage("Returning media proxy start port because instance isn't ready ${getProxyPort()}"); getProxyPort() } else initialPort
        @JvmStatic
        val localUrl: String get() = "http://127.0.0.1:" + activePort
        /**
         * Uses the device address that NetUtils reports, with the same port as localUrl.
         */
        @JvmStatic
        val serverUrl: String get() = "http://" + NetUtils.getIpAddress(true) + ":" + activePort
        /**
         * Subscribes on the io scheduler because the emitter may sleep while waiting for an
         * address.
         */
        @JvmStatic
        val addressObservable: Observable<String> get() = Observable.create(AddressEmitter()).subscribeOn(Schedulers.io())
        @JvmStatic
        @Synchronized
        fun logRequestStart(type: String) { if (DebugFlags.isDebugEnabled()) Log.i(TAG, "REQUEST START: $type"); requestCount++ }
        @JvmStatic
        @Synchronized
        fun logRequestEnd(type: String) { if (DebugFlags.isDebugEnabled()) Log.i(TAG, "REQUEST END: $type"); requestCount-- }

        class AddressEmitter : ObservableOnSubscribe<String> {
            override fun subscribe(emitter: ObservableEmitter<String>) {
                var localIp: String? = null
                if (TextUtils.isEmpty(localIp)) localIp = NetUtils.getIpAddress(true)
                // Waits up to 100 * 25 ms for a local address
                var maxSleepIterations = 0
                // An interrupt ends the wait without emitting anything, after restoring the
                // thread's interrupt flag.
                while (TextUtils.isEmpty(localIp) && maxSleepIterations++ < 100) { try { Thread.sleep(25L) } catch (e: InterruptedException) { Log.w(TAG, e); AppUtils.logException(e); Thread.currentThread().interrupt(); return }; localIp = NetUtils.getIpAddress(true) }
                // With no address, a toast appears at most once per process and only while a
                // network connection is reported. The exception thrown afterwards reaches
                // subscribers as an error through Observable.create.
                if (TextUtils.isEmpty(localIp)) {
                    UiUtils.runOnUiThread {
                        if (NetUtils.hasNetworkConnection(AppUtils.appUtilsApplication.getApplication())) {
                            Log.w(TAG, "Showing unexpected error because IP is empty")
                            if (!toastShown) {
                                Toast.makeText(AppUtils.appUtilsApplication.getApplication(), AppUtils.appUtilsApplication.getApplication().getString(R.string.unexpected_error) + " - 1001", Toast.LENGTH_LONG).show()
                                toastShown = true
                            }
                        }
                    }
                    throw NullPointerException("No server address")
                } else emitter.onNext("http://" + localIp + ":" + activePort)
            }
        }

        @Throws(Exception::class)
        private fun buildServer(port: Int, servlets: Map<String, ServletHolder>?, filters: Map<String, FilterHolder>?): Server {
            // Builds a session-enabled servlet context at the root path, hides the server version
            // and registers each servlet and filter under its map key.
            val server = Server(port)
            server.sendServerVersion = false
            val context = ServletContextHandler(ServletContextHandler.SESSIONS)
            context.contextPath = "/"
            context.addEventListener(ContextListener())
            server.handler = context
            // Servlets and filters are the ones this start was given, even when another start runs at once.
            if(servlets != null) for (path in servlets.keys) context.addServlet(servlets[path], path)
            if(filters != null) for (path in filters.keys) context.addFilter(filters[path], path, EnumSet.of(DispatcherType.REQUEST))
            for (connector in server.connectors) connector.setMaxIdleTime(0)
            // The server starts here so a bind failure throws into the retry loop instead of
            // returning an unstarted server; the failed server is stopped first, or its threads stay.
            try { server.start() } catch (e: Exception) { server.stop(); throw e }
            return server
        }

        private class ServerThread(private val servlets: Map<String, ServletHolder>?, private val filters: Map<String, FilterHolder>?) : Thread() {
            override fun run() {
                // Tries successive ports until the server starts
                var portToPropose = activePort
                var tryCount = 0
                // Attempts start from activePort, which is proxyPort on a first start but the last
                // successful port once a server has existed. After 20 failures, server and
                // initialPort keep their previous values.
                while (tryCount++ < 20) {
                    try {
                        // The offset grows with each failed attempt. From 31643 the tries are 31643,
                        // 31644, 31646, 31649 and so on.
                        server = buildServer(portToPropose, servlets, filters)
                        // Recording the port that worked makes activePort, localUrl and serverUrl
                        // report it.
                        initialPort = portToPropose
                        break
                    } catch (e: Exception) {
                        Log.e(TAG, "Could not start media proxy on port $portToPropose", e)
                        AppUtils.logException(e)
                        portToPropose += tryCount
                    }
                }
            }
        }
    }
}
