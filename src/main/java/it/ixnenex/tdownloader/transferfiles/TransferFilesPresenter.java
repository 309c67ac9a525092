/*
 * Presenter that turns view actions on transfers into repository calls and reports the results to
 * the attached TransferFilesView. Single-item actions dispatch on the item's runtime type:
 * DownloadInfo goes to the download repository and CloudServiceCredentials to the upload
 * repository. Except for updateTransfer, these actions run inside a Completable on the computation
 * scheduler. Batch actions and loading go through the injected background tasks and report back in
 * BiConsumer callbacks. Every callback checks getView(), because the view can detach before work
 * finishes. The loading flag is shared between loadTransfers, its callback and detachView.
 */
package it.ixnenex.tdownloader.transferfiles;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.functions.Action;
import io.reactivex.functions.BiConsumer;

import it.ixnenex.core.TransferItem;
import it.ixnenex.tdownloader.download.DownloadManager;
import it.ixnenex.tdownloader.download.DownloadInfo;
import it.ixnenex.tdownloader.download2.SchedulerProvider;
import it.ixnenex.auth.service.CloudServiceCredentials;

import java.util.List;

/** Questo Presenter gestisce la logica per il recupero dei trasferimenti come descritto in {@link TransferFilesView} */
public class TransferFilesPresenter extends com.hannesdorfmann.mosby3.mvp.MvpBasePresenter<TransferFilesView>
{
    /** Flag che evita richieste multiple di caricamento */
    private boolean loading;
    
    /** Riferimento comune ai taskmgr dell'applicazione */
    private DownloadManager downloadRepository;
    private it.ixnenex.transfer.DownloadManager uploadRepository;
    
    /** Riferimento al task inbackground per la richiesta dei trasferimenti */
    private LoadTransfersTask loadTask;
    
    /**
     * The field names do not match the task types: removeTransfers runs the ForwardSelectedTask,
     * stopTransfers the ClearStoresTask and resumeTransfers the RemoveSelectedTask.
     */
    private final ForwardSelectedTask removeTask;
    private final ClearStoresTask stopTask;
    private final RemoveSelectedTask resumeTask;
    private final DeleteTransfersTask deleteTask;
    
    /**
     * Every collaborator is injected and none is null-checked here; only detachView guards against
     * a null loadTask.
     */
    public TransferFilesPresenter(DownloadManager coreRepo,
            it.ixnenex.transfer.DownloadManager uploadRepo,
            LoadTransfersTask loadTask,
            ForwardSelectedTask removeSelectedTask,
            ClearStoresTask stopJobsTask,
            RemoveSelectedTask resumeTask,
            DeleteTransfersTask deleteSortedTask)
    {
        super();
        this.downloadRepository = coreRepo;
        this.loadTask = loadTask;
        this.removeTask = removeSelectedTask;
        this.stopTask = stopJobsTask;
        this.resumeTask = resumeTask;
        this.deleteTask = deleteSortedTask;
        this.uploadRepository = uploadRepo;
    }
    
    /** {@inheritDoc} */
    @Override
    public void detachView(boolean isActive)
    {
        super.detachView(isActive);
        // blocca eventuali task in background
        if (!isActive)
        {
            if (loadTask != null)
            {
                loadTask.cancel();
            }
            // Clearing the flag here keeps later loadTransfers calls possible even if the
            // cancelled load never reaches the callback that would reset it.
            loading = false;
        }
    }
    
    /** Invoca la logica della cancellazione di un TransferItem dai repository registrati */
    public void deleteTransfer(final TransferItem transfer, final int position)
    {
        // The view is told first so the row goes away at once. The repository removal then runs on
        // the computation scheduler, and nothing reports its outcome back.
        if (getView() != null)
        {
            // notifica la rimozione
            getView().onTransferRemoved(transfer, position);
        }
        
        // procedi ad eliminare
        Completable.create(new CompletableOnSubscribe()
        {
            @Override
            public void subscribe(CompletableEmitter e) throws Exception
            {
                // cancella da repository
                if (transfer instanceof DownloadInfo)
                {
                    downloadRepository.removeItem((DownloadInfo) transfer);
                }
                else if (transfer instanceof CloudServiceCredentials)
                {
                    uploadRepository.removeItem((CloudServiceCredentials) transfer);
                }
                
                e.onComplete();
            }
        }).subscribeOn(SchedulerProvider.getInstance().computationScheduler()).observeOn(SchedulerProvider.getInstance().mainThreadScheduler()).subscribe();
    }
    
