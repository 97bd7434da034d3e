/*
 * Declares the hooks a web cast component implements on top of AppLifecycleObserver: connect,
 * disconnect, play and seek callbacks, activity resume and pause, activity-result handling,
 * starting a cast with a price and confirm listener, showing the cast UI and messages, and
 * release.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.bratavex.mirroring.bigscreen.WebVideoCasterApplication

interface WebCastController : AppLifecycleObserver {
    fun getCastApplication(): WebVideoCasterApplication.PremiumOffer?
    
    fun isSupported(hooks: WebVideoCasterApplication.AppHooks): Boolean
    
    fun onActivityResultHandled(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean
    
    fun onConnect()
    
    fun onDisconnect()
    
    fun onPlay()
    
    fun onResume(activity: Activity)
    
    fun onPause(activity: Activity)
    
    fun onSeek(position: Int)
    
    fun release()
    
    fun startCast(
        activity: Activity, 
        price: Price?, 
        listener: PremiumDialogs.ConfirmListener?, 
        title: String, 
        message: String
    )
    
    /**
     * The two flags tell the implementation whether price data is loaded and whether the receiver
     * is supported.
     */
    fun showCastUi(context: Context, isPriceLoaded: Boolean, isReceiverSupported: Boolean)
    
    fun showMessage(text: String, actionText: String?, link: String?)
}
