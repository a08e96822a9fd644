// Stand-in for Firebase Realtime Database's DataSnapshot: a child's name and its value.
package com.google.firebase.database;

public final class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** The value as the given type; a String is asked for gets any value in its text form. */
    public <T> T getValue(Class<T> type) {
        if (type == String.class && value != null) {
            return type.cast(value.toString());
        }
        return type.cast(value);
    }
}
