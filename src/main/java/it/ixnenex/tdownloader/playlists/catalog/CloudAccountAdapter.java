/*
 * Shows cloud storage sessions in a RecyclerView, one row per session. onCreateViewHolder builds
 * each row from the holder's layout. onBindViewHolder chooses a logo and label from the session's
 * numeric service type. It then shows the user's display name, or the formatted account id when
 * the name is empty, and sends a row tap to the AccountPickListener given at construction. The
 * constructor keeps the passed list itself, so its current size drives getItemCount.
 */
package it.ixnenex.tdownloader.playlists.catalog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import it.ixnenex.amerigo.R;
import it.ixnenex.auth.session.CloudServiceSession;
import it.ixnenex.tdownloader.playlists.adapters.holders.SelectAccountPickTrackItemHolder;

import java.util.List;

public class CloudAccountAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private String layoutInflaterKey = "layout_inflater";

    private final Context context;
    private final LayoutInflater inflater;
    private final List<CloudServiceSession> accounts;
    private AccountPickListener listener;

    public CloudAccountAdapter(Context context2, List<CloudServiceSession> cuList, AccountPickListener listener2) {
        this.accounts = cuList;
        this.context = context2;
        // The key string matches Context.LAYOUT_INFLATER_SERVICE, so the service returned can be
        // cast to LayoutInflater.
        this.inflater = (LayoutInflater) context.getSystemService(this.layoutInflaterKey);
        this.listener = listener2;
    }

    private CloudServiceSession getAccount(int index) {
        return this.accounts.get(index);
    }

    @Override
    public int getItemCount() {
        return accounts.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        CloudServiceSession acc = getAccount(position);
        // The cast holds because onCreateViewHolder always builds a
        // SelectAccountPickTrackItemHolder.
        SelectAccountPickTrackItemHolder h = (SelectAccountPickTrackItemHolder) holder;

        int type = acc.getServiceType();
        // Only types 3, 2 and 1 set the logo and label; any other value leaves whatever a recycled
        // holder last showed.
        switch (type) {
            case 3: {
                h.ivLogo.setImageResource(R.drawable.googledrive_24dp);
                h.tvCloudTypeName.setText(R.string.google_drive_complete_label);
            }
            break;
            case 2: {
                h.ivLogo.setImageResource(R.drawable.onedrive_24dp);
                h.tvCloudTypeName.setText(R.string.onedrive_label);
            }
            break;
            case 1: {
                h.ivLogo.setImageResource(R.drawable.dropbox_24dp);
                h.tvCloudTypeName.setText(R.string.dropbox_label);
            }
        }

        // An empty display name falls back to the account id formatted into the user_id string.
        if(!acc.getUserInfo().getDispayName().isEmpty())
            h.tvCloudUserId.setText(acc.getUserInfo().getDispayName());
        else
            h.tvCloudUserId.setText(
                    String.format(context.getString(R.string.user_id), acc.getUserInfo().getAccount_id())
            );
        // The session is captured at bind time, but the position is read at click time, so it
        // reflects moves made since binding.
        h.rlElementRoot.setOnClickListener(view -> listener.onAccountSelected(acc, h.getAdapterPosition()));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false for attachToRoot uses the parent's layout params while leaving
        // RecyclerView to attach the view.
        ViewGroup view = (ViewGroup) inflater.inflate(SelectAccountPickTrackItemHolder.layoutId, parent, false);
        return new SelectAccountPickTrackItemHolder(view);
    }

    public interface AccountPickListener {
        void onAccountSelected(CloudServiceSession session,int pos);
    }
}
