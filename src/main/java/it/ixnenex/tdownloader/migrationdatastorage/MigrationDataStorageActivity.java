/*
 * Runs the screen that moves the app's stored data, or lets the user skip that move. refreshPhase
 * shows the migration panel when storage can be read. Otherwise it shows a panel to grant storage
 * access or to skip. The migrate button starts and binds MigrationStorageService, and the
 * service's status stream drives the progress view and button through handleServiceState. The
 * migrationCompleted flag can be set by a completion event, by skipping, or by a stored
 * preference. It blocks back navigation until set and makes the button close the screen. onDestroy
 * disposes the subscription and unbinds the service.
 */
package it.ixnenex.tdownloader.migrationdatastorage;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.eralp.circleprogressview.CircleProgressView;

import com.afollestad.materialdialogs.MaterialDialog;

import io.reactivex.disposables.Disposable;

import java.io.File;

import it.ixnenex.amerigo.R;
import it.ixnenex.AnalyticsTracker;
import it.ixnenex.CrashReporter;
import it.ixnenex.tdownloader.StorageLocator;
import it.ixnenex.tdownloader.services.MigrationStorageService;
import it.ixnenex.tdownloader.SimpleCallback;
import it.ixnenex.tdownloader.OnDismissListener;
import it.ixnenex.tdownloader.ActionListener;
import it.ixnenex.tdownloader.download2.PreferenceStore;
import it.ixnenex.tdownloader.download2.SchedulerProvider;

public class MigrationDataStorageActivity extends AppCompatActivity {

    @BindView(R.id.tv_advise)
    TextView tvAdvise;
    
    @BindView(R.id.tv_advise_description)
    TextView tvAdviseDescription;
    
    @BindView(R.id.ll_progress)
    LinearLayout llProgress;
    
    @BindView(R.id.btn_migration)
    Button btnMigration;
    
    @BindView(R.id.pw_migration_operation)
    CircleProgressView pwMigrationOperation;
    
    @BindView(R.id.ll_migration_phase)
    LinearLayout llMigrationPhase;
    
    @BindView(R.id.iv_lock_cp)
    ImageView ivLockCp;
    
    @BindView(R.id.tv_advise_cp)
    TextView tvAdviseCp;
    
    @BindView(R.id.tv_advise_description_cp)
    TextView tvAdviseDescriptionCp;
    
    @BindView(R.id.btn_request_access_memory)
    Button btnRequestAccessMemory;
    
    @BindView(R.id.btn_skip_migration)
    Button btnSkipMigration;
    
    @BindView(R.id.ll_auth_memory_or_skip)
    LinearLayout llAuthMemoryOrSkip;

    /**
     * Set by showCompleted, showCompletedState and finishMigrationSkipped and never cleared here,
     * so once true, back presses and the migrate button both close the screen.
     */
    private boolean migrationCompleted;
    /**
     * True only between onServiceConnected and onServiceDisconnected; refreshPhase reads it to
     * avoid binding twice and onDestroy reads it before unbinding.
     */
    private boolean serviceBound;

    /**
     * Kept so onDestroy can stop status delivery to a screen that is going away.
     */
    private Disposable subscription;
    /**
     * The most recent confirm dialog; showConfirmDialog dismisses it before building another, so
     * only one is open at a time.
     */
    private MaterialDialog dialog;
    private PreferenceStore preferences;

