/*
 * Binds the controller's four view fields by id from the inflated view, failing at once if any
 * view is missing or has another type. unbind sets the fields back to null and rejects a second
 * call.
 */
package it.ixnenex.tdownloader.transferfiles;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.Utils;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.abstractclass.BaseController_ViewBinding;

public class UploadTransferFilesViewController_ViewBinding extends BaseController_ViewBinding
{
    /**
     * Non-null only between construction and unbind; its null value marks the binding as already
     * cleared.
     */
    private UploadTransferFilesViewController target;
    
    public UploadTransferFilesViewController_ViewBinding(UploadTransferFilesViewController controller, View view)
    {
        super(controller, view);

        this.target = controller;
        
        controller.rvTransferFiles = Utils.findRequiredViewAsType(view, R.id.rv_transfer_files, "field 'rvTransferFiles'", RecyclerView.class);
        controller.ivNoTransfer = Utils.findRequiredViewAsType(view, R.id.iv_no_transfer, "field 'ivNoTransfer'", ImageView.class);
        controller.tvNoTransferTitle = Utils.findRequiredViewAsType(view, R.id.tv_no_transfer_title, "field 'tvNoTransferTitle'", TextView.class);
        controller.rlNoTransfer = Utils.findRequiredViewAsType(view, R.id.rl_no_transfer, "field 'rlNoTransfer'", LinearLayout.class);
    }
    
    @Override
    public void unbind()
    {
        UploadTransferFilesViewController target = this.target;
        
        if (target == null)
        {
            throw new IllegalStateException("Bindings already cleared.");
        }
        
        // target is cleared before the fields are, so a repeated unbind throws instead of running
        // twice.
        this.target = null;
        
        target.rvTransferFiles = null;
        target.ivNoTransfer = null;
        target.tvNoTransferTitle = null;
        target.rlNoTransfer = null;
        
        // The superclass releases its own bindings after this class has cleared its fields.
        super.unbind();
    }
}
