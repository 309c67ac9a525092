/*
 * RecyclerView adapter showing one row per day group of history. Each row shows the group's date
 * and a plural-aware count of its entries. A tap on the row or on its details icon hands that
 * group to the listener given at construction.
 */
package it.ixnenex.tdownloader.historybrowser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.model.GroupDateHistory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

	public interface OnGroupClickListener{
		void onGroupClick(GroupDateHistory h);
	}

	ArrayList<GroupDateHistory> groups;
	String inflaterServiceName = Context.LAYOUT_INFLATER_SERVICE;
	private final Context context;
	LayoutInflater inflater;
	private OnGroupClickListener listener;

	public HistoryAdapter(Context context, ArrayList<GroupDateHistory> groups,
						  OnGroupClickListener listener) {
		this.context = context;
		this.groups = groups;
		this.inflater = (LayoutInflater) context.getSystemService(inflaterServiceName);
		this.listener = listener;
	}

	private GroupDateHistory getGroup(int position){
		return groups.get(position);
	}

	@Override
	public int getItemCount() {
		return groups.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
		final GroupDateHistory groupDate = getGroup(position);
		try {
			HistoryItemHolder holder = (HistoryItemHolder)vh;
			// Both click handlers capture the group for this position at bind time, so they are
			// set again whenever a recycled holder is rebound.
			holder.rlRoot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onGroupClick(groupDate);
				}
			});
			// The pattern gives day, full month name and year joined by slashes in the default
			// locale; the next line swaps the slashes for spaces.
			String date = new SimpleDateFormat("d/MMMM/yyyy", Locale.getDefault()).format(groupDate.getDateValue());
			date = date.replace("/", " ");
			holder.tvGroupData.setText(date);
			// The entry count is passed both as the quantity that picks the plural form and as the
			// format argument.
			String format = context.getResources().getQuantityString(R.plurals.numberOfHistoryElements, groupDate.getDateEntries().size(),groupDate.getDateEntries().size());
			holder.tvGroupDataItemsCount.setText(format);
			holder.ivDetails.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onGroupClick(groupDate);
				}
			});
		}catch (Exception e){
			// Any failure here, such as a holder that is not a HistoryItemHolder, is only logged
			// and the row keeps its old contents.
			e.printStackTrace();
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		ViewGroup root = (ViewGroup) inflater.inflate(HistoryItemHolder.layoutId,parent,false);
		return new HistoryItemHolder(root);
	}
}
