package it.ixnenex.tdownloader.transferfiles;

import it.ixnenex.core.TransferItem;

import java.util.List;

/**
 * Interfaccia delegata a tutte le view associate a
 * ciascun fragment l'interfaccia è pensata come gestore
 * degli eventi asincroni basati sui task utilizzati per
 * raccogliere i trasferimenti salvati in appoggio ai
 * downloadManager
 * nonchè requestManager
 */
public interface TransferFilesView extends com.hannesdorfmann.mosby3.mvp.MvpView
{

    /** Comunica la rimozione dell'item indicato */
    void onTransferRemoved(TransferItem transfer, int position);
    
    /** Comunica il completamento del recupero dei trasferimenti */
    void onTransfersLoaded(List<TransferEntry> entries);
    
    /** Comunica la messa in pausa del trasferimento indicato */
    void onTransferPaused(TransferItem transfer, int position);
    
    /** Comunica il completamento dell'operazione di ripristino sul trasferimento indicato */
    void onTransferRetried(TransferItem transfer, int position);
    
    /** Comunica il completamento dell'operazione di aggiornamento del metadata */
    void onTransferUpdated(TransferItem transfer, int position);
    
    /** Comunica il completamento dell'operazione di svuotamento dei repository di trasferimento */
    void onTransfersCleared(Boolean cleared);
    
    /** Comunica l'avvenuta rimozione dalla lista dei trasferimenti indicati */
    void onTransfersRemoved(List<TransferEntry> entries);

    /** Comunica l'avvio dell'aggiornamento del trasferimento indicato */
    void onTransferChanged(TransferItem transfer, int position);
    
    /** Comunica l'errore durante il fallimento delle operazioni di cancellazione */
    void onDeleteError();
    
    /**
     * Comunica l'avvenuto completamento della cancellazione dei trasferimenti
     * richiesti
     */
    void onTransfersPaused(Boolean success);
    
    /** Comunica l'errore durante il caricamento dei trasferimenti */
    void onLoadError(Throwable error);
    
    /**
     * Comunica l'avvenuto completamento della ripresa dei trasferimenti
     * richiesti
     */
    void onTransfersResumed(Boolean success);
    
    /** Comunica il fallimento della ripresa */
    void onResumeError();
}
