// Working replacement of Realm Java (the real one needs its bytecode plug-in and native code): an open store.
package io.realm;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * An open instance of the store of one file (RealmStore). Instances of the same file share its objects, so refresh()
 * has nothing to do. Write calls need a transaction; a transaction holds the file's write lock, its commit writes the
 * file and its cancel reads the file back.
 */
public class Realm {

    static File defaultDirectory;
    private static RealmConfiguration defaultConfiguration;

    private final RealmStore store;
    private boolean inTransaction;
    private boolean closed;

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm(RealmStore store) {
        this.store = store;
    }

    public static synchronized void init(Context context) {
        if (defaultDirectory == null) {
            defaultDirectory = context.getFilesDir();
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            configuration = defaultConfiguration;
        }
        if (configuration == null) {
            throw new IllegalStateException("Call Realm.init(Context) before calling this method.");
        }
        return getInstance(configuration);
    }

    /** Opens (creating it if absent) the file; one written at an older schema version goes through the migration. */
    public static Realm getInstance(RealmConfiguration configuration) {
        RealmStore store = RealmStore.acquire(configuration);
        // Only a file at an older schema version is migrated. A file at a newer version than the
        // configuration opens as it is, whereas Realm rejects a schema version below the file's
        // with IllegalArgumentException.
        if (store.version < configuration.schemaVersion) {
            if (configuration.migration == null) {
                store.release();
                // Realm signals a missing migration with RealmMigrationNeededException rather than
                // a plain IllegalStateException.
                throw new IllegalStateException("Migration is required: " + configuration.getPath() + " has schema version "
                        + store.version + ", the configuration " + configuration.schemaVersion);
            }
            try {
                store.migrate(configuration.migration, configuration.schemaVersion);
            } catch (RuntimeException | Error e) {
                store.release();
                throw e;
            }
        }
        return new Realm(store);
    }

    public static void migrateRealm(RealmConfiguration configuration, RealmMigration migration) throws FileNotFoundException {
        if (!new File(configuration.getPath()).exists()) {
            throw new FileNotFoundException("Cannot migrate a Realm file that doesn't exist: " + configuration.getPath());
        }
        RealmStore store = RealmStore.acquire(configuration);
        try {
            store.migrate(migration, configuration.schemaVersion);
        } finally {
            store.release();
        }
    }

    public static boolean deleteRealm(RealmConfiguration configuration) {
        if (RealmStore.isOpen(configuration.getPath())) {
            throw new IllegalStateException("It's not allowed to delete the file associated with an open Realm.");
        }
        File file = new File(configuration.getPath());
        return !file.exists() || file.delete();
    }

    /** The file is written whole at each commit, so it is always compact. */
    public static boolean compactRealm(RealmConfiguration configuration) {
        return !RealmStore.isOpen(configuration.getPath());
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(store, clazz);
    }

    public void beginTransaction() {
        checkOpen();
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        store.writeLock.lock();
        inTransaction = true;
    }

    public void commitTransaction() {
        checkTransaction();
        try {
            store.commit();
        } finally {
            endTransaction();
        }
    }

    public void cancelTransaction() {
        checkTransaction();
        try {
            store.reload();
        } finally {
            endTransaction();
        }
    }

    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable e) {
            if (inTransaction) {
                cancelTransaction();
            }
            throw e;
        }
    }

    public void refresh() {
        checkOpen();
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyToRealm(E object) {
        checkOpen();
        return (E) store.copyToRealm(object, false);
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        checkOpen();
        return (E) store.copyToRealm(object, true);
    }

    public void insertOrUpdate(RealmModel object) {
        copyToRealmOrUpdate(object);
    }

    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkOpen();
        return clazz.cast(store.createObject(clazz, primaryKeyValue));
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyFromRealm(E realmObject) {
        checkOpen();
        return (E) RealmStore.copyFromRealm(realmObject, new IdentityHashMap<>());
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> realmObjects) {
        checkOpen();
        IdentityHashMap<Object, Object> done = new IdentityHashMap<>();
        List<E> copies = new ArrayList<>();
        for (E object : realmObjects) {
            copies.add((E) RealmStore.copyFromRealm(object, done));
        }
        return copies;
    }

    public void delete(Class<? extends RealmModel> clazz) {
        checkOpen();
        store.deleteRows(store.table(clazz));
    }

    public void deleteAll() {
        checkOpen();
        synchronized (store) {
            for (RealmStore.Table table : store.tables.values()) {
                store.deleteRows(table);
            }
        }
    }

    public void close() {
        if (!closed) {
            if (inTransaction) {
                cancelTransaction();
            }
            closed = true;
            store.release();
        }
    }

    private void checkOpen() {
        // Only the closed flag is checked here, whereas Realm also throws IllegalStateException
        // when an instance is used from a thread other than the one that opened it.
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed.");
        }
    }

    private void checkTransaction() {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException("The Realm is not in a write transaction.");
        }
    }

    private void endTransaction() {
        inTransaction = false;
        store.writeLock.unlock();
    }
}
