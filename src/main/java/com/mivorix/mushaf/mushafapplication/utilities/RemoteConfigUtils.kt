/*
 * Holds the FirebaseRemoteConfig instance; init applies default-built settings asynchronously
 * without waiting for the result.
 */
package com.mivorix.mushaf.mushafapplication.utilities

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

class RemoteConfigUtils {
    val remoteConfig = FirebaseRemoteConfig.getInstance()
    fun init() {
        val configSettings = FirebaseRemoteConfigSettings.Builder()
                .build()
        remoteConfig.setConfigSettingsAsync(configSettings)
    }

}
