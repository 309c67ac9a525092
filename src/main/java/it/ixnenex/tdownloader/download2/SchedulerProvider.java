/*
 * Lazily creates a single shared provider of RxJava schedulers so callers obtain io, computation,
 * single and Android main-thread schedulers from one place. io, mainThread and ui are plain
 * aliases for ioScheduler and mainThreadScheduler.
 */
package it.ixnenex.tdownloader.download2;

import io.reactivex.schedulers.Schedulers;

public class SchedulerProvider {

    private static SchedulerProvider instance;

    private SchedulerProvider() {

    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized SchedulerProvider getInstance() {
        if(instance == null) {
            instance = new SchedulerProvider();
        }
        return instance;
    }

    public io.reactivex.Scheduler ioScheduler() {
        return Schedulers.io();
    }

    public io.reactivex.Scheduler computationScheduler() {
        return Schedulers.computation();
    }

    public io.reactivex.Scheduler singleScheduler() {
        return Schedulers.single();
    }

    public io.reactivex.Scheduler mainThreadScheduler() {
        return io.reactivex.android.schedulers.AndroidSchedulers.mainThread();
    }

    public io.reactivex.Scheduler io() {
        return ioScheduler();
    }

    public io.reactivex.Scheduler mainThread() {
        return mainThreadScheduler();
    }

    public io.reactivex.Scheduler ui() {
        return mainThreadScheduler();
    }


}
