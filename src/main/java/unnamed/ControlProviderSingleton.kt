/*
 * Exposes the shared CastController, obtained with a null argument, as a no-argument function
 * object.
 */
package unnamed

import com.bratavex.mirroring.util.connectsdkhelper.control.CastController

internal object ControlProviderSingleton : Function0<CastController> {
    override fun invoke(): CastController {
        return CastController.getInstance(null)
    }
}
