/*
 * View contract that TransferPresenter drives. It covers loading state, the loaded and completed
 * entry lists, per-item results carrying the item and its list index, and bulk outcomes with their
 * failure signals.
 */
package it.ixnenex.tdownloader.transferfiles;

import com.hannesdorfmann.mosby3.mvp.MvpView;

import it.ixnenex.core.TransferItem;

import java.util.List;

public interface TransferView extends MvpView {
    void showError(Throwable throwable);

    void hideLoading();

    void showItems(List<TransferEntry> items);

    void showLoading();

    void showSaveError();

    void onItemDeleted(TransferItem item, int index);

    void onAllCleared(Boolean aBoolean);

    void onItemUpdated(TransferItem item, int index);

    void onItemsDeleted(Boolean aBoolean);

    void onDeleteFailed();

    void onItemCancelled(TransferItem item, int index);

    void onItemPaused(TransferItem item, int index);

    void onItemsSaved(Boolean aBoolean);

    void onItemStopped(TransferItem item, int index);

    void showCompletedItems(List<TransferEntry> completedEntries);
}
