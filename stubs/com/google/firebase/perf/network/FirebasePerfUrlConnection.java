// Stand-in for Firebase Performance's connection wrapper: there is nothing to time, so the
// connection is handed back unchanged.
package com.google.firebase.perf.network;

public final class FirebasePerfUrlConnection {
    private FirebasePerfUrlConnection() {
    }

    public static Object instrument(Object connection) {
        return connection;
    }
}
