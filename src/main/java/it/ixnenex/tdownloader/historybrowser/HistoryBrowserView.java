/*
 * Callbacks the presenter makes: loaded entries, empty or failed loads, and the success or failure
 * of removing the entry at a position.
 */
package it.ixnenex.tdownloader.historybrowser;

import com.hannesdorfmann.mosby3.mvp.MvpView;

import it.ixnenex.tdownloader.model.HistoryEntry;

import java.util.List;

public interface HistoryBrowserView extends MvpView {

	void showRemoveError();

	void onEntryRemoved(int position);

	void showEmptyHistory();

	void showLoadError();

	void showHistory(List<HistoryEntry> entries);
}
