/*
 * Deletes a task's stored record for BrowserTaskManager.saveFailure, running when the returned
 * Completable is subscribed.
 */
package it.ixnenex.tdownloader.download;

import it.ixnenex.core.TransferTask;

class TaskRemover implements Runnable
{
    final BrowserTaskManager outer;
    final TransferTask task;

    TaskRemover(BrowserTaskManager outer, TransferTask task)
    {
        this.outer = outer;
        this.task = task;
    }

    @Override
    public void run()
    {
        // Holding the manager's lock keeps the delete from interleaving with an insert or a
        // progress update.
        synchronized (outer.lock)
        {
            DownloadTask myTask = (DownloadTask) task;
            try
            {
                outer.database.deleteModelByUuid(myTask.getUrl()).doOnError(error -> {
                    throw new Exception("error in realm");
                }).blockingGet();
            } catch (Exception e)
            {
                // Errors are only printed, not sent to CrashReporter, and the Completable still
                // completes.
                e.printStackTrace();
            }

        }

    }
}
