// Stand-in for Firebase Realtime Database's DatabaseReference: a node of the in-memory tree.
// A node exists while it holds a non-null value; listeners of a node hear about its children,
// synchronously, on the thread that writes.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DatabaseReference {
    private static final Object LOCK = new Object();

    private final DatabaseReference parent;
    private final String key;
    private final Map<String, DatabaseReference> children = new LinkedHashMap<>();
    private final List<ChildEventListener> listeners = new ArrayList<>();
    private Object value;

    DatabaseReference(DatabaseReference parent, String key) {
        this.parent = parent;
        this.key = key;
    }

    /** The node at the given path under this one ("a/b" goes two levels down). */
    public DatabaseReference child(String path) {
        synchronized (LOCK) {
            DatabaseReference node = this;
            for (String name : path.split("/")) {
                if (!name.isEmpty()) {
                    DatabaseReference next = node.children.get(name);
                    if (next == null) {
                        next = new DatabaseReference(node, name);
                        node.children.put(name, next);
                    }
                    node = next;
                }
            }
            return node;
        }
    }

    /** Hands the existing children to the listener as added, then reports later changes. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        List<DatabaseReference> existing = new ArrayList<>();
        synchronized (LOCK) {
            listeners.add(listener);
            for (DatabaseReference node : children.values()) {
                if (node.value != null) {
                    existing.add(node);
                }
            }
        }
        String previous = null;
        for (DatabaseReference node : existing) {
            listener.onChildAdded(node.snapshot(), previous);
            previous = node.key;
        }
        return listener;
    }

    /** The listener hears nothing more from this node. */
    public void removeEventListener(ChildEventListener listener) {
        synchronized (LOCK) {
            listeners.remove(listener);
        }
    }

    /** Stores the value (null removes the node) and tells the parent's listeners. */
    public void setValue(Object newValue) {
        if (parent == null) {
            throw new IllegalArgumentException("the stand-in keeps values on child nodes only");
        }
        Object old;
        List<ChildEventListener> heard;
        String previous = null;
        synchronized (LOCK) {
            old = value;
            value = newValue;
            heard = new ArrayList<>(parent.listeners);
            for (DatabaseReference node : parent.children.values()) {
                if (node == this) {
                    break;
                }
                if (node.value != null) {
                    previous = node.key;
                }
            }
        }
        DataSnapshot snapshot = new DataSnapshot(key, newValue == null ? old : newValue);
        for (ChildEventListener listener : heard) {
            if (old == null && newValue != null) {
                listener.onChildAdded(snapshot, previous);
            } else if (newValue == null && old != null) {
                listener.onChildRemoved(snapshot);
            } else if (newValue != null && !newValue.equals(old)) {
                listener.onChildChanged(snapshot, previous);
            }
        }
    }

    DataSnapshot snapshot() {
        return new DataSnapshot(key, value);
    }
}
