/*
 * Sets up app-wide services at process start and decides where the Realm database lives. onCreate
 * stores the static instance and context, silences logger output and initializes Realm. It then
 * builds, on a computation thread, the browser task store, preferences, download manager, cloud
 * account manager and notification manager in a fixed order, and finally loads saved tasks on an
 * I/O thread; the getters for those services return null until that background work has set them.
 * getRealm chooses or creates the Realm configuration under a lock: an existing internal archive,
 * a fresh internal store on first launch, or a store carried over from shared external storage,
 * copied on newer Android into the app-specific external folder. Also installs a global RxJava
 * error handler, starts network time sync and forwards memory trim levels to subscribers.
 */
package it.ixnenex.tdownloader;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.instacart.library.truetime.TrueTimeRx;

import com.orhanobut.logger.Logger;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.Observable;

import io.reactivex.exceptions.UndeliverableException;
import io.realm.Realm;

import it.ixnenex.AnalyticsTracker;
import it.ixnenex.CrashReporter;
import it.ixnenex.amerigo.R;
import it.ixnenex.cloudmanager.model.oauthSdk.OauthRequestPermissionConfigParams;
import it.ixnenex.cloudmanagercore.config.ServiceFactory;
import it.ixnenex.core.TransferManager.TaskStore;
import it.ixnenex.tdownloader.download.BrowserPreferences;
import it.ixnenex.tdownloader.download.BrowserTaskManager;
import it.ixnenex.tdownloader.download.DownloadManager;
import it.ixnenex.tdownloader.download.DownloadTaskRepository;
import it.ixnenex.tdownloader.download.TaskPreferenceStore;
import it.ixnenex.tdownloader.download.AccountStore;
import it.ixnenex.tdownloader.download.PreferenceUploadRepository;
import it.ixnenex.tdownloader.download.TaskPreferences;
import it.ixnenex.tdownloader.download.ConsumerHelper;
import it.ixnenex.tdownloader.download2.DownloadDatabaseMigration;
import it.ixnenex.tdownloader.download2.PreferenceStore;
import it.ixnenex.tdownloader.download2.SchedulerProvider;
import it.ixnenex.tdownloader.download2.TransferUtils;
import it.ixnenex.tdownloader.model.TrimEvent;
import it.ixnenex.tdownloader.transferfiles.TransferManager;
import it.ixnenex.transfer.BaseCloudDownloadTask;
import it.ixnenex.transfer.CloudAccountManager;
import it.ixnenex.cloud.CloudHelper;

import java.io.File;
import java.io.FileNotFoundException;

import okio.Okio;
import okio.Source;

// Main class of the application.
public class TDownloadedApplication extends Application {
    /**
     * Built in initCloudServices and handed the drive manager there; exposed only as a TaskStore
     * through getSyncManager.
     */
    private DownloadTaskRepository syncManager;
    private CloudAccountManager cloudManager;

    private BrowserPreferences settings;
    private DownloadManager appManager;
    private BrowserTaskManager localStore;

    /**
     * A PublishSubject, so a subscriber sees only trim levels reported after it subscribes.
     */
    private PublishSubject<TrimEvent> trimEvents;
    /**
     * Cached configuration guarded by realmLock; null until getRealm builds one or setRealm
     * supplies one.
     */
    private io.realm.RealmConfiguration realm = null;

    private static Context appContext;

    private TransferNotificationManager taskManager;

    /**
     * Kept so onTerminate can dispose the time sync if it is still running.
     */
    private io.reactivex.disposables.Disposable trueTimeSubscription;
    private static TDownloadedApplication instance;

    /**
     * Shared by getRealm and setRealm so two threads cannot build, migrate or replace the
     * configuration at the same time.
     */
    private final Object realmLock = new Object();

    public TDownloadedApplication() {
        appManager = null;
    }

    public static Context getAppContext() {
        return TDownloadedApplication.appContext;
    }

