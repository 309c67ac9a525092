/*
 * Turns a folder path under a parent into a cloud folder object, creating it through
 * CloudService.startUpload when needed and caching the results. resolveFolder answers from the
 * cache or from a pending request with the same key; otherwise it queues a ResolveRequest. The
 * constructor drains that queue one request at a time on an io thread. Callers wait on a
 * ReplaySubject, so one who subscribes after the result arrives still receives it. Both maps are
 * shared between caller threads and the io thread, and they are changed under the instance lock.
 */
package it.ixnenex.transfer;

import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.Single;

import it.ixnenex.cloudmanagercore.CloudService;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceObject;

import java.util.HashMap;
import java.util.List;

public class FolderResolver {

    /**
     * Keys are the parent id or ROOT, an underscore, then the path; for example, no parent and
     * path Photos give ROOT_Photos.
     */
    private final HashMap<String, CloudServiceObject> folderCache = new HashMap<>();
    /**
     * Holds the Single handed out for a key until its request finishes, so concurrent callers
     * share one creation.
     */
    private final HashMap<String, Single<CloudServiceObject>> pendingRequests = new HashMap<>();
    private final io.reactivex.subjects.PublishSubject<ResolveRequest> requests = io.reactivex.subjects.PublishSubject.create();
    public FolderResolver(final CloudService cloudService) {
        requests
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .concatMap(new io.reactivex.functions.Function<ResolveRequest, Observable<Void>>() {
            @Override
            public Observable<Void> apply(final ResolveRequest request) throws Exception {
                Log.d("folderresolver","apply Thread: "+Thread.currentThread().getName()+" id "+Thread.currentThread().getId());
                String parentId = request.parent != null ? request.parent.getId() : "ROOT";
                String key = parentId + "_" + request.path;
                // Checked again because an earlier queued request may have created this folder
                // after the caller missed the cache.
                if(folderCache.containsKey(key)) {
                    Log.d("folderresolver","entry recover from cache in start operation: "+key+" Thread: "+Thread.currentThread().getName());
                    request.emitter.onNext(folderCache.get(key));
                    request.emitter.onComplete();
                    return Observable.empty();
                }
                Log.d("folderresolver","cache not contains path , start to create al path in: "+key+" Thread: "+Thread.currentThread().getName());
                // Every returned pair is cached under the request's parent id plus the pair's
                // name. Only a pair whose name equals the path, ignoring case, is sent to the
                // caller; with none, the subject completes empty and singleOrError fails. The
                // inner stream then drops its items and turns errors into completion, so one
                // failure does not end the queue.
                return cloudService.startUpload(request.parent,request.path).toList().doOnEvent(new io.reactivex.functions.BiConsumer<List<CloudService.ItemNamePair>, Throwable>() {
                    @Override
                    public void accept(List<CloudService.ItemNamePair> itemNamePairs, Throwable throwable) throws Exception {
                        Log.d("folderresolver","finish Thread: "+Thread.currentThread().getName());
                        if(itemNamePairs!=null){
                            Log.d("folderresolver","folder created "+itemNamePairs.size());
                        }
                        // Same lock as resolveFolder, so the cache writes and the pending removal
                        // reach callers as one step.
                        synchronized (FolderResolver.this) {
                            try {
                                if (throwable != null) {
                                    request.emitter.onError(throwable);
                                } else {

                                    for (CloudService.ItemNamePair pair : itemNamePairs) {
                                       String key = (request.parent != null ? request.parent.getId() : "ROOT") + "_" + pair.name;
                                        String key1=request.path;
                                        String name=pair.name;
                                        if(!folderCache.containsKey(key)){
                                            Log.d("folderresolver","nuova entry cache: "+key);
                                            folderCache.put(key,pair.item);
                                            if(name.equalsIgnoreCase(key1)){
                                                request.emitter.onNext(pair.item);
                                            }
                                        }else {
                                            Log.d("folderresolver","entry recover from cache: "+key);
                                            if(name.equalsIgnoreCase(key1)){
                                                request.emitter.onNext(folderCache.get(key));
                                            }
                                        }
                                    }
                                }
                                request.emitter.onComplete();
                            } finally {
                                // Removed even after an error, so the next call for this key
                                // starts a fresh request instead of reusing the failed one.
                                pendingRequests.remove(request.requestKey);
                            }
                        }
                    }
                }).toObservable().ignoreElements().onErrorComplete().toObservable();

            }
        }).subscribe();
    }

    /**
     * Returns at once: a cached folder, the Single already pending for the same key, or a new
     * pending Single after the request is queued.
     */
    public Single<CloudServiceObject> resolveFolder(CloudServiceObject root,String path) {
        Log.d("folderresolver","getfolder start");
        final String requestKey = (root != null ? root.getId() : "ROOT") + "_" + path;

        synchronized (this) {
            // Cache già aggiornata
            CloudServiceObject cached = folderCache.get(requestKey);
            if (cached != null) {
                Log.d("folderresolver","just, id"+requestKey);
                return Single.just(cached);
            }

            // Richiesta già in corso
            Single<CloudServiceObject> pending = pendingRequests.get(requestKey);
            if (pending != null) {
                return pending;
            }
            Log.d("folderresolver","new request, id"+requestKey+" Thread: "+Thread.currentThread().getName());
            // Nuova richiesta
            io.reactivex.subjects.Subject<CloudServiceObject> emitter = io.reactivex.subjects.ReplaySubject.create();
            // The request is queued while the lock is held, right after its Single is registered,
            // so a concurrent caller with the same key gets this Single.
            final ResolveRequest request=new ResolveRequest(requestKey,emitter,root,path);
            pending = emitter.singleOrError();
            pendingRequests.put(requestKey, pending);
            requests.onNext(request);
            return pending;
        }
    }

    /**
     * Carries one queued lookup with its key and the subject that delivers its result.
     */
    static class ResolveRequest {
        final String requestKey;
        final io.reactivex.subjects.Subject<CloudServiceObject> emitter;
        final CloudServiceObject parent;
        final String path;

        ResolveRequest(String requestKey, io.reactivex.subjects.Subject<CloudServiceObject> emitter, CloudServiceObject parent, String path) {
            this.requestKey = requestKey;
            this.emitter = emitter;
            this.parent = parent;
            this.path = path;
        }
    }
}