    /** Richiede la rimozione dei trasferimenti indicati da un gruppo di selezione */
    public void deleteTransfers(List<TransferEntry> selected)
    {
        // The outcome reaches the view only if getView() is non-null when the callback runs. Otherwise
        // it is dropped.
        deleteTask.execute(new BiConsumer<Boolean, Throwable>()
        {
            @Override
            public void accept(Boolean success, Throwable error) throws Exception
            {
                // An error goes to onDeleteError. On success the value DeleteTransfersTask emits,
                // which is true there, goes to onTransfersCleared.
                if (error != null)
                {
                    // notifica l'errore
                    if (getView() != null)
                    {
                        getView().onDeleteError();
                    }
                }
                else if (getView() != null)
                {
                    getView().onTransfersCleared(success);
                }
            }
        }, selected);
    }
    
    /** Aggiorna il trasferimento indicato nei repository */
    public void updateTransfer(TransferItem transfer, int position)
    {
        // aggiorna nel repository
        if (transfer instanceof DownloadInfo)
        {
            // Unlike the other single-item actions, forceActivate runs synchronously on the
            // caller's thread, and the view hears about it only after the call returns.
            downloadRepository.forceActivate((DownloadInfo) transfer);
        }
        else if (transfer instanceof CloudServiceCredentials)
        {
            uploadRepository.forceActivate((CloudServiceCredentials) transfer);
        }
       
        if (getView() != null)
        {
            getView().onTransferUpdated(transfer, position);
        }
    }
    
    /**
     * Richiede i trasferimenti salvati e li comunica alla view;
     * ignora la richiesta se un caricamento è già in corso
     */
    public void loadTransfers()
    {
        // A call made while a load is running is dropped, not queued. The callback clears the flag
        // before it checks the view, so a load that finishes after detach still allows the next
        // request.
        if (loading) return;
        
        loading = true;
        loadTask.execute(new BiConsumer<List<TransferEntry>, Throwable>()
        {
            @Override
            public void accept(List<TransferEntry> tasks, Throwable error) throws Exception
            {
                loading = false;
                if (error != null)
                {
                    // notifica l'errore
                    if (getView() != null)
                    {
                        getView().onLoadError(error);
                    }
                }
                else if (getView() != null)
                {
                    getView().onTransfersLoaded(tasks);
                }
            }
        });
    }
    
    /** Pausa il trasferimento indicato */
    public void pauseTransfer(final TransferItem transfer, final int position)
    {
        // notifica il cambiamento
        if (getView() != null)
        {
            getView().onTransferPaused(transfer, position);
        }
        
        // procedi a mettere in pausa il trasferimento
        Completable.create(new CompletableOnSubscribe()
        {
            @Override
            public void subscribe(CompletableEmitter e) throws Exception
            {
                // metti in pausa nel repository
                if (transfer instanceof DownloadInfo)
                {
                    downloadRepository.pauseItem((DownloadInfo) transfer);
                }
                else if (transfer instanceof CloudServiceCredentials)
                {
                    uploadRepository.pauseItem((CloudServiceCredentials) transfer);
                }
                
                e.onComplete();
            }
        }).subscribeOn(SchedulerProvider.getInstance().computationScheduler()).observeOn(SchedulerProvider.getInstance().mainThreadScheduler()).subscribe();
    }
    
    /** Invoca la rimozione degli elementi */
    public void removeTransfers(final List<TransferEntry> selected)
    {
        // The error argument is not examined here: onTransfersRemoved receives whatever list value
        // reaches the callback.
        removeTask.execute(new BiConsumer<List<TransferEntry>, Throwable>()
        {
            @Override
            public void accept(List<TransferEntry> t, Throwable error) throws Exception
            {
                if (getView() != null)
                {
                    getView().onTransfersRemoved(t);
                }
            }
        }, selected);
    }
    
