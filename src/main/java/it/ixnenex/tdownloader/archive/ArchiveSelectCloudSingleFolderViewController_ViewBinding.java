/*
 * Connects the two views this controller adds, the alert text and the action button, on top of the
 * views bound by ArchiveCloudFolderViewController_ViewBinding, and clears them again on unbind.
 * The constructor throws when the layout lacks either id.
 */
package it.ixnenex.tdownloader.archive;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.internal.Utils;

import it.ixnenex.amerigo.R;

public class ArchiveSelectCloudSingleFolderViewController_ViewBinding extends ArchiveCloudFolderViewController_ViewBinding
{
    private ArchiveSelectCloudSingleFolderViewController target;

    public ArchiveSelectCloudSingleFolderViewController_ViewBinding(ArchiveSelectCloudSingleFolderViewController target, View source)
    {
        super(target, source);

        this.target = target;

        target.tvMessageAlert = Utils.findRequiredViewAsType(source, R.id.tv_message_alert, "field 'tvMessageAlert'", TextView.class);
        target.btnAction = Utils.findRequiredViewAsType(source, R.id.btn_action, "field 'btnAction'", Button.class);
    }

    @Override
    public void unbind()
    {
        ArchiveSelectCloudSingleFolderViewController target = this.target;
        // A second unbind throws instead of doing nothing; this level's fields are cleared before
        // the superclass releases its own.
        if(target == null)
            throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvMessageAlert = null;
        target.btnAction = null;

        super.unbind();
    }
}
