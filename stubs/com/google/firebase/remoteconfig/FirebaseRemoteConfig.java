// Stand-in for Firebase Remote Config: holds the settings it is given; there is no server to
// fetch values from.
package com.google.firebase.remoteconfig;

import android.util.Log;

public final class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    /** The settings of the last setConfigSettingsAsync call, or null. */
    public FirebaseRemoteConfigSettings settings;

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /** Applies the settings at once; the caller does not wait for a result. */
    public void setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        Log.i("FirebaseRemoteConfig", "settings applied");
    }
}
