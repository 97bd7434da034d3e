package com.bratavex.mirroring.util.connectsdkhelper.control

import com.bratavex.android.utils.DebugFlags
import unnamed.AppUtils

/**
 * What the playing screen offers in this build: the battery (doze) warning where the system may
 * still put the app to sleep, and no optional or extra button.
 */
class CastFeatures private constructor() {
    /** Doze exists and the app is not exempt from battery optimisation. */
    fun shouldShowDozeWarning(): Boolean =
        DebugFlags.hasDoze && !DebugFlags.isIgnoringBatteryOptimizations(AppUtils.appUtilsApplication.getApplication())

    fun isOptionalButtonEnabled(): Boolean = false

    fun isExtraButtonEnabled(): Boolean = false

    companion object {
        private val instance = CastFeatures()

        @JvmStatic
        fun getInstance(): CastFeatures = instance
    }
}