    /**
     * Returns null until onCreate has run.
     */
    public static synchronized TDownloadedApplication getInstance() {
        return instance;
    }

    /**
     * Order matters: the upload repository exists before the OAuth manager and is linked to it
     * only after initOauthManager. The drive manager is built around syncManager and
     * preferenceStore, and both then receive the drive manager back. Concurrency ends at 2 OAuth
     * transfers and 3 drive transfers.
     */
    private void initCloudServices() {
        AccountStore accountStore = new AccountStore(TDownloadedApplication.this);
        // The OAuth manager doesn't exist yet, so it is set on the upload repository once initialized
        BaseCloudDownloadTask uploadRepository = new PreferenceUploadRepository(this);

        syncManager = new DownloadTaskRepository(this);

        TaskPreferences taskPref = new TaskPreferences(TDownloadedApplication.this);
        TaskPreferenceStore preferenceStore = new TaskPreferenceStore(TDownloadedApplication.this);


        // Client keys, redirect URIs and secrets for the three cloud services come from string
        // resources.
        String KEY_DROPBOX = getString(R.string.appkeydropbox);
        String REDIRECT_URI_DROPBOX = getString(R.string.redirecturldropbox);
        String SECRET_TOKEN_DROPBOX = getString(R.string.client_secretdropbox);

        String KEY_GOOGLE_DRIVE = getString(R.string.appkeygoogledrive);
        String REDIRECT_URI_GOOGLE_DRIVE = getString(R.string.redirectUrlgoogledrive);

        String KEY_ONE_DRIVE = getString(R.string.appkeyonedrive);
        String REDIRECT_URI_ONE_DRIVE = getString(R.string.redirecturlonedrive);
        String SECRET_TOKEN_ONE_DRIVE = getString(R.string.client_secretonedrive);

        // The redirect URL resource is passed twice and the same drive scope string three times;
        // auth and token endpoints come from ServiceFactory constants.
        OauthRequestPermissionConfigParams googleDriveConfigRequestParams =
                new OauthRequestPermissionConfigParams(getString(R.string.appkeygoogledrive), "https://www.googleapis.com/auth/drive",
                        getString(R.string.redirectUrlgoogledrive), getString(R.string.redirectUrlgoogledrive),
                        ServiceFactory.GOOGLE_AUTH, ServiceFactory.GOOGLE_TOKEN,
                        "https://www.googleapis.com/auth/drive", "https://www.googleapis.com/auth/drive", false);

        CloudAccountManager manager = CloudAccountManager.getInstance(TDownloadedApplication.this);
        // Each process start passes a newly generated random token here, so this value does not
        // carry over between launches.
        manager.configureDropbox(KEY_DROPBOX, REDIRECT_URI_DROPBOX, SECRET_TOKEN_DROPBOX, CloudHelper.randomToken(25));
        manager.configureGoogleDrive(KEY_GOOGLE_DRIVE, REDIRECT_URI_GOOGLE_DRIVE, null, null, "access_token", googleDriveConfigRequestParams);
        manager.configureOneDrive(KEY_ONE_DRIVE, REDIRECT_URI_ONE_DRIVE, SECRET_TOKEN_ONE_DRIVE, null);
        manager.setRepository(accountStore);
        cloudManager = manager;

        manager.initOauthManager(uploadRepository, taskPref);
        // The oauth manager was initialized now, so set it to the upload repository
        uploadRepository.setOwner(cloudManager.getOauthManager());

        // Circular wiring: the drive manager is created from syncManager and preferenceStore, then
        // handed back to each of them.
        manager.initDriveManager(syncManager, preferenceStore);
        syncManager.setManager(cloudManager.getDriveManager());
        preferenceStore.onTaskEvent(cloudManager.getDriveManager());

        cloudManager.getOauthManager().setConcurrentLimit(2);

        cloudManager.getDriveManager().setConcurrentLimit(3);
    }

    private void initAds() {
        CriteoAdsManager.getInstance().initAds();
    }

