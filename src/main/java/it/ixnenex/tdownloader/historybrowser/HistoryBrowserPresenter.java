/*
 * Mosby presenter for the history browser. It runs the date loader and the delete task and maps
 * each result to one view call, skipping the call when no view is attached. Errors go to
 * showLoadError or showRemoveError, and an empty load goes to showEmptyHistory.
 */
package it.ixnenex.tdownloader.historybrowser;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;

import io.reactivex.functions.BiConsumer;

import it.ixnenex.tdownloader.model.HistoryEntry;

import java.util.List;

public class HistoryBrowserPresenter extends MvpBasePresenter<HistoryBrowserView> {

	private final HistoryQueryLoader loader;
	private final DeleteHistoryEntryTask store;

	public HistoryBrowserPresenter(HistoryQueryLoader loader,DeleteHistoryEntryTask store) {
		this.loader = loader;
		this.store = store;
	}

	/*MVP*/
	@Override
	public void detachView(boolean viewWasReset) {
		super.detachView(viewWasReset);
		// The pending load is cancelled only when viewWasReset is false; otherwise it keeps
		// running.
		if(!viewWasReset){
			if(loader != null){
				loader.cancel();
			}
		}
	}
	/*MVP*/

	public void removeEntry(final int position,HistoryEntry entry){
		store.execute(new BiConsumer<HistoryEntry,Throwable>(){
			@Override
			public void accept(HistoryEntry historyEntry, Throwable throwable) throws Exception {
				if(throwable != null){
					if(isViewAttached()){
						getView().showRemoveError();
					}
					return;
				}
				if(isViewAttached()){
					// The caller's position is passed back unchanged so the view can drop that
					// row.
					getView().onEntryRemoved(position);
				}
			}
		},entry);
	}

	public void loadHistoryByDate(int year,int month,int day){
		loader.execute(new BiConsumer<List<HistoryEntry>,Throwable>(){
			@Override
			public void accept(List<HistoryEntry> historyEntries, Throwable throwable) throws Exception {
				if(throwable != null){
					if(isViewAttached()){
						getView().showLoadError();
					}
					return;
				}
				if(historyEntries.size() == 0){
					if(isViewAttached()){
						getView().showEmptyHistory();
					}
					return;
				}
				if(isViewAttached()){
					getView().showHistory(historyEntries);
				}
			}
		}, year, month, day);
	}
}
