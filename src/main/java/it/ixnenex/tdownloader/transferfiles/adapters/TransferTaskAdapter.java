/*
 * Binds each TransferEntry to a DownloadTransferViewHolder row, reading counters and state from
 * the entry's TransferItem model and the title and source icon from the entry's status.
 * onCreateViewHolder inflates one shared layout. onBindViewHolder resets the row, fills the size
 * text, derives a progress value, applies the state branch, then the status branch. Status 1
 * treats the model as DownloadInfo and statuses 2 and 4 as CloudServiceCredentials. Menu and name
 * clicks go to the TaskActionListener from the constructor.
 */
package it.ixnenex.tdownloader.transferfiles.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import it.ixnenex.amerigo.R;
import it.ixnenex.auth.service.CloudServiceCredentials;
import it.ixnenex.core.TransferItem;
import it.ixnenex.tdownloader.transferfiles.adapters.holders.DownloadTransferViewHolder;
import it.ixnenex.tdownloader.transferfiles.TransferEntry;
import it.ixnenex.tdownloader.download.DownloadInfo;
import it.ixnenex.tdownloader.download2.TransferUtils;

import java.util.List;

public class TransferTaskAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final LayoutInflater inflater;
    String layoutServiceName = Context.LAYOUT_INFLATER_SERVICE;
    private List<TransferEntry> tasks;
    private TaskActionListener listener;
    private Context context;

    public TransferTaskAdapter(Context context, List<TransferEntry> tasks, TaskActionListener listener) {
        this.tasks = tasks;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(layoutServiceName);
        this.listener = listener;
    }

    /**
     * onMenuClick gets the raw model, the holder's position at click time and the menu button;
     * onNameClick gets the title built during binding.
     */
    public interface TaskActionListener {
        void onNameClick(String taskId);

        void onMenuClick(TransferItem task, int position, ImageButton menuClick);

    }

    private TransferEntry getTask(int position) {
        return tasks.get(position);
    }

    private String translate(String status) {
        return TransferUtils.getErrorMessage(context, status);
    }

    @Override
    public int getItemCount() {
        return tasks.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder1, int position) {
        // Fetched outside the try, so an out-of-range position throws past the handler below.
        TransferEntry task = getTask(position);
        try {
            DownloadTransferViewHolder holder = (DownloadTransferViewHolder) holder1;

            // Defaults come first, because a recycled holder still shows the previous row's
            // indicators and the state branches change only parts.
            holder.circleProgressView.setVisibility(View.VISIBLE);
            holder.ivStatus.setVisibility(View.INVISIBLE);
            holder.circleProgressView.setTextEnabled(true);
            holder.ivStatus.setVisibility(View.INVISIBLE);

            // Stays as the raw count for a model that is neither CloudServiceCredentials nor
            // DownloadInfo, since the checks below write text only for those two types.
            holder.tvNameSize.setText(String.valueOf(task.getModel().getDownloadedBytes()));

            // A count of -1 shows the spinner, skipping the call when already visible; any other
            // count hides it here, and state branches may change it again.
            if (task.getModel().getDownloadedBytes() == -1 && (task.getModel().getState() != 1005
                    || task.getModel().getState() != 1006)) {
                if (!(holder.circularIndeterminateProgress.getVisibility() == View.VISIBLE)) {
                    holder.circularIndeterminateProgress.setVisibility(View.VISIBLE);
                }
            } else {
                holder.circularIndeterminateProgress.setVisibility(View.INVISIBLE);
            }
            // Both types get the same text: positive counts are formatted by
            // TransferUtils.formatFileSize, others show a dash.
            if (task.getModel().getDownloadedBytes() > 0) {
                if (task.getModel() instanceof CloudServiceCredentials)
                    holder.tvNameSize.setText(TransferUtils.formatFileSize(task.getModel().getDownloadedBytes(), true));
                else if (task.getModel() instanceof DownloadInfo)
                    holder.tvNameSize.setText(TransferUtils.formatFileSize(task.getModel().getDownloadedBytes(), true));
            } else {
                if (task.getModel() instanceof CloudServiceCredentials)
                    holder.tvNameSize.setText("-");
                else if (task.getModel() instanceof DownloadInfo)
                    holder.tvNameSize.setText("-");
            }
            // With no downloaded bytes the ring receives the retry count as is, so 3 retries give
            // progress 3.
            int progress = task.getModel().getRetryCount();
            double percent = 0d;
            if (task.getModel().getDownloadedBytes() > 0) {
                // The count is positive here, so the division is defined. With speed 0, total 80
                // and downloaded 320 this gives 25; with speed 40 and downloaded 160 it also gives
                // 25, truncated on the next line.
                percent = (task.getModel().getSpeed() == 0 ? (double) task.getModel().getTotalBytes() * 1d / ((double) task.getModel().getDownloadedBytes() * 1d) :
                        (double) task.getModel().getSpeed() * 1d / (double) task.getModel().getDownloadedBytes()) * 100d;
                progress = (int) percent;
            }

            Log.d("DownloadTransferFiles", "progress: " + percent + " , currentbytes: " + task.getModel().getSpeed() + " , total: " + task.getModel().getDownloadedBytes());


            // Stays empty, both as title and click value, when status is none of 1, 2 and 4.
            String name = "";


            // Each state branch sets its own mix of ring, status icon and spinner; an unlisted
            // state keeps the defaults. 1005 fills the ring to 100 without text and shows the done
            // drawable.
            if (task.getModel().getState() == 1005) {
                holder.circleProgressView.setProgress(100f);
                holder.circleProgressView.setTextEnabled(false);
                holder.ivStatus.setVisibility(View.VISIBLE);
                holder.ivStatus.setImageResource(R.drawable.ic_done_black_36dp);
                holder.circularIndeterminateProgress.setVisibility(View.INVISIBLE);
            } else if ((task.getModel().getState() == 1006) || (task.getModel().getState() == 1008)) {
                // 1006 and 1008 hide the ring, show the warning drawable and put the message
                // translate gives for the model's name in place of the size.
                holder.ivStatus.setVisibility(View.VISIBLE);
                holder.circularIndeterminateProgress.setVisibility(View.INVISIBLE);
                holder.ivStatus.setImageResource(R.drawable.ic_warning_black_36dp);
                holder.circleProgressView.setVisibility(View.INVISIBLE);
                holder.tvNameSize.setText(translate(task.getModel().getName()));
            } else if (task.getModel().getState() == 1001 || task.getModel().getState() == 1003
                    || task.getModel().getState() == 1009) {

                // For 1001, 1003 and 1009 a count of -1 swaps the ring for the spinner; otherwise
                // the ring shows the progress value.
                if (task.getModel().getDownloadedBytes() == -1) {
                    if (!(holder.circularIndeterminateProgress.getVisibility() == View.VISIBLE)) {
                        holder.circularIndeterminateProgress.setVisibility(View.VISIBLE);
                    }
                    holder.circleProgressView.setVisibility(View.INVISIBLE);
                } else {
                    holder.circularIndeterminateProgress.setVisibility(View.INVISIBLE);
                    holder.circleProgressView.setVisibility(View.VISIBLE);
                    holder.circleProgressView.setProgress(progress);
                }
            } else if ((task.getModel().getState() == 1004 || task.getModel().getState() == 1002)) {
                // 1004 and 1002 keep the ring at the current progress without text, under the
                // pause drawable.
                holder.ivStatus.setVisibility(View.VISIBLE);
                holder.circleProgressView.setProgress(progress);
                holder.circleProgressView.setTextEnabled(false);
                holder.circleProgressView.setVisibility(View.VISIBLE);
                holder.ivStatus.setImageResource(R.drawable.ic_pause_black_36dp);
                holder.circularIndeterminateProgress.setVisibility(View.INVISIBLE);
            } else if ((task.getModel().getState() == 1007) || (task.getModel().getState() == 1010)) {
                holder.circleProgressView.setVisibility(View.VISIBLE);
                holder.circularIndeterminateProgress.setVisibility(View.INVISIBLE);
                holder.circleProgressView.setProgress(progress);
                holder.circleProgressView.setTextEnabled(false);
                holder.ivStatus.setVisibility(View.VISIBLE);
                holder.ivStatus.setImageResource(R.drawable.ic_pause_black_36dp);
                // 1007 and 1010 differ only in the text replacing the size: the queued or the
                // wait-network string.
                if ((task.getModel().getState() == 1007)) {
                    holder.circularIndeterminateProgress.setVisibility(View.INVISIBLE);
                    holder.tvNameSize.setText(R.string.queued);
                } else if ((task.getModel().getState() == 1010))
                    holder.tvNameSize.setText(R.string.wait_network);
            } else if (task.getModel().getState() == 1012) {
                // copy in progress
                holder.circularIndeterminateProgress.setVisibility(View.VISIBLE);
                // 1012 is the only branch that shows the spinner and a status icon together, with
                // the ring hidden.
                holder.ivStatus.setVisibility(View.VISIBLE);
                holder.ivStatus.setImageResource(R.drawable.ic_content_copy_24);
                holder.circleProgressView.setVisibility(View.INVISIBLE);
            }


            // Each status casts the model to the type it implies; a mismatch throws
            // ClassCastException into the catch, leaving the title and click listeners from the
            // recycled row.
            if (task.getStatus() == 1) {
                // The title is the destination path, a dot and the second uuid, so "a/b" and "x"
                // give "a/b.x".
                name = ((DownloadInfo) task.getModel()).getDestinationPath().concat(".").concat(((DownloadInfo) task.getModel()).getUuid2());
                holder.ivTypeSource.setImageResource(R.drawable.ic_public_black_24dp);
            } else if (task.getStatus() == 2) {

                CloudServiceCredentials cs = ((CloudServiceCredentials) task.getModel());
                // A dot is prefixed only to a non-empty extension, so scope "doc" with extension
                // "pdf" gives "doc.pdf", and an empty extension leaves "doc".
                String ext = TransferUtils.getFileExtension(cs.getScope(), cs.getState2());

                ext = !ext.isEmpty() ? ".".concat(ext) : ext;
                name = ((CloudServiceCredentials) task.getModel()).getScope().concat(ext);
                // The redirect URI picks the service icon case-insensitively; an unmatched value
                // leaves the recycled holder's icon.
                if (((CloudServiceCredentials) task.getModel()).getRedirectUri().equalsIgnoreCase("DropBox")) {
                    holder.ivTypeSource.setImageResource(R.drawable.dropbox_24dp);
                } else if (((CloudServiceCredentials) task.getModel()).getRedirectUri().equalsIgnoreCase("GoogleDrive")) {
                    holder.ivTypeSource.setImageResource(R.drawable.googledrive_24dp);

                } else if (((CloudServiceCredentials) task.getModel()).getRedirectUri().equalsIgnoreCase("OneDrive")) {
                    holder.ivTypeSource.setImageResource(R.drawable.onedrive_24dp);
                }
            } else if (task.getStatus() == 4) {
                name = ((CloudServiceCredentials) task.getModel()).getScope();
                holder.ivTypeSource.setImageResource(R.drawable.ic_public_black_24dp);
            }

            // Set anew on each bind, replacing the previous row's listener; the position is read
            // at click time.
            holder.ibDots.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onMenuClick(task.getModel(), holder.getAdapterPosition(), holder.ibDots);
                }
            });
            holder.tvNameFile.setText(name);
            // A final copy is needed because name is reassigned above and so cannot be captured by
            // the anonymous class as it is.
            final String fileName = name;
            holder.tvNameFile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onNameClick(fileName);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        ViewGroup cv = (ViewGroup) inflater.inflate(DownloadTransferViewHolder.layoutId, parent, false);
        return new DownloadTransferViewHolder(cv);


    }

}
