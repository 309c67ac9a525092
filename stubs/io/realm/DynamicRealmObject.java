// Working replacement of Realm Java (the real one needs its bytecode plug-in and native code): one row during a migration.
package io.realm;

import java.util.Map;

public class DynamicRealmObject {

    private final Map<String, Object> row;

    DynamicRealmObject(Map<String, Object> row) {
        this.row = row;
    }

    public void setString(String fieldName, String value) {
        row.put(fieldName, value);
    }
}
