/*
 * Exercises the named key-value store over Robolectric's application context. getInstance keys
 * stores by name, so a value written through one instance is read through any other instance of
 * the same name but not through a store of another name. Reads take a target class and,
 * optionally, a default that is returned when the key holds nothing.
 */
package it.ixnenex.tdownloader.download2;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PreferenceStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void missingKeysReadAsTypeDefaultsOrTheGivenDefault() {
        // Without an explicit default, an absent key reads as the type's empty value: false, 0L,
        // 0, and null for String. The three-argument form returns the given -1 instead.
        PreferenceStore store = PreferenceStore.getInstance(context, "tdownloader_preference");
        assertFalse(store.get("REALM_RENAME", Boolean.class));
        assertEquals(Long.valueOf(0L), store.get("tdownloader_first_open_app", Long.class));
        assertEquals(Integer.valueOf(0), store.get("tdownloader_start_app_count", Integer.class));
        assertNull(store.get("user.preference.upload.tasks", String.class));
        assertEquals(Integer.valueOf(-1), store.get("user.taskpreference.upload.maxtasks", Integer.class, -1));
    }

    @Test
    public void valuesWrittenThroughOneStoreAreReadThroughAnotherOfTheSameName() {
        PreferenceStore.getInstance(context, "tdownloader_preference").put("tdownloader_migration_completed", true);
        // An int is put here, yet it is read back below as Long 5, so the store hands back the
        // number in the requested type.
        PreferenceStore.getInstance(context, "tdownloader_preference").put("referral_complete_timestamp", 5);
        // This is the same key under another store name. The true read back below shows that it
        // leaves the first store's value alone.
        PreferenceStore.getInstance(context, "tdownloader_task_preference").put("tdownloader_migration_completed", false);

        PreferenceStore store = PreferenceStore.getInstance(context, "tdownloader_preference");
        assertTrue(store.get("tdownloader_migration_completed", Boolean.class, false));
        assertEquals(Long.valueOf(5L), store.get("referral_complete_timestamp", Long.class, 0L));

        // After a null put, the read falls back to the given default 7 rather than returning the
        // old 5.
        store.put("referral_complete_timestamp", null);
        assertEquals(Long.valueOf(7L), store.get("referral_complete_timestamp", Long.class, 7L));
    }
}
