// Stand-in for Firebase Realtime Database's snapshot of one node of the in-memory tree.
package com.google.firebase.database;

public class DataSnapshot {

    private final Object tree;

    DataSnapshot(Object tree) {
        this.tree = tree;
    }

    public <T> T getValue(Class<T> valueType) {
        @SuppressWarnings("unchecked")
        T value = (T) MemoryStore.fromTree(tree, valueType);
        return value;
    }
}
