/*
 * Adapts a Dropbox REST client, built with Retrofit, Gson and the RxJava 2 call adapter, to the
 * CloudService operations. The network methods build any request model they need, call
 * DropBoxRestClientInterface and map the reply through one of the private convert methods into the
 * shared object, list, space or user models. ListContinuation chains folder pages so that
 * listAllPages can stream every entry of a folder, and findChildByName and startUpload build on
 * that to walk or create a folder path one segment at a time. Chunked uploads take three calls in
 * order: startUploadSession sends one byte and yields a session, appendUploadSession adds bytes at
 * an offset, and finishUploadSession sends the rest and commits the file. The upload bodies read
 * the inherited initialized flag to decide whether a write pass sends a placeholder text or the
 * real stream.
 */
package it.ixnenex.cloudmanagercore.dropbox;

import com.google.gson.Gson;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import it.ixnenex.cloudmanagercore.CloudAuthenticator;
import it.ixnenex.cloudmanagercore.CloudService;
import it.ixnenex.cloudmanagercore.DropBoxRestClientInterface;
import it.ixnenex.cloudmanagercore.config.ServiceFactory;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceListInFolderModel;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceObject;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceUserInfoModel;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudSpaceAllocationModel;
import it.ixnenex.cloudmanagercore.model.dropbox.DropBoxCloudInfo;
import it.ixnenex.cloudmanagercore.model.dropbox.DropBoxUserInfo;
import it.ixnenex.cloudmanagercore.model.dropbox.Entry;
import it.ixnenex.cloudmanagercore.model.dropbox.ListInFolderRequestModel;
import it.ixnenex.cloudmanagercore.model.dropbox.ListInFolderResponseModel;
import it.ixnenex.cloudmanagercore.model.dropbox.ListInSearchWithTextResponseModel;
import it.ixnenex.cloudmanagercore.model.dropbox.ListSharedLinkResponseModel;
import it.ixnenex.cloudmanagercore.model.dropbox.MetadataSearchObject;
import it.ixnenex.cloudmanagercore.model.dropbox.RequestCopyItemModel;
import it.ixnenex.cloudmanagercore.model.dropbox.RequestCreateFolderItemModel;
import it.ixnenex.cloudmanagercore.model.dropbox.RequestCreateShareLinkModel;
import it.ixnenex.cloudmanagercore.model.dropbox.RequestCreateTempLinkItemModel;
import it.ixnenex.cloudmanagercore.model.dropbox.RequestDeleteItemModel;
import it.ixnenex.cloudmanagercore.model.dropbox.RequestGetItemModel;
import it.ixnenex.cloudmanagercore.model.dropbox.RequestGetSharedLinkModel;
import it.ixnenex.cloudmanagercore.model.dropbox.RequestMoveItemModel;
import it.ixnenex.cloudmanagercore.model.dropbox.RequestRenameItemModel;
import it.ixnenex.cloudmanagercore.model.dropbox.RequestSearchWithTextModel;
import it.ixnenex.cloudmanagercore.model.dropbox.SessionResultDropBox;
import it.ixnenex.cloudmanagercore.model.dropbox.TempLinkObjectModel;
import it.ixnenex.cloudmanagercore.model.dropbox.UploadAndCloseSessionModel;
import it.ixnenex.cloudmanagercore.model.dropbox.UploadSessionAppendModel;
import it.ixnenex.cloudmanagercore.model.dropbox.UploadSessionStartArg;
import it.ixnenex.cloudmanagercore.util.ItemTypeUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import retrofit2.HttpException;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class DropBoxCloudService extends CloudService
{
    /**
     * Retrofit instance bound to ServiceFactory.DROPBOX_API, the inherited httpClient, a Gson
     * converter and the RxJava 2 call adapter; within this class it is used only to create
     * dropBoxClient.
     */
    private final Retrofit           retrofit;
    /**
     * Generated client that every network call in this class goes through; its methods return
     * RxJava types because of the call adapter registered in the constructor.
     */
    private       DropBoxRestClientInterface dropBoxClient;

    /**
     * Builds the client once per service; relative endpoints resolve against the base URL, while
     * the upload and temporary-link calls pass a full URL string as an argument.
     */
    public DropBoxCloudService(ServiceFactory serviceFactory)
    {
        super(serviceFactory);
        RxJava2CallAdapterFactory rxAdapter = RxJava2CallAdapterFactory.create();
        // Get retrofit instance
        retrofit = new Retrofit.Builder()
                .baseUrl(ServiceFactory.DROPBOX_API)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(rxAdapter)  //Set rxjava
                .client(httpClient)
                .build();
        // Creates the interface implementation once; with the RxJava 2 adapter each returned
        // Single or Completable sends its request when it is subscribed, not when the method is
        // called.
        dropBoxClient = retrofit.create(DropBoxRestClientInterface.class);
    }
    /**
     * Copies the used amount and the allocation's allocated figure; getAllocation() must be
     * non-null or the mapping throws and the calling Single fails.
     */
    private CloudSpaceAllocationModel convertSpaceAllocation(DropBoxCloudInfo dropBoxCloudInfo) {
        CloudSpaceAllocationModel spaceAllocationModel = new CloudSpaceAllocationModel();
        spaceAllocationModel.setUsedSpace(dropBoxCloudInfo.getUsed());
        spaceAllocationModel.setAllocatedSpace(dropBoxCloudInfo.getAllocation().getAllocated());
        return spaceAllocationModel;
    }
    /**
     * Maps one metadata Entry from a single-item reply into a CloudServiceObject; the web and
     * show/stream URLs both take the entry's own url field, unlike the list converters, which
     * build them from the lower-case path.
     */
    private CloudServiceObject convertEntry(Entry entry) {
        CloudServiceObject cloudServiceObject = new CloudServiceObject();
        cloudServiceObject.setType(ItemTypeUtils.toItemType(entry.getTag()));
        cloudServiceObject.setId(entry.getId());
        cloudServiceObject.setModifiedAt(entry.getServerModified());
        cloudServiceObject.setName(entry.getName());
        cloudServiceObject.setPath(entry.getPathDisplay());
        cloudServiceObject.setSize(entry.getSize());
        cloudServiceObject.setUrlWebFile(entry.getUrl());
        // The thumbnail URL embeds the lower-case path as JSON in the query with a fixed w640h480
        // size, concatenated unescaped: for "/pics/a.jpg" the arg is
        // {"path":"/pics/a.jpg","size":"w640h480"}.
        cloudServiceObject.setUrlThumbFile(ServiceFactory.DROPBOX_CONTENT + "files/get_thumbnail?arg={\"path\":\"" + entry.getPathLower() + "\",\"size\":\"w640h480\"}");
        cloudServiceObject.setUrlShowOrStream(entry.getUrl());
        // The mime type is only the text after the last dot: "a.tar.gz" gives "gz", "photo.JPG"
        // gives "JPG", ".profile" gives "profile", and a name with no dot leaves it unset.
        int indexPoint = entry.getName().lastIndexOf(".");
        if (indexPoint != -1) cloudServiceObject.setMimeType(entry.getName().substring(indexPoint +1));
        return cloudServiceObject;

    }

    /**
     * Converts only the first link of a shared-link listing, using the same field mapping as
     * convertEntry; an empty links list makes get(0) throw, which turns into an error of the
     * calling Single.
     */
    private CloudServiceObject convertSharedLinkEntry(ListSharedLinkResponseModel sharedLinkResponseModel) {
        Entry entry =  sharedLinkResponseModel.getLinks().get(0);
        CloudServiceObject cloudServiceObject = new CloudServiceObject();
        cloudServiceObject.setType(ItemTypeUtils.toItemType(entry.getTag()));
        cloudServiceObject.setId(entry.getId());
        cloudServiceObject.setModifiedAt(entry.getServerModified());
        cloudServiceObject.setName(entry.getName());
        cloudServiceObject.setPath(entry.getPathDisplay());
        cloudServiceObject.setSize(entry.getSize());
        cloudServiceObject.setUrlWebFile(entry.getUrl());
        cloudServiceObject.setUrlThumbFile(ServiceFactory.DROPBOX_CONTENT + "files/get_thumbnail?arg={\"path\":\"" + entry.getPathLower() + "\",\"size\":\"w640h480\"}");
        cloudServiceObject.setUrlShowOrStream(entry.getUrl());
        int indexPoint = entry.getName().lastIndexOf(".");
        if (indexPoint != -1) cloudServiceObject.setMimeType(entry.getName().substring(indexPoint +1));
        return cloudServiceObject;

    }
    /**
     * Converts a folder page but keeps only names ending in lower-case ".jpg", ".jpeg", ".png",
     * ".gif" or ".tif"; endsWith is case-sensitive, so "IMG.JPG" is dropped. hasMore and the
     * cursor come from the whole page, so a page can yield an empty list while hasMore is still
     * true.
     */
    private CloudServiceListInFolderModel convertImageListInFolder(ListInFolderResponseModel listInFolderResponseModel){
        CloudServiceListInFolderModel cloudServiceListInFolderModel = new CloudServiceListInFolderModel();
        cloudServiceListInFolderModel.setHasMore(listInFolderResponseModel.isHasMore());
        cloudServiceListInFolderModel.setDataForContinue(listInFolderResponseModel.getCursor());
        ArrayList<CloudServiceObject> listResults = new ArrayList<>();
        CloudServiceObject cloudServiceObject;
        for (Entry entry : listInFolderResponseModel.getEntries()) {
            cloudServiceObject = new CloudServiceObject();
            cloudServiceObject.setType(ItemTypeUtils.toItemType(entry.getTag()));
            cloudServiceObject.setId(entry.getId());
            cloudServiceObject.setModifiedAt(entry.getServerModified());
            cloudServiceObject.setName(entry.getName());
            cloudServiceObject.setPath(entry.getPathDisplay());
            cloudServiceObject.setSize(entry.getSize());
            cloudServiceObject.setUrlWebFile("https://www.dropbox.com/home" + entry.getPathLower()+"?dl=1");
            cloudServiceObject.setUrlThumbFile(ServiceFactory.DROPBOX_CONTENT + "files/get_thumbnail?arg={\"path\":\"" + entry.getPathLower() + "\",\"size\":\"w640h480\"}");
            // Every entry gets the same download endpoint as its stream URL; the URL carries no
            // item path, so it alone does not identify the file.
            cloudServiceObject.setUrlShowOrStream(ServiceFactory.DROPBOX_CONTENT + "files/download");
            if ( cloudServiceObject.getName().endsWith(".jpg") || cloudServiceObject.getName().endsWith(".jpeg") || cloudServiceObject.getName().endsWith(".png") || cloudServiceObject.getName().endsWith(".gif") || cloudServiceObject.getName().endsWith(".tif")) {
                listResults.add(cloudServiceObject);
            }
            // The mime type is set after the object may already be in listResults; the list holds
            // the same reference, so a kept object still receives it.
            int indexPoint = entry.getName().lastIndexOf(".");
            if (indexPoint != -1) cloudServiceObject.setMimeType(entry.getName().substring(indexPoint +1));
        }
        cloudServiceListInFolderModel.setCloudObjects(listResults);
        return cloudServiceListInFolderModel;
    }
    /**
     * Converts a folder page keeping every entry, folders included, in reply order; this is the
     * converter behind getListImagesInFolder and therefore behind listFolderPage and listAllPages.
     */
    private CloudServiceListInFolderModel convertListInFolder(ListInFolderResponseModel listInFolderResponseModel){
        CloudServiceListInFolderModel cloudServiceListInFolderModel = new CloudServiceListInFolderModel();
        cloudServiceListInFolderModel.setHasMore(listInFolderResponseModel.isHasMore());
        cloudServiceListInFolderModel.setDataForContinue(listInFolderResponseModel.getCursor());
        ArrayList<CloudServiceObject> listResults = new ArrayList<>();
        CloudServiceObject cloudServiceObject;
        for (Entry entry : listInFolderResponseModel.getEntries()) {
            cloudServiceObject = new CloudServiceObject();
            cloudServiceObject.setType(ItemTypeUtils.toItemType(entry.getTag()));
            cloudServiceObject.setId(entry.getId());
            cloudServiceObject.setModifiedAt(entry.getServerModified());
            cloudServiceObject.setName(entry.getName());
            cloudServiceObject.setPath(entry.getPathDisplay());
            cloudServiceObject.setSize(entry.getSize());
            cloudServiceObject.setUrlShowOrStream(ServiceFactory.DROPBOX_CONTENT + "files/download");
            cloudServiceObject.setUrlWebFile("https://www.dropbox.com/home" + entry.getPathLower()+"?dl=1");
            cloudServiceObject.setUrlThumbFile(ServiceFactory.DROPBOX_CONTENT + "files/get_thumbnail?arg={\"path\":\"" + entry.getPathLower() + "\",\"size\":\"w640h480\"}");
            listResults.add(cloudServiceObject);
            int indexPoint = entry.getName().lastIndexOf(".");
            if (indexPoint != -1) cloudServiceObject.setMimeType(entry.getName().substring(indexPoint +1));
        }
        cloudServiceListInFolderModel.setCloudObjects(listResults);
        return cloudServiceListInFolderModel;
    }

    /**
     * Converts search matches, reading each field from the match's nested metadata; itemParent and
     * bListAlwaysAll only decide filtering, and with a parent or with bListAlwaysAll true every
     * match is kept.
     */
    private CloudServiceListInFolderModel convertSearchResults(ListInSearchWithTextResponseModel listInSearchWithTextResponseModel, CloudServiceObject itemParent, boolean bListAlwaysAll){
        CloudServiceListInFolderModel cloudServiceListInFolderModel = new CloudServiceListInFolderModel();
        cloudServiceListInFolderModel.setHasMore(listInSearchWithTextResponseModel.isHasMore());
        // String.valueOf turns the cursor into text, so a null reference becomes the string "null"
        // and dataForContinue is not null here.
        cloudServiceListInFolderModel.setDataForContinue(String.valueOf(listInSearchWithTextResponseModel.getCursor()));
        ArrayList<CloudServiceObject> listResults = new ArrayList<>();
        CloudServiceObject cloudServiceObject;
        for (MetadataSearchObject metadataObject : listInSearchWithTextResponseModel.getEntries()) {
            cloudServiceObject = new CloudServiceObject();
            cloudServiceObject.setType(ItemTypeUtils.toItemType(metadataObject.getMetadata().getTag()));
            cloudServiceObject.setId(metadataObject.getMetadata().getId());
            cloudServiceObject.setModifiedAt(metadataObject.getMetadata().getServerModified());
            cloudServiceObject.setName(metadataObject.getMetadata().getName());
            cloudServiceObject.setPath(metadataObject.getMetadata().getPathDisplay());
            cloudServiceObject.setSize(metadataObject.getMetadata().getSize());
            cloudServiceObject.setUrlShowOrStream(ServiceFactory.DROPBOX_CONTENT + "files/download");
            cloudServiceObject.setUrlWebFile("https://www.dropbox.com/home" + metadataObject.getMetadata().getPathLower()+"?dl=1");
            cloudServiceObject.setUrlThumbFile(ServiceFactory.DROPBOX_CONTENT + "files/get_thumbnail?arg={\"path\":\"" + metadataObject.getMetadata().getPathLower() + "\",\"size\":\"w640h480\"}");
            int indexPoint = cloudServiceObject.getName().lastIndexOf(".");
            if (indexPoint != -1) cloudServiceObject.setMimeType(cloudServiceObject.getName().substring(indexPoint +1));
            if (itemParent == null && !bListAlwaysAll) {
                // from the root only direct children are kept
                if (metadataObject.getMetadata().getPathLower().lastIndexOf("/") == 0) {
                    listResults.add(cloudServiceObject);
                }
            }else {
                listResults.add(cloudServiceObject);
            }
        }
        cloudServiceListInFolderModel.setCloudObjects(listResults);
        return cloudServiceListInFolderModel;
    }

    /**
     * Maps account fields into the shared user model; the name comes from the nested name object,
     * so getName() must be non-null, and setDispayName receives the email address.
     */
    private CloudServiceUserInfoModel convertUserInfo(DropBoxUserInfo dropBoxUserInfo){
        CloudServiceUserInfoModel userInfo = new CloudServiceUserInfoModel();
        userInfo.setName(dropBoxUserInfo.getName().getDisplayName());
        userInfo.setAccount_id(dropBoxUserInfo.getAccountId());
        userInfo.setEmail(dropBoxUserInfo.getEmail());
        userInfo.setPhotoUrl(dropBoxUserInfo.getProfilePhotoUrl());
        userInfo.setEmailVerifiedIfNeeded(dropBoxUserInfo.isEmailVerified());
        userInfo.setDispayName(dropBoxUserInfo.getEmail());
        return userInfo;
    }


    /**
     * Streams every entry of a folder across all its pages: the first page is requested with no
     * cursor and page size 100, ListContinuation appends the later pages in order, and
     * concatMapIterable flattens each page's objects into single emissions, folders and files
     * alike.
     */
    private Observable<CloudServiceObject> listAllPages(String path) {
        ListContinuation continuation = new ListContinuation(path, 100);
        return listFolderPage(path, 100, null)
                .toObservable()
                .concatMap(continuation)
                .concatMapIterable(new Function<CloudServiceListInFolderModel, Iterable<CloudServiceObject>>() {
                    @Override
                    public Iterable<CloudServiceObject> apply(CloudServiceListInFolderModel listResponse) throws Exception {
                        return listResponse.getCloudObjects();
                    }
                });
    }

    /**
     * Emits the children of parent, or of the root when parent is null, whose type is 2 and whose
     * name matches ignoring case; several matches are all emitted, and when none match the folder
     * is created and the created object is emitted instead.
     */
    private Observable<CloudServiceObject> findChildByName(CloudServiceObject parent, String name) {
        //parent.getPath se il parent non esiste (path = root folder) e si deve creare una cartella
        // prenderla dalla root bisogna passare un path vuoto "" non null
        return listAllPages(parent != null ? parent.getPath() : "")
                .filter(new Predicate<CloudServiceObject>() {
                    @Override
                    public boolean test(CloudServiceObject cloudServiceObject) throws Exception {
                        if ( cloudServiceObject.getType() == 2 && cloudServiceObject.getName().equalsIgnoreCase(name)) return true;
                        return false;
                    }
                })

                .switchIfEmpty(createFolder(parent, name).toObservable());
    }


    /**
     * Fetches one page for path by delegating to getListImagesInFolder, whose converter keeps
     * every entry; a null or empty dataForContinuation starts from the first page.
     */
    public Single<CloudServiceListInFolderModel> listFolderPage(String path, int pageSize, String dataForContinuation) {
        return getListImagesInFolder(path,pageSize,dataForContinuation);
    }

    /**
     * Sends the last bytes of an upload session and commits them as nameItem under parent, or
     * under the root when parent is null, emitting the created Entry. streamPos is both the number
     * of bytes skipped in sourceArray and the cursor offset, so it must equal the count already
     * uploaded, and length must match the bytes left after it. Returns null, not a Single, if
     * building the request throws.
     */
    public Single<Entry> finishUploadSession(final InputStream sourceArray,final long streamPos, final String sessionId,final CloudServiceObject parent, final String nameItem, final long length, final Consumer<Long> bytesRes){
        // A one-element array lets the anonymous body flip the flag; it is per call, so only the
        // first writeTo of this body can send the placeholder.
        final boolean[] firstCall = {true};
        try {
            RequestBody requestBody = new RequestBody() {
                @Override
                public long contentLength() {
                    return length;
                }

                @Override
                public MediaType contentType() {
                    return MediaType.parse("application/octet-stream");
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    Source source = null;

                    try {
                        // the first pass writes a placeholder instead of the stream
                        if (initialized && firstCall[0]) {
                            firstCall[0] = false;
                            sink.writeUtf8("body data file");

                        }else {
                            InputStream is =sourceArray;
                            // Skips streamPos bytes, then writeAll copies everything left in the
                            // stream and reports that total to bytesRes once.
                            is.skip(streamPos);
                            source = Okio.source(is);
                            long ble = sink.writeAll(source);
                            bytesRes.accept(ble);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    } finally {
                        // Closing the Okio source also closes sourceArray, so the stream serves a
                        // single real write pass.
                        Util.closeQuietly(source);
                    }


                }
            };
            UploadAndCloseSessionModel uploadFileSessionAppend = new UploadAndCloseSessionModel();
            // The cursor names the session and the offset at which these bytes start.
            uploadFileSessionAppend.getCursor().setSession_id(sessionId);
            uploadFileSessionAppend.getCursor().setOffset(streamPos);
            // autorename lets Dropbox choose a free name if the target path is taken, and mute
            // asks Dropbox clients not to notify the user about this change.
            uploadFileSessionAppend.getCommit().setAutorename(true);
            uploadFileSessionAppend.getCommit().setMute(true);
            if (parent != null) {
                // Example: parent path "/docs" with nameItem "a.pdf" commits to "/docs/a.pdf";
                // with no parent it is "/a.pdf".
                uploadFileSessionAppend.getCommit().setPath(parent.getPath()+"/"+nameItem);
            }else {
                uploadFileSessionAppend.getCommit().setPath("/"+nameItem);
            }
            String currentSession = toAsciiJson(new Gson().toJson(uploadFileSessionAppend));
            Single<Entry> entrySingle = dropBoxClient.closeSessionUploadFile(currentSession,ServiceFactory.DROPBOX_CONTENT + "files/upload_session/finish", requestBody);
            return entrySingle;

        } catch (Exception e1) {
            e1.printStackTrace();
            return null;
        }

    }

    /**
     * Appends bytes to an open session from streamPos, which is both skipped in sourceArray and
     * sent as the cursor offset, then emits how many bytes the body wrote. lengthProgress caps the
     * copy. Returns null, not a Single, if building the request throws.
     */
    public Single<Long> appendUploadSession(final InputStream sourceArray,final long streamPos, final String sessionId, long lengthProgress, final Consumer<Long> bytesRes){
        final boolean[] firstCall = {true};
        // Shared between writeTo and the success source below; only the real pass adds to it, so a
        // placeholder pass leaves it at 0.
        final long[] count = {0};//progress
        try {
            RequestBody requestBody = new RequestBody() {
                @Override
                public long contentLength() {
                    // -1 tells OkHttp the length is unknown, so the body goes out without a fixed
                    // Content-Length and may end at any byte count.
                    return -1;
                }

                @Override
                public MediaType contentType() {
                    return MediaType.parse("application/octet-stream");
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    Source source = null;

                    try {
                        // the first pass writes a placeholder instead of the stream
                        if (initialized && firstCall[0]) {
                            firstCall[0] = false;
                            sink.writeUtf8("body data file");

                        }else {
                            InputStream is =sourceArray;
                            is.skip(streamPos);
                            source = Okio.source(is);
                            Buffer sinkBuffer = new Buffer();
                            try {
                                // Reads up to 8192 bytes per step and checks the cap before each
                                // write, so the last chunk can pass lengthProgress: with
                                // lengthProgress 10000 and a long stream, count goes 8192 then
                                // 16384, and the third read stops the loop with 16384 bytes
                                // written. A read of -1 at end of stream ends the loop earlier.
                                for (long readCount; (readCount = source.read(sinkBuffer, 8192L)) != -1;) {
                                    if (count[0] >= lengthProgress) break;
                                    count[0] = count[0] + readCount;
                                    sink.write(sinkBuffer, readCount);
                                    bytesRes.accept(readCount);
                                }
                            } finally {
                                sinkBuffer.clear();
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    } finally {
                        Util.closeQuietly(source);
                    }


                }
            };
            UploadSessionAppendModel uploadFileSessionAppend = new UploadSessionAppendModel();
            uploadFileSessionAppend.getCursor().setSession_id(sessionId);
            uploadFileSessionAppend.getCursor().setOffset(streamPos);
            // close false keeps the session open so that more appends or finishUploadSession can
            // follow.
            uploadFileSessionAppend.setClose(false);
            String currentSession = new Gson().toJson(uploadFileSessionAppend);
            // once the append is done, emits the number of bytes written
            return dropBoxClient.appendInSessionUploadFileTask(currentSession,ServiceFactory.DROPBOX_CONTENT + "files/upload_session/append_v2", requestBody)
                    .andThen(new SingleSource<Long>() {
                        @Override
                        public void subscribe(SingleObserver<? super Long> observer) {
                            observer.onSuccess(count[0]);
                        }
                    });

        } catch (Exception e1) {
            e1.printStackTrace();
            return null;
        }

    }

    /**
     * Opens an upload session by sending exactly one byte from sourceArray, reported to bytesRes
     * as 1, and emits the resulting SessionResultDropBox; with one byte uploaded, the next offset
     * is 1. Returns null, not a Single, if building the request throws.
     */
    public  Single<SessionResultDropBox> startUploadSession(final InputStream sourceArray, final Consumer<Long> bytesRes){
        final boolean[] firstCall = {true};
        try {
            RequestBody requestBody = new RequestBody() {
                @Override
                public long contentLength() {
                    // The declared length of 1 matches the single byte that the real pass writes.
                    return 1L;
                }

                @Override
                public MediaType contentType() {
                    return MediaType.parse("application/octet-stream");
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    Source source = null;

                    try {
                        // the first pass writes a placeholder instead of the stream
                        if (initialized && firstCall[0]) {
                            firstCall[0] = false;
                            sink.writeUtf8("body data file");
                        }else {
                            // sink.write(source, 1) reads exactly one byte; on an empty stream
                            // Okio throws EOFException, which the catch below prints.
                            source = Okio.source(sourceArray);
                            sink.write(source,1);
                            bytesRes.accept(1L);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    } finally {
                        Util.closeQuietly(source);
                    }


                }
            };
            UploadSessionStartArg uploadFileSessionStart = new UploadSessionStartArg();
            // close false keeps the session open for the append and finish calls.
            uploadFileSessionStart.setClose(false);
            String sessionStartJson = new Gson().toJson(uploadFileSessionStart);
            Single<SessionResultDropBox> singleSend = dropBoxClient.startNewSessionUploadFileTask(sessionStartJson,ServiceFactory.DROPBOX_CONTENT + "files/upload_session/start", requestBody);

            return singleSend;

        } catch (Exception e1) {
            e1.printStackTrace();
            return null;
        }

    }

    /**
     * Copies item into parent, or into the root when parent is null, keeping its name; autorename
     * avoids a clash at the target, and the reply is converted with convertEntry. Example:
     * "/a/x.txt" into parent "/b" targets "/b/x.txt".
     */
    @Override
    public Single<CloudServiceObject> copyItem(CloudServiceObject parent, CloudServiceObject item) {
        RequestCopyItemModel copyItemModel = new RequestCopyItemModel();
        copyItemModel.setAutorename(true);
        copyItemModel.setFrom_path(item.getPath());
        if (parent != null) {
            copyItemModel.setTo_path(parent.getPath().concat("/"+item.getName()));
        }else {
            copyItemModel.setTo_path("/"+item.getName());
        }
        return dropBoxClient.copyItem(copyItemModel)
                .map(new Function<Entry, CloudServiceObject>() {
                    @Override
                    public CloudServiceObject apply(Entry entry) throws Exception {
                        return convertEntry(entry);
                    }
                });
    }

    /**
     * Creates folderName under parent, with an empty prefix for the root so the path becomes
     * "/folderName"; parent "/docs" and name "new" give "/docs/new". With autorename, the returned
     * object's name can differ from folderName when that path already exists.
     */
    @Override
    public Single<CloudServiceObject> createFolder(CloudServiceObject parent, String folderName) {
        String pathTemp="";
        if (parent != null) pathTemp=parent.getPath();
        RequestCreateFolderItemModel createFolderModel = new RequestCreateFolderItemModel();
        createFolderModel.setAutorename(true);
        createFolderModel.setPath(pathTemp +"/"+folderName);
        return dropBoxClient.createFolder(createFolderModel)
                .map(new Function<Entry, CloudServiceObject>() {
                    @Override
                    public CloudServiceObject apply(Entry entry) throws Exception {
                        return convertEntry(entry);
                    }
                });
    }

    /**
     * Posts a create-shared-link request for the item's path and converts the returned entry;
     * isSofVilCanc is not read, and errors go to the handler below.
     */
    @Override
    public Single<CloudServiceObject> deleteItem(CloudServiceObject item, boolean isSofVilCanc) {
        RequestCreateShareLinkModel createFolderModel = new RequestCreateShareLinkModel();
        createFolderModel.setPath(item.getPath());
        return dropBoxClient.createShareLink(createFolderModel)
                .map(new Function<Entry, CloudServiceObject>() {
                    @Override
                    public CloudServiceObject apply(Entry entry) throws Exception {
                        return convertEntry(entry);
                    }
                })
                .onErrorReturn(new Function<Throwable, CloudServiceObject>() {
                    @Override
                    public CloudServiceObject apply(Throwable throwable) throws Exception {
                        // On the 409 branch blockingGet blocks the thread delivering the error
                        // until the listing arrives and returns its first link; any other HTTP
                        // code is rethrown wrapped in an Exception, and a non-HTTP error throws an
                        // Exception with a fixed message, either of which fails the Single.
                        if (throwable instanceof HttpException) {
                            // 409: the link already exists, so it is fetched
                            if (((HttpException) throwable).code() == 409) {
                                RequestGetSharedLinkModel getShareLink = new RequestGetSharedLinkModel();
                                getShareLink.setPath(item.getPath());
                                return dropBoxClient.getSharedLinkElement(getShareLink)
                                        .map(new Function<ListSharedLinkResponseModel, CloudServiceObject>() {
                                            @Override
                                            public CloudServiceObject apply(ListSharedLinkResponseModel listLinksResponseModel) throws Exception {
                                                return convertSharedLinkEntry(listLinksResponseModel);
                                            }
                                        }).blockingGet();
                            }
                        } else {
                            throw new Exception("link gi\u00e0 creato");
                        }
                        throw new Exception(throwable);
                    }
                });
    }

    /**
     * Sends a delete request for the item's path and converts the entry in the reply; isSofVilCanc
     * is not read.
     */
    @Override
    public Single<CloudServiceObject> setItemShared(CloudServiceObject item, boolean isSofVilCanc) {
        RequestDeleteItemModel deleteItemModel = new RequestDeleteItemModel();
        deleteItemModel.setPath(item.getPath());
        return dropBoxClient.deleteItem(deleteItemModel)
                .map(new Function<Entry, CloudServiceObject>() {
                    @Override
                    public CloudServiceObject apply(Entry entry) throws Exception {
                        return convertEntry(entry);
                    }
                });
    }


    /**
     * Returns the authenticator inherited from CloudService.
     */
    @Override
    public CloudAuthenticator getAuthenticator()
    {
        return authenticator;
    }

    /**
     * Fetches the account's space usage and converts it with convertSpaceAllocation.
     */
    @Override
    public Single<CloudSpaceAllocationModel> getSpaceAllocation(){
       return dropBoxClient.getInfoSpaceAllocatedCloudService()
                .map(new Function<DropBoxCloudInfo, CloudSpaceAllocationModel>() {
                    @Override
                    public CloudSpaceAllocationModel apply(DropBoxCloudInfo dropBoxUserInfo) throws Exception {
                        return convertSpaceAllocation(dropBoxUserInfo);
                    }
                });
    }

    /**
     * Fetches the signed-in account and converts it with convertUserInfo.
     */
    @Override
    public Single<CloudServiceUserInfoModel> getUserInfo(){
        return dropBoxClient.getInfoUserLogged()
                .map(new Function<DropBoxUserInfo, CloudServiceUserInfoModel>() {
                    @Override
                    public CloudServiceUserInfoModel apply(DropBoxUserInfo dropBoxUserInfo) throws Exception {
                        return convertUserInfo(dropBoxUserInfo);
                    }
                });
    }

    /**
     * Lists one folder page, non-recursive and without deleted, media or sharing details, and
     * passes it through convertImageListInFolder, so only image-named entries reach the caller.
     */
    @Override
    public Single<CloudServiceListInFolderModel> getListInFolder(String idParent, int pageItem, String dataForContinuation){
        ListInFolderRequestModel listInFolderRequest = new ListInFolderRequestModel();
        listInFolderRequest.setPath(idParent);
        listInFolderRequest.setInclude_deleted(false);
        listInFolderRequest.setInclude_has_explicit_shared_members(false);
        listInFolderRequest.setRecursive(false);
        listInFolderRequest.setInclude_media_info(false);
        String resUrl ="";
        // A null or empty cursor requests the first page. A non-empty cursor switches to the
        // "/continue" endpoint suffix and carries the cursor alone. pageItem is not sent.
        if (dataForContinuation != null && !dataForContinuation.isEmpty()) {
            resUrl="/continue";
            listInFolderRequest = new ListInFolderRequestModel();
            listInFolderRequest.setCursor(dataForContinuation);
        }

        return dropBoxClient.getListInFolder(listInFolderRequest, resUrl)
                .map(new Function<ListInFolderResponseModel, CloudServiceListInFolderModel>() {
                    @Override
                    public CloudServiceListInFolderModel apply(ListInFolderResponseModel listResponseModel) throws Exception {
                        return convertImageListInFolder(listResponseModel);
                    }
                });
    }

    /**
     * Builds the same request as getListInFolder, including the cursor switch to "/continue", but
     * the page goes through convertListInFolder, which keeps every entry.
     */
    @Override
    public Single<CloudServiceListInFolderModel> getListImagesInFolder(String idParent, int pageItem, String dataForContinuation){
        ListInFolderRequestModel listInFolderRequest = new ListInFolderRequestModel();
        listInFolderRequest.setPath(idParent);
        listInFolderRequest.setInclude_deleted(false);
        listInFolderRequest.setInclude_has_explicit_shared_members(false);
        listInFolderRequest.setRecursive(false);
        listInFolderRequest.setInclude_media_info(false);
        String resUrl ="";
        if (dataForContinuation != null && !dataForContinuation.isEmpty()) {
            resUrl="/continue";
            listInFolderRequest = new ListInFolderRequestModel();
            listInFolderRequest.setCursor(dataForContinuation);
        }

        return dropBoxClient.getListInFolder(listInFolderRequest, resUrl)
                .map(new Function<ListInFolderResponseModel, CloudServiceListInFolderModel>() {
                    @Override
                    public CloudServiceListInFolderModel apply(ListInFolderResponseModel listResponseModel) throws Exception {
                        return convertListInFolder(listResponseModel);
                    }
                });
    }

    /**
     * sortField and sortOrder are not read; the result is the page from getListImagesInFolder in
     * reply order.
     */
    @Override
    public Single<CloudServiceListInFolderModel> getListInFolderOrderBy(String idParent, SortField sortField, SortOrder sortOrder, int pageItem, String dataForContinuation){
        return getListImagesInFolder(idParent,pageItem,dataForContinuation);
    }

    /**
     * Fetches one item's metadata with media info, sending the id in the path field when one is
     * set and the path otherwise.
     */
    @Override
    public Single<CloudServiceObject> getItemMetadata(CloudServiceObject item){
        RequestGetItemModel getItemModel = new RequestGetItemModel();
        if (item.getId() != null && !item.getId().isEmpty()) {
            getItemModel.setPath(item.getId());
        }else {
            getItemModel.setPath(item.getPath());
        }
        getItemModel.setInclude_media_info(true);
        return dropBoxClient.getItemMetadata(getItemModel)
                .map(new Function<Entry, CloudServiceObject>() {
                    @Override
                    public CloudServiceObject apply(Entry entry) throws Exception {
                        return convertEntry(entry);
                    }
                });
    }

    /**
     * Requests a temporary direct link for the item's path at the full files/get_temporary_link
     * URL and emits only the link text.
     */
    @Override
    public Single<String> getDownloadUrl(CloudServiceObject item){
        RequestCreateTempLinkItemModel post = new RequestCreateTempLinkItemModel();
        post.setPath(item.getPath());
        return dropBoxClient.getStreamUrlWithTemporanyLink(ServiceFactory.DROPBOX_API + "files/get_temporary_link",post)
                .map(new Function<TempLinkObjectModel, String>() {
                    @Override
                    public String apply(TempLinkObjectModel entry) throws Exception {
                        return entry.getLink();
                    }
                });
    }

    /**
     * Moves sourceItem into parent, or into the root when parent is null, keeping its name with
     * autorename on; "/a/x.txt" into "/b" targets "/b/x.txt".
     */
    @Override
    public Single<CloudServiceObject> moveItem(CloudServiceObject parent, CloudServiceObject sourceItem) {
        RequestMoveItemModel moveItemModel = new RequestMoveItemModel();
        moveItemModel.setFrom_path(sourceItem.getPath());
        moveItemModel.setFrom_path(sourceItem.getPath());
        if (parent != null ) {
            moveItemModel.setTo_path(parent.getPath().concat("/"+sourceItem.getName()));
        }else {
            moveItemModel.setTo_path("/"+sourceItem.getName());
        }
        moveItemModel.setAutorename(true);
        return dropBoxClient.moveItem(moveItemModel)
                .map(new Function<Entry, CloudServiceObject>() {
                    @Override
                    public CloudServiceObject apply(Entry entry) throws Exception {
                        return convertEntry(entry);
                    }
                });
    }

    /**
     * Renames within the same folder; the target is built from the current path, which must
     * contain a "/", since substring(0, -1) throws for a path without one.
     */
    @Override
    public Single<CloudServiceObject> renameItem(CloudServiceObject item, String newName) {
        RequestRenameItemModel updateModel = new RequestRenameItemModel();
        updateModel.setFrom_path(item.getPath());

        // Keeps the extension of the last path segment, so newName should not include it. For
        // example, "/docs/report.pdf": idxsLast is 5 and idxExt is 12, giving extItem ".pdf". With
        // newName "final" the result is "/docs/final.pdf". A dot in a folder name is no extension.
        int idxsLast= item.getPath().lastIndexOf("/");
        int idxExt= item.getPath().lastIndexOf(".");
        String extItem = "";
        if (idxExt > idxsLast) {
            extItem = item.getPath().substring(idxExt);
            updateModel.setTo_path(item.getPath().substring(0, idxsLast) + "/" + newName + extItem);
        }else {
            updateModel.setTo_path(item.getPath().substring(0, idxsLast) + "/" + newName);
        }
        return dropBoxClient.renameItem(updateModel)
                .map(new Function<Entry, CloudServiceObject>() {
                    @Override
                    public CloudServiceObject apply(Entry entry) throws Exception {
                        return convertEntry(entry);
                    }
                });
    }


    /**
     * Walks or creates each folder of path below root, one segment at a time, emitting each folder
     * with the path accumulated so far. For "a/b" it finds or creates "a" and emits it with "a",
     * then finds or creates "b" inside it and emits it with "a/b". split drops trailing empty
     * strings, so "a/b/" acts like "a/b", while a leading "/" gives an empty first segment that
     * goes through the same lookup.
     */
    @Override
    public Observable<ItemNamePair> startUpload(final CloudServiceObject root, String path)
    {
        return Observable.fromArray(path.split("/"))
                .concatMap(new Function<String, Observable<ItemNamePair>>() {
                    // to track parents for return folder list path
                    CloudServiceObject current = root;
                    // current and accumulatedPath live in this one mapper for the whole stream;
                    // concatMap applies it to the next segment only after the previous inner
                    // Observable completes, so current already holds the folder found or created
                    // for the previous segment.
                    String accumulatedPath = null;

                    @Override
                    public Observable<ItemNamePair> apply(String itemName) throws Exception {
                        // builds the path separation with /
                        accumulatedPath = accumulatedPath == null ? itemName : accumulatedPath + "/" + itemName;

                        return findChildByName(current, itemName)
                                .doOnNext( new Consumer<CloudServiceObject>() {
                                    @Override
                                    public void accept(CloudServiceObject it) throws Exception {
                                        // If several children match a segment, each is emitted and
                                        // current ends on the last one.
                                        current = it;
                                    }
                                }).map(new Function<CloudServiceObject, ItemNamePair>() {
                            @Override
                            public ItemNamePair apply(CloudServiceObject it){
                                // in accumulatePath è ritornato su itemName quello completo del percorso divise da /
                                return new ItemNamePair(it, accumulatedPath);
                            }
                        });
                    }
                });
    }

    /**
     * Runs a filename search for itemName, up to 1000 results from offset 0, scoped to item's path
     * or to the whole account when item is null; for a null item convertSearchResults keeps only
     * root-level matches.
     */
    @Override
    public Single<CloudServiceListInFolderModel> searchWithText(CloudServiceObject item, String itemName){
        RequestSearchWithTextModel searchTextModel = new RequestSearchWithTextModel();
        searchTextModel.setQuery(itemName);
        if (item != null) {
            searchTextModel.setPath(item.getPath());
        }else {
            searchTextModel.setPath("");
        }

        searchTextModel.setMax_results(1000);
        searchTextModel.setMode("filename");
        searchTextModel.setStart(0);
        return dropBoxClient.searchWithText(searchTextModel)
                .map(new Function<ListInSearchWithTextResponseModel, CloudServiceListInFolderModel>() {
                    @Override
                    public CloudServiceListInFolderModel apply(ListInSearchWithTextResponseModel listInSearchWithTextResponseModel) throws Exception {
                        return convertSearchResults(listInSearchWithTextResponseModel, item,false);
                    }
                });
    }

    /**
     * Runs the same filename search over the whole account with searchPath as the query and keeps
     * every match, because bListAlwaysAll is true.
     */
    @Override
    public Single<CloudServiceListInFolderModel> getSharedLinks(String searchPath){
        RequestSearchWithTextModel searchTextModel = new RequestSearchWithTextModel();
        searchTextModel.setQuery(searchPath);
        searchTextModel.setPath("");
        searchTextModel.setMax_results(1000);
        searchTextModel.setMode("filename");
        searchTextModel.setStart(0);
        return dropBoxClient.searchWithText(searchTextModel)
                .map(new Function<ListInSearchWithTextResponseModel, CloudServiceListInFolderModel>() {
                    @Override
                    public CloudServiceListInFolderModel apply(ListInSearchWithTextResponseModel listInSearchWithTextResponseModel) throws Exception {
                        return convertSearchResults(listInSearchWithTextResponseModel, null, true);
                    }
                });
    }

    /**
     * Recursive page follower: it emits each page and, while hasMore is true, fetches the next
     * page with that page's cursor and applies itself to the result. Example: page 1 has hasMore
     * true and cursor c1, so page 2 is fetched with c1; page 2 has hasMore false, so the stream
     * completes after two pages. concatWith keeps pages in order, and a failed fetch ends the
     * stream with that error.
     */
    private class ListContinuation implements Function<CloudServiceListInFolderModel, Observable<CloudServiceListInFolderModel>> {
        private final String path;
        private final int pageSize;

        public ListContinuation(String path, int pageSize) {
            this.path = path;
            this.pageSize = pageSize;
        }

        @Override
        public Observable<CloudServiceListInFolderModel> apply(CloudServiceListInFolderModel response) throws Exception {
            // Emit the first response immediately
            Observable<CloudServiceListInFolderModel> me = Observable.just(response);

            if (!response.isHasMore()) {
                return me;
            } else {
                return me.concatWith(
                        getListImagesInFolder(path, pageSize, response.getDataForContinue()).toObservable()
                                .concatMap(this));
            }
        }
    }



    /**
     * Escapes every character above 0x7e as a JSON unicode escape, so that JSON sent in a
     * Dropbox-API-Arg header holds only the ASCII that a header value allows.
     */
    public static String toAsciiJson(String json) {
        // Presized to the input length, the smallest possible output, since each escaped char
        // grows to six characters.
        StringBuilder sb = new StringBuilder(json.length());
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            // Everything from 0x7f upward is escaped, DEL included; a char outside the Basic
            // Multilingual Plane arrives as two surrogate chars, each escaped separately, which
            // JSON reads back as one code point.
            if (c > 0x7e) {
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
