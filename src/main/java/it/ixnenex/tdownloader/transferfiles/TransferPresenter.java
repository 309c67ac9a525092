package it.ixnenex.tdownloader.transferfiles;

import e.d.a.a.a;

import i.a.a0;
import i.a.b;
import i.a.c0;
import i.a.e_2;
import i.a.h0.d.d_2;
import i.a.j0.c_2;
import i.a.Single;

import it.ixnenex.core.TransferItem;
import it.ixnenex.tdownloader.download2.SchedulerProvider;
import it.ixnenex.transfer.TransferRepository;
import it.ixnenex.auth.service.CloudServiceRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Drives a TransferView from a TransferRepository. Every item passed in is cast to
 * CloudServiceRequest, so any other TransferItem type throws ClassCastException.
 */
public class TransferPresenter extends a<TransferView> {
    private TransferRepository repository;
    /**
     * Set while a load is pending; cleared only in the load's result callback.
     */
    private boolean loading;

    public TransferPresenter(TransferRepository repository){
        this.repository = repository;
    }

    @Override
    public void a(boolean oneTimeCalls) {
        super.a(oneTimeCalls);
    }
    /**
     * The repository call runs on the caller's thread before the view is told. The view call is
     * skipped whenever c() returns null.
     */
    public void notifyItemChanged(TransferItem item, int index){
        repository.G((CloudServiceRequest) item);
        if(c() != null){
            c().onItemUpdated(item, index);
        }
    }
    /**
     * An exception on one entry stops the loop and leads to showSaveError. Entries handled before
     * it are not undone.
     */
    public void persistSelection(List<TransferEntry> selectedItems){
        b.f(new e_2() {
            @Override
            public void a(i.a.c_2 emitter) throws Exception {
                try {
                    for (TransferEntry entry : selectedItems) {
                        repository.G((CloudServiceRequest) entry.getModel());
                    }
                    emitter.onComplete();
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        })
                .s(SchedulerProvider.getInstance().computationScheduler())
                .l(SchedulerProvider.getInstance().mainThreadScheduler())
                .t(new c_2() {
                    @Override
                    public void onComplete() {
                        if(TransferPresenter.this.c() != null){
                            TransferPresenter.this.c().onItemsSaved(true);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if(TransferPresenter.this.c() != null){
                            TransferPresenter.this.c().showSaveError();
                        }

                    }
                });
    }

    public void deleteItem(TransferItem item, int index){
        repository.w((CloudServiceRequest) item);
        if(c() != null){
            c().onItemDeleted(item, index);
        }
    }
    /**
     * A call made while a load is pending is ignored, not queued.
     */
    public void loadItems() {
        if (loading)
            return;

        loading = true;

        if (c() != null)
            c().showLoading();

        Single.<List<TransferEntry>>e(emitter -> {
            ArrayList<TransferEntry> entries = new ArrayList<>();
            List<CloudServiceRequest> list = repository.A();
            for (CloudServiceRequest transferItem :list) {
                TransferEntry entry = new TransferEntry();
                // Every loaded entry starts at status 3.
                entry.setStatus(3);
                entry.setModel(transferItem);
                entries.add(entry);
            }
            // newest first
            Collections.sort(entries, (o, b) -> new Date(b.getModel().getLastModified()).compareTo(new Date(o.getModel().getLastModified())));
            emitter.onSuccess(entries);
        })
                .D(SchedulerProvider.getInstance().computationScheduler())
                .u(SchedulerProvider.getInstance().mainThreadScheduler())
                .E(new d_2<>(new i.a.g0.b<List<TransferEntry>, Throwable>() {
                    @Override
                    public void accept(List<TransferEntry> items, Throwable throwable) throws Exception {

                        // Cleared before any view check, so a missing view cannot leave loading
                        // stuck at true and block later loads.
                        loading = false;

                        if (TransferPresenter.this.c() != null)
                            TransferPresenter.this.c().hideLoading();

                        // Errors go to showError and results to showItems. Either call is skipped
                        // when c() returns null.
                        if (throwable != null) {
                            if (TransferPresenter.this.c() != null)
                                TransferPresenter.this.c().showError(throwable);
                        } else {
                            if (TransferPresenter.this.c() != null)
                                TransferPresenter.this.c().showItems(items);
                        }
                    }
                }));
    }


    public void pauseItem(TransferItem item, int index) {
        repository.D((CloudServiceRequest) item);
        if(c() != null)
            c().onItemPaused(item, index);
    }

    /**
     * Keeps only entries in state 1005, passes each one to the repository, and hands the kept list
     * to showCompletedItems.
     */
    public void refreshCompletedItems(List<TransferEntry> completedEntries) {
        Single.e(new c0<ArrayList<TransferEntry>>() {
            @Override
            public void a(a0<ArrayList<TransferEntry>> emitter) throws Exception {
                ArrayList<TransferEntry> responseEntries = new ArrayList<>();
                List<TransferEntry> entries = completedEntries;
                for (int i = 0; i < entries.size(); i++) {
                    if (entries.get(i).getModel().getState() == 1005) {
                        responseEntries.add(entries.get(i));
                        repository.G((CloudServiceRequest) entries.get(i).getModel());
                    }
                }
                emitter.onSuccess(responseEntries);

            }
        })
                .D(SchedulerProvider.getInstance().computationScheduler())
                .u(SchedulerProvider.getInstance().mainThreadScheduler())
                .E(new d_2<>(new i.a.g0.b<ArrayList<TransferEntry>, Throwable>() {
                    @Override
                    public void accept(ArrayList<TransferEntry> entries, Throwable throwable) throws Exception {
                        if (TransferPresenter.this.c() != null)
                            TransferPresenter.this.c().showCompletedItems(entries);
                    }
                }));
    }

    public void updateItem(TransferItem item, int index) {
        repository.G((CloudServiceRequest) item);
        if(c() != null){
            c().onItemUpdated(item, index);
        }
    }

    /**
     * A failure partway through leaves earlier entries handled and reports onDeleteFailed.
     */
    public void deleteSelected(List<TransferEntry> selectedItems) {
        b.f(new e_2() {
            @Override
            public void a(i.a.c_2 emitter) throws Exception {
                try {
                    for (TransferEntry entry : selectedItems) {
                        repository.H((CloudServiceRequest) entry.getModel());
                    }
                    emitter.onComplete();
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        })
                .s(SchedulerProvider.getInstance().computationScheduler())
                .l(SchedulerProvider.getInstance().mainThreadScheduler())
                .t(new c_2() {
                    @Override
                    public void onComplete() {
                        if(TransferPresenter.this.c() != null) {
                            TransferPresenter.this.c().onItemsDeleted(true);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if(TransferPresenter.this.c() != null) {
                            TransferPresenter.this.c().onDeleteFailed();
                        }
                    }
                });
    }

    /**
     * Makes the same repository call as cancelItem; only the view callback differs.
     */
    public void stopItem(TransferItem item, int index) {
        repository.H((CloudServiceRequest) item);
        if(c() != null){
            c().onItemStopped(item, index);
        }
    }

    /**
     * Makes the same repository call as stopItem; only the view callback differs.
     */
    public void cancelItem(TransferItem item, int index) {
        repository.H((CloudServiceRequest) item);
        if(c() != null){
            c().onItemCancelled(item, index);
        }
    }

    /**
     * On failure no view callback fires; onAllCleared is reached only on success.
     */
    public void clearAll() {
        b.f(new e_2() {
            @Override
            public void a(i.a.c_2 emitter) throws Exception {
                repository.C();
                emitter.onComplete();
            }
        })
                .s(SchedulerProvider.getInstance().computationScheduler())
                .l(SchedulerProvider.getInstance().mainThreadScheduler())
                .t(new c_2() {
                    @Override
                    public void onComplete() {
                        if(TransferPresenter.this.c() != null)
                            TransferPresenter.this.c().onAllCleared(true);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                });
    }
}