    /** Elimina il trasferimento indicato */
    public void cancelTransfer(final TransferItem transfer, final int position)
    {
        if (getView() != null)
        {
            // notifica la rimozione
            getView().onTransferRemoved(transfer, position);
        }
        
        // procedi ad eliminare
        Completable.create(new CompletableOnSubscribe()
        {
            @Override
            public void subscribe(CompletableEmitter e) throws Exception
            {
                // cancella da repository
                if (transfer instanceof DownloadInfo)
                {
                    downloadRepository.removeItem((DownloadInfo) transfer);
                }
                else if (transfer instanceof CloudServiceCredentials)
                {
                    uploadRepository.removeItem((CloudServiceCredentials) transfer);
                }
                
                e.onComplete();
            }
        }).subscribeOn(SchedulerProvider.getInstance().computationScheduler()).observeOn(SchedulerProvider.getInstance().mainThreadScheduler()).subscribe();
    }
    
    /** Richiede la ripresa dei trasferimenti indicati da un gruppo di selezione */
    public void resumeTransfers(List<TransferEntry> selected)
    {
        resumeTask.execute(new BiConsumer<Boolean, Throwable>()
        {
            @Override
            public void accept(Boolean success, Throwable error) throws Exception
            {
                // Failures go to onResumeError and successes pass the task's Boolean to
                // onTransfersResumed, in each case only while a view is attached.
                if (error != null)
                {
                    // notifica l'errore
                    if (getView() != null)
                    {
                        getView().onResumeError();
                    }
                }
                else if (getView() != null)
                {
                    getView().onTransfersResumed(success);
                }
            }
        }, selected);
    }
    
    /** Riprova il trasferimento indicato */
    public void retryTransfer(final TransferItem transfer, final int position)
    {
        // procedi a riprovare
        Completable.create(new CompletableOnSubscribe()
        {
            @Override
            public void subscribe(CompletableEmitter e) throws Exception
            {
                // riprova dal repository
                if (transfer instanceof DownloadInfo)
                {
                    downloadRepository.resumeItem((DownloadInfo) transfer);
                }
                else if (transfer instanceof CloudServiceCredentials)
                {
                    uploadRepository.resumeItem((CloudServiceCredentials) transfer);
                }
                
                e.onComplete();
            }
        }).subscribeOn(SchedulerProvider.getInstance().computationScheduler()).observeOn(SchedulerProvider.getInstance().mainThreadScheduler()).doOnComplete(new Action()
        {
            @Override
            public void run() throws Exception
            {
                // notifica l'avvenuto riprovo
                if (getView() != null)
                {
                    getView().onTransferRetried(transfer, position);
                }
            }
        }).subscribe();
    }
    
    /** Aggiorna il metadata del trasferimento indicato */
    public void refreshTransfer(final TransferItem transfer, final int position)
    {
        // notifica il cambiamento
        if (getView() != null)
        {
            getView().onTransferChanged(transfer, position);
        }
        
        // procedi ad aggiornare il trasferimento
        Completable.create(new CompletableOnSubscribe()
        {
            @Override
            public void subscribe(CompletableEmitter e) throws Exception
            {
                // aggiorna nel repository
                if (transfer instanceof DownloadInfo)
                {
                    downloadRepository.resumeItem((DownloadInfo) transfer);
                }
                else if (transfer instanceof CloudServiceCredentials)
                {
                    uploadRepository.resumeItem((CloudServiceCredentials) transfer);
                }
                
                e.onComplete();
            }
        }).subscribeOn(SchedulerProvider.getInstance().computationScheduler()).observeOn(SchedulerProvider.getInstance().mainThreadScheduler()).subscribe();
    }
    
    /** Richiede lo svuotamento dei repository di download/upload */
    public void stopTransfers()
    {
        // The task runs with no parameters. The error argument is ignored, and onTransfersPaused
        // receives the Boolean that reaches the callback.
        stopTask.execute(new BiConsumer<Boolean, Throwable>()
        {
            @Override
            public void accept(Boolean t, Throwable error) throws Exception
            {
                // notifica il termine dell'operazione
                if (getView() != null)
                {
                    getView().onTransfersPaused(t);
                }
            }
        });
    }
}