    /**
     * Casting the binder assumes it came from MigrationStorageService; any other binder type would
     * throw ClassCastException here.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            serviceBound = true;
            MigrationStorageService.MigrationServiceBinder binder = (MigrationStorageService.MigrationServiceBinder) service;
            MigrationStorageService fireService = binder.getService();
            // Each status event from the service is handed to handleServiceState, which updates
            // the views.
            subscription = fireService.observeStatus()
                    .subscribeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                    .subscribe(event -> {
                        handleServiceState(event); });
        }
        
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.migration_activity);
        ButterKnife.bind(this);
        // Same store name that refreshPhase reads the completion flag from, so the values written
        // in finishMigrationSkipped are the ones checked later.
        preferences = PreferenceStore.getInstance(this, "tdownloader_preference");
        
        // Makes link spans in the description text tappable and colours them.
        tvAdviseDescription.setLinksClickable(true);
        tvAdviseDescription.setMovementMethod(LinkMovementMethod.getInstance());
        tvAdviseDescription.setLinkTextColor(getResources().getColor(R.color.colorPrimaryDark));

        btnMigration.setOnClickListener(view -> {
            onMigrateClicked();
        });
        
        // The grant or denial is not handled directly; onResume runs refreshPhase again, which
        // switches panels once hasStoragePermission holds.
        btnRequestAccessMemory.setOnClickListener(view -> {
            if (Build.VERSION.SDK_INT >= 30) {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 22222);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 22222);
            }
        });
        
        // Only the positive button skips; the negative action and the dismiss listener are empty,
        // so cancelling leaves the screen as it was.
        btnSkipMigration.setOnClickListener(view -> {
            showConfirmDialog(this, R.string.skip_migration_title_dialog,
                    getResources().getString(R.string.skip_migration_content_dialog),
                    () -> {
                        finishMigrationSkipped();
                    }, R.color.archive_primary, R.string.next, R.string.no_wait,
                    () -> { }, () -> { });
        });

        registerForActivityResult(
                new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
                result -> {
            
            // A RESULT_OK result re-evaluates which panel to show.
            if (result.getResultCode() == android.app.Activity.RESULT_OK) {
                refreshPhase();
            }
        });
    }
    
    // check if user has READ_EXTERNAL_STORAGE permission and external storage is readable
    private boolean hasStoragePermission() {
        int res = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

        File sdCard;
        boolean isReadable;
        
        sdCard = Environment.getExternalStorageDirectory();
        isReadable = sdCard.canRead();
        
        return res == PackageManager.PERMISSION_GRANTED && isReadable;
    }

    /**
     * A status outside these four cases leaves the UI unchanged, since the switch has no default.
     */
    private void handleServiceState(MigrationStorageService.MigrationEvent event) {
        switch (event.status) {
            case STARTED:
                showInProgress();
                break;
            case INPROGRESS:
                updateProgress(event.progressValue);
                break;
            case COMPLETED_OK:
                showCompleted();
                break;
            case COMPLETED_ERROR:
                showError();
                break;
        }
    }

    /**
     * Safe to call with no dialog or an already closed one.
     */
    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Swaps the button's listener so a tap now closes the screen instead of starting the service
     * again; migrationCompleted stays false, so back presses are still refused.
     */
    public void showError() {
        btnMigration.setVisibility(View.VISIBLE);
        btnMigration.setEnabled(true);
        AnalyticsTracker.getInstance(this).logMigrationShowError();
        btnMigration.setText(getString(R.string.migration_data_completed_with_error));
        btnMigration.setOnClickListener(view -> finish());
    }

    /**
     * Posts to the UI thread so progress values can come from any thread.
     */
    public void updateProgress(int progress) {
        runOnUiThread(() -> {
            pwMigrationOperation.setProgress(progress);
        });
    }

    /**
     * Disabling the button stops a second tap from starting the service again while a run is in
     * progress.
     */
    public void showInProgress() {
        pwMigrationOperation.setProgress(0);
        pwMigrationOperation.setVisibility(View.VISIBLE);
        btnMigration.setEnabled(false);
        btnMigration.setText(getString(R.string.migration_data_in_progress));
    }

    /**
     * Marks the run done and replaces the click listener so the button only closes the screen.
     */
    public void showCompleted() {
        migrationCompleted = true;
        btnMigration.setVisibility(View.VISIBLE);
        btnMigration.setEnabled(true);
        btnMigration.setText(getString(R.string.migration_data_completed));
        btnMigration.setOnClickListener(view -> finish());
    }

