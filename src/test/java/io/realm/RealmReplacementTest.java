/*
 * Opens a fresh Realm in a temporary directory, with a Track model of its own, and walks the error
 * paths. A second copyToRealm with an existing primary key must throw IllegalArgumentException and
 * leave the first row as it was. deleteFromRealm outside a transaction must throw
 * IllegalStateException. After a valid delete inside a transaction the object is invalid, and
 * reopening the same configuration shows that the row is gone.
 */
package io.realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The Realm replacement's (stubs/io/realm) error paths, on a small model of its own. Saving, reopening, queries,
 * update by primary key, delete and migration run through the app's classes (AppRealmTest and the repositories' tests).
 */
public class RealmReplacementTest {

    /**
     * Realm model classes need a public no-argument constructor; the package-private constructor
     * is only for building test objects.
     */
    public static class Track extends RealmObject {
        @PrimaryKey
        private String id;
        private String title;

        public Track() {
        }

        Track(String id, String title) {
            this.id = id;
            this.title = title;
        }
    }

    @Test
    public void aDuplicateKeyOrAWriteOutsideATransactionIsRefused() throws Exception {
        // A new temporary directory on every run, so no file left from an earlier run can already
        // hold a Track with id "1".
        File dir = Files.createTempDirectory("realm").toFile();
        RealmConfiguration config = new RealmConfiguration.Builder().directory(dir).name("test_realm").schemaVersion(1).build();
        Realm realm = Realm.getInstance(config);
        realm.executeTransaction(r -> r.copyToRealm(new Track("1", "old")));
        try {
            // Uses the same key "1" as the row committed just before.
            realm.executeTransaction(r -> r.copyToRealm(new Track("1", "twice")));
            fail("a second object with the same primary key was stored");
        } catch (IllegalArgumentException expected) {
            // the transaction was cancelled
        }
        // Read after the refused transaction to confirm that it left no partial write behind.
        Track stored = realm.where(Track.class).findFirst();
        assertEquals(1, realm.where(Track.class).findAll().size());
        assertEquals("old", stored.title);
        try {
            stored.deleteFromRealm();
            fail("deleted outside a transaction");
        } catch (IllegalStateException expected) {
            // writes need a transaction
        }
        // Deletes the same managed object, this time inside a transaction.
        realm.executeTransaction(r -> stored.deleteFromRealm());
        assertTrue(!stored.isValid());
        realm.close();

        // Reopening with the same configuration after close shows that the delete persisted.
        realm = Realm.getInstance(config);
        assertNull(realm.where(Track.class).equalTo("id", "1").findFirst());
        realm.close();
    }
}
