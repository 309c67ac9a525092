/*
 * Downloads the segments of an HLS media playlist as separate files, writes them out as a local
 * playlist, and reports each change through notifyUpdate. start2 calls advanceState, which moves a
 * resumable task to 3 and starts a chain: prepareKey fetches the key when the first entry is
 * encrypted and no key is held, probeExtension picks a file extension from the first segment's
 * Content-Type, and startSegmentDownload hands one request per entry to a MultipleDownloader. The
 * shared listener counts finished segments and sets 16 when all are done, which makes advanceState
 * run mergeSegments; its callback sets 4 and runs the TaskStarter. The int state is written from
 * HTTP callbacks, listener and RxJava threads, and setStatus and mapStatusToCode translate it to
 * and from transfer codes.
 */
package it.ixnenex.download;

import android.annotation.SuppressLint;
import android.util.Log;
import android.webkit.MimeTypeMap;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.Single;

import it.ixnenex.core.TransferItem;
import it.ixnenex.downloader.Cancelable;
import it.ixnenex.downloader.DownloadPlan;
import it.ixnenex.downloader.DownloadRequest;
import it.ixnenex.downloader.FileDestination;
import it.ixnenex.downloader.HttpIOException;
import it.ixnenex.downloader.SegmentedFileDestination;
import it.ixnenex.downloader.TaskFactory;
import it.ixnenex.downloader.m3u8parser.MediaPlaylist;
import it.ixnenex.downloader.m3u8parser.ParserState;
import it.ixnenex.downloader.m3u8parser.PlaylistWriter;
import it.ixnenex.downloader.segmented.MultipleDownloader;
import it.ixnenex.auth.service.CloudServiceCredentials;
import it.ixnenex.auth.service.CloudServiceKey;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class M3u8DownloadTask extends DownloadTask implements CloudServiceKey {
    private String saveDir;
    private MediaPlaylist playlist;
    /**
     * Key from the key response or from setKey; when it is already set, prepareKey skips the key
     * request.
     */
    private byte[] keyBytes;
    /**
     * Count of finished segments, read by getRetryCount as a percentage; startSegmentDownload
     * resets it and recounts from segments before the listener adds to it again.
     */
    private AtomicInteger completedCount = new AtomicInteger();
    private OkHttpClient httpClient;
    private TaskFactory.PlaylistTaskListener listener;
    private String downloadDir;
    private String fileName;
    private DownloadPlan downloadRequest;
    /**
     * Handle returned by the TaskFactory; pause and cancel cancel it, and probeExtension goes
     * ahead only while it is null or canceled.
     */
    private Cancelable downloadCall;
    private boolean encrypted;
    private String baseUrl;
    /**
     * One ParserState per playlist entry, at the same index; a value of 2 marks a finished
     * segment.
     */
    private List<ParserState> segments;
    private Disposable subscription;
    /**
     * Includes the leading dot, e.g. ".mp3"; when it is empty, createSegment uses ".ts".
     */
    private String extension;
    /**
     * Counts key-request retries: after the first failure up to three more attempts are made, four
     * in all.
     */
    private int retryCount = 0;
    private TaskStarter starter;
    private boolean requesting;
    /**
     * Held while probeExtension checks downloadCall and enqueues the probe request.
     */
    private final Object lock = new Object();


    /**
     * The base class gets a null client; one listener is built here and shared by every segment
     * download this task starts.
     */
    public M3u8DownloadTask(OkHttpClient httpClient, M3u8DownloadTask.TaskStarter starter){
        super(null);
        segments = new ArrayList<>();
        this.httpClient = httpClient;
        this.starter = starter;
        initListener();
    }

    /**
     * Only the first entry's flag is checked, and it sets encrypted for the whole playlist, which
     * createSegment and startSegmentDownload read.
     */
    private void prepareKey() {
        if (playlist.entries.get(0).encrypted) {
            encrypted = true;
            if (keyBytes != null)
                probeExtension();
            else fetchKey();
        } else probeExtension();
    }

    /**
     * Locale.US keeps the result independent of the device locale, so "0X" always matches the "0x"
     * check; null passes through as null.
     */
    public static String toLowerLocale(String s) {
        if (s == null) {
            return null;
        } else {
            return s.toLowerCase(Locale.US);
        }
    }

    /**
     * Adds to completedCount without resetting it first; startSegmentDownload later resets the
     * count and recounts from the list.
     */
    private void countCompletedSegments(){
        for (ParserState t : segments) {
            if (t.getValue() == 2) {
                completedCount.addAndGet(1);
            }
        }
    }

    private void initListener() {

        // These callbacks come from the downloader's threads and only set state and notify;
        // onCompleted also advances to the merge.
        listener = new TaskFactory.PlaylistTaskListener() {
            @Override
            public void onStarted(Cancelable call) {
                state = 15;
                notifyUpdate(M3u8DownloadTask.this);
            }

            @Override
            public void onPlaylistParsed(Cancelable call, int last, List<ParserState> currentState) {
                Log.d("M3U8DownloadTask","task download aggiornato del m3u8task");
                // last is the state just reported by one segment; 2 means that segment finished.
                if(last==2) {
                    completedCount.addAndGet(1);
                    Log.d("M3U8DownloadTask","ts completati: " + completedCount.get());
                }
                // State 7, which pause reads as a user pause, and 8, set by onError for HTTP
                // errors, are kept so a late progress event does not put the task back into 15.
                if(!(state==7
                        || state==8)) state = 15;
                notifyUpdate(M3u8DownloadTask.this);
            }

            @Override
            public void onCompleted(Cancelable call) {
                // 16 means every segment is done; advanceState then starts the merge.
                state = 16;
                notifyUpdate(M3u8DownloadTask.this);
                advanceState();

            }

            @Override
            public void onError(Cancelable call, Exception e) {
                Log.d("M3U8DownloadTask", "task download error, state: " + state + "exception: " + e.getMessage());
                // An HttpIOException always gives 8; any other error gives 6 unless the task is
                // already in 7 or 8, so an error caused by a pause keeps the paused state.
                if (e instanceof HttpIOException) state = 8;
                else
                    state = !(state == 7
                            || state == 8)?6:state;

                notifyUpdate(M3u8DownloadTask.this);
            }
        };
    }

    /**
     * Segment files go to downloadDir/url/<index><ext>. With an empty extension, index 3 becomes
     * "3.ts". Encrypted segments get the key and their own entry's IV.
     */
    private DownloadRequest.Destination createSegment(int index, String ext){
        if (ext==null||ext.isEmpty()) ext = ".ts";
        // Same directory that deleteTempFiles removes and that mergeSegments passes to
        // PlaylistWriter.
        File output = new File(downloadDir.concat("/").concat(url), String.valueOf(index).concat(ext));
        // Each segment file gets the IV of its own entry, while the MultipleDownloader built in
        // startSegmentDownload gets entry 0's IV.
        if (encrypted) return new SegmentedFileDestination(output, "", keyBytes,
                toIvBytes(playlist.entries.get(index).iv));
        else return new FileDestination(output, "");
    }

    /**
     * With no starter set, the state stays at 4; an exception thrown by start sets 6.
     */
    private void runStarter() {
        if(starter!=null){
            try {
                starter.start(this);
                // State 5 is set only after start returns; cancel keeps the temp files in this
                // state.
                state = 5;
                notifyUpdate(this);
            } catch (Exception e) {
                e.printStackTrace();
                state = 6;
                notifyUpdate(this);
            }
        }
    }

    /**
     * Removes the direct children of downloadDir/url and then the directory; the results of the
     * deletes are ignored.
     */
    private void deleteTempFiles() {
        File tempDir = new File(downloadDir, url);
        if(tempDir.exists()&&tempDir.isDirectory()){
            File[] content = tempDir.listFiles();
            if (content!=null) {
                for (File item : content) item.delete();
            }
            tempDir.delete();
        }
    }

    /**
     * Several steps can run in one call, depending on the state. The listed resumable states move
     * to 3 and begin the key/extension chain. State 16 (all segments done) starts the merge, whose
     * callback sets 4 and calls back here to run the starter. The starter is not run in the call that
     * started the merge: the callback, on another thread, may have set 4 already and runs it itself.
     */
    private void advanceState() {
        // Example: a task restored with setStatus(1001) has state 1, so start2 moves it to 3 and
        // starts the key and extension chain here.
        if (state == 1
                || state == 7
                || state == 10
                || state==2
                || state==12
                || state==8
                || state==13) {
            state = 3;
            prepareKey();

        }
        if (state==16){
            mergeSegments();
        } else if (state==4){
            runStarter();
        }

        notifyUpdate(this);
    }

    private void startSegmentDownload() {
        // A pause or cancel during the key request or the probe moves the state away from 3.
        if (state != 3) return;
        // One request per playlist entry, built again on every start.
        List<DownloadRequest> segmentRequests = new ArrayList<>();

        for(int i = 0; i < playlist.entries.size(); ++i) {
            String requestUrl = HttpUrl.parse(playlist.entries.get(i).url)==null?String.valueOf(HttpUrl.parse(playlist.baseUrl).resolve(playlist.entries.get(i).url)):playlist.entries.get(i).url;

            DownloadRequest.Builder req = new DownloadRequest.Builder();
            req.setUrlString(requestUrl);
            // Each segment is fetched over a single connection.
            req.setConnections(1);
            req.setDestination(createSegment(i, extension));
            req.setOverwrite(this.rangeEnabled);
            segmentRequests.add(req.build());
        }

        // Resetting before the recount below keeps segments counted by setSegments from being
        // counted twice.
        if (completedCount.get() > 0) {
            completedCount.set(0);
        }
        // On the first run each request gets a fresh ParserState; on a resume the existing list is
        // reused and must have at least as many items as the playlist has entries.
        if(segments.size()==0)for(int h = 0; h<segmentRequests.size(); h++){
            ParserState s = new ParserState();
            segments.add(s);
        }
        else for(int h = 0; h<segmentRequests.size(); h++){
            if(segments.get(h).getValue()==2){
                completedCount.addAndGet(1);
            }
        }
        // Pairs each request with the ParserState at the same index.
        downloadRequest = new DownloadPlan(segmentRequests, segments);
        MediaPlaylist.PlaylistEntry entry = this.playlist.entries.get(0);

        try {
            TaskFactory taskFactory;
            // The key and IV for the whole plan come from entry 0.
            if(entry.encrypted) {
                String ivString = entry.iv;
                if(toLowerLocale(ivString).startsWith("0x")) {
                    ivString = ivString.substring(2);
                }

                // the IV is right-aligned into 16 bytes
                byte[] ivData = (new BigInteger(ivString, 16)).toByteArray();
                byte[] ivByteArray = new byte[16];
                // Example: IV "0x1" gives toByteArray {0x01}, start 0, copied to index 15 with
                // zeros before it; a 16-byte IV with the top bit set gives 17 bytes with a leading
                // zero, and start 1 drops that byte.
                int start = ivData.length > 16?ivData.length - 16:0;
                System.arraycopy(ivData, start, ivByteArray, 16 - ivData.length + start, ivData.length - start);
                taskFactory = new MultipleDownloader(true, this.keyBytes, ivByteArray);
            } else {
                taskFactory = new MultipleDownloader();
            }

            // The returned handle is kept so pause and cancel can stop the segment downloads.
            this.downloadCall = taskFactory.createTask(this.httpClient, this.downloadRequest, this.listener);
        } catch (Exception e) {
            // Any exception while building the downloader or creating the task ends in state 6.
            this.state = 6;
            FailureReason reason = FailureReason.UNKNOWN;
            notifyUpdate(this);
        }
    }

    // The hex IV ("0x" optional) right-aligned into 16 bytes, as startSegmentDownload reads it.
    private static byte[] toIvBytes(String ivString) {
        if (toLowerLocale(ivString).startsWith("0x")) {
            ivString = ivString.substring(2);
        }
        byte[] ivData = (new BigInteger(ivString, 16)).toByteArray();
        byte[] ivByteArray = new byte[16];
        int start = ivData.length > 16 ? ivData.length - 16 : 0;
        System.arraycopy(ivData, start, ivByteArray, 16 - ivData.length + start, ivData.length - start);
        return ivByteArray;
    }

    /**
     * The key URI is resolved against baseUrl in the same way as segment URLs; network failures
     * are retried, and any non-200 reply fails at once with no retry.
     */
    private void fetchKey() {
        String keyUrl = HttpUrl.parse(playlist.entries.get(0).keyUri)==null?String.valueOf(HttpUrl.parse(playlist.baseUrl).resolve(playlist.entries.get(0).keyUri)):playlist.entries.get(0).keyUri;
        Request request = new Request.Builder().url(keyUrl)
                .build();
                httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                requesting = false;
                // Example: failures with retryCount 0, 1 and 2 each retry; the fourth failure sets
                // 6 and resets the counter for the next start.
                if (retryCount < 3) {
                    retryCount++;
                    fetchKey();
                } else {
                    state = 6;
                    retryCount = 0;
                    notifyUpdate(M3u8DownloadTask.this);
                }
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                requesting = false;
                if (response.code() == 200) {
                    // The whole key body is read into memory, then the chain continues with
                    // probeExtension on the OkHttp callback thread.
                    keyBytes = response.body().bytes();
                    probeExtension();
                } else {
                    state = 6;
                    notifyUpdate(M3u8DownloadTask.this);
                }
                response.close();
            }
        });

    }

    /**
     * Runs PlaylistWriter.writeMediaPlaylist on the computation scheduler; a true result sets 4
     * and anything else, including an exception, sets 6, and then advanceState runs the starter
     * for 4. The subscription is kept so that cancel can dispose it.
     */
    private void mergeSegments(){
        subscription = Single.create(
                new SingleOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(SingleEmitter<Boolean> emitter) throws Exception {
                        emitter.onSuccess(PlaylistWriter.writeMediaPlaylist(new File(downloadDir, url), baseUrl, playlist, url, extension));

                    }
                }).subscribeOn(io.reactivex.schedulers.Schedulers.computation()).observeOn(io.reactivex.schedulers.Schedulers.computation()).subscribe(
                new io.reactivex.functions.BiConsumer<Boolean, Throwable>() {
                    @Override
                    public void accept(Boolean aBoolean, Throwable throwable) throws Exception {
                        // Boolean.TRUE.equals also treats a null result as failure.
                        if(throwable==null&&Boolean.TRUE.equals(aBoolean)) state = 4;
                        else state = 6;
                        notifyUpdate(M3u8DownloadTask.this);
                        advanceState();
                    }
                }
        );
    }

    private void probeExtension(){
        synchronized (lock){
            // When a live download call exists, the method does nothing, so a second start while
            // segments are downloading starts nothing new.
            if (downloadCall==null||downloadCall.isCanceled()){

        // Cleared on each probe so an extension from an earlier run is never reused.
        extension = "";
        String requestUrl = HttpUrl.parse(playlist.entries.get(0).url)==null?String.valueOf(HttpUrl.parse(playlist.baseUrl).resolve(playlist.entries.get(0).url)):playlist.entries.get(0).url;
        HttpUrl url = HttpUrl.parse(requestUrl);
        if (url!=null) {
            Request.Builder builder = new Request.Builder();
            // A plain GET for the first segment; only its headers are read, and the body is closed
            // unread.
            builder.get();
            builder.url(url);

            Request request = builder.build();
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A failed probe does not fail the task: the download starts with an empty
                    // extension, so segments are saved as ".ts".
                    startSegmentDownload();

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        String contentType = response.headers().get("Content-Type");
                        // A null or unknown type gives null here; the substring checks below then
                        // still map a value containing "audio/mpeg" to .mp3 and one containing
                        // "aac" to .aac.
                        String guessedExt = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType);

                        if (guessedExt != null) {
                            extension = ".".concat(guessedExt);
                        } else if (contentType != null) {
                            if (contentType.contains("audio/mpeg")) extension = ".mp3";
                            else if (contentType.contains("aac")) extension = ".aac";
                        }

                    } catch (Exception e) {
                        // the extension stays empty and the default is used
                    }
                    response.close();

                    startSegmentDownload();
                }
            });

        } else startSegmentDownload();
            }
            else return;
        }
    }


    // maps the internal state to the transfer status code
    @Override
    protected int mapStatusToCode() {
        // Several states share a code: 3, 15 and 16 all give 1003, and 10, 11 or any unlisted
        // state give 1002.
        Log.d("M3U8DownloadTask", "internal mapping: " + state);

        if (state==10) return 1002;
        else if(state==3||state==15||state==16) return 1003;
        else if(state==1) return 1001;
        else if(state==6) return 1006;
        else if(state==5) return 1005;
        else if(state==7) return 1004;
        else if(state==2) return 1007;
        else if(state==9) return 1008;
        else if(state==8) return 1010;
        else if(state==4) return 1012;
        else if(state==13) return 1013;
        else if(state==12) return 1011;
        else return 1002;
    }

    // maps a transfer status code to the internal state
    @Override
    public  void setStatus(int state) {
        Log.d("M3U8DownloadTask", "transfer mapping: " + state);
        // Codes not listed leave the state unchanged; 1002 maps to 11, which advanceState does not
        // resume, while mapStatusToCode maps 11 back to 1002.
        if (state==1002) this.state = 11;
        if(state == 1007) this.state = 2;
        if(state == 1008) this.state = 9;
        if(state == 1004) this.state = 7;
        if(state == 1011) this.state = 12;
        if(state == 1010) this.state = 8;
        if(state == 1012) this.state = 4;
        if(state == 1003) this.state = 3;
        if(state == 1006) this.state = 6;
        if(state == 1013) this.state = 13;
        if(state == 1001) this.state = 1;
        if(state == 1005) this.state = 5;
    }

    @Override
    public void pause() {
        Log.d("M3U8DownloadTask", "paused called, state before: " + state);
        // The state itself is not changed here; the reason depends on whether the caller set 7
        // first, for example through setStatus(1004).
        if (state==7) pauseReason = PauseReason.BY_USER;
        else pauseReason = PauseReason.WAITING_NETWORK;
        if (downloadCall != null) downloadCall.cancel();
        Log.d("M3U8DownloadTask", "paused called, inside synk " + state);
        notifyUpdate(this);

    }

    @Override
    @SuppressLint("WrongConstant")
    public void start2() {
        try {
            // Any exception during the start sets state 6 and is reported through notifyUpdate.
            advanceState();
        } catch (Exception e) {
            e.printStackTrace();
            setState(6);
            DownloadTask.toFailureReason(e);
            notifyUpdate(this);
        }
    }

    @Override
    public String getLocalPath() {
        // Requires saveDir and fileName to be set; the same path is returned by getClientId.
        return saveDir.concat("/").concat(fileName);

    }

    @Override
    public int getStatus() {
        return mapStatusToCode();
    }

    @Override
    public String getRedirectUri() {
        return "";
    }

    public void setState(int state) {
        this.state = state;
    }

    @Override
    public void setResumable(Boolean flag) {
        resumable = flag;
    }

    public Boolean getResumable() {
        return resumable;
    }

    public void setAllowed(Boolean flag) {
        allowed = flag;
    }

    public Boolean getAllowed() {
        return allowed;
    }

    public M3u8DownloadTask getSelf() {
        return this;
    }

    @Override
    public CloudServiceCredentials asTask() {
        return getSelf();
    }

    public TransferItem asTransferItem() {
        return getSelf();
    }

    @Override
    public int getRetryCount() {
        // Returns a percentage of finished segments: 7 of 20 entries gives 0.35 * 100 = 35,
        // truncated toward zero by the cast.
        if (completedCount.get() > 0)
        {
            return (int) (1D * completedCount.get()/(1D * playlist.entries.size()) * 100);
        }
        else return 0;
    }

    @Override
    public String getClientId() {
        return saveDir.concat("/").concat(fileName);
    }

    @Override
    public String getScope() {
        // Strips the last extension: "clip.mp4" gives "clip"; fileName must contain a dot.
        return fileName.substring(0, fileName.lastIndexOf("."));
    }

    @Override
    public void cancel() {
        // In state 5 the starter has already taken over the output, so the temp files and the
        // merge are left alone; in every other state they are removed or disposed. The state
        // always ends at 9, reported as 1008.
        if (downloadCall!=null) downloadCall.cancel();
        if (state != 5) {
            deleteTempFiles();
            if (subscription!=null) subscription.dispose();
        }
        this.state = 9;
        notifyUpdate(this);

    }

    @Override
    public long getTotalBytes() {
        // The task tracks segments, not bytes, so all byte and speed figures are 0.
        return 0;
    }

    @Override
    public long getSpeed() {
        return 0;
    }

    @Override
    public long getDownloadedBytes() {
        return 0;
    }


    /**
     * Called by runStarter after a successful merge; throwing from start puts the task into state
     * 6.
     */
    public interface TaskStarter{
        public void start(M3u8DownloadTask dwTask) throws Exception;
    }

    public String getFileName() {
        return fileName;
    }

    public byte[] getKey() {
        return keyBytes;
    }

    /**
     * Setting the key before start lets prepareKey skip the key request.
     */
    public void setKey(byte[] keyBytes) {
        this.keyBytes = keyBytes;
    }

    public String getSaveDir() {
        return saveDir;
    }

    public void setSaveDir(String saveDir) {
        this.saveDir = saveDir;
    }

    public MediaPlaylist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(MediaPlaylist playlist) {
        this.playlist = playlist;
    }

    public String getDownloadDir() {
        return downloadDir;
    }

    public void setDownloadDir(String downloadDir) {
        this.downloadDir = downloadDir;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public List<ParserState> getSegments() {
        return segments;
    }

    /**
     * Counts the finished segments right away, so getRetryCount shows progress before the download
     * restarts.
     */
    public void setSegments(List<ParserState> segments) {
        this.segments = segments;
        countCompletedSegments();
    }



}
