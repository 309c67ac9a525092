// Working replacement of Realm Java (the real one needs its bytecode plug-in and native code): the tables of a store during a migration.
package io.realm;

public class RealmSchema {

    private final RealmStore store;

    RealmSchema(RealmStore store) {
        this.store = store;
    }

    /**
     * Null when the class has no table. Real Realm gives a file the tables of all models when it first opens it, while
     * here a table appears with its first object; so only a file without any table lacks one, elsewhere it is empty.
     */
    public RealmObjectSchema get(String className) {
        RealmStore.Table table = store.tables.get(className);
        if (table == null && store.tables.isEmpty()) {
            return null;
        }
        return table == null ? create(className) : new RealmObjectSchema(table);
    }

    /**
     * A table that already has this name is replaced here by an empty one, while Realm throws
     * IllegalArgumentException.
     */
    public RealmObjectSchema create(String className) {
        RealmStore.Table table = new RealmStore.Table();
        store.tables.put(className, table);
        return new RealmObjectSchema(table);
    }
}
