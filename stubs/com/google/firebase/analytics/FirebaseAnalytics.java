// Stand-in for Firebase Analytics: keeps each logged event in memory and writes it to the log
// instead of sending it to a server.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    /** Event names and copies of their parameters, in the order they were logged. */
    public final List<String> names = new ArrayList<>();
    public final List<Bundle> params = new ArrayList<>();

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public synchronized void logEvent(String name, Bundle bundle) {
        Bundle copy = bundle == null ? new Bundle() : new Bundle(bundle);
        names.add(name);
        params.add(copy);
        Log.i("FirebaseAnalytics", name + " " + copy);
    }
}
