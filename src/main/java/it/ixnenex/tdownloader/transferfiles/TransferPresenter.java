/*
 * Presenter that passes user actions on the transfer list to a transfer manager and reports the
 * outcome to the attached view. Single-item actions call the manager on the caller's thread and
 * then notify the view at once. Loading and bulk actions run inside RxJava sources on the
 * computation scheduler and deliver on the main-thread scheduler. Every view call is skipped when
 * getView() returns null, so results that arrive after detach are dropped. Items reaching the
 * manager are cast to CloudServiceRequest, so other TransferItem types throw ClassCastException.
 */
package it.ixnenex.tdownloader.transferfiles;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;

import io.reactivex.SingleEmitter;
import io.reactivex.Completable;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.internal.observers.BiConsumerSingleObserver;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.Single;

import it.ixnenex.core.TransferItem;
import it.ixnenex.tdownloader.download2.SchedulerProvider;
import it.ixnenex.transfer.TransferManager;
import it.ixnenex.auth.service.CloudServiceRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class TransferPresenter extends MvpBasePresenter<TransferView> {
    /**
     * Manager that every action delegates to; it is set once in the constructor.
     */
    private TransferManager repository;
    /**
     * True while a loadItems run is in flight, so repeated calls return at once. It is cleared
     * only in the result callback.
     */
    private boolean loading;

    public TransferPresenter(TransferManager repository){
        this.repository = repository;
    }

    @Override
    public void detachView(boolean oneTimeCalls) {
        super.detachView(oneTimeCalls);
    }
    /**
     * The repository call runs on the caller's thread before the view is told. The view call is
     * skipped whenever getView() returns null.
     */
    public void notifyItemChanged(TransferItem item, int index){
        repository.removeItem((CloudServiceRequest) item);
        if(getView() != null){
            getView().onItemUpdated(item, index);
        }
    }
    /**
     * Calls removeItem for each selected entry off the main thread, then reports
     * onItemsSaved(true), or showSaveError if any call throws. Removals done before a failure stay
     * done.
     */
    public void persistSelection(List<TransferEntry> selectedItems){
        Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(io.reactivex.CompletableEmitter emitter) throws Exception {
                try {
                    for (TransferEntry entry : selectedItems) {
                        repository.removeItem((CloudServiceRequest) entry.getModel());
                    }
                    emitter.onComplete();
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        })
                .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribeWith(new DisposableCompletableObserver() {
                    @Override
                    public void onComplete() {
                        if(TransferPresenter.this.getView() != null){
                            TransferPresenter.this.getView().onItemsSaved(true);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if(TransferPresenter.this.getView() != null){
                            TransferPresenter.this.getView().showSaveError();
                        }

                    }
                });
    }

    /**
     * Calls forceActivate on the manager before telling the view the item was deleted. An item
     * that is not a CloudServiceRequest throws here, on the caller's thread.
     */
    public void deleteItem(TransferItem item, int index){
        repository.forceActivate((CloudServiceRequest) item);
        if(getView() != null){
            getView().onItemDeleted(item, index);
        }
    }
    public void loadItems() {
        if (loading)
            return;

        loading = true;

        // showLoading fires only when a view is attached, but the load proceeds either way.
        if (getView() != null)
            getView().showLoading();

        Single.<List<TransferEntry>>create(emitter -> {
            ArrayList<TransferEntry> entries = new ArrayList<>();
            // Runs on the computation scheduler, wrapping each manager item in a new
            // TransferEntry.
            List<CloudServiceRequest> list = repository.getItems();
            for (CloudServiceRequest transferItem :list) {
                TransferEntry entry = new TransferEntry();
                // Every loaded entry gets status 3, whatever the item's own state.
                entry.setStatus(3);
                entry.setModel(transferItem);
                entries.add(entry);
            }
            // newest first
            Collections.sort(entries, (o, b) -> new Date(b.getModel().getLastModified()).compareTo(new Date(o.getModel().getLastModified())));
            emitter.onSuccess(entries);
        })
                .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribeWith(new BiConsumerSingleObserver<>(new io.reactivex.functions.BiConsumer<List<TransferEntry>, Throwable>() {
                    @Override
                    public void accept(List<TransferEntry> items, Throwable throwable) throws Exception {

                        // Cleared before any view check, so a later loadItems can run even after
                        // the view has detached.
                        loading = false;

                        // hideLoading is sent before the result, so loading ends on both the
                        // success and the error path.
                        if (TransferPresenter.this.getView() != null)
                            TransferPresenter.this.getView().hideLoading();

                        // Errors go to showError and results to showItems. Either call is skipped
                        // when getView() returns null.
                        if (throwable != null) {
                            if (TransferPresenter.this.getView() != null)
                                TransferPresenter.this.getView().showError(throwable);
                        } else {
                            if (TransferPresenter.this.getView() != null)
                                TransferPresenter.this.getView().showItems(items);
                        }
                    }
                }));
    }


    /**
     * Forwards the pause to the manager and then tells the view; nothing runs in the background.
     */
    public void pauseItem(TransferItem item, int index) {
        repository.pauseItem((CloudServiceRequest) item);
        if(getView() != null)
            getView().onItemPaused(item, index);
    }

    /**
     * Off the main thread, keeps the entries whose model state equals 1005, removes each from the
     * manager and hands only those to the view.
     */
    public void refreshCompletedItems(List<TransferEntry> completedEntries) {
        Single.create(new SingleOnSubscribe<ArrayList<TransferEntry>>() {
            @Override
            public void subscribe(SingleEmitter<ArrayList<TransferEntry>> emitter) throws Exception {
                ArrayList<TransferEntry> responseEntries = new ArrayList<>();
                List<TransferEntry> entries = completedEntries;
                for (int i = 0; i < entries.size(); i++) {
                    if (entries.get(i).getModel().getState() == 1005) {
                        responseEntries.add(entries.get(i));
                        repository.removeItem((CloudServiceRequest) entries.get(i).getModel());
                    }
                }
                emitter.onSuccess(responseEntries);

            }
        })
                .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribeWith(new BiConsumerSingleObserver<>(new io.reactivex.functions.BiConsumer<ArrayList<TransferEntry>, Throwable>() {
                    @Override
                    public void accept(ArrayList<TransferEntry> entries, Throwable throwable) throws Exception {
                        // The throwable is not examined. On failure, BiConsumerSingleObserver
                        // passes a null list, which still reaches showCompletedItems.
                        if (TransferPresenter.this.getView() != null)
                            TransferPresenter.this.getView().showCompletedItems(entries);
                    }
                }));
    }

    /**
     * Same manager call and view callback as notifyItemChanged.
     */
    public void updateItem(TransferItem item, int index) {
        repository.removeItem((CloudServiceRequest) item);
        if(getView() != null){
            getView().onItemUpdated(item, index);
        }
    }

    /**
     * Calls resumeItem for each selected entry in the background, then reports
     * onItemsDeleted(true) or onDeleteFailed. Entries handled before a failure are not rolled
     * back.
     */
    public void deleteSelected(List<TransferEntry> selectedItems) {
        Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(io.reactivex.CompletableEmitter emitter) throws Exception {
                try {
                    for (TransferEntry entry : selectedItems) {
                        repository.resumeItem((CloudServiceRequest) entry.getModel());
                    }
                    emitter.onComplete();
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        })
                .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribeWith(new DisposableCompletableObserver() {
                    @Override
                    public void onComplete() {
                        if(TransferPresenter.this.getView() != null) {
                            TransferPresenter.this.getView().onItemsDeleted(true);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if(TransferPresenter.this.getView() != null) {
                            TransferPresenter.this.getView().onDeleteFailed();
                        }
                    }
                });
    }

    /**
     * stopItem and cancelItem make the same resumeItem call and differ only in which view callback
     * follows.
     */
    public void stopItem(TransferItem item, int index) {
        repository.resumeItem((CloudServiceRequest) item);
        if(getView() != null){
            getView().onItemStopped(item, index);
        }
    }

    public void cancelItem(TransferItem item, int index) {
        repository.resumeItem((CloudServiceRequest) item);
        if(getView() != null){
            getView().onItemCancelled(item, index);
        }
    }

    /**
     * Cancels everything in the manager in the background and tells the view onAllCleared(true)
     * when it is done.
     */
    public void clearAll() {
        Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(io.reactivex.CompletableEmitter emitter) throws Exception {
                repository.cancelAll();
                emitter.onComplete();
            }
        })
                .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribeWith(new DisposableCompletableObserver() {
                    @Override
                    public void onComplete() {
                        if(TransferPresenter.this.getView() != null)
                            TransferPresenter.this.getView().onAllCleared(true);
                    }

                    // A failing cancelAll is dropped here, so the view hears nothing on error.
                    @Override
                    public void onError(Throwable e) {

                    }
                });
    }
}
