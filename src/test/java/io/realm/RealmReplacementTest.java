package io.realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The Realm replacement (stubs/io/realm) on small models of its own: save and reopen from the file, queries,
 * update by primary key, delete, and a migration of a file written at an older schema version.
 */
public class RealmReplacementTest {

    public static class Track extends RealmObject {
        @PrimaryKey
        private String id;
        private String title;
        private int plays;

        public Track() {
        }

        Track(String id, String title, int plays) {
            this.id = id;
            this.title = title;
            this.plays = plays;
        }
    }

    public static class Playlist extends RealmObject {
        @PrimaryKey
        private String id;
        private RealmList<Track> tracks = new RealmList<>();
    }

    /** Track as schema version 2 sees it: one field more. */
    public static class V2 {
        public static class Track extends RealmObject {
            @PrimaryKey
            private String id;
            private String title;
            private String genre;
        }
    }

    private File dir;

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("realm").toFile();
    }

    private RealmConfiguration config(long version) {
        return new RealmConfiguration.Builder().directory(dir).name("test_realm").schemaVersion(version).build();
    }

    @Test
    public void savedDataIsReadBackAfterReopenWithQueriesSortAndCase() {
        Realm realm = Realm.getInstance(config(1));
        realm.executeTransaction(r -> {
            Playlist list = new Playlist();
            list.id = "p";
            list.tracks.add(new Track("1", "Rock Song", 3));
            list.tracks.add(new Track("2", "another rock", 5));
            list.tracks.add(new Track("3", "Jazz", 3));
            r.copyToRealm(list);
        });
        realm.close();

        realm = Realm.getInstance(config(1));
        RealmResults<Track> rock = realm.where(Track.class).contains("title", "ROCK", Case.INSENSITIVE)
                .sort("title", Sort.DESCENDING).findAll();
        assertEquals(2, rock.size());
        assertEquals("Rock Song", rock.get(0).title);
        assertEquals("another rock", rock.get(1).title);
        assertEquals(0, realm.where(Track.class).contains("title", "ROCK", Case.SENSITIVE).findAll().size());
        assertEquals(2, realm.where(Track.class).equalTo("plays", 3).findAll().size());
        assertEquals("3", realm.where(Track.class).beginsWith("title", "ja", Case.INSENSITIVE).or()
                .equalTo("id", "9").findFirst().id);
        Playlist list = realm.where(Playlist.class).equalTo("id", "p").findFirst();
        assertSame(rock.get(1), list.tracks.get(1));
        assertEquals("Jazz", list.tracks.sort("title", Sort.ASCENDING).get(1).title);
        realm.close();
    }

    @Test
    public void updateByPrimaryKeyAndDelete() {
        Realm realm = Realm.getInstance(config(1));
        realm.executeTransaction(r -> r.copyToRealm(new Track("1", "old", 1)));
        realm.executeTransaction(r -> r.copyToRealmOrUpdate(new Track("1", "new", 2)));
        try {
            realm.executeTransaction(r -> r.copyToRealm(new Track("1", "twice", 0)));
            fail("a second object with the same primary key was stored");
        } catch (IllegalArgumentException expected) {
            // the transaction was cancelled
        }
        Track stored = realm.where(Track.class).findFirst();
        assertEquals(1, realm.where(Track.class).findAll().size());
        assertEquals("new", stored.title);
        try {
            stored.deleteFromRealm();
            fail("deleted outside a transaction");
        } catch (IllegalStateException expected) {
            // writes need a transaction
        }
        realm.executeTransaction(r -> stored.deleteFromRealm());
        assertTrue(!stored.isValid());
        realm.close();

        realm = Realm.getInstance(config(1));
        assertNull(realm.where(Track.class).equalTo("id", "1").findFirst());
        realm.close();
    }

    @Test
    public void olderFileIsMigratedAndItsDataFollowsTheNewField() throws Exception {
        Realm realm = Realm.getInstance(config(1));
        realm.executeTransaction(r -> r.copyToRealm(new Track("1", "Song", 3)));
        realm.close();

        long[] versions = new long[2];
        Realm.migrateRealm(config(2), (dynamic, oldVersion, newVersion) -> {
            versions[0] = oldVersion;
            versions[1] = newVersion;
            dynamic.getSchema().get("Track").addField("genre", String.class).transform(r -> r.setString("genre", "rock"));
        });
        assertEquals(1, versions[0]);
        assertEquals(2, versions[1]);

        realm = Realm.getInstance(config(2));
        List<V2.Track> tracks = realm.copyFromRealm(realm.where(V2.Track.class).findAll());
        realm.close();
        assertEquals(1, tracks.size());
        assertEquals("Song", tracks.get(0).title);
        assertEquals("rock", tracks.get(0).genre);
    }
}
