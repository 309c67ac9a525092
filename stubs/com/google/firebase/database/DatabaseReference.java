// Stand-in for Firebase Realtime Database's reference: a path in the in-memory tree; callbacks run
// at once on the caller's thread.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DatabaseReference {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    private final List<String> path;

    DatabaseReference(List<String> path) {
        this.path = path;
    }

    /**
     * Accepts any characters, while the real child throws on '.', '#', '$', '[' or ']'.
     */
    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        for (String part : pathString.split("/")) {
            if (!part.isEmpty()) {
                childPath.add(part);
            }
        }
        return new DatabaseReference(Collections.unmodifiableList(childPath));
    }

    public void setValue(Object value, CompletionListener listener) {
        MemoryStore.write(path, MemoryStore.toTree(value));
        if (listener != null) {
            listener.onComplete(null, this);
        }
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        listener.onDataChange(new DataSnapshot(MemoryStore.read(path)));
    }

    public void runTransaction(Transaction.Handler handler) {
        runTransaction(handler, true);
    }

    public void runTransaction(Transaction.Handler handler, boolean fireLocalEvents) {
        Object committed;
        boolean success;
        synchronized (MemoryStore.LOCK) {
            MutableData data = new MutableData(MemoryStore.read(path));
            // Runs the handler exactly once; the real client reruns it when the data changed
            // meanwhile.
            Transaction.Result result = handler.doTransaction(data);
            success = result != null && result.isSuccess();
            if (success) {
                MemoryStore.write(path, data.tree());
            }
            committed = MemoryStore.read(path);
        }
        handler.onComplete(null, success, new DataSnapshot(committed));
    }

    @Override
    public String toString() {
        return "/" + String.join("/", path);
    }
}
