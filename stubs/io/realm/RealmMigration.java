// Working replacement of Realm Java (the real one needs its bytecode plug-in and native code): schema migration callback.
package io.realm;

public interface RealmMigration {

    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
