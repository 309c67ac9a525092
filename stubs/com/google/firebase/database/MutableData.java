// Stand-in for Firebase Realtime Database's transaction data: a private copy of the node at the
// transaction's path, committed when the handler answers Transaction.success.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MutableData {

    private final Map<String, Object> holder;
    private final List<String> path;

    MutableData(Object tree) {
        this.holder = new HashMap<>();
        this.path = Collections.singletonList("value");
        if (tree != null) {
            holder.put("value", tree);
        }
    }

    private MutableData(Map<String, Object> holder, List<String> path) {
        this.holder = holder;
        this.path = path;
    }

    Object tree() {
        return holder.get("value");
    }

    public MutableData child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        for (String part : pathString.split("/")) {
            if (!part.isEmpty()) {
                childPath.add(part);
            }
        }
        return new MutableData(holder, childPath);
    }

    public <T> T getValue(Class<T> valueType) {
        @SuppressWarnings("unchecked")
        T value = (T) MemoryStore.fromTree(MemoryStore.get(holder, path), valueType);
        return value;
    }

    public void setValue(Object value) {
        MemoryStore.set(holder, path, MemoryStore.toTree(value));
    }
}
