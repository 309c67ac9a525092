package it.ixnenex.tdownloader.historybrowser;

import e.d.a.a.c_2;

import it.ixnenex.tdownloader.model.HistoryEntry;

import java.util.List;

public interface HistoryBrowserView extends c_2 {

	void showRemoveError();

	void onEntryRemoved(int position);

	void showEmptyHistory();

	void showLoadError();

	/**
	 * The presenter calls this only with a non-empty list.
	 */
	void showHistory(List<HistoryEntry> entries);
}
