/*
 * Binds a list of archive entries into grid or list rows of a RecyclerView, and reports taps, menu
 * presses and long presses to an ItemActionListener. onBindViewHolder fetches the entry by
 * position. bindItem then sets the title, subtitle and type icon from the entry kind and source
 * extension, passing image and video thumbnails to the subclass. Finally bindItemActions wires the
 * click handlers. When the viewType field is 1 rows use the grid layout; any other value uses the
 * list layout, for both creation and binding. The click handlers and binding share the
 * multi-select flag and the position-keyed selectedItems map, and each change to the selection
 * redraws every row.
 */
package it.ixnenex.tdownloader.archive.files;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.orhanobut.logger.Logger;
import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.archive.ArchiveEntry;
import it.ixnenex.tdownloader.archive.adapters.holders.ArchiveFilesGridViewHolder;
import it.ixnenex.tdownloader.archive.adapters.holders.ArchiveFilesListViewHolder;
import it.ixnenex.tdownloader.download2.FileExtensionUtils;
import it.ixnenex.tdownloader.download2.TransferUtils;

import java.util.HashMap;
import java.util.List;

public abstract class ArchiveFilesAdapter<T extends ArchiveEntry> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected final LayoutInflater inflater;
    String inflaterService = Context.LAYOUT_INFLATER_SERVICE;
    /**
     * Callbacks for row actions; onSelectionUpdated receives the adapter's own selectedItems map,
     * not a copy, so the listener also sees later changes to it.
     */
    public interface ItemActionListener<T> {
        void onMenuClick(ArchiveEntry file, int position);

        void onFileClick(ArchiveEntry file, int position);

        void onFolderClick(ArchiveEntry file, int position);

        void onSelectionChanged();

        void onSelectionUpdated(int position, HashMap<Integer, T> selection);
    }

    /**
     * Row drawn with the archive_selected_file colour while selectionVisible is true; it starts at
     * 0, so row 0 is highlighted if visibility is turned on before a position is set.
     */
    private int selectedPosition;
    private boolean selectionVisible;
    /**
     * 1 means grid layout and anything else list layout; getItemViewType also returns it as every
     * item's view type.
     */
    protected int viewType;
    /**
     * True while rows show checkmarks instead of menu buttons; a long press or setMultiSelectMode
     * sets it.
     */
    protected boolean multiSelectMode = false;
    protected Context context;
    protected List<T> items;
    protected ItemActionListener listener;
    /**
     * Selected entries keyed by the adapter position each row had when it was selected, not by
     * entry identity.
     */
    protected HashMap<Integer, T> selectedItems;
    /**
     * When false, long presses are ignored, so multi-select can only be entered through
     * setMultiSelectMode.
     */
    private final boolean multiSelectEnabled;


    /**
     * Starts in grid mode with an empty selection; items is held as given and read on every bind.
     */
    public ArchiveFilesAdapter(final Context context,
                               List<T> items,
                               ItemActionListener listener,
                               final boolean multiSelectEnabled) {
        this.context = context;
        this.items = items;
        this.viewType = 1;
        // Glide.get returns the Glide singleton and builds it on the first call, so image loading
        // is ready before any row binds.
        Glide.get(this.context);
        inflater = (LayoutInflater) this.context.getSystemService(inflaterService);
        this.listener = listener;
        this.selectedItems = new HashMap<>();
        this.multiSelectEnabled = multiSelectEnabled;

    }


    private T getItem(int position) {
        return items.get(position);
    }

    /**
     * Subclass hook that loads an image entry's thumbnail; bindItem calls it only after making the
     * thumbnail view visible and tinting the middle bar.
     */
    protected abstract void bindImageItem(T archiveFile, ArchiveFilesGridViewHolder holderGrid);

    /**
     * Subclass hook for video thumbnails, called under the same conditions as bindImageItem.
     */
    protected abstract void bindVideoItem(T archiveFile, ArchiveFilesGridViewHolder holderGrid);

    /**
     * Runs on every bind, so each call replaces the row's listeners with new ones that capture the
     * current item and holder.
     */
    private void bindItemActions(final T item,
                                 final ArchiveFilesGridViewHolder holder) {

        if (!multiSelectMode) {

            // The root entry never shows a menu button.
            if (item.getKind() != ArchiveEntry.TYPE_ROOT) {
                holder.btnMenuItem.setVisibility(View.VISIBLE);
            } else {
                holder.btnMenuItem.setVisibility(View.INVISIBLE);
            }

            holder.ivMultiselection.setVisibility(View.GONE);

            holder.rlRoot.setOnClickListener(v -> {
                // TYPE_FILE and TYPE_ROOT entries go to onFolderClick; every other kind goes to
                // onFileClick.
                if (item.getKind() == ArchiveEntry.TYPE_FILE || item.getKind() == ArchiveEntry.TYPE_ROOT) {
                    listener.onFolderClick(item, holder.getAdapterPosition());
                } else {
                    listener.onFileClick(item, holder.getAdapterPosition());
                }
            });
            if (multiSelectEnabled) {
                // A long press on a non-root row turns on multi-select with that row selected. It
                // tells the listener the mode changed, then reports the selection, then redraws
                // all rows so each shows a checkmark. Returning false for the root leaves the
                // press unhandled.
                holder.rlRoot.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (item.getKind() == ArchiveEntry.TYPE_ROOT) {
                            return false;
                        } else {
                            multiSelectMode = true;
                            selectedItems.put(holder.getAdapterPosition(), item);
                            listener.onSelectionChanged();
                            listener.onSelectionUpdated(holder.getAdapterPosition(), selectedItems);
                            notifyDataSetChanged();
                            return true;
                        }
                    }
                });
            } else {
                holder.rlRoot.setOnLongClickListener(null);
            }
            holder.btnMenuItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onMenuClick(item, holder.getAdapterPosition());
                }
            });

        } else {
            //in multiselezione
            if (item.getKind() != ArchiveEntry.TYPE_ROOT) {
                holder.btnMenuItem.setVisibility(View.INVISIBLE);
                holder.ivMultiselection.setVisibility(View.VISIBLE);
                // The checkmark shows whether this row's current layout position is a key in
                // selectedItems.
                if (selectedItems.get(holder.getLayoutPosition()) != null && selectedItems.get(holder.getLayoutPosition()) != null) {
                    holder.ivMultiselection.setImageResource(R.drawable.ic_selected_24px);
                } else {
                    holder.ivMultiselection.setImageResource(R.drawable.ic_deselected_24px);
                }

                // A tap toggles the row in selectedItems, reports the new map and redraws all
                // rows; the mode stays on even when the selection becomes empty.
                holder.rlRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //seleziona se non é ancora stato selezionato, deseleziona altrimenti
                        if (selectedItems.get(holder.getAdapterPosition()) != null) {
                            selectedItems.remove(holder.getAdapterPosition());
                        } else {
                            selectedItems.put(holder.getAdapterPosition(), item);
                        }
                        listener.onSelectionUpdated(holder.getAdapterPosition(), selectedItems);

                        notifyDataSetChanged();
                    }

                });
            } else {
                holder.btnMenuItem.setVisibility(View.INVISIBLE);
                holder.ivMultiselection.setVisibility(View.INVISIBLE);

                // The root row ignores taps during multi-select; this also replaces any tap
                // listener left from an earlier bind of this holder.
                holder.rlRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //doNothing
                    }
                });
            }

        }
    }

    /**
     * A null source matches no media kind, so that entry is drawn as a generic document.
     */
    private boolean isMedia(String source) {
        return isImage(source) || isVideo(source) || isAudio(source);
    }

    private boolean isImage(String source) {
        return source != null && TransferUtils.isImageExtension(source);
    }

    private boolean isVideo(String source) {
        return source != null && TransferUtils.isVideoExtension(source);
    }

    private boolean isAudio(String source) {
        return source != null && TransferUtils.isAudioExtension(source);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return viewType;
    }

    /**
     * Sets the state of each view the row uses on every bind, because holders are reused across
     * entries of different kinds.
     */
    protected void bindItem(T archiveFile, RecyclerView.ViewHolder holder) {
        ArchiveFilesGridViewHolder holderGrid;
        if (viewType == 1) {
            holderGrid = (ArchiveFilesGridViewHolder) holder;
        } else {
            // This assignment compiles because ArchiveFilesListViewHolder is a subclass of
            // ArchiveFilesGridViewHolder, so both layouts expose the same view fields.
            holderGrid = (ArchiveFilesListViewHolder) holder;
        }
        String source = archiveFile.getSource();
        String title = archiveFile.getTitle();
        String subtitle = archiveFile.getSubtitle();

        //Si mette l'estensione solo se necessario, contando che il nome potrebbe giá averla aggiunta
        String finalTitle;
        // Appends the source as an extension when the title has none. For example, title "report"
        // with source "pdf" gives "report.pdf" if hasExtension finds no extension in "report". A
        // null title shows "-".
        if (title != null && !FileExtensionUtils.hasExtension(title) && source != null && !source.isEmpty()) {
            finalTitle = title.concat(".").concat(source);
        } else if (title != null) {
            finalTitle = title;
        } else {
            finalTitle = "-";
        }
        holderGrid.tvTitle.setText(finalTitle);
        if (subtitle != null && !subtitle.isEmpty()) {
            String finalSubtitle = subtitle;
            holderGrid.tvSubTitle.setVisibility(View.VISIBLE);
            holderGrid.tvSubTitle.setText(finalSubtitle);
        } else {
            holderGrid.tvSubTitle.setVisibility(View.GONE);
        }
        // Defaults shared by every kind; the branches below change the menu button only for root
        // rows.
        holderGrid.ivPlayIcon.setVisibility(View.INVISIBLE);
        holderGrid.ivThumbAlbumMusic.setVisibility(View.GONE);
        holderGrid.btnMenuItem.setVisibility(View.VISIBLE);

        // TYPE_FILE entries get the folder icon, matching their routing to onFolderClick.
        if (archiveFile.getKind() == ArchiveEntry.TYPE_FILE) {
            // Removes a tint that an audio row may have left on this reused view.
            holderGrid.ivTypeFolderOrMusic.clearColorFilter();
                holderGrid.ivTypeFolderOrMusic.setImageResource(R.drawable.folder_archive_48dp);
                holderGrid.ivTypeFolderOrMusic.setVisibility(View.VISIBLE);

            holderGrid.ivTypeFile.setVisibility(View.INVISIBLE);
            holderGrid.tvTypeFileExtension.setVisibility(View.INVISIBLE);
            holderGrid.vMiddle.setBackgroundColor(context.getResources().getColor(R.color.archive_primary));

            holderGrid.ivThumbMultimedia.setVisibility(View.INVISIBLE);

        } else if (archiveFile.getKind() == ArchiveEntry.TYPE_ROOT) {
                holderGrid.ivTypeFolderOrMusic.clearColorFilter();
                holderGrid.ivTypeFolderOrMusic.setImageResource(R.drawable.ic_sd_storage_black_48dp);
                holderGrid.ivTypeFolderOrMusic.setVisibility(View.VISIBLE);
            holderGrid.ivTypeFile.setVisibility(View.INVISIBLE);
            holderGrid.tvTypeFileExtension.setVisibility(View.INVISIBLE);
            holderGrid.vMiddle.setBackgroundColor(context.getResources().getColor(R.color.archive_primary));
            holderGrid.ivThumbMultimedia.setVisibility(View.INVISIBLE);
            holderGrid.btnMenuItem.setVisibility(View.INVISIBLE);

        } else {
            // Non-media files show their extension as text in a badge tinted with that extension's
            // type colour.
            if (!isMedia(source)) {
                holderGrid.ivTypeFolderOrMusic.setImageResource(R.drawable.text_doc_48dp);
                holderGrid.ivThumbMultimedia.setVisibility(View.INVISIBLE);
                holderGrid.ivTypeFolderOrMusic.setVisibility(View.INVISIBLE);
                holderGrid.ivTypeFile.setVisibility(View.VISIBLE);
                holderGrid.tvTypeFileExtension.setVisibility(View.VISIBLE);
                holderGrid.tvTypeFileExtension.setText(source);
                holderGrid.ivTypeFile.setColorFilter(ContextCompat.getColor(context, TransferUtils.getFileTypeColor(source)));
                holderGrid.vMiddle.setBackgroundColor(context.getResources().getColor(TransferUtils.getFileTypeColor(source)));
                // Relies on the badge background being a LayerDrawable whose
                // layer_inner_circle_extension layer is a GradientDrawable; any other drawable
                // makes these casts throw ClassCastException.
                LayerDrawable layerDrawable = (LayerDrawable) holderGrid.tvTypeFileExtension.getBackground();
                GradientDrawable drawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.layer_inner_circle_extension);
                drawable.setColor(ContextCompat.getColor(context, TransferUtils.getFileTypeColor(source)));

            } else if (isImage(source)) {
                holderGrid.ivTypeFolderOrMusic.setVisibility(View.INVISIBLE);
                holderGrid.ivTypeFile.setVisibility(View.INVISIBLE);
                holderGrid.tvTypeFileExtension.setVisibility(View.INVISIBLE);
                holderGrid.ivThumbMultimedia.setVisibility(View.VISIBLE);
                holderGrid.vMiddle.setBackgroundColor(context.getResources().getColor(TransferUtils.getFileTypeColor(source)));

                bindImageItem(archiveFile, holderGrid);

            } else if (isVideo(source)) {
                holderGrid.ivTypeFolderOrMusic.setVisibility(View.INVISIBLE);
                holderGrid.ivTypeFile.setVisibility(View.INVISIBLE);
                holderGrid.tvTypeFileExtension.setVisibility(View.INVISIBLE);
                holderGrid.ivThumbMultimedia.setVisibility(View.VISIBLE);
                holderGrid.vMiddle.setBackgroundColor(context.getResources().getColor(TransferUtils.getFileTypeColor(source)));

                bindVideoItem(archiveFile, holderGrid);

            } else if (isAudio(source)) {
                holderGrid.ivTypeFolderOrMusic.setVisibility(View.VISIBLE);
                holderGrid.ivTypeFolderOrMusic.setImageResource(R.drawable.music);
                // SRC_IN keeps the music icon's shape and replaces its colours with
                // file_type_music.
                holderGrid.ivTypeFolderOrMusic.setColorFilter(ContextCompat.getColor(context, R.color.file_type_music),
                        PorterDuff.Mode.SRC_IN);
                holderGrid.ivTypeFile.setVisibility(View.INVISIBLE);
                holderGrid.tvTypeFileExtension.setVisibility(View.INVISIBLE);
                holderGrid.ivThumbMultimedia.setVisibility(View.INVISIBLE);
                holderGrid.vMiddle.setBackgroundColor(context.getResources().getColor(TransferUtils.getFileTypeColor(source)));
                archiveFile.getDescription();
            }
        }

        bindItemActions(archiveFile, holderGrid);

        // Runs after bindItemActions and overrides the row background; the comparison uses the
        // adapter position at bind time.
        if(selectedPosition == holderGrid.getAdapterPosition() && selectionVisible){
            holderGrid.rlRoot.setBackgroundColor(context.getResources().getColor(R.color.archive_selected_file));
        }else {
            holderGrid.rlRoot.setBackgroundResource(R.drawable.selectable_background_archive_item);
        }
    }

    /**
     * Does not redraw; the highlight changes only when the affected rows are next bound.
     */
    public void setSelectionVisible(boolean selectionVisible){
        this.selectionVisible = selectionVisible;
    }

    /**
     * Switching the mode either way clears the selection, then redraws every row so checkmarks and
     * menu buttons update.
     */
    public void setMultiSelectMode(boolean multiSelectMode){
        this.multiSelectMode = multiSelectMode;
        selectedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Like setSelectionVisible, this does not redraw by itself.
     */
    public void setSelectedPosition(int position){
        this.selectedPosition = position;
    }

    /**
     * No notify call here; rows take the new layout only when the RecyclerView next creates and
     * binds them.
     */
    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Logs each bound position and the time that bind took, in milliseconds.
        Logger.d("onbind " + position);
        long l = System.currentTimeMillis();
        Logger.d("time render start");

        final T item = getItem(position);
            if (viewType == 1) {
                bindItem(item, (ArchiveFilesGridViewHolder) holder);
            } else {
                bindItem(item, (ArchiveFilesListViewHolder) holder);
            }
            Logger.d("time render stop, time = " + (System.currentTimeMillis() - l));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent,
                                                      int viewType) {
        // Ignores the viewType argument and reads the field, which is also the value
        // getItemViewType returns.
        if (this.viewType == 1) {
            ViewGroup mediaRoot = (ViewGroup) inflater.inflate(ArchiveFilesGridViewHolder.gridLayoutRes, parent, false);
            return new ArchiveFilesGridViewHolder(mediaRoot);
        } else {
            ViewGroup mediaRoot = (ViewGroup) inflater.inflate(ArchiveFilesListViewHolder.listLayoutRes, parent, false);
            return new ArchiveFilesListViewHolder(mediaRoot);
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onViewRecycled(final RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);

        // List holders also pass this test because they extend the grid holder.
        if (holder instanceof ArchiveFilesGridViewHolder) {
            ArchiveFilesGridViewHolder holderGrid;
            holderGrid = (ArchiveFilesGridViewHolder) holder;

            // Cancels pending Glide loads into the thumbnails so a reused row does not receive an
            // image requested for its previous entry.
            Glide.clear(holderGrid.ivThumbAlbumMusic);
            Glide.clear(holderGrid.ivThumbMultimedia);
        }
    }



}
