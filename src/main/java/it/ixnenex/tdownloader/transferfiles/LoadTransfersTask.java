/*
 * Merges the download and upload repositories into one list of TransferEntry wrappers, each with a
 * numeric status, and emits that list newest first as a Single. Downloads are kept only if their
 * destination path is non-empty, and uploads only if their scope is non-empty. If wrapping one
 * download throws, the failure is logged and only that download is skipped. An exception from
 * reading the repositories, from the upload loop or from the sort fails the whole Single through
 * onError.
 */
package it.ixnenex.tdownloader.transferfiles;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import it.ixnenex.tdownloader.abstractclass.RxBackgroundLoader;
import it.ixnenex.tdownloader.download.DownloadManager;
import it.ixnenex.tdownloader.download.DownloadInfo;
import it.ixnenex.auth.service.CloudServiceCredentials;
import it.ixnenex.download.M3u8DownloadTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/** Carica tutti i trasferimenti (download/upload) ordinati per data */
public class LoadTransfersTask extends RxBackgroundLoader
{
    DownloadManager downloadRepository;
    it.ixnenex.transfer.DownloadManager uploadRepository;
    
    public LoadTransfersTask(DownloadManager coreRepo, it.ixnenex.transfer.DownloadManager uploadRepo)
    {
        super();
        this.downloadRepository = coreRepo;
        this.uploadRepository = uploadRepo;
    }
    
    /** {@inheritDoc} */
    @Override
    protected Single createSource(final Object... params)
    {
        return Single.create(new SingleOnSubscribe<List<TransferEntry>>()
        {
            @Override
            public void subscribe(SingleEmitter<List<TransferEntry>> emitter) throws Exception
            {
                try
                {
                    List<TransferEntry> results = new ArrayList<>();
                    // Both repositories are read before either loop runs, so a failure in either
                    // read means nothing is emitted except the error.
                    List<DownloadInfo> downloads = downloadRepository.getItems();
                    List<CloudServiceCredentials> uploads = uploadRepository.getItems();
                    // carica downloadtask
                    for (DownloadInfo dt: downloads)
                    {
                        // This per-item try isolates each download record: a bad record drops only
                        // itself, and the rest of the list still loads.
                        try
                        {
                            TransferEntry t = new TransferEntry();
                            // Every download entry gets status 1; upload entries get 4 or 2 below.
                            t.setStatus(1);
                            t.setModel(dt);
                            
                            if (dt.getDestinationPath() != null && dt.getDestinationPath().length() > 0)
                            {
                                results.add(t);
                            }
                        }
                        catch (Exception eo)
                        {
                            com.orhanobut.logger.Logger.d("Errore elaborazione file info");
                        }
                    }
                    // carica upload request
                    for (CloudServiceCredentials ur: uploads)
                    {
                        TransferEntry t = new TransferEntry();
                        // Uploads that are M3u8DownloadTask instances get status 4 and all others
                        // get 2. Unlike the download loop, an exception here is not caught per
                        // item.
                        if (ur instanceof M3u8DownloadTask)
                        {
                            t.setStatus(4);
                        }
                        else
                        {
                            t.setStatus(2);
                        }
                        t.setModel(ur);
                        // An upload with a null or empty scope is left out even though its entry
                        // was already built.
                        if (ur.getScope() != null && ur.getScope().length() > 0)
                        {
                            results.add(t);
                        }
                    }
                    Collections.sort(results, new Comparator<TransferEntry>()
                    {
                        @Override
                        public int compare(TransferEntry item1, TransferEntry item2)
                        {
                            // Comparing item2 to item1 gives descending order by last-modified
                            // time. For example, with times 100 and 200 the entry at 200 comes
                            // first. Both values are wrapped in Date, which compares them as
                            // longs.
                            return new Date(item2.getModel().getLastModified()).compareTo(new Date(item1.getModel().getLastModified()));
                        }
                    });
                    // notifica
                    emitter.onSuccess(results);
                }
                catch (Exception e)
                {
                    emitter.onError(e);
                }
            }
        });
    }
}
