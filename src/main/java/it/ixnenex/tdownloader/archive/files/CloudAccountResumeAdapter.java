/*
 * Lists cloud storage accounts, one row per CloudAccountResumeEntry, showing the provider icon and
 * label, the account's display name or id, and a usage gauge with used and free space. Storage
 * figures load lazily: binding a row whose entry has no space model and no error flag asks the
 * listener to load it, and the row shows a spinner until the entry has a space model and the row
 * is bound again. When loading failed or the account must be reconfigured, an action area offers
 * retry or reconfigure. Every user action is handed to CloudAccountResumeListener; the adapter
 * acts on none of them itself.
 */
package it.ixnenex.tdownloader.archive.files;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.archive.adapters.holders.CloudAccountResumeViewHolder;
import it.ixnenex.tdownloader.download2.TransferUtils;
import it.ixnenex.tdownloader.model.CloudAccountResumeEntry;

import java.util.List;

public class CloudAccountResumeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Kept as the caller's list, not a copy; getItem and getItemCount read it directly, so any
     * change the owner makes must be followed by a RecyclerView notify call.
     */
    private List<CloudAccountResumeEntry> cloudAccounts;
    /**
     * Protected so subclasses can raise the same callbacks.
     */
    protected CloudAccountResumeListener listener;
    protected Context context;
    private final LayoutInflater inflater;
    /**
     * Field initialisers run before the constructor body, so this is already set when the inflater
     * is looked up.
     */
    String inflaterServiceName = Context.LAYOUT_INFLATER_SERVICE;

    public CloudAccountResumeAdapter(Context context, List<CloudAccountResumeEntry> cloudAccounts, CloudAccountResumeListener listener) {
        this.cloudAccounts = cloudAccounts;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(inflaterServiceName);
        this.listener = listener;
    }

    /**
     * List.get throws IndexOutOfBoundsException for a position outside the list.
     */
    protected CloudAccountResumeEntry getItem(int position) {
        return this.cloudAccounts.get(position);
    }

    @Override
    public int getItemCount() {
        return this.cloudAccounts.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final CloudAccountResumeEntry entry = getItem(position);
        // The cast holds because onCreateViewHolder builds a CloudAccountResumeViewHolder for
        // every row.
        final CloudAccountResumeViewHolder viewHolder = (CloudAccountResumeViewHolder) holder;

        try {
            // Each bind starts from the loading text and a hidden action area, because a recycled
            // holder may still show another account's state.
            viewHolder.tvSpaceUsed.setText(R.string.loading_space_cloud_data);
            viewHolder.tvSpaceAvailable.setText(R.string.loading_space_cloud_data);
            viewHolder.rlBtnAction.setVisibility(View.INVISIBLE);
            // A load is requested on every bind of a row that still lacks data and has no error
            // flag, so scrolling such a row back into view asks again; the row's current adapter
            // position goes with the request.
            if (entry.getSpaceModel() == null && !entry.isAccountMustReconfigured() && !entry.isLastSynkInError()) {
                listener.onLoadSpaceRequested(entry, viewHolder.getAdapterPosition());
            }

            // The sync error is checked first, so an entry with both flags set shows the retry
            // state rather than the reconfigure state.
            if (entry.getSpaceModel() == null && entry.isLastSynkInError()) {
                viewHolder.tvSpaceUsed.setText(R.string.no_values_space_cloud_data);
                viewHolder.tvSpaceAvailable.setText(R.string.no_values_space_cloud_data);


                viewHolder.btnActionCloud.setText(R.string.retry_load_data_space_cloud);
                viewHolder.ivIssue.setImageResource(R.drawable.error_network);
                viewHolder.tvIssueInfo.setText(R.string.network_error);
                viewHolder.rlBtnAction.setVisibility(View.VISIBLE);
                viewHolder.progressView.setVisibility(View.GONE);

                // The position is read at click time, not at bind time, so it follows later moves;
                // RecyclerView gives NO_POSITION (-1) once the row has been removed.
                viewHolder.btnActionCloud.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onRetryClick(entry, viewHolder.getAdapterPosition());
                    }
                });

            } else if (entry.getSpaceModel() == null && entry.isAccountMustReconfigured()) {
                viewHolder.tvSpaceUsed.setText(R.string.no_values_space_cloud_data);
                viewHolder.tvSpaceAvailable.setText(R.string.no_values_space_cloud_data);

                viewHolder.btnActionCloud.setText(R.string.reconfigure_cloud_account);
                viewHolder.ivIssue.setImageResource(R.drawable.reconfigure_error);
                viewHolder.tvIssueInfo.setText(R.string.error_reconfigure);
                viewHolder.rlBtnAction.setVisibility(View.VISIBLE);

                viewHolder.progressView.setVisibility(View.GONE);

                viewHolder.btnActionCloud.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onReconfigureClick(entry, viewHolder.getAdapterPosition());

                    }
                });
            }
            // Only types 1, 2 and 3 set the icon and label; any other value leaves whatever the
            // recycled holder showed before.
            int cloudInt = entry.getCloudAccount().getCloudType();
            switch (cloudInt) {
                case 1: {
                    viewHolder.ivTypeCloud.setImageResource(R.drawable.dropbox_24dp);
                    viewHolder.tvCloudType.setText(R.string.dropbox_label);
                }
                break;
                case 2: {
                    viewHolder.ivTypeCloud.setImageResource(R.drawable.onedrive_24dp);
                    viewHolder.tvCloudType.setText(R.string.onedrive_label);
                }
                break;
                case 3: {
                    viewHolder.ivTypeCloud.setImageResource(R.drawable.googledrive_24dp);
                    viewHolder.tvCloudType.setText(R.string.google_drive_complete_label);
                }
                break;
            }


            // Falls back to the account id in the user_id format when the display name is empty or
            // missing.
            if (!android.text.TextUtils.isEmpty(entry.getCloudAccount().getAccountInfo().getDispayName())) {
                viewHolder.tvUserMail.setText(entry.getCloudAccount().getAccountInfo().getDispayName());
            } else {
                viewHolder.tvUserMail.setText(String.format(context.getString(R.string.user_id), entry.getCloudAccount().getAccountInfo().getAccount_id()));
            }

            // With no data and no error, the usage block is hidden behind the spinner; in the
            // error states the branches above have already hidden the spinner and rlUsage is left
            // as it was.
            if (entry.getSpaceModel() == null) {
                if (!entry.isAccountMustReconfigured() && !entry.isLastSynkInError()) {
                    viewHolder.rlUsage.setVisibility(View.INVISIBLE);
                    viewHolder.progressView.setVisibility(View.VISIBLE);
                }
            } else {
                viewHolder.rlUsage.setVisibility(View.VISIBLE);
                viewHolder.progressView.setVisibility(View.GONE);

                // Fraction of the allocated space in use, computed in double: 3 used of 8
                // allocated gives 0.375, and the gauge below shows ceil(37.5) = 38, so any
                // non-zero use shows at least 1.
                double percentageUsedSpace = (entry.getSpaceModel().getUsedSpace() * 1.0 / entry.getSpaceModel().getAllocatedSpace() * 1.0);
                viewHolder.circleUsageView.setProgress((float) (Math.ceil(percentageUsedSpace * 100)));
                viewHolder.tvSpaceUsed.setText(String.format("%s %s ",
                        TransferUtils.formatFileSize(entry.getSpaceModel().getUsedSpace(), true),
                        context.getString(R.string.space_in_use)));

                // Free space is allocated minus used, e.g. 8 - 3 = 5 units, formatted the same way
                // as the used figure.
                viewHolder.tvSpaceAvailable.setText(String.format("%s %s ",
                        TransferUtils.formatFileSize((entry.getSpaceModel().getAllocatedSpace() - entry.getSpaceModel().getUsedSpace()), true),
                        context.getString(R.string.space_available)));
            }

            // Listeners are set again on every bind so they capture this row's current entry.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(entry);
                }
            });
            viewHolder.btnElementMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onMenuClick(entry, viewHolder.getAdapterPosition(), viewHolder.btnElementMenu);
                }
            });

        } catch (Exception e) {
            // Any exception while binding is only printed, leaving the row with whatever was set
            // before it.
            e.printStackTrace();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored, so every row uses the same layout; it is inflated unattached, with
        // the parent supplying the layout params.
        final ViewGroup viewGroup = (ViewGroup) inflater.inflate(CloudAccountResumeViewHolder.cloudAccountLayoutRes, parent, false);

        final CloudAccountResumeViewHolder holder = new CloudAccountResumeViewHolder(viewGroup);
        return holder;
    }

    /**
     * onLoadSpaceRequested can arrive many times for the same entry, once per bind of its row,
     * until the entry has data or an error flag.
     */
    public interface CloudAccountResumeListener {
        void onItemClick(CloudAccountResumeEntry accountResumeEntry);

        void onMenuClick(CloudAccountResumeEntry accountResumeEntry, int position, ImageButton btnElementMenu);

        void onLoadSpaceRequested(CloudAccountResumeEntry cloudAccountResumeEntry, int adapterPosition);

        void onRetryClick(CloudAccountResumeEntry cloudAccountResumeEntry, int adapterPosition);

        void onReconfigureClick(CloudAccountResumeEntry cloudAccountResumeEntry, int adapterPosition);
    }
}
