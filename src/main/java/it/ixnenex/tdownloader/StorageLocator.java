package it.ixnenex.tdownloader;

import android.os.Environment;

import it.ixnenex.AppLogger;

import it.ixnenex.tdownloader.download2.PreferenceStore;

import java.io.File;

/**
 * Chooses the root directory for files: the app's internal files dir, or external storage.
 */
public class StorageLocator {

    private static StorageLocator instance;

    private boolean useInternalStorage = false;
    private boolean migrationChecked = false;
    private final Object lock = new Object();

    private PreferenceStore preferences;

    /**
     * All flags are read from the "tdownloader_preference" store.
     */
    StorageLocator() {
        preferences = PreferenceStore
                .getInstance(TDownloadedApplication.getAppContext(), "tdownloader_preference");
    }

    /**
     * True only when the tutorial was shown and the migration flag is still false.
     */
    private boolean needsOnboarding() {
        boolean onboardingShown = preferences
                .get("tdownloader_preference_shown_tutorial", Boolean.class, false);
        boolean migrationDone = preferences
                .get("tdownloader_migration_completed", Boolean.class, false);
        AppLogger.log("ONBOARD SHOW VALUE: " + onboardingShown + " , migrationDone" + migrationDone);
        return !migrationDone && onboardingShown;
    }

    public static StorageLocator getInstance() {
        if (instance == null) {
            instance = new StorageLocator();
        }

        return instance;
    }

    public File getStorageDirectory() {
        synchronized (lock) {
            return useInternalStorage
                    ? TDownloadedApplication.getInstance().getFilesDir()
                    : Environment.getExternalStorageDirectory();
        }
    }

    public boolean isUsingInternalStorage() {
        return useInternalStorage;
    }

    /**
     * Reads the migration flag and tells whether files still have to be moved to internal storage.
     *
     * <ul>
     *   <li>If the migration is completed, internal storage is used and nothing is pending.</li>
     *   <li>If onboarding was shown but the migration was never completed, the migration is pending.</li>
     *   <li>Otherwise external storage is kept and nothing is pending.</li>
     * </ul>
     *
     * @return true if the migration to internal storage is still pending, false otherwise.
     */
    public boolean resolveStorageMode() {
        synchronized (lock) {
            boolean migrationCompleted = preferences
                    .get("tdownloader_migration_completed", Boolean.class, false);
            boolean migrationPending = false;

            // migrationChecked is set only together with useInternalStorage = true, and
            // useInternalStorage is never set to false afterwards. So this branch always returns
            // false.
            if (migrationChecked) {
                migrationPending = !useInternalStorage;
                return migrationPending;
            }

            useInternalStorage = migrationCompleted;

            if (migrationCompleted) {
                migrationChecked = true;
                return false;
            }

            // migrationCompleted is false here, so needsOnboarding reduces to the tutorial-shown
            // flag.
            if (needsOnboarding()) {
                migrationPending = true;
                return migrationPending;
            } else {
                return false;
            }
        }
    }

    /**
     * Changes only the in-memory mode and writes no preference. The next resolveStorageMode before
     * the completed flag is stored reverts it.
     */
    public void enableInternalStorage() {
        synchronized (lock) {
            useInternalStorage = true;
        }
    }
}
