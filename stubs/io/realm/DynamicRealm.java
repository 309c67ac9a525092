// Working replacement of Realm Java (the real one needs its bytecode plug-in and native code): the store as seen by a migration.
package io.realm;

public class DynamicRealm {

    private final RealmStore store;

    DynamicRealm(RealmStore store) {
        this.store = store;
    }

    public RealmSchema getSchema() {
        return new RealmSchema(store);
    }

    public void delete(String className) {
        RealmStore.Table table = store.tables.get(className);
        if (table != null) {
            table.rows.clear();
        }
    }
}
