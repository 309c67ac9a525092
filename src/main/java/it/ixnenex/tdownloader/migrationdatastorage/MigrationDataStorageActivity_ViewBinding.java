/*
 * Wires the activity's view fields to their layout ids, and clears them again on unbind.
 */
package it.ixnenex.tdownloader.migrationdatastorage;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.eralp.circleprogressview.CircleProgressView;

import it.ixnenex.amerigo.R;

public class MigrationDataStorageActivity_ViewBinding implements Unbinder {

	/**
	 * Cleared by unbind, which doubles as the marker that bindings are gone.
	 */
	private MigrationDataStorageActivity target;

	public MigrationDataStorageActivity_ViewBinding(MigrationDataStorageActivity target, View view) {
		this.target = target;

		// Each lookup fails if the id is missing or the view is not the expected type, and the
		// quoted field name is used in that failure message.
		target.tvAdvise = Utils.findRequiredViewAsType(view, R.id.tv_advise, "field 'tvAdvise'", TextView.class);
		target.tvAdviseDescription = Utils.findRequiredViewAsType(view, R.id.tv_advise_description, "field 'tvAdviseDescription'", TextView.class);
		target.llProgress = Utils.findRequiredViewAsType(view, R.id.ll_progress, "field 'llProgress'", LinearLayout.class);
		target.btnMigration = Utils.findRequiredViewAsType(view, R.id.btn_migration, "field 'btnMigration'", Button.class);
		target.pwMigrationOperation = Utils.findRequiredViewAsType(view, R.id.pw_migration_operation, "field 'pwMigrationOperation'", CircleProgressView.class);
		
		target.llMigrationPhase = Utils.findRequiredViewAsType(view, R.id.ll_migration_phase, "field 'llMigrationPhase'", LinearLayout.class);
		target.ivLockCp = Utils.findRequiredViewAsType(view, R.id.iv_lock_cp, "field 'ivLockCp'", ImageView.class);
		target.tvAdviseCp = Utils.findRequiredViewAsType(view, R.id.tv_advise_cp, "field 'tvAdviseCp'", TextView.class);
		target.tvAdviseDescriptionCp = Utils.findRequiredViewAsType(view, R.id.tv_advise_description_cp, "field 'tvAdviseDescriptionCp'", TextView.class);
		target.btnRequestAccessMemory = Utils.findRequiredViewAsType(view, R.id.btn_request_access_memory, "field 'btnRequestAccessMemory'", Button.class);
		target.btnSkipMigration = Utils.findRequiredViewAsType(view, R.id.btn_skip_migration, "field 'btnSkipMigration'", Button.class);
		target.llAuthMemoryOrSkip = Utils.findRequiredViewAsType(view, R.id.ll_auth_memory_or_skip, "field 'llAuthMemoryOrSkip'", LinearLayout.class);
	}

	@Override
	public void unbind() {
		MigrationDataStorageActivity target = this.target;
		// A second unbind call throws, because target was already nulled by the first.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.tvAdvise = null;
		target.tvAdviseDescription = null;
		target.llProgress = null;
		target.btnMigration = null;
		target.pwMigrationOperation = null;
		target.llMigrationPhase = null;
		target.ivLockCp = null;
		target.tvAdviseCp = null;
		target.tvAdviseDescriptionCp = null;
		target.btnRequestAccessMemory = null;
		target.btnSkipMigration = null;
		target.llAuthMemoryOrSkip = null;
	}
}