    private void initRxErrorHandler() {
        // Receives errors RxJava cannot deliver, for example after a subscriber was disposed; once
        // set, RxJava calls this instead of its default crash path.
        RxJavaPlugins.setErrorHandler(error -> {

            // Unwraps the cause so the type checks below see the real error.
            if (error instanceof UndeliverableException) {
                error = error.getCause();
            }
            if ((error instanceof java.io.IOException)) {
                // fine, irrelevant network problem or API that throws on cancellation
                return;
            }
            if ((error instanceof InterruptedException)) {
                // fine, some blocking code was interrupted by a dispose call
                return;
            }
            // NullPointerException, IllegalArgumentException and IllegalStateException go to the
            // thread's uncaught handler, which normally ends the process; any other type falls
            // through all checks and is ignored.
            if ((error instanceof NullPointerException) || (error instanceof IllegalArgumentException)) {
                // that's likely a bug in the application
                Thread.currentThread().getUncaughtExceptionHandler()
                        .uncaughtException(Thread.currentThread(), error);
            }
            if ((error instanceof IllegalStateException)) {
                // that's a bug in RxJava or in a custom operator
                Thread.currentThread().getUncaughtExceptionHandler()
                        .uncaughtException(Thread.currentThread(), error);
            }
        });
    }

    /**
     * Syncs with a public network time server and caches the result in shared preferences.
     * Failures during sync reach the subscriber as t and are only logged, and exceptions thrown
     * while setting up the builder are caught and reported, so this never throws into onCreate.
     */
    private void initTrueTime() {
        try {
            TrueTimeRx builder = TrueTimeRx.build();

            builder.withConnectionTimeout(31428);
            builder.withRetryCount(10);
            builder.withSharedPreferencesCache(this);
            builder.withLoggingEnabled(false);

            trueTimeSubscription = builder
                    .initializeRx("time.google.com")
                    .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                    .subscribe((date, t) -> {
                        if (t != null) {
                            CrashReporter.logException(t);
                            Logger.e("something went wrong when trying to initializeRx TrueTime: " + t.getMessage());
                        }

                    });
        } catch (Exception ex) {
            CrashReporter.logException(ex);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so classes in secondary dex files can
        // load.
        androidx.multidex.MultiDex.install(this);
    }

    /**
     * Reads through the static instance; null until the background setup in onCreate has assigned
     * the field.
     */
    public DownloadManager getAppManager() {

        return instance.appManager;
    }

    public CloudAccountManager getCloudManager() {

        return instance.cloudManager;
    }

    /**
     * Returned as Observable so callers can subscribe but not emit.
     */
    public Observable<TrimEvent> getTrimEvents() {
        return this.trimEvents;
    }

    public TaskStore getLocalStore() {
        return this.localStore;
    }

    public TaskStore getSyncManager() {
        return this.syncManager;
    }

    @Override
    public Context getApplicationContext() {
        return super.getApplicationContext();
    }

    /**
     * Uses the normal path, which throws while the database file is flagged as moving.
     */
    public io.realm.RealmConfiguration getRealm() throws IllegalStateException {
        return getRealm(false);
    }

    /**
     * Throws IllegalStateException while the "tdownloader_db_file_moving" preference is true,
     * unless forceMigration lets the move code itself get a configuration. Otherwise it returns
     * the cached configuration or builds one, trying the internal archive first and then the
     * first-launch and carry-over paths.
     */
    public io.realm.RealmConfiguration getRealm(Boolean forceMigration) throws IllegalStateException {
        synchronized (realmLock) {
            Boolean movingDb = (Boolean) PreferenceStore.getInstance(getAppContext(), "tdownloader_preference")
                    .get("tdownloader_db_file_moving", Boolean.class, false);
            if (movingDb && !forceMigration) {
                AnalyticsTracker.getInstance(TDownloadedApplication.this).logTryUseDbOnMigration();
                throw new IllegalStateException("db file is moving");
            }

            if (realm == null) {
                try {
                    Logger.d("REALM use internal folder check");
                    // Internal path checked: filesDir/Amerigo/.RealmArchive/realm_archive.
                    File f1 = new File(getFilesDir(), "Amerigo");

                    File realmArchive = new File(f1, ".RealmArchive");
                    File configurationRealmArchive = new File(realmArchive, "realm_archive");

                    Boolean migrationComplete =
                            (Boolean) PreferenceStore.getInstance(getAppContext(), "tdownloader_preference")
                                    .get("tdownloader_migration_completed", Boolean.class, false);

                    // An archive folder together with its file under internal storage means an
                    // earlier launch already settled there. The two branches differ only in the
                    // compactOnLaunch() call, which is made once migration is complete.
                    if (realmArchive.exists() && configurationRealmArchive.exists()) { //config già fatto
                        if (migrationComplete) {
                            io.realm.RealmConfiguration.Builder builder = new io.realm.RealmConfiguration.Builder();
                            builder.directory(realmArchive);
                            builder.name("realm_archive");
                            builder.schemaVersion(6L);
                            builder.compactOnLaunch();
                            realm = builder.build();
                        } else {
                            io.realm.RealmConfiguration.Builder builder = new io.realm.RealmConfiguration.Builder();
                            builder.directory(realmArchive);
                            builder.name("realm_archive");
                            builder.schemaVersion(6L);
                            realm = builder.build();
                        }
                        // Runs DownloadDatabaseMigration on the file before it becomes the
                        // default; migrateRealm can throw FileNotFoundException, hence the catch
                        // below.
                        Realm.migrateRealm(realm, new DownloadDatabaseMigration());
                        Realm.setDefaultConfiguration(realm);

                        Logger.d("REALM use internal folder");

                        return realm;
                    }
                } catch (FileNotFoundException exception) {
                    // realm was assigned before migrateRealm, so a failure here leaves it set; the
                    // block below is skipped and the final return hands back this configuration.
                    Logger.e("REALM use internal folder error: " + exception.getMessage());
                    CrashReporter.log("ERROR during getUpdatedConfigRealmArchive startup with configurationRealmArchive == null and check getFilesDir");
                    CrashReporter.logException(exception);
                    exception.printStackTrace();
                }
            }

            if (realm == null) {

                Logger.d("REALM check first launch");

                boolean oldRealmPresent = false;

                // Old location on shared external storage; oldRealmPresent records whether its
                // .RealmArchive folder exists.
                File dir = new File(Environment.getExternalStorageDirectory(), "Amerigo");
                File realmArchive = new File(dir, ".RealmArchive");

                if (realmArchive.exists()) {
                    oldRealmPresent = true;
                }

                File extFolder = new File(getExternalFilesDir(null), "Amerigo");
                // Despite its name, internalFolder points at the same shared-storage folder as
                // dir; extFolder is the app-specific external folder.
                File internalFolder = new File(Environment.getExternalStorageDirectory(), "Amerigo");

                Boolean isPresentFiles = false;
                if(internalFolder.exists()){
                    File[] files = internalFolder.listFiles();
                    if(files != null && files.length > 0)
                        isPresentFiles = true;
                }

                Logger.d("REALM check first launch internal memory: " + internalFolder.exists() + " , " + isPresentFiles + " , " + extFolder.exists());

                // A fresh install: no shared folder, or an empty one with no app-specific folder.
                // The store then goes to internal storage, and migration is marked done and not
                // started, so on later launches the internal archive check above finds the file
                // and takes the compactOnLaunch branch.
                if(!internalFolder.exists()
                    || (internalFolder.exists() && !isPresentFiles && !extFolder.exists())) {

                    Logger.d("REALM in internal storage at first launch app");
                    File folder = new File(getFilesDir(), "Amerigo");
                    // This local shadows the realm field, which is why the configuration is
                    // assigned through this.realm.
                    File realm = new File(folder, ".RealmArchive");

                    if(!realm.exists()) {
                        realm.mkdirs();
                    }

                    io.realm.RealmConfiguration.Builder builder = new io.realm.RealmConfiguration.Builder();
                    builder.directory(realm);
                    builder.name("realm_archive");
                    builder.schemaVersion(6L);
                    this.realm = builder.build();

                    PreferenceStore.getInstance(getAppContext(), "tdownloader_preference")
                            .put("tdownloader_migration_started", false);
                    PreferenceStore.getInstance(getAppContext(), "tdownloader_preference")
                            .put("tdownloader_migration_completed", true);
                    StorageLocator.getInstance().enableInternalStorage();

                    Realm.setDefaultConfiguration(this.realm);

                    return this.realm;
                }

                File fileToMigration;
                // On API 29 (Q) and below the shared folder is opened in place; above it, an old
                // store is copied into the app-specific folder, and without one the app-specific
                // folder is used directly.
                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                    fileToMigration = new File(Environment.getExternalStorageDirectory(), "Amerigo");
                } else if (oldRealmPresent) {
                    // From Android 11 the old Realm file is copied into the app-specific external folder
                    try {
                        boolean renameStored = (Boolean) PreferenceStore.getInstance(getAppContext(), "tdownloader_preference")
                                .get("REALM_RENAME", Boolean.class);

                        File movedFolder = new File(getExternalFilesDir(null), "Amerigo");
                        File movedRealmFolder = new File(movedFolder, ".RealmArchive");
                        // The file name follows the REALM_RENAME flag; if a copy with that name
                        // already exists, the copy is not repeated.
                        String movedName = renameStored ? "realm_archive_new" : "realm_archive";
                        if (new File(movedRealmFolder, movedName).exists()) {
                            fileToMigration = new File(getExternalFilesDir(null), "Amerigo");
                        } else {
                            File from = new File(Environment.getExternalStorageDirectory(), "Amerigo");
                            File fromRealm = new File(from, ".RealmArchive");
                            File file = new File(fromRealm, "realm_archive");

                            String nameFileRealm = "realm_archive";
                            // The source is realm_archive_new only when the flag is set and that
                            // file exists, otherwise realm_archive; the copy keeps the same name.
                            if (renameStored && new File(fromRealm, "realm_archive_new").exists()) {
                                file = new File(fromRealm, "realm_archive_new");
                                nameFileRealm = "realm_archive_new";
                            }

                            File newFolder = new File(getExternalFilesDir(null), "Amerigo");
                            File newRealmFolder = new File(newFolder, ".RealmArchive");
                            if (!newRealmFolder.exists()) {
                                boolean created = newRealmFolder.mkdirs();
                                Logger.d("folder created: " + created);
                            }

                            File to = new File(newRealmFolder, nameFileRealm);
                            // try-with-resources closes both streams. The source file stays in
                            // place, and on failure the code still points at the app-specific
                            // folder.
                            try (Source source = Okio.source(file);
                                 okio.BufferedSink sink = Okio.buffer(Okio.sink(to))) {
                                sink.writeAll(source);
                                fileToMigration = new File(getExternalFilesDir(null), "Amerigo");
                                AnalyticsTracker.getInstance(TDownloadedApplication.this)
                                        .logRealmMoveOk();
                            } catch (Exception ex) {
                                CrashReporter.logException(ex);
                                AnalyticsTracker.getInstance(TDownloadedApplication.this).logRealmMoveError();

                                Logger.e("ERROR MOVE FILE REALM FOR ANDROID 11");
                                fileToMigration = new File(getExternalFilesDir(null), "Amerigo");
                            }
                        }
                    } catch (Exception ex) {
                        Logger.e("ERROR MOVE FILE REALM FOR ANDROID 11");
                        CrashReporter.logException(ex);
                        AnalyticsTracker.getInstance(TDownloadedApplication.this).logRealmMoveError();
                        fileToMigration = new File(getExternalFilesDir(null), "Amerigo");
                    }
                } else {
                    fileToMigration = new File(getExternalFilesDir(null), "Amerigo");
                }

                File folder = new File(fileToMigration, ".RealmArchive");

                try {
                    // If REALM_RENAME is not already true, probes for realm_archive_new in the
                    // chosen folder; testRealmConfig is built only to get that path. When the file
                    // exists the flag is stored; for example, a folder holding only realm_archive
                    // keeps realmRename false and opens realm_archive.
                    boolean realmRename = true;
                    boolean renameStored = (Boolean) PreferenceStore.getInstance(getAppContext(), "tdownloader_preference")
                            .get("REALM_RENAME", Boolean.class);
                    if(!renameStored) {
                        io.realm.RealmConfiguration.Builder testBuilder = new io.realm.RealmConfiguration.Builder();
                        testBuilder.directory(folder);
                        testBuilder.name("realm_archive_new");
                        testBuilder.compactOnLaunch();
                        io.realm.RealmConfiguration testRealmConfig = testBuilder.build();
                        if (new File(testRealmConfig.getPath()).exists()) {
                            PreferenceStore.getInstance(getAppContext(), "tdownloader_preference").put("REALM_RENAME", true);
                        } else {
                            realmRename = false;
                        }
                    } else {
                        realmRename = renameStored;
                    }

                    String nameFileRealm = "realm_archive";
                    if(realmRename)
                        nameFileRealm = "realm_archive_new";

                    Logger.e("name REALM FILE:" + nameFileRealm);

                    io.realm.RealmConfiguration.Builder builder = new io.realm.RealmConfiguration.Builder();
                    builder.directory(folder);
                    builder.name(nameFileRealm);
                    builder.schemaVersion(6L);
                    builder.compactOnLaunch();
                    this.realm = builder.build();

                    try {
                        // A failed migration is reported but not thrown, and the configuration
                        // still becomes the default below.
                        Realm.migrateRealm(realm, new DownloadDatabaseMigration());
                    } catch (Exception ex) {
                        CrashReporter.log("migrated realm: " + realmRename
                                + ", name file realm " + nameFileRealm);
                        CrashReporter.logException(ex);
                    }
                } catch (Exception ex) {
                    Logger.e("ERROR on CREATE REALM CONFIG");
                    CrashReporter.logException(ex);
                    // Recovery for a permission error: the flag is stored before the rename, the
                    // old file is renamed to realm_archive_new in the same folder, then the old
                    // configuration is deleted and the new one, not migrated here, is cached and
                    // made default.
                    if(ex.getMessage().contains("Permission denied")) {
                        CrashReporter.log("PERMISSION DENIED REALM, NEED RECREATE CONFIG FILE");
                        CrashReporter.logException(ex);

                        AnalyticsTracker.getInstance(TDownloadedApplication.this).logRealmConfigError(TransferUtils.getDeviceName(this));
                        //Vecchio realm
                        File fileRealm = realm != null ? new File(realm.getPath()) : new File(folder, "realm_archive");

                        //nuovo realm
                        io.realm.RealmConfiguration.Builder newBuilder = new io.realm.RealmConfiguration.Builder();
                        newBuilder.directory(folder);
                        newBuilder.name("realm_archive_new");
                        newBuilder.schemaVersion(6L);
                        newBuilder.compactOnLaunch();
                        io.realm.RealmConfiguration newRealm = newBuilder.build();

                        PreferenceStore.getInstance(getAppContext(), "tdownloader_preference").put("REALM_RENAME", true);

                        // If the rename fails, IllegalStateException leaves getRealm, with
                        // REALM_RENAME already stored as true.
                        if(!fileRealm.renameTo(new File(newRealm.getPath())))
                            throw new IllegalStateException("Failed to rename Realm");
                        // Runs after the rename, so it removes what remains for the old
                        // configuration, not the renamed file.
                        if (realm != null)
                            Realm.deleteRealm(realm);
                        realm = null;

                        Realm.setDefaultConfiguration(newRealm);
                        realm = newRealm;
                        return newRealm;
                    }
                }
                Realm.setDefaultConfiguration(realm);
                return realm;
            }

            // Reached only when a configuration was cached, or set by the internal-archive path
            // before its migration failed.
            return realm;
        }
    }

