/*
 * Registers, on Android 11 (API level R) and later, a listener with AppOpsManager that turns every
 * noted app op into a warning log. Synchronous, self-noted and asynchronous notes all go through
 * reportNotedOp. That method asks DebugFlags whether the app is in the foreground and wraps the
 * details in an Exception, so the log also carries a stack trace. Background ops whose message
 * mentions location are also passed to AppUtils.logException. The callbacks run on the executor
 * from AppUtils.appUtilsApplication, and on older versions nothing is registered.
 */
package unnamed

import android.app.AppOpsManager
import android.app.Application
import android.app.AsyncNotedAppOp
import android.app.SyncNotedAppOp
import android.os.Build
import android.util.Log
import com.bratavex.android.utils.DebugFlags

object AppOpsMonitor {
    @JvmStatic
    fun registerAppOpsCallback(context: Application) {
        // OnOpNotedCallback and setOnOpNotedCallback only exist from API level R, so on older
        // versions this method returns without doing anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val appOpsManager = context.getSystemService(AppOpsManager::class.java)
            val opsCallback = object : AppOpsManager.OnOpNotedCallback() {
                override fun onNoted(op: SyncNotedAppOp) {
                    reportNotedOp(op.attributionTag, op.op, "onNoted")
                }
                override fun onSelfNoted(op: SyncNotedAppOp) {
                    reportNotedOp(op.attributionTag, op.op, "onSelfNoted")
                }
                override fun onAsyncNoted(op: AsyncNotedAppOp) {
                    reportNotedOp(op.attributionTag, op.op, "onAsyncNoted")
                }
                private fun reportNotedOp(attributionTag: String?, op: String, callback: String?) {
                    val foreground = DebugFlags.isForeground(context)
                    val e = Exception("appops $callback $attributionTag op  $op foreground $foreground")
                    Log.w(this.getLogTag(), e)
                    // Location access while in the background is also reported
                    if (!foreground && e.message?.contains("location") == true) {
                        Log.w(this.getLogTag(), e)
                        AppUtils.logException (e)
                    }
                }
            }
            appOpsManager.setOnOpNotedCallback(AppUtils.appUtilsApplication
                .getExecutor(), opsCallback)
        }
    }
}
