/*
 * Schedules transfer tasks across three lists: allTasks holds every known task, activeTasks the
 * started ones and pendingTasks the waiting ones, all mutated under lock. Tasks arrive through
 * addItem or loadTasks, and both reach checkAndStart, which starts a task when a slot under
 * concurrentLimit is free and the network allows it, or queues it. Each task's progress stream
 * feeds progressListener, which republishes on itemSubject, frees the active slot on finishing
 * statuses, pulls the next pending task and persists state through TaskStore. A connectivity
 * receiver and setAllowMobileData pause or resume work, and a handler thread polls progress every
 * second while tasks are active.
 */
package it.ixnenex.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.core.net.ConnectivityManagerCompat;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public abstract class TransferManager<I extends TransferItem, T extends TransferTask> implements NetworkState {

    /**
     * Holds whether the last seen active network was metered, not whether it was connected; the
     * receiver compares it with the new metered state.
     */
    private boolean wasConnected;
    protected Context context;
    private final TransferSettings settings;
    private final TaskStore taskStore;
    /**
     * The constructor replaces a null from settings with false, so getNetworkStatus can unbox it.
     */
    private Boolean allowMobileData;
    private final ConnectivityManager connectivityManager;
    /**
     * Every add and remove on these three lists happens inside synchronized(lock).
     */
    protected ArrayList<T> allTasks = new ArrayList<>();
    protected ArrayList<T> activeTasks = new ArrayList<>();
    protected ArrayList<T> pendingTasks = new ArrayList<>();
    /**
     * One consumer instance is subscribed to every task's observeProgress, so all tasks share its
     * monitor and lastProgressTime.
     */
    private Consumer progressListener;

    protected PublishSubject<TransferItem> itemSubject;

    /**
     * The constructor raises values of zero or below to 1; setConcurrentLimit stores its argument
     * as given.
     */
    protected int concurrentLimit = 1;
    private final Boolean defaultAllowMobile = false;
    protected final Object lock = new Object();
    private ReentrantLock reentrantLock = new ReentrantLock();
    private boolean loadStarted;
    private final HandlerThread handlerThread = new HandlerThread("TransferManagerHandler");
    private final UpdateHandler handler;
    /**
     * Shared by all tasks, so the 250 ms progress throttle is global rather than per task.
     */
    private long lastProgressTime = 0;


    /**
     * Both settings are read with blockingGet, so construction waits until the two Singles emit.
     */
    protected TransferManager(Context context, TaskStore taskStore, TransferSettings settings, NetworkChangePolicy networkChangePolicy) {
        this.context = context;
        this.taskStore = taskStore;
        this.settings = settings;
        this.progressListener = new Consumer<T>() {

            @Override
            public synchronized void accept(final T task) throws Exception {
                Log.d(TransferManager.class.getName(), "consumer event called, event " + task.getItem().getState() + " uuid: " + task.getItem().getUuid());
                itemSubject.onNext((TransferItem) task);
                // For these six statuses the task gives up its active slot; removal and refill run
                // on the computation scheduler, so activeTasks may still hold the task when accept
                // returns.
                if (task.getStatus() == 1002 || task.getStatus() == 1005 || task.getStatus() == 1006 || task.getStatus() == 1008 || task.getStatus() == 1004 || task.getStatus() == 1010) {
                    Completable.create(new CompletableOnSubscribe() {
                        @Override
                        public void subscribe(CompletableEmitter emitter) throws Exception {
                            boolean removed = removeFromActive(task);
                            startPendingTasks();
                            Log.d(TransferManager.class.getName(), "active task size: " + activeTasks.size() + " , pending size: " + pendingTasks.size() + "  task removed: " + removed);
                        }
                    }).subscribeOn(Schedulers.computation()).observeOn(Schedulers.computation()).subscribe();

                    // Status 1010 is what cancelActiveTasks sets before pausing, so such a task
                    // returns to pendingTasks for a later restart.
                    if (task.getStatus() == 1010) {
                        Log.d("TransferManager", "add in pending on notify: " + task.getItem().getUuid());
                        Completable.create(new CompletableOnSubscribe() {
                            @Override
                            public void subscribe(CompletableEmitter emitter) throws Exception {
                                addToPending(task);
                            }
                        }).subscribeOn(Schedulers.computation()).observeOn(Schedulers.computation()).subscribe();
                    } else {
                        // A second startPendingTasks call is scheduled here; each call starts at
                        // most one task, so together they can fill two free slots.
                        Log.d("TransferManager", "NOT added in pending and check pending and schedule: " + pendingTasks.size() + " on notify: " + task.getItem().getUuid());
                        Completable.create(new CompletableOnSubscribe() {
                            @Override
                            public void subscribe(CompletableEmitter emitter) throws Exception {
                                startPendingTasks();
                            }
                        }).subscribeOn(Schedulers.computation()).observeOn(Schedulers.computation()).subscribe();
                    }
                }

                // Status 1008 goes to saveFailure; every other status goes to saveProgress,
                // subject to the throttle below.
                if (task.getStatus() == 1008) {
                    if (TransferManager.this.taskStore != null) {
                        TransferManager.this.taskStore.saveFailure(task).subscribeOn(Schedulers.computation()).observeOn(Schedulers.computation()).subscribe();
                    }
                } else if (TransferManager.this.taskStore != null) {
                    long currentTime = System.currentTimeMillis();
                    // Because && binds tighter than ||, status 1003 events are saved at most once
                    // per 250 ms and every other status is always saved; for 1003 events at 0, 100
                    // and 300 ms, saves happen at 0 and 300.
                    if ((currentTime - lastProgressTime) >= 250 && task.getStatus() == 1003 || task.getStatus() != 1003) {
                        lastProgressTime = currentTime;
                        TransferManager.this.taskStore.saveProgress(task).subscribeOn(Schedulers.computation()).observeOn(Schedulers.computation()).subscribe();
                    }
                }
            }
        };
        this.concurrentLimit = settings.observeConcurrentLimit().blockingGet();
        this.allowMobileData = settings.observeAllowMobileData().blockingGet();

        if (this.concurrentLimit <= 0) {
            this.concurrentLimit = 1;
        }

        if (this.allowMobileData == null) {
            this.allowMobileData = defaultAllowMobile;
        }
        // The receiver registered next and getNetworkStatus both need this manager.
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.registerNetworkReceiver(networkChangePolicy);
        handlerThread.start();
        // Binding the handler to handlerThread's looper keeps the one-second updateSpeeds chain
        // off the main thread.
        this.handler = new UpdateHandler(handlerThread.getLooper());
        itemSubject = PublishSubject.create();
    }

    private boolean isMeteredNetwork() {
        return ConnectivityManagerCompat.isActiveNetworkMetered(this.connectivityManager);
    }

    /**
     * wasConnected starts as the metered state at registration, so the first broadcast counts as a
     * change only if metered status differs by then.
     */
    private void registerNetworkReceiver(final NetworkChangePolicy networkChangePolicy) {
        this.wasConnected = isMeteredNetwork();
        BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("TransferManager", "OnReceive netwrok change");
                final boolean connectionChangedToMetered;
                boolean newConnectionIsMetered;
                boolean canStartTransfers = canStartTransfers();
                newConnectionIsMetered = isMeteredNetwork();
                connectionChangedToMetered = newConnectionIsMetered;

                // When transfers are not allowed (no connection, or metered without mobile data),
                // non-priority active tasks are paused and queued with status 1010.
                if (!canStartTransfers) {
                    cancelActiveTasks();
                } else if (TransferManager.this.wasConnected != connectionChangedToMetered) {
                    if (networkChangePolicy != NetworkChangePolicy.DO_NOTHING) {
                        switch (networkChangePolicy) {
                            case RESTART_ALL:
                                Completable.create(new CompletableOnSubscribe() {
                                    @Override
                                    public void subscribe(CompletableEmitter c) throws Exception {
                                        Log.d("TransferManager", "cancel for restart");
                                        cancelActiveTasks();
                                    }
                                }).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe();
                                break;
                        }
                    }
                }
                // Stored after the comparison so the next broadcast is compared against this one.
                TransferManager.this.wasConnected = connectionChangedToMetered;

                // A restart is scheduled on every broadcast that allows transfers, even when
                // nothing changed.
                if (canStartTransfers) {
                    Completable.create(new CompletableOnSubscribe() {
                        @Override
                        public void subscribe(CompletableEmitter emitter) throws Exception {
                            Log.d("TransferManager", "******restart tasks after stop tasks*******");
                            restartAfterNetworkChange();
                        }
                    }).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe();
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        // CONNECTIVITY_ACTION fires on connectivity changes, which is what drives onReceive.
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(networkChangeReceiver, intentFilter);
    }

    /**
     * Calls updateProgress on each active task and reposts message 1 one second later; the chain
     * stops once activeTasks is empty, and a later resumeItem or checkAndStart call starts it
     * again.
     */
    private void updateSpeeds() {
        synchronized (lock) {
            Log.d("TransferManager", "updateSpeed");
            if (activeTasks.size() > 0) {
                for (T item : activeTasks) {
                    item.updateProgress();
                }
                handler.sendMessageDelayed(handler.obtainMessage(1), TimeUnit.SECONDS.toMillis(1));
            }
        }
    }

    /**
     * Deduplicates by case-insensitive uuid, so a task already queued under the same uuid is not
     * added twice.
     */
    private void addToPending(T task) {
        synchronized (lock) {
            int index = 0;
            boolean find = false;
            boolean found = false;
            while (index < pendingTasks.size() && !find) {
                if (task.getItem().getUuid().equalsIgnoreCase(pendingTasks.get(index).getItem().getUuid())) {
                    find = true;
                    found = true;
                }
                index++;
            }
            if (!found) {
                Log.d("TransferManager", "added in pending: " + task.getItem().getUuid() + " , " + task.getStatus());
                pendingTasks.add(task);
            }
        }
    }


    /**
     * Only status 0 from getNetworkStatus allows starts; 1 (metered, mobile data off) and 2 (not
     * connected) do not.
     */
    private boolean canStartTransfers() {
        int result = getNetworkStatus();
        return result == 0;
    }

    /**
     * Schedules resumeItem on io for every task whose item state is not 1003, 1004, 1005 or 1006.
     * resumeItem takes lock too, so those jobs wait until this loop releases it.
     */
    private void restartAfterNetworkChange() {
        synchronized (lock) {
            Log.d("TransferManager", "******* dispatch on change network start ********");
            Log.d("TransferManager", "dispatch on change network, asctives" + activeTasks.size() + " , pending: " + pendingTasks.size() + " , all: " + allTasks.size());
            for (final T task : allTasks) {
                Log.d("TransferManager", "dispatch reschedule on task: " + task.getItem().getUuid() + " , status: " + task.getStatus());
                if (task.getItem().getState() != 1004 && task.getItem().getState() != 1003 && task.getItem().getState() != 1006 && task.getItem().getState() != 1005) {
                    Log.d("TransferManager", "dispatch RESUME on task: " + task.getItem().getUuid() + " , status: " + task.getStatus());
                    Completable.create(new CompletableOnSubscribe() {
                        @Override
                        public void subscribe(CompletableEmitter c) throws Exception {
                            resumeItem((I) task.getItem());
                        }
                    }).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe();
                }
            }
        }
        Log.d("TransferManager", "dispatch on change network end*****************");
    }

    /**
     * Looks only at the head of pendingTasks and starts at most one task per call. With limit 2,
     * one active and pending [A(1004), B], a call only drops A; B waits for the next call. A head
     * that the network blocks stays in place, and nothing behind it is tried.
     */
    private void startPendingTasks() {

        synchronized (lock) {
            Log.d("TransferManager", "try recover pending tasks from pending, size pending: " + pendingTasks.size() + "concurrent limit: " + this.concurrentLimit + " active sieze: " + this.activeTasks.size());

            if (activeTasks.size() < concurrentLimit && pendingTasks.size() > 0) {
                T task = pendingTasks.get(0);

                Log.d("TransferManager", "pending found: " + task.getStatus());

                if (task.getStatus() == 1004) {
                    Log.d("TransferManager", "pending found only remove from pending: " + task.getStatus());
                    pendingTasks.remove(task);
                } else {
                    // Priority tasks and status 1012 skip the network check here, but the
                    // concurrentLimit check above still applies.
                    if (canStartTransfers() || task.isPriority() != null && task.isPriority() || task.getStatus() == 1012) {
                        Log.d("TransferManager", "pending found added to active: " + task.getStatus());
                        activeTasks.add(task);
                        pendingTasks.remove(task);
                        task.start2();
                    }
                }
            }
        }

    }

    /**
     * Iterates a copy of activeTasks so removing from the real list inside the loop is allowed;
     * any exception is printed and swallowed.
     */
    private void cancelActiveTasks() {
        synchronized (lock) {
            try {
                Log.d("TransferManager", "dispatch cancel , activeTasks before cancel: " + activeTasks.size());
                for (T task : new ArrayList<>(activeTasks)) {

                    Log.d("TransferManager", "dispatch cancel , on item : " + task.getItem().getUuid());
                    // True whenever isPriority is not Boolean.TRUE, so null counts as non-priority
                    // and priority tasks keep running.
                    if (task.isPriority() != null && !task.isPriority() || task.isPriority() == null) {
                        // A task already at 1004 keeps that status and, by the check below, is not
                        // requeued.
                        if (task.getStatus() != 1004) {
                            task.setStatus(1010);
                        }
                        task.pause();
                        activeTasks.remove(task);

                        if (pendingTasks.indexOf(task) == -1 && task.getStatus() != 1004) {
                            Log.d("TransferManager", "ADD IN PENDING IN dispatchCancelForFutureRetry");
                            pendingTasks.add(task);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // region PUBLIC ACTIONS
    public synchronized List<I> getItems() {
        List<I> items = new ArrayList<>();
        synchronized (lock) {
            for (T transfer : allTasks) {
                items.add((I) transfer.getItem());
            }
        }
        return items;
    }

    /**
     * Pending tasks are marked 1004 and dropped first, so startPendingTasks cannot pick them while
     * the tasks are being paused.
     */
    public void cancelAll() {
        synchronized (lock) {
            for (int i = 0; i < pendingTasks.size(); i++) {
                pendingTasks.get(i).setStatus(1004);
            }
            pendingTasks.clear();
        }
        for (T task : allTasks) {
            pauseItem((I) (TransferItem) task);
        }
    }

    /**
     * Looks up the active task whose item is the same instance; tasks with status 1005, 1006 or
     * 1008 keep their status and are not paused, yet are still removed from activeTasks.
     * pendingTasks is not touched.
     */
    public void pauseItem(I i) {
        synchronized (lock) {
            int index = 0;
            boolean find = false;

            T t = null;
            while (index < activeTasks.size() && !find) {
                if (activeTasks.get(index).getItem() == i) {
                    t = activeTasks.get(index);
                    find = true;
                }
                index++;
            }
            if (!find) {
                index = allTasks.indexOf(i);
                if (index != -1) {
                    t = allTasks.get(index);
                }
            }
            if (t != null) {
                Log.d("taskmanager", "pause send to task");
                if (t.getStatus() != 1005 && t.getStatus() != 1006 && t.getStatus() != 1008) {
                    t.setStatus(1004);
                    t.pause();
                }
                activeTasks.remove(t);
            }
        }
    }

    protected boolean removeFromActive(T t) {
        synchronized (lock) {
            return activeTasks.remove(t);
        }
    }

    /**
     * Matches by item identity, then cancels the task and removes it from all three lists; the
     * freed slot is not refilled here.
     */
    public void removeItem(I i) {
        synchronized (lock) {
            boolean found = false;
            int counter = 0;
            T task = null;
            while (counter < allTasks.size() && !found) {
                if (allTasks.get(counter).getItem() == i) {
                    task = allTasks.get(counter);
                    found = true;
                }
                counter++;
            }
            if (task != null) {
                task.cancel();
                allTasks.remove(task);
                activeTasks.remove(task);
                pendingTasks.remove(task);
            }
        }
    }

    /**
     * Finds the task by item identity, then checks active and pending membership by
     * case-insensitive uuid. Nothing happens if the task is unknown, already active or at status
     * 1005.
     */
    public void resumeItem(I item) {
        synchronized (lock) {
            Log.d("TransferManager", "try resume task: " + item.getUuid());
            Log.d("TransferManager", "try resume task: active " + activeTasks.size());
            Log.d("TransferManager", "try resume task: pending " + pendingTasks.size());
            int index = 0;
            boolean find = false;
            T task = null;
            while (index < allTasks.size() && !find) {
                if (allTasks.get(index).getItem() == item) {
                    task = allTasks.get(index);
                    find = true;
                }
                index++;
            }

            index = 0;
            boolean findActive = false;
            boolean foundActive = false;
            while (index < activeTasks.size() && !findActive) {
                if (item.getUuid().equalsIgnoreCase(activeTasks.get(index).getItem().getUuid())) {
                    findActive = true;
                    foundActive = true;
                }
                index++;
            }

            index = 0;
            boolean findPending = false;
            boolean foundPending = false;
            while (index < pendingTasks.size() && !findPending) {
                if (item.getUuid().equalsIgnoreCase(pendingTasks.get(index).getItem().getUuid())) {
                    findPending = true;
                    foundPending = true;
                }
                index++;
            }

            if (task != null && !foundActive) {

                if (task.getStatus() == 1005) {
                    return;
                }

                // A priority task starts even when concurrentLimit is reached or the network
                // disallows transfers.
                if (task.isPriority() != null && task.isPriority()) {
                    Log.d("TransferManager", "ADD IN ACTIVE IN resumeTask " + task.getItem().getUuid());
                    activeTasks.add(task);
                    if (foundPending) {
                        pendingTasks.remove(task);
                    }
                    task.start2();
                } else if (activeTasks.size() < concurrentLimit && canStartTransfers() || task.getStatus() == 1012) {
                    Log.d("TransferManager", "ADD IN ACTIVE IN resumeTask " + task.getItem().getUuid());
                    activeTasks.add(task);
                    if (foundPending) {
                        pendingTasks.remove(task);
                    }
                    task.start2();
                } else if (task.getItem().getState() != 1007) {
                    Log.d("TransferManager", "ADD IN PENDING IN resumeTask" + task.getItem().getUuid());
                    task.setStatus(1007);
                    if (!foundPending)
                        pendingTasks.add(task);
                    task.pause();
                }
            }
        }
        // Runs outside lock so the polling chain restarts once the task has been added to
        // activeTasks.
        updateSpeeds();
    }


    private class UpdateHandler extends Handler {

        public UpdateHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only message 1 is handled; it is the one updateSpeeds posts.
            if (msg.what == 1) {
                updateSpeeds();
            }
        }
    }

    /**
     * The new value is persisted asynchronously on io while the field changes at once for
     * getNetworkStatus.
     */
    public void setAllowMobileData(boolean allow) {
        if (this.allowMobileData != allow) {
            this.allowMobileData = allow;
            this.settings.setAllowMobileData(allow).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe();

            NetworkInfo networkInfo = this.connectivityManager.getActiveNetworkInfo();

            // No active network, or turning mobile data off on a metered network, pauses
            // non-priority work; otherwise resumes are scheduled through
            // restartAfterNetworkChange.
            if (networkInfo == null || (!allow && isMeteredNetwork())) {
                cancelActiveTasks();
            } else {
                // Re enqueue pending tasks.
                restartAfterNetworkChange();
            }

        }
    }

    /**
     * Pending tasks are not started here; a larger limit takes effect on the next
     * startPendingTasks, checkAndStart or resumeItem call.
     */
    public void setConcurrentLimit(int limit) {
        this.concurrentLimit = limit;
        this.settings.setConcurrentLimit(limit).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe();
    }

    /**
     * Runs in two phases. With allTasks empty, the store is loaded once (loadStarted), each task
     * is added, subscribed and published, then loadTasks runs again. With tasks present, each task
     * whose item state is 1001, 1003, 1007, 1011, 1010 or 1012 gets checkAndStart on io. If the
     * store returns an empty list, the second call does nothing.
     */
    public void loadTasks() {
        if (allTasks.size() > 0) {
            for (int i = 0; i < allTasks.size(); i++) {
                if (allTasks.get(i).getItem().getState() == 1001 || allTasks.get(i).getItem().getState() == 1003 || allTasks.get(i).getItem().getState() == 1007 || allTasks.get(i).getItem().getState() == 1011 || allTasks.get(i).getItem().getState() == 1010 || allTasks.get(i).getItem().getState() == 1012) {
                    final int position = i;
                    Completable.create(new CompletableOnSubscribe() {
                        @Override
                        public void subscribe(CompletableEmitter c) throws Exception {
                            checkAndStart(allTasks.get(position));
                        }
                    }).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe();

                }
            }
        } else {
            if (!loadStarted) {
                loadStarted = true;
                this.taskStore.loadTasks().subscribeOn(Schedulers.computation()).observeOn(Schedulers.computation()).subscribe(new SingleObserver<List<T>>() {

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onSuccess(List<T> tasks) {
                        for (T task : tasks) {

                            try {
                                // States 1011, 1003, 1002 and 1013 become 1011, which the second
                                // phase includes among startable states.
                                if (task.getItem().getState() == 1011 || task.getItem().getState() == 1003 || task.getItem().getState() == 1002 || task.getItem().getState() == 1013) {
                                    task.setStatus(1011);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            synchronized (lock) {
                                allTasks.add(task);
                                // Subscribed on io here, while addItem subscribes on computation;
                                // both feed the same progressListener.
                                task.observeProgress().subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(progressListener);
                                itemSubject.onNext((TransferItem) task);
                            }
                        }
                        loadTasks();
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }
                });
            }
        }

    }

    @Override
    public long getSpeedLimit() {
        // Always 0 here.
        return 0;
    }

    @Override
    public int getConnectionStatus() {
        return getNetworkStatus();
    }

    /**
     * Nothing happens until the caller subscribes; if insertTask fails, the error reaches the
     * Single and the task is neither observed nor scheduled.
     */
    public Single<Boolean> addItem(final T items) {
        return this.taskStore.insertTask(items).toSingleDefault(true).map(new Function<Boolean, Boolean>() {
            @Override
            public Boolean apply(Boolean success) throws Exception {

                Log.d("TransferManager", "new task added: " + toString());
                items.observeProgress().subscribeOn(Schedulers.computation()).observeOn(Schedulers.computation()).subscribe(progressListener);
                itemSubject.onNext((TransferItem) items);

                //check if can start task or add in pending
                checkAndStart(items);
                return true;
            }
        });
    }

    /**
     * Returns true only when a task with the same uuid was already active. It adds the task to
     * allTasks if its uuid is new, then starts it or queues it, and finally persists its progress
     * and restarts polling.
     */
    protected boolean checkAndStart(T item) {

        Log.d("tranfermanager", "check if task is resume or pending");
        boolean results = false;


        synchronized (lock) {
            Log.d("TransferManager", "entrato nel lock per verificare se partire il task: " + item.getStatus());
            int index = 0;
            boolean findActive = false;
            boolean foundActive = false;

            while (index < activeTasks.size() && !findActive) {
                if (item.getItem().getUuid().equalsIgnoreCase(activeTasks.get(index).getItem().getUuid())) {
                    findActive = true;
                    foundActive = true;
                    results = true;
                }
                index++;
            }

            index = 0;
            boolean find = false;
            boolean found = false;
            while (index < allTasks.size() && !find) {
                if (item.getItem().getUuid().equalsIgnoreCase(allTasks.get(index).getItem().getUuid())) {
                    find = true;
                    found = true;
                }
                index++;
            }

            index = 0;
            findActive = false;
            boolean foundPending = false;
            while (index < pendingTasks.size() && !findActive) {
                if (item.getItem().getUuid().equalsIgnoreCase(pendingTasks.get(index).getItem().getUuid())) {
                    findActive = true;
                    foundPending = true;
                }
                index++;
            }


            if (!found) {
                allTasks.add(item);
            }

            if (!foundActive) {
                // A priority task at status 1010 starts regardless of concurrentLimit and network.
                if (item.getStatus() == 1010 && item.isPriority() != null && item.isPriority()) {
                    activeTasks.add(item);
                    if (foundPending) {
                        pendingTasks.remove(item);
                    }
                    item.start2();
                } else {
                    // Parsed as (slot free and network allowed) or status 1012.
                    if (activeTasks.size() < concurrentLimit && canStartTransfers() || item.getStatus() == 1012) {
                        activeTasks.add(item);
                        if (foundPending) {
                            pendingTasks.remove(item);
                        }
                        item.start2();

                    } else {
                        if (!foundPending) {
                            // A task whose isWifiOnly is Boolean.FALSE, on a metered network with
                            // mobile data off (status 1), is queued as 1010; every other queued
                            // task gets 1007.
                            if (item.isWifiOnly() != null && !item.isWifiOnly() && getNetworkStatus() == 1) {
                                item.setStatus(1010);
                            } else {
                                item.setStatus(1007);
                            }
                            pendingTasks.add(item);
                            Log.d("TransferManager", "ADD IN PENDING UPDATE IN checkIfIsActiveOrPendingTaskAndStart, uuid: " + item.getItem().getUuid() + " , status:  " + item.getStatus() + " active: " + activeTasks.size() + " , pending: " + pendingTasks.size());
                        }
                    }
                }
            }
        }
        Log.d("TransferManager", "EXIT LOCK AREA, uuid: " + item.getItem().getUuid() + " , status:  " + item.getStatus() + " active: " + activeTasks.size() + " , pending: " + pendingTasks.size());

        // saveProgress runs on every call, including when the task was already active.
        this.taskStore.saveProgress(item).subscribeOn(Schedulers.computation()).observeOn(Schedulers.computation()).subscribe();
        updateSpeeds();
        return results;
    }

    /**
     * Only affects a task found in pendingTasks by item identity; it moves to activeTasks and
     * starts, bypassing concurrentLimit and the network check.
     */
    public void forceActivate(I item) {
        synchronized (lock) {
            boolean found = false;

            int counter = 0;
            T t = null;
            while (counter < pendingTasks.size() && !found) {
                if (pendingTasks.get(counter).getItem() == item) {
                    t = pendingTasks.get(counter);
                    found = true;
                }
                counter++;
            }

            if (t != null) {
                pendingTasks.remove(t);
                t.setActive(true);
                activeTasks.add(t);
                t.start2();
            }
        }

    }


    /**
     * Reads settings with blockingGet rather than the cached field, so it can lag
     * setAllowMobileData until that asynchronous write completes.
     */
    public boolean getAllowMobileData() {
        return settings.observeAllowMobileData().blockingGet();
    }

    public Observable<TransferItem> getItemStream() {
        // itemSubject is a PublishSubject, so subscribers receive only events emitted after they
        // subscribe.
        return itemSubject;
    }

    //endregion


    public interface TransferSettings {


        /**
         * Read once with blockingGet in the constructor; values of zero or below become 1.
         */
        public Single<Integer> observeConcurrentLimit();

        /**
         * Read in the constructor, where null becomes false, and again by getAllowMobileData.
         */
        public Single<Boolean> observeAllowMobileData();

        public Completable setConcurrentLimit(final int limit);

        public Completable setAllowMobileData(final boolean limit);
    }

    public interface TaskStore<T extends TransferTask> {


        /**
         * Called from progressListener (throttled for status 1003) and from every checkAndStart
         * call.
         */
        public Completable saveProgress(final T task);

        public Completable saveFailure(final T task);

        public Completable insertTask(final T item);

        /**
         * Called by loadTasks once per manager, guarded by loadStarted.
         */
        Single<List<T>> loadTasks();
    }

    /**
     * Consulted only when transfers remain allowed and the metered state changes.
     */
    public enum NetworkChangePolicy {
        /**
         * Keep active tasks running when the metered state of the connection changes.
         */
        DO_NOTHING,
        /**
         * Restart active tasks when the metered state of the connection changes.
         */
        RESTART_ALL

    }

    /**
     * @return 0 if transfers can run, 1 if on a metered network without mobile data allowed, 2 if not connected
     */
    protected int getNetworkStatus() {

        // These defaults mean that with no active network the method returns 2.
        boolean isConnected = false;
        boolean isMetered = false;
        String connectionTypeString = "not specified";
        NetworkInfo networkInfo = this.connectivityManager.getActiveNetworkInfo();

        if (networkInfo != null) {
            isConnected = networkInfo.isConnected();
            isMetered = isMeteredNetwork();
            connectionTypeString = networkInfo.getTypeName();
        }

        Log.d("TransferManager", "isConnected = " + isConnected + " - isMetered = " + isMetered + " - allowMobileData: " + allowMobileData + " - ConnectionType: " + connectionTypeString);

        // Affects only logging; the result does not depend on the connection type.
        if (connectionTypeString.equalsIgnoreCase("wifi")) {
            Log.d("TransferManager", "************************************");
            Log.d("TransferManager", "************************************");
            Log.d("TransferManager", "************************************");
            Log.d("TransferManager", "************************************");
            Log.d("TransferManager", "************************************");
            Log.d("TransferManager", "************************************");
        }

        // Connectivity is checked first; a connected metered network with mobile data off returns
        // 1, and any unmetered connection returns 0.
        if (!isConnected) {
            Log.d("TransferManager", "the device isn't connected to internet");
            return 2;
        } else if (!isMetered || allowMobileData) {
            return 0;
        } else {
            Log.d("TransferManager", "downloads with mobile data connection are not allowed.");
            return 1;
        }
    }


}
