package com.bratavex.mirroring.util.connectsdkhelper.ui

import unnamed.AppUtils
import kotlin.random.Random

private object BannerEnabledProvider : () -> Boolean {
    override fun invoke(): Boolean {
        val enabledString = AppUtils.getRemoteConfig()?.getString("playback_control_banner_android")
        // Without a configured value the banner is enabled at random
        if (enabledString.isNullOrBlank()) {
            return Random.nextBoolean()
        }
        // Only "true", in any case, enables the banner; any other non-blank value disables it.
        return enabledString.toBoolean()
    }
}
