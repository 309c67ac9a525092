/*
 * Persists two browser download settings for the transfer core through the TransferSettings
 * interface: the concurrent download limit and whether mobile data may be used. Each getter and
 * setter wraps one PreferenceStore access in an RxJava Single or Completable, so the read or write
 * happens only when the caller subscribes. All four go to the same named store, and each setting's
 * getter and setter share one key.
 */
package it.ixnenex.tdownloader.download;

import android.content.Context;

import it.ixnenex.core.TransferManager;
import it.ixnenex.tdownloader.download2.PreferenceStore;

public class BrowserPreferences implements TransferManager.TransferSettings
{
    private static BrowserPreferences instance;
    private Context context;
    private BrowserPreferences(Context context)
    {
        this.context=context;
    }

    /**
     * Only the first call's context is kept; later calls return that same instance and ignore
     * their argument.
     */
    public static BrowserPreferences getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new BrowserPreferences(context);
        }
        return instance;
    }

    @Override
    public io.reactivex.Single<Integer> observeConcurrentLimit()
    {
        // Returns -1 when no limit was ever saved, so callers must treat negative values as unset.
        return io.reactivex.Single.fromCallable(()->PreferenceStore
                    .getInstance(context, "tdownloader_task_preference")
                   .get("tdownloader_task_preference_browser_max_concurrent", Integer.class, -1));
    }

    @Override
    public io.reactivex.Single<Boolean> observeAllowMobileData()
    {
        // Defaults to false, so mobile data stays disallowed until a value is saved.
        return io.reactivex.Single.fromCallable(()-> PreferenceStore
                    .getInstance(context, "tdownloader_task_preference")
                    .get("tdownloader_task_preference_browser_alow_mobile_data", Boolean.class, Boolean.FALSE));
    }

    @Override
    public io.reactivex.Completable setConcurrentLimit(int concurrentLimit)
    {
        return io.reactivex.Completable.fromRunnable(()->
                PreferenceStore.getInstance(context, "tdownloader_task_preference")
                .put("tdownloader_task_preference_browser_max_concurrent", concurrentLimit));
    }

    @Override
    public io.reactivex.Completable setAllowMobileData(boolean allowMobileData)
    {
        // The key must stay spelled exactly as in observeAllowMobileData, or saved values are
        // never read back.
        return io.reactivex.Completable.fromRunnable(()->
                PreferenceStore.getInstance(context, "tdownloader_task_preference")
                .put("tdownloader_task_preference_browser_alow_mobile_data", allowMobileData));
    }
}
