// Stand-in for Firebase Realtime Database's DatabaseError: the in-memory tree never cancels a
// listener, so nothing creates one; it exists for ChildEventListener.onCancelled.
package com.google.firebase.database;

public final class DatabaseError {
    private DatabaseError() {
    }
}
