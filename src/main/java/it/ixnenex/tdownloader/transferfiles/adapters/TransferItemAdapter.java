/*
 * Binds each TransferEntry in a list to a DownloadTransferViewHolder row, treating the entry's
 * model as a CloudServiceRequest. onCreateViewHolder inflates one shared row layout.
 * onBindViewHolder resets the row, fills the size text and derives a percentage from the model's
 * counters. It then picks which indicators show from the integer state and the source icon from
 * the user name. Menu and name clicks go to the ItemActionListener given at construction.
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
import it.ixnenex.auth.service.CloudServiceRequest;
import it.ixnenex.tdownloader.transferfiles.adapters.holders.DownloadTransferViewHolder;
import it.ixnenex.tdownloader.transferfiles.TransferEntry;
import it.ixnenex.tdownloader.download2.TransferUtils;

import java.util.List;

public class TransferItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final LayoutInflater inflater;
    /**
     * Read by the constructor to get the LayoutInflater; field initializers run before the
     * constructor body, so it is already set there.
     */
    String layoutServiceName = Context.LAYOUT_INFLATER_SERVICE;

    private List<TransferEntry> tasks;
    private ItemActionListener listener;
    private Context context;

    public TransferItemAdapter(Context context, List<TransferEntry> tasks, ItemActionListener listener) {
        this.tasks = tasks;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(layoutServiceName);
        this.listener = listener;
    }

    /**
     * onNameClick receives the title shown in the row; onMenuClick receives the model, the
     * holder's position at click time and the menu button.
     */
    public interface ItemActionListener {
        void onNameClick(String taskId);

        void onMenuClick(it.ixnenex.core.TransferItem task, int position, ImageButton menuClick);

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
        // The cast sits outside the try, so a model of another type throws ClassCastException out
        // of binding rather than being caught below.
        CloudServiceRequest task = (CloudServiceRequest) getTask(position).getModel();

        try {
            DownloadTransferViewHolder holder = (DownloadTransferViewHolder) holder1;
            // Recycled holders keep the visibility, text mode and icons of the row they last
            // showed, so a default look is set first and the state branches override only parts of
            // it.
            holder.circleProgressView.setVisibility(View.VISIBLE);
            holder.ivStatus.setVisibility(View.INVISIBLE);
            holder.circleProgressView.setTextEnabled(true);
            holder.ivStatus.setVisibility(View.INVISIBLE);

            holder.tvNameSize.setText(String.valueOf(task.getDownloadedBytes()));

            // A downloaded count of -1 shows the indeterminate spinner, skipping the call when it
            // is already visible; any other count hides it here, and the state branches below may
            // change it again.
            if (task.getDownloadedBytes() == -1 && (task.getState() != 1005 || task.getState() != 1006)) {
                if (!(holder.circularIndeterminateProgress.getVisibility() == View.VISIBLE)) {
                    holder.circularIndeterminateProgress.setVisibility(View.VISIBLE);
                }
            } else {
                holder.circularIndeterminateProgress.setVisibility(View.INVISIBLE);
            }

            // Positive counts are formatted by TransferUtils.formatFileSize; zero and negative
            // counts, including -1, show a dash.
            if (task.getDownloadedBytes() > 0)
                holder.tvNameSize.setText(TransferUtils.formatFileSize(task.getDownloadedBytes(), true));
            else
                holder.tvNameSize.setText("-");
            // With speed 0, total 50 and downloaded 200, percent is 25. A downloaded count of zero
            // gives a percent of 0 instead of dividing by zero.
            double percent = task.getDownloadedBytes() == 0 ? 0d : (task.getSpeed() == 0 ? task.getTotalBytes() * 1d / ((double) task.getDownloadedBytes() * 1d) :
                    task.getSpeed() * 1d / (double) task.getDownloadedBytes()) * 100d;
            // The other branch divides speed by downloaded bytes: speed 30 and downloaded 120 give
            // 25. The cast truncates, so 99.7 becomes 99.
            int progress = (int) percent;
            Log.d("DownloadTransferFiles", "progress: " + percent + " , currentbytes: " + task.getSpeed() + " , total: " + task.getDownloadedBytes());


            String name;


            // Serves both as the row title and as the value handed to onNameClick.
            name = task.getServiceName();


            // Each branch sets its own mix of ring, status icon and spinner; an unlisted state
            // keeps the defaults. 1005 fills the ring to 100 without text and shows the done
            // drawable.
            if (task.getState() == 1005) {
                holder.circleProgressView.setProgress(100f);
                holder.circleProgressView.setTextEnabled(false);
                holder.ivStatus.setVisibility(View.VISIBLE);
                holder.ivStatus.setImageResource(R.drawable.ic_done_black_36dp);
                holder.circularIndeterminateProgress.setVisibility(View.INVISIBLE);
            } else if ((task.getState() == 1006) || (task.getState() == 1008)) {
                // 1006 and 1008 hide the ring, show the warning drawable and replace the size text
                // with the message translate returns for the model's name.
                holder.ivStatus.setVisibility(View.VISIBLE);
                holder.circularIndeterminateProgress.setVisibility(View.INVISIBLE);
                holder.ivStatus.setImageResource(R.drawable.ic_warning_black_36dp);
                holder.circleProgressView.setVisibility(View.INVISIBLE);
                holder.tvNameSize.setText(translate(task.getName()));
            } else if (task.getState() == 1001 || task.getState() == 1003 || task.getState() == 1009) {

                // For 1001, 1003 and 1009 a count of -1 swaps the ring for the spinner; otherwise
                // the ring shows the truncated percentage.
                if (task.getDownloadedBytes() == -1) {
                    if (!(holder.circularIndeterminateProgress.getVisibility() == View.VISIBLE)) {
                        holder.circularIndeterminateProgress.setVisibility(View.VISIBLE);
                    }
                    holder.circleProgressView.setVisibility(View.INVISIBLE);
                } else {
                    holder.circularIndeterminateProgress.setVisibility(View.INVISIBLE);
                    holder.circleProgressView.setVisibility(View.VISIBLE);
                    holder.circleProgressView.setProgress(progress);
                }
            } else if ((task.getState() == 1004 || task.getState() == 1002)) {
                // 1004 and 1002 keep the ring at the current percentage without its text and lay
                // the pause drawable over it.
                holder.ivStatus.setVisibility(View.VISIBLE);
                holder.circleProgressView.setProgress(progress);
                holder.circleProgressView.setTextEnabled(false);
                holder.circleProgressView.setVisibility(View.VISIBLE);
                holder.ivStatus.setImageResource(R.drawable.ic_pause_black_36dp);
                holder.circularIndeterminateProgress.setVisibility(View.INVISIBLE);
            } else if ((task.getState() == 1007) || (task.getState() == 1010)) {
                holder.circleProgressView.setVisibility(View.VISIBLE);
                holder.circularIndeterminateProgress.setVisibility(View.INVISIBLE);
                holder.circleProgressView.setProgress(progress);
                holder.circleProgressView.setTextEnabled(false);
                holder.ivStatus.setVisibility(View.VISIBLE);
                holder.ivStatus.setImageResource(R.drawable.ic_pause_black_36dp);
                // 1007 and 1010 differ only in the text that replaces the size: the queued string
                // or the wait-network string.
                if ((task.getState() == 1007)) {
                    holder.circularIndeterminateProgress.setVisibility(View.INVISIBLE);
                    holder.tvNameSize.setText(R.string.queued);
                } else if ((task.getState() == 1010))
                    holder.tvNameSize.setText(R.string.wait_network);
            }
            // Compared case-insensitively against three service names; an unmatched name leaves
            // the recycled holder's icon, and a null name throws into the catch below.
            if (task.getUserName().equalsIgnoreCase("DropBox")) {
                holder.ivTypeSource.setImageResource(R.drawable.dropbox_24dp);
            } else if (task.getUserName().equalsIgnoreCase("GoogleDrive")) {
                holder.ivTypeSource.setImageResource(R.drawable.googledrive_24dp);

            } else if (task.getUserName().equalsIgnoreCase("OneDrive")) {
                holder.ivTypeSource.setImageResource(R.drawable.onedrive_24dp);
            }

            // Listeners are set anew on every bind, replacing the previous row's;
            // getAdapterPosition is read at click time so moves after binding are reflected.
            holder.ibDots.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onMenuClick(task, holder.getAdapterPosition(), holder.ibDots);
                }
            });
            holder.tvNameFile.setText(name);
            holder.tvNameFile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onNameClick(name);
                }
            });
        } catch (Exception e) {
            // A failure is only printed, so the row keeps whatever was set before the exception.
            e.printStackTrace();
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        // attachToRoot is false because RecyclerView attaches rows itself; every viewType gets the
        // same layout.
        ViewGroup cv = (ViewGroup) inflater.inflate(DownloadTransferViewHolder.layoutId, parent, false);
        return new DownloadTransferViewHolder(cv);


    }
}
