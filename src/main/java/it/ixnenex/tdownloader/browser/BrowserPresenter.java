package it.ixnenex.tdownloader.browser;

import android.content.Context;

import e.d.a.a.a;
import e.f.a.f_2;

import i.a.b;

import it.ixnenex.AnalyticsTracker;
import it.ixnenex.tdownloader.download2.SchedulerProvider;
import it.ixnenex.downloader.m3u8parser.Playlist;
import it.ixnenex.webtab.PageHelper;

/**
 * Presenter for the browser screen. Both inherited overrides are left empty.
 */
public class BrowserPresenter extends a<BrowserMvpView> {

    private final AnalyticsTracker tracker;
    Context appContext;

    public BrowserPresenter(Context context) {
        this.appContext = context;
        this.tracker = AnalyticsTracker.getInstance(this.appContext);
    }

    @Override
    public void b(BrowserMvpView onNewView) {

    }

    @Override
    public void a(boolean retainInstance) {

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
        b.k(new Runnable() {
            @Override
            public void run() {
                f_2.d("url: "+ url+" , src: "+src);
                tracker.trackDownloadStarted(url,src);
            }
        }).s(SchedulerProvider.getInstance().computationScheduler())
                .l(SchedulerProvider.getInstance().computationScheduler())
                .o();
    }

    /**
     * Tracks the start of a download from a source page.
     * @param url : url to download
     * @param src : source page url
     */
    public void startDownloadFromSource(final String url, final String src){
        b.k(new Runnable() {
            @Override
            public void run() {
                f_2.d("url: "+ url+" , src: "+src);
                tracker.trackDownloadFromSourceStarted(url,src);
            }
        }).s(SchedulerProvider.getInstance().computationScheduler())
                .l(SchedulerProvider.getInstance().computationScheduler())
                .o();
    }


    /**
     * Tracks the start of an m3u8 download.
     * @param src : source page url
     * @param playlist : playlist holding the base url
     */
    public void startM3u8Download(final String src, final Playlist playlist){
        b.k(new Runnable() {
            @Override
            public void run() {

                f_2.d("src: "+ src);
                // playlist must be non-null, because its baseUrl is read both for the log line and
                // for the tracked url.
                f_2.d("url: "+ playlist.baseUrl);
                tracker.trackM3u8DownloadStarted(src,playlist.baseUrl);
            }
        }).s(SchedulerProvider.getInstance().computationScheduler())
                .l(SchedulerProvider.getInstance().computationScheduler())
                .o();

    }



}
