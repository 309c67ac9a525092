package it.ixnenex.tdownloader.transferfiles;

import e.d.a.a.a;

/**
 * Binds base class a to TransferQueueView and adds nothing of its own.
 */
public class TransferQueueBase extends a<TransferQueueView> {

}