    @Override
    public void onBackPressed() {
        // Back navigation is refused with a toast until a completion path has set
        // migrationCompleted.
        if (!migrationCompleted) {
            es.dmoral.toasty.Toasty.custom(
                    this,
                    this.getString(R.string.error_wait_migration_end),
                    null,
                    getResources().getColor(R.color.white),
                    getResources().getColor(R.color.archive_primary_dark),
                    0,
                    false,
                    true
            ).show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Teardown failures are reported to CrashReporter instead of propagating out of onDestroy.
        try {
            if (subscription != null && !subscription.isDisposed()) {
                subscription.dispose();
            }

            // unbindService throws if the connection is not bound, hence the flag check.
            if (serviceBound) {
                unbindService(serviceConnection);
            }
        }
        catch (Exception e) {
            CrashReporter.log("Error in on destroy activity migration");
            CrashReporter.logException(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshPhase();
    }

    /**
     * Storing started=false and completed=true makes later refreshPhase calls treat the migration
     * as finished; storage is then switched to internal before the screen closes.
     */
    private void finishMigrationSkipped() {
        preferences.put("tdownloader_migration_started", false);
        preferences.put("tdownloader_migration_completed", true);
        migrationCompleted = true;
        StorageLocator.getInstance().enableInternalStorage();
        finish();
    }

    /**
     * Restores the finished look when the stored flag says the migration is done; the click
     * listener is left as is, and onMigrateClicked finishes because migrationCompleted is now
     * true.
     */
    private void showCompletedState() {
        pwMigrationOperation.setVisibility(View.GONE);
        btnMigration.setEnabled(true);
        btnMigration.setText(getString(R.string.migration_data_completed));
        migrationCompleted = true;
        StorageLocator.getInstance().enableInternalStorage();
    }
    
    /**
     * drawableId is read as a colour resource for the positive button. positiveButtonCallback is
     * invoked without a null check, while actionListener and dismissListener may be null. With
     * autoDismiss on, either button closes the dialog and so also fires the dismiss listener.
     */
    private MaterialDialog showConfirmDialog(Context context, int resTitle, String message,
                                         SimpleCallback positiveButtonCallback, int drawableId,
                                         int resActionText, int resCanceText, ActionListener actionListener,
                                         OnDismissListener dismissListener) {
        dismissDialog();
        MaterialDialog.Builder builder =
                new MaterialDialog.Builder(context);
        builder.title(resTitle);
        builder.content(message);
        builder.negativeText(resCanceText);
        builder.positiveText(resActionText);
        builder.positiveColor(context.getResources().getColor(drawableId));
        builder.negativeColor(context.getResources().getColor(R.color.negative_dialog_color));
        builder.autoDismiss(true);
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog materialDialog, com.afollestad.materialdialogs.DialogAction action) {
                positiveButtonCallback.onComplete();
            }
        });
        
        builder.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog materialDialog, com.afollestad.materialdialogs.DialogAction action) {
                if (actionListener != null) {
                    actionListener.onAction();
                }
            }
        });
        
        builder.dismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
            }
        });
        
        dialog = builder.build();
        dialog.show();

        return dialog;
    }

    /**
     * Starts the service in foreground mode, then binds so that onServiceConnected can subscribe
     * to its status.
     */
    private void startAndBindService() {
        final Intent migrationServiceIntent = new Intent(this, MigrationStorageService.class);
        ContextCompat.startForegroundService(this, migrationServiceIntent);
        bindService(migrationServiceIntent, serviceConnection, Context.BIND_IMPORTANT);
    }

    private void onMigrateClicked() {
        if (!migrationCompleted) {
            startAndBindService();
        } else {
            finish();
        }
    }

    /**
     * Runs on every resume and on a RESULT_OK activity result. With access available, it
     * reattaches to a service that is still running but not bound, for example after the activity
     * was recreated mid-run. It also applies the stored completion flag, which defaults to false.
     */
    private void refreshPhase() {
        if (hasStoragePermission()) {
            llMigrationPhase.setVisibility(View.VISIBLE);
            llAuthMemoryOrSkip.setVisibility(View.GONE);
            if (MigrationStorageService.isRunning() && !serviceBound) {
                bindService(new Intent(this, MigrationStorageService.class), serviceConnection, Context.BIND_IMPORTANT);
            }
            if (PreferenceStore.getInstance(this, "tdownloader_preference")
                    .get("tdownloader_migration_completed", Boolean.class, Boolean.FALSE)) {
                showCompletedState();
            }
        } else {
            llMigrationPhase.setVisibility(View.GONE);
            llAuthMemoryOrSkip.setVisibility(View.VISIBLE);
        }
    }
}
