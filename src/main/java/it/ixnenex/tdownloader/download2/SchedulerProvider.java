package it.ixnenex.tdownloader.download2;

import i.a.m0.a;

/**
 * Lazily created single instance. getInstance is synchronized so that concurrent first calls
 * create only one instance.
 */
public class SchedulerProvider {

    private static SchedulerProvider instance;

    private SchedulerProvider() {

    }

    public static synchronized SchedulerProvider getInstance() {
        if(instance == null) {
            instance = new SchedulerProvider();
        }
        return instance;
    }

    public i.a.y ioScheduler() {
        return a.a();
    }

    public i.a.y computationScheduler() {
        return a.b();
    }

    public i.a.y singleScheduler() {
        return a.c();
    }

    public i.a.y mainThreadScheduler() {
        return i.a.e0.b.a.c();
    }


}