    public TransferNotificationManager getTaskManager() {
        return this.taskManager;
    }

    @Override
    public void onCreate() {
        // instance and appContext are set first so the background setup and getAppContext can use
        // them.
        super.onCreate();
        TDownloadedApplication.instance = this;
        TDownloadedApplication.appContext = this.getApplicationContext();

        this.trimEvents = PublishSubject.create();

        // isLoggable returns false, so this adapter prints nothing from Logger.
        Logger.addLogAdapter(new com.orhanobut.logger.AndroidLogAdapter() {
            @Override
            public boolean isLoggable(int priority, String message) {
                return false;
            }
        });

        // Realm must be initialized before any configuration is built or opened.
        Realm.init(this);

        long timeInit = System.currentTimeMillis();

        // Heavy setup runs off the main thread; onCreate does not wait for it, so the other
        // services below may start before these fields are set.
        io.reactivex.Completable.fromAction(
                () -> {
                    localStore = BrowserTaskManager.getInstance(this);

                    settings = BrowserPreferences.getInstance(this);
                    // subscribe() starts the returned Rx work and ignores its result.
                    settings.setConcurrentLimit(2).subscribe();

                    appManager = DownloadManager.getInstance(this, localStore, settings);
                    this.initCloudServices();
                    // Created after the download manager and cloud services, then shared as the
                    // transfer handler with ConsumerHelper and TransferManager.
                    taskManager = new TransferNotificationManager(this, appManager);
                    ConsumerHelper.getInstanceFor(getAppContext()).setTransferManager(taskManager);
                    TransferManager.getInstance().setHandler(taskManager);
                    // Called last, once every manager it loads from has been assigned.
                    this.startTasks();
                })
                .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                .subscribe();

        com.facebook.appevents.AppEventsLogger.activateApp(this);
        // The elapsed time covers only the synchronous part, since the background block is not
        // awaited.
        Logger.d("diff init app: " + (System.currentTimeMillis() - timeInit));

        CrashReporter.init(this);

        this.initRxErrorHandler();

        this.initTrueTime();
        initAds();

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Disposes the time sync subscription only if it exists and is still active.
        if (trueTimeSubscription != null && !trueTimeSubscription.isDisposed())
            trueTimeSubscription.dispose();
    }

    @Override
    public void onTrimMemory(final int level) {
        super.onTrimMemory(level);
        // Forwards the platform's trim level to subscribers of getTrimEvents.
        trimEvents.onNext(new TrimEvent(level));
    }

    /**
     * Loads persisted tasks on an I/O thread, drive tasks before OAuth tasks; the null checks let
     * it run before setup has finished and skip managers not built yet.
     */
    public void startTasks() {
        Logger.d("start tasks");
        io.reactivex.Completable
                .fromAction(() -> {
                    if (this.cloudManager != null) {
                        cloudManager.getDriveManager().loadTasks();
                        cloudManager.getOauthManager().loadTasks();
                    }
                    if (this.appManager != null) {
                        appManager.loadTasks();
                    }
                })
                .subscribeOn(SchedulerProvider.getInstance().ioScheduler())
                .subscribe();
    }

    /**
     * Replaces the cached configuration and the Realm default under the same lock. Later getRealm
     * calls return it without rechecking storage, though the moving-file flag is still checked
     * first.
     */
    public void setRealm(io.realm.RealmConfiguration realm) {
        synchronized (realmLock) {
            this.realm = realm;
            Realm.setDefaultConfiguration(realm);
        }
    }

}
