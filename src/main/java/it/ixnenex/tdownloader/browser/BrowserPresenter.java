package it.ixnenex.tdownloader.browser;

import android.content.Context;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;
import com.orhanobut.logger.Logger;

import io.reactivex.Completable;

import it.ixnenex.AnalyticsTracker;
import it.ixnenex.tdownloader.download2.SchedulerProvider;
import it.ixnenex.downloader.m3u8parser.Playlist;
import it.ixnenex.webtab.PageHelper;

/**
 * Presenter for the browser screen. Both inherited overrides are left empty.
 */
public class BrowserPresenter extends MvpBasePresenter<BrowserMvpView> {

    private final AnalyticsTracker tracker;
    Context appContext;

    public BrowserPresenter(Context context) {
        this.appContext = context;
        this.tracker = AnalyticsTracker.getInstance(this.appContext);
    }

    @Override
    public void attachView(BrowserMvpView onNewView) {

    }

    @Override
    public void detachView(boolean retainInstance) {

    }

    /**
     * Returns a new ScriptInjector on every call; callers never get a shared instance.
     */
    public PageHelper createModel() {
        ScriptInjector model = new ScriptInjector();
        return model;
    }

    /**
     * Tracks the start of a download.
     * @param url : url to download
     * @param src : source page url
     */
    public void startDownload(final String url, final String src){
        // Logging and tracking are wrapped in a Runnable and set up on the computation scheduler
        // from SchedulerProvider. The other two tracking methods follow the same pattern.
        Completable.fromRunnable(new Runnable() {
            @Override
            public void run() {
                Logger.e("url: "+ url+" , src: "+src);
                tracker.trackDownloadStarted(url,src);
            }
        }).subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                .observeOn(SchedulerProvider.getInstance().computationScheduler())
                .subscribe();
    }

    /**
     * Tracks the start of a download from a source page.
     * @param url : url to download
     * @param src : source page url
     */
    public void startDownloadFromSource(final String url, final String src){
        Completable.fromRunnable(new Runnable() {
            @Override
            public void run() {
                Logger.e("url: "+ url+" , src: "+src);
                tracker.trackDownloadFromSourceStarted(url,src);
            }
        }).subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                .observeOn(SchedulerProvider.getInstance().computationScheduler())
                .subscribe();
    }


    /**
     * Tracks the start of an m3u8 download.
     * @param src : source page url
     * @param playlist : playlist holding the base url
     */
    public void startM3u8Download(final String src, final Playlist playlist){
        Completable.fromRunnable(new Runnable() {
            @Override
            public void run() {

                Logger.e("src: "+ src);
                // playlist must be non-null, because its baseUrl is read both for the log line and
                // for the tracked url.
                Logger.e("url: "+ playlist.baseUrl);
                tracker.trackM3u8DownloadStarted(src,playlist.baseUrl);
            }
        }).subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                .observeOn(SchedulerProvider.getInstance().computationScheduler())
                .subscribe();

    }



}
