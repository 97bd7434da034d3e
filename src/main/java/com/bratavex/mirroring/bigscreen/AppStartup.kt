package com.bratavex.mirroring.bigscreen

import unnamed.RemoteConfig

/** Start-up step after the settings are loaded: the remote configuration is fetched. */
object AppStartup {
    fun init() {
        RemoteConfig.instance.fetch()
    }
}
