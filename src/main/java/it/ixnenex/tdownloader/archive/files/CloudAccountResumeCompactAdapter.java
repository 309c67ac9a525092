/*
 * Binds the same account rows as CloudAccountResumeAdapter in a reduced form: the overflow menu
 * button is removed, and a tap anywhere on the root container reports the account. It repeats the
 * parent's binding instead of calling super, so loading requests, the retry and reconfigure
 * states, the provider switch and the usage figures follow the same rules, and an edit to either
 * copy does not reach the other. These rows never raise onMenuClick.
 */
package it.ixnenex.tdownloader.archive.files;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.archive.adapters.holders.CloudAccountResumeViewHolder;
import it.ixnenex.tdownloader.download2.TransferUtils;
import it.ixnenex.tdownloader.model.CloudAccountResumeEntry;

import java.util.List;

public class CloudAccountResumeCompactAdapter extends CloudAccountResumeAdapter {

    public CloudAccountResumeCompactAdapter(Context context, List<CloudAccountResumeEntry> cloudAccounts, CloudAccountResumeListener listener) {
        super(context, cloudAccounts, listener);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final CloudAccountResumeEntry entry = getItem(position);
        // Holders come from the inherited onCreateViewHolder, which always builds a
        // CloudAccountResumeViewHolder.
        final CloudAccountResumeViewHolder viewHolder = (CloudAccountResumeViewHolder) holder;

        try {
            viewHolder.tvSpaceUsed.setText(R.string.loading_space_cloud_data);
            viewHolder.tvSpaceAvailable.setText(R.string.loading_space_cloud_data);
            viewHolder.rlBtnAction.setVisibility(View.INVISIBLE);
            // As in the parent, a row with no data and no error flag asks the listener to load it
            // on every bind.
            if (entry.getSpaceModel() == null && !entry.isAccountMustReconfigured() && !entry.isLastSynkInError()) {
                listener.onLoadSpaceRequested(entry, viewHolder.getAdapterPosition());
            }

            // The sync error wins when both flags are set; each state wires btnActionCloud to its
            // own callback with the position read at click time.
            if (entry.getSpaceModel() == null && entry.isLastSynkInError()) {
                viewHolder.tvSpaceUsed.setText(R.string.no_values_space_cloud_data);
                viewHolder.tvSpaceAvailable.setText(R.string.no_values_space_cloud_data);


                viewHolder.btnActionCloud.setText(R.string.retry_load_data_space_cloud);
                viewHolder.ivIssue.setImageResource(R.drawable.error_network);
                viewHolder.tvIssueInfo.setText(R.string.network_error);
                viewHolder.rlBtnAction.setVisibility(View.VISIBLE);
                viewHolder.progressView.setVisibility(View.GONE);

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
            // Provider types other than 1, 2 and 3 leave the icon and label from the holder's
            // previous use.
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


            // An empty display name falls back to the account id formatted with the user_id
            // string.
            if (!entry.getCloudAccount().getAccountInfo().getDispayName().isEmpty()) {
                viewHolder.tvUserMail.setText(entry.getCloudAccount().getAccountInfo().getDispayName());
            } else {
                viewHolder.tvUserMail.setText(String.format(context.getString(R.string.user_id), entry.getCloudAccount().getAccountInfo().getAccount_id()));
            }

            if (entry.getSpaceModel() == null) {
                if (!entry.isAccountMustReconfigured() && !entry.isLastSynkInError()) {
                    viewHolder.rlUsage.setVisibility(View.INVISIBLE);
                    viewHolder.progressView.setVisibility(View.VISIBLE);
                }
            } else {
                viewHolder.rlUsage.setVisibility(View.VISIBLE);
                viewHolder.progressView.setVisibility(View.GONE);

                // Same gauge arithmetic as the parent: 2 used of 10 allocated gives 0.2, the gauge
                // shows ceil(20.0) = 20, and 8 units are shown as free.
                double percentageUsedSpace = (entry.getSpaceModel().getUsedSpace() * 1.0 / entry.getSpaceModel().getAllocatedSpace() * 1.0);
                viewHolder.circleUsageView.setProgress((float) (Math.ceil(percentageUsedSpace * 100)));
                viewHolder.tvSpaceUsed.setText(String.format("%s %s ",
                        TransferUtils.formatFileSize(entry.getSpaceModel().getUsedSpace(), true),
                        context.getString(R.string.space_in_use)));

                viewHolder.tvSpaceAvailable.setText(String.format("%s %s ",
                        TransferUtils.formatFileSize((entry.getSpaceModel().getAllocatedSpace() - entry.getSpaceModel().getUsedSpace()), true),
                        context.getString(R.string.space_available)));
            }
            // GONE removes the menu button from the layout, so no onMenuClick can be raised from
            // this row.
            viewHolder.btnElementMenu.setVisibility(View.GONE);

            // The click goes on the root container rather than on itemView, and it is attached
            // again on each bind with this row's entry.
            viewHolder.rlRootContainerAccountCloud.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(entry);
                }
            });


        } catch (Exception e) {
            // Exceptions are printed and swallowed, leaving the row bound only up to the step that
            // failed.
            e.printStackTrace();
        }
    }



}
