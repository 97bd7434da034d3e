package com.bratavex.mirroring.util.connectsdkhelper.ui

import unnamed.RemoteConfigManager

private object BannerEnabledProvider : () -> Boolean {
    override fun invoke(): Boolean {
        val enabledString = RemoteConfigManager.getInstance()?.getString("playback_control_banner_android")
        // Without a configured value the banner is enabled at random
        if (enabledString.isNullOrBlank()) {
            return RemoteConfigManager.random.nextBoolean()
        }
        // Only "true", in any case, enables the banner; any other non-blank value disables it.
        return enabledString.toBoolean()
    }
}
