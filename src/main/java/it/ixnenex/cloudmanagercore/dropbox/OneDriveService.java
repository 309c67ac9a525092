/*
 * Wraps the OneDrive REST API behind the shared CloudService contract, turning each call into an
 * RxJava 2 Single or Observable. Every public operation sends one request through the
 * Retrofit-generated client and maps the reply with one of the private converters into the common
 * CloudServiceObject or list models. Folder listings are paged: the converters turn the server's
 * next-page link into a skiptoken, which callers pass back to get the following page. Uploads run
 * in order: startUpload walks or creates the target folders, startUploadSession opens a session,
 * and uploadChunk then sends the file in ranges of at most 5,000,000 bytes to that session's URL.
 */
package it.ixnenex.cloudmanagercore.dropbox;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import it.ixnenex.cloudmanagercore.CloudAuthenticator;
import it.ixnenex.cloudmanagercore.CloudService;
import it.ixnenex.cloudmanagercore.OneDriveRestClientInterface;
import it.ixnenex.cloudmanagercore.config.ServiceFactory;
import it.ixnenex.cloudmanagercore.util.ItemTypeUtils;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceListInFolderModel;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceObject;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceUserInfoModel;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudSpaceAllocationModel;
import it.ixnenex.cloudmanagercore.model.onedrive.ListInFolderResponseModel;
import it.ixnenex.cloudmanagercore.model.onedrive.OneDriveCloudInfo;
import it.ixnenex.cloudmanagercore.model.onedrive.OneDriveCloudItem;
import it.ixnenex.cloudmanagercore.model.onedrive.ParentReference;
import it.ixnenex.cloudmanagercore.model.onedrive.PermissionSharedLink;
import it.ixnenex.cloudmanagercore.model.onedrive.RequestCopyItemModel;
import it.ixnenex.cloudmanagercore.model.onedrive.RequestCreateFolderItemModel;
import it.ixnenex.cloudmanagercore.model.onedrive.RequestCreateShareLinkModel;
import it.ixnenex.cloudmanagercore.model.onedrive.RequestMoveItemModel;
import it.ixnenex.cloudmanagercore.model.onedrive.RequestRenameItemModel;
import it.ixnenex.cloudmanagercore.model.onedrive.UploadSessionInfo;
import it.ixnenex.cloudmanagercore.model.onedrive.UploadSessionStartSettingsItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Relies on members inherited from CloudService: the OkHttp client httpClient, the authenticator,
 * and the initialized flag read in uploadChunk.
 */
public class OneDriveService extends CloudService {

    /**
     * Retrofit-generated implementation of OneDriveRestClientInterface; every remote call in this
     * class goes through it.
     */
    private final OneDriveRestClientInterface restClient;
    private final Retrofit retrofit;

    /**
     * Builds the Retrofit stack on ONEDRIVE_API, using Gson for JSON bodies and the RxJava 2
     * adapter so calls return Single. It reuses the inherited httpClient, so whatever that client
     * adds to requests applies to every call here.
     */
    public OneDriveService(ServiceFactory serviceFactory) {
        super(serviceFactory);

        RxJava2CallAdapterFactory rxAdapter = RxJava2CallAdapterFactory.create();
        retrofit = new Retrofit.Builder()
                .baseUrl(ServiceFactory.ONEDRIVE_API)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(rxAdapter)
                .client(this.httpClient)
                .build();
        restClient = retrofit.create(OneDriveRestClientInterface.class);
    }

    /**
     * Copies the quota's used and total values; a reply without a quota object fails with a
     * NullPointerException.
     */
    private CloudSpaceAllocationModel toSpaceAllocation(OneDriveCloudInfo object) {
        CloudSpaceAllocationModel spaceAllocationModel = new CloudSpaceAllocationModel();
        spaceAllocationModel.setUsedSpace(object.getQuota().getUsed());
        spaceAllocationModel.setAllocatedSpace(object.getQuota().getTotal());
        return spaceAllocationModel;
    }

    /**
     * Converts a single item reply, as returned by create, move, rename and metadata calls. Unlike
     * the list converters, it sets no thumbnail URL and no parent folder fields.
     */
    private CloudServiceObject toCloudObject(OneDriveCloudItem object) {
        CloudServiceObject cloudServiceObject = new CloudServiceObject();
        cloudServiceObject.setModifiedAt(object.getLastModifiedDateTime());
        cloudServiceObject.setCreatedAt(object.getCreatedDateTime());
        cloudServiceObject.setName(object.getName());
        cloudServiceObject.setId(object.getId());
        cloudServiceObject.setSize(object.getSize());

        // The path drops the first character of the parent path, then appends "/name:"; a parent
        // path "/drive/root:/Photos" with name "a.jpg" gives "drive/root:/Photos/a.jpg:". An item
        // with no parent reference gets "/drive/root:", which keeps its leading slash.
        if (object.getParentReference() != null)
            cloudServiceObject.setPath(object.getParentReference().getPath().substring(1).concat("/" + object.getName()) + ":");
        else
            cloudServiceObject.setPath("/drive/root:");

        cloudServiceObject.setUrlWebFile(object.getWebUrl());

        cloudServiceObject.setUrlShowOrStream(object.getContentDownloadUrl());

        // The type key is chosen in a fixed order: the folder marker first, then the package type,
        // then the file MIME type, and an empty string if none of them is present.
        cloudServiceObject.setType(ItemTypeUtils.toItemType(
                object.getFolder() != null ? "folder_one_drive"
                        : object.getaPackage() != null ? object.getaPackage().getType()
                        : object.getFile() != null ? object.getFile().getMimeType()
                        : ""));

        if (object.getFile() != null)
            cloudServiceObject.setMimeType(object.getFile().getMimeType());

        return cloudServiceObject;
    }

    /**
     * Builds a page that keeps only entries whose names end in .jpg, .jpeg, .png, .gif or .tif.
     * The check is case-sensitive, so "IMG.JPG" is dropped. Paging data comes from the full reply,
     * so hasMore can be true even when this page holds no images.
     */
    private CloudServiceListInFolderModel toListModelWithImages(ListInFolderResponseModel response) {

        CloudServiceListInFolderModel cloudServiceListInFolderModel = new CloudServiceListInFolderModel();

        // The skiptoken is the text after the first "=" that follows "skiptoken" in the next-page
        // link; "...children?$skiptoken=abc" gives "abc". If the link has no skiptoken, hasMore is
        // still true but dataForContinue stays unset.
        if (response.getNextPageToken() != null) {
            cloudServiceListInFolderModel.setHasMore(true);
            int index = response.getNextPageToken().indexOf("skiptoken");
            if (index != -1)
                cloudServiceListInFolderModel.setDataForContinue(response.getNextPageToken().substring(index).split("=")[1]);
        }

        for (OneDriveCloudItem object : response.getFiles()) {
            CloudServiceObject cloudServiceObject = new CloudServiceObject();
            cloudServiceObject.setModifiedAt(object.getLastModifiedDateTime());
            cloudServiceObject.setCreatedAt(object.getCreatedDateTime());
            cloudServiceObject.setName(object.getName());
            cloudServiceObject.setId(object.getId());
            cloudServiceObject.setSize(object.getSize());
            // Unlike toCloudObject, this has no null check: an entry without a parent reference
            // throws a NullPointerException and fails the whole page.
            cloudServiceObject.setPath(object.getParentReference().getPath().substring(1).concat("/" + object.getName()) + ":");

            cloudServiceObject.setUrlWebFile(object.getWebUrl());

            // The thumbnail URL is built only from the item id, so it is set for every entry,
            // folders included, whether or not a thumbnail exists.
            cloudServiceObject.setUrlThumbFile(ServiceFactory.ONEDRIVE_API + "drive" + "/items/" + cloudServiceObject.getId() + "/thumbnails/0/medium/content");

            if (object.getFile() != null)
                cloudServiceObject.setMimeType(object.getFile().getMimeType());
            cloudServiceObject.setUrlShowOrStream(object.getContentDownloadUrl());

            cloudServiceObject.setType(ItemTypeUtils.toItemType(
                    object.getFolder() != null ? "folder_one_drive"
                            : object.getaPackage() != null ? object.getaPackage().getType()
                            : object.getFile() != null ? object.getFile().getMimeType()
                            : ""));

            if (cloudServiceObject.getName().endsWith(".jpg")
                    || cloudServiceObject.getName().endsWith(".jpeg")
                    || cloudServiceObject.getName().endsWith(".png")
                    || cloudServiceObject.getName().endsWith(".gif")
                    || cloudServiceObject.getName().endsWith(".tif"))
                cloudServiceListInFolderModel.getCloudObjects().add(cloudServiceObject);
        }
        return cloudServiceListInFolderModel;
    }

    /**
     * Converts every entry of a listing page, in the same way as the image-only variant but with
     * no name filter.
     */
    private CloudServiceListInFolderModel toListModel(ListInFolderResponseModel response) {

        CloudServiceListInFolderModel cloudServiceListInFolderModel = new CloudServiceListInFolderModel();

        if (response.getNextPageToken() != null) {
            cloudServiceListInFolderModel.setHasMore(true);
            int index = response.getNextPageToken().indexOf("skiptoken");
            if (index != -1)
                cloudServiceListInFolderModel.setDataForContinue(response.getNextPageToken().substring(index).split("=")[1]);
        }

        for (OneDriveCloudItem object : response.getFiles()) {
            CloudServiceObject cloudServiceObject = new CloudServiceObject();
            cloudServiceObject.setModifiedAt(object.getLastModifiedDateTime());
            cloudServiceObject.setCreatedAt(object.getCreatedDateTime());
            cloudServiceObject.setName(object.getName());
            cloudServiceObject.setId(object.getId());
            cloudServiceObject.setSize(object.getSize());
            cloudServiceObject.setPath(object.getParentReference().getPath().substring(1).concat("/" + object.getName()) + ":");

            cloudServiceObject.setUrlWebFile(object.getWebUrl());

            cloudServiceObject.setUrlThumbFile(ServiceFactory.ONEDRIVE_API + "drive" + "/items/" + cloudServiceObject.getId() + "/thumbnails/0/medium/content");

            if (object.getFile() != null)
                cloudServiceObject.setMimeType(object.getFile().getMimeType());
            cloudServiceObject.setUrlShowOrStream(object.getContentDownloadUrl());


            cloudServiceObject.setType(ItemTypeUtils.toItemType(
                    object.getFolder() != null ? "folder_one_drive"
                            : object.getaPackage() != null ? object.getaPackage().getType()
                            : object.getFile() != null ? object.getFile().getMimeType() : ""));
            cloudServiceListInFolderModel.getCloudObjects().add(cloudServiceObject);
        }
        return cloudServiceListInFolderModel;
    }

    /**
     * Converts search hits and also records each hit's parent id and parent path. With item set,
     * it keeps hits whose parent id equals item's id, ignoring case, and whose name contains
     * nameForContain, ignoring case. With item null, listAll keeps every hit; otherwise it keeps
     * only hits directly under "/drive/root:" whose names match.
     */
    private CloudServiceListInFolderModel toSearchResults(ListInFolderResponseModel response, CloudServiceObject item, String nameForContain, boolean listAll) {

        CloudServiceListInFolderModel cloudServiceListInFolderModel = new CloudServiceListInFolderModel();

        if (response.getNextPageToken() != null) {
            cloudServiceListInFolderModel.setHasMore(true);
            int index = response.getNextPageToken().indexOf("skiptoken");
            if (index != -1)
                cloudServiceListInFolderModel.setDataForContinue(response.getNextPageToken().substring(index).split("=")[1]);
        }

        for (OneDriveCloudItem object : response.getFiles()) {
            CloudServiceObject cloudServiceObject = new CloudServiceObject();
            cloudServiceObject.setModifiedAt(object.getLastModifiedDateTime());
            cloudServiceObject.setCreatedAt(object.getCreatedDateTime());
            cloudServiceObject.setName(object.getName());
            cloudServiceObject.setId(object.getId());
            cloudServiceObject.setSize(object.getSize());
            cloudServiceObject.setPath(object.getParentReference().getPath().substring(1).concat("/" + object.getName()) + ":");
            cloudServiceObject.setUrlWebFile(object.getWebUrl());

            // The parent fields hold the raw parent path, with its leading slash, while the item's
            // own path has that slash stripped.
            cloudServiceObject.setIdParentFolder(object.getParentReference().getId());
            cloudServiceObject.setPathParentFolder(object.getParentReference().getPath());

            cloudServiceObject.setUrlThumbFile(ServiceFactory.ONEDRIVE_API + "drive" + "/items/" + cloudServiceObject.getId() + "/thumbnails/0/medium/content");

            if (object.getFile() != null)
                cloudServiceObject.setMimeType(object.getFile().getMimeType());
            cloudServiceObject.setUrlShowOrStream(object.getContentDownloadUrl());

            cloudServiceObject.setType(ItemTypeUtils.toItemType(
                    object.getFolder() != null ? "folder_one_drive"
                            : object.getaPackage() != null ? object.getaPackage().getType()
                            : object.getFile() != null ? object.getFile().getMimeType() : ""));

            if (item != null) {

                if (object.getParentReference().getId().equalsIgnoreCase(item.getId())) {
                    // nameForContain must be non-null here and in the root branch; the match is a
                    // substring test, so "cat" matches "Concatenate.txt".
                    if (object.getName().toLowerCase().contains(nameForContain.toLowerCase())) {
                        cloudServiceListInFolderModel.getCloudObjects().add(cloudServiceObject);
                    }
                }
            } else {
                if (listAll)
                    cloudServiceListInFolderModel.getCloudObjects().add(cloudServiceObject);
                else if ((object.getParentReference().getPath().equalsIgnoreCase("/drive/root:"))) {
                    if (object.getName().toLowerCase().contains(nameForContain.toLowerCase())) {
                        cloudServiceListInFolderModel.getCloudObjects().add(cloudServiceObject);
                    }
                }
            }
        }
        return cloudServiceListInFolderModel;
    }

    /**
     * Keeps only entries whose type key is the folder marker; files and packages are converted but
     * then left out. fetchPage uses it, so the first page in listAllPages contains folders only.
     */
    private CloudServiceListInFolderModel toFolderListModel(ListInFolderResponseModel response) {

        CloudServiceListInFolderModel cloudServiceListInFolderModel = new CloudServiceListInFolderModel();

        if (response.getNextPageToken() != null) {
            cloudServiceListInFolderModel.setHasMore(true);
            int index = response.getNextPageToken().indexOf("skiptoken");
            if (index != -1)
                cloudServiceListInFolderModel.setDataForContinue(response.getNextPageToken().substring(index).split("=")[1]);
        }

        for (OneDriveCloudItem object : response.getFiles()) {
            CloudServiceObject cloudServiceObject = new CloudServiceObject();
            cloudServiceObject.setModifiedAt(object.getLastModifiedDateTime());
            cloudServiceObject.setCreatedAt(object.getCreatedDateTime());
            cloudServiceObject.setName(object.getName());
            cloudServiceObject.setId(object.getId());
            cloudServiceObject.setSize(object.getSize());
            cloudServiceObject.setPath(object.getParentReference().getPath().substring(1).concat("/" + object.getName()) + ":");

            cloudServiceObject.setUrlWebFile(object.getWebUrl());

            cloudServiceObject.setUrlThumbFile(ServiceFactory.ONEDRIVE_API + "drive" + "/items/" + cloudServiceObject.getId() + "/thumbnails/0/medium/content");

            if (object.getFile() != null)
                cloudServiceObject.setMimeType(object.getFile().getMimeType());
            cloudServiceObject.setUrlShowOrStream(object.getContentDownloadUrl());


            String mime = (object.getFolder() != null ? "folder_one_drive"
                    : object.getaPackage() != null ? object.getaPackage().getType()
                    : object.getFile() != null ? object.getFile().getMimeType() : "");


            cloudServiceObject.setType(ItemTypeUtils.toItemType(mime));

            // The check is on the raw key chosen above, not on the mapped item type, so it is true
            // only when the item carries a folder facet.
            if (mime.equalsIgnoreCase("folder_one_drive"))
                cloudServiceListInFolderModel.getCloudObjects().add(cloudServiceObject);

        }
        return cloudServiceListInFolderModel;
    }


    /**
     * Both name and display name come from the owner's display name; the account id is the owner's
     * user id. A missing owner or user throws a NullPointerException.
     */
    private CloudServiceUserInfoModel toUserInfo(OneDriveCloudInfo object) {
        CloudServiceUserInfoModel cloudServiceObject = new CloudServiceUserInfoModel();
        cloudServiceObject.setName(object.getOwner().getUser().getDisplayName());
        cloudServiceObject.setAccount_id(object.getOwner().getUser().getId());
        cloudServiceObject.setDispayName(object.getOwner().getUser().getDisplayName());
        return cloudServiceObject;
    }

    /**
     * Streams every child of path, page by page and in order, flattened into single items. The
     * first page comes from fetchPage, which returns folders only. Later pages come through
     * PageFetcher, which calls getListImagesInFolder and so returns all entries.
     */
    private Observable<CloudServiceObject> listAllPages(String path) {
        // Pages are requested 100 entries at a time; the same size is given to the fetcher so
        // every page after the first uses it too.
        final PageFetcher pager = new PageFetcher(path, 100);
        return fetchPage(path, 100, null).toObservable().concatMap(pager).concatMapIterable(new Function<CloudServiceListInFolderModel, Iterable<CloudServiceObject>>() {
            @Override
            public Iterable<CloudServiceObject> apply(CloudServiceListInFolderModel integers) throws Exception {
                return integers.getCloudObjects();
            }
        });
    }

    /**
     * Recursive paging step: it emits the page it receives and, if that page reports more, fetches
     * the next page with its skiptoken and applies itself again. concatMap keeps the pages in
     * server order and stops after the first page whose hasMore is false.
     */
    private class PageFetcher implements Function<CloudServiceListInFolderModel, Observable<CloudServiceListInFolderModel>> {


        private final String query;
        private final int pageSize;

        public PageFetcher(String query, int pageSize) {
            this.query = query;
            this.pageSize = pageSize;
        }

        @Override
        public Observable<CloudServiceListInFolderModel> apply(CloudServiceListInFolderModel cloudServiceObjects) throws Exception {
            Observable<CloudServiceListInFolderModel> result = Observable.just(cloudServiceObjects);
            if (cloudServiceObjects.isHasMore()) {
                // Passing this to concatMap is what makes the recursion; the next request is only
                // sent after the current page has been emitted downstream.
                return result.concatWith(getListImagesInFolder(query, pageSize, cloudServiceObjects.getDataForContinue()).toObservable().concatMap(this));
            } else {
                return result;
            }
        }
    }

    /**
     * Looks among the children of parent for items of type code 2 whose name equals name, ignoring
     * case, and emits each match. If none match after all pages, it emits the folder made by
     * createFolder instead. If there are several matches, all of them are emitted.
     */
    private Observable<CloudServiceObject> findOrCreateChild(final CloudServiceObject parent, final String name) {

        // With no parent, the listing uses "drive/root", which has neither the leading slash nor
        // the trailing colon that root paths have elsewhere in this class.
        String parentPath = parent != null ? parent.getPath() : "drive/root";
        // switchIfEmpty only subscribes to the create request after the whole listing completes
        // with no match. A Retrofit Single sends nothing until it is subscribed, so no folder is
        // created when one is found.
        return listAllPages(parentPath)
                .filter(new Predicate<CloudServiceObject>() {
                    @Override
                    public boolean test(CloudServiceObject cloudServiceObject) throws Exception {
                        if (cloudServiceObject.getType() == 2 && cloudServiceObject.getName().equalsIgnoreCase(name))
                            return true;

                        return false;
                    }
                })
                .switchIfEmpty(createFolder(parent, name).toObservable());
    }

    /**
     * Passes the given URL straight to the REST client and returns the raw response, with no body
     * mapping.
     */
    public Single<Response<Void>> getDownloadUrl(String url) {
        return restClient.getUrlDownloadItem(url);
    }

    /**
     * One page of a folder listing reduced to its subfolders. dataForContinue is the skiptoken
     * from the previous page, or null for the first page.
     */
    public Single<CloudServiceListInFolderModel> fetchPage(final String query, final int pageSize, String dataForContinue) {
        return restClient.getListInFolder(query, pageSize, dataForContinue).map(new Function<ListInFolderResponseModel, CloudServiceListInFolderModel>() {
            @Override
            public CloudServiceListInFolderModel apply(ListInFolderResponseModel listPhotosResponse) throws Exception {
                return toFolderListModel(listPhotosResponse);
            }
        });
    }

    public Single<Response<UploadSessionInfo>> recoverUploadSession(String url) {
        //Recover the session
        return restClient.recoverSessionUploadFileTask(url);
    }

    /**
     * Sends one range of at most 5,000,000 bytes of a size-byte file, starting at offset, to the
     * upload session at url. The data stream is skipped forward by offset and then closed when the
     * write ends, so each call needs a new stream opened at the start of the file. progress
     * receives the byte count of each read as it is written.
     */
    public Single<Response<UploadSessionInfo>> uploadChunk(final long size, final long offset, final InputStream data, String url, final Consumer<Long> progress) throws Exception {

        // A one-element array, because the anonymous RequestBody can only capture effectively
        // final locals but has to flip this flag.
        final boolean[] isFirstWrite = {true};

        // This check runs before the Single exists, so a zero size is thrown straight to the
        // caller and is not delivered as an Rx error.
        if (size == 0)
            throw new Exception("size Request == 0");

        try {

            RequestBody body = new RequestBody() {
                // Matches the range header below: for size 12,000,000 and offset 10,000,000 this
                // gives min(2,000,000, 5,000,000) = 2,000,000. For offset 0 the result is the same
                // as the general formula.
                @Override
                public long contentLength() {
                    if (offset == 0)
                        return (Math.min(size, 5000000L));


                    return (Math.min(size - offset, 5000000L));
                }

                @Override
                public MediaType contentType() {
                    return MediaType.parse("application/octet-stream");
                }

                // Runs when OkHttp writes the request body. Any failure is rethrown unchecked
                // through Exceptions.propagate, so the request, and the Single it backs, end in an
                // error.
                @Override
                public void writeTo(BufferedSink sink) throws IOException {

                    Source source = null;
                    try {
                        // While the flag is set, the first write only sends a placeholder body
                        if (initialized) {
                            if (isFirstWrite[0]) {
                                isFirstWrite[0] = false;
                                sink.writeUtf8("body data file");
                                return;
                            }
                        }
                        InputStream content = data;

                        // Skipping offset bytes is how the stream gets to this chunk; it assumes
                        // the stream starts at byte 0 of the file.
                        if (offset > 0)
                            content.skip(offset);

                        source = Okio.source(content);

                        long total = 0;
                        long read;
                        // Bytes are pulled 5,760 at a time into buf, then handed to the sink.
                        final int user_bufferSize = 5760;

                        Buffer buf = new Buffer();
                        try {
                            // The loop ends at end of stream or once 5,000,000 bytes have been
                            // read, whichever comes first. A final chunk shorter than the cap ends
                            // at end of stream.
                            while ((read = source.read(buf, user_bufferSize)) != -1 && total < 5000000L) {
                                total += read;
                                // While total is under the cap, total minus 5,000,000 is negative,
                                // so the whole read is written. On the read that crosses the cap,
                                // only the part up to it is written: with 4,998,000 already read
                                // and 5,760 more, total becomes 5,003,760, and 5,760 - 3,760 =
                                // 2,000 bytes are written.
                                sink.write(buf, Math.min(read, read - (total - 5000000L)));
                                progress.accept(read);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            throw new Exception(ex);
                        } finally {
                            // Clearing buf drops any bytes read past the cap, which were never
                            // written to the sink.
                            buf.clear();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw Exceptions.propagate(e);
                    } finally {
                        // Closing the Okio source also closes the wrapped stream. It is skipped
                        // when only the placeholder was written, because source is still null
                        // then.
                        Util.closeQuietly(source);
                    }
                }
            };

            // Header form is "bytes first-last/total", with last inclusive. For size 12,000,000:
            // offset 0 gives "bytes 0-4999999/12000000", and offset 10,000,000 gives "bytes
            // 10000000-11999999/12000000".
            String contentRange;
            if (offset > 0)
                contentRange = "bytes " + offset + "-" + (offset + Math.min(size - offset - 1, 4999999L)) + "/" + size;
            else
                contentRange = "bytes " + offset + "-" + Math.min(size - 1, 4999999L) + "/" + size;

            return restClient.appendInSessionWithContentRangeUploadFileTask(url, contentRange, body);

        } catch (Exception e) {
            e.printStackTrace();
            throw Exceptions.propagate(e);
        }
    }

    /**
     * Opens an upload session for a file named name inside item, or inside the drive root when
     * item is null. The conflict behaviour "rename" is sent with the request, so an existing file
     * of the same name is not named as the target.
     */
    public Single<Response<UploadSessionInfo>> startUploadSession(CloudServiceObject item, String name) {

        try {
            // Keeps only the last 30 characters, which preserves the extension. For example,
            // "my_long_vacation_photo_from_summer.jpg" (38 characters) becomes
            // "vacation_photo_from_summer.jpg". The result is then percent-encoded in UTF-8 once, so
            // a space becomes "%20"; the request sends it as it is.
            String tm = name.length() > 30 ? name.substring(name.length() - 30, name.length()) : name;
            name = URLEncoder.encode(tm, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The destination is addressed by item id; the literal "root" stands for the drive root.
        String dest_root = item != null ? item.getId() : "root";

        UploadSessionStartSettingsItem uploadSessionStartSettingsItem = new UploadSessionStartSettingsItem();
        uploadSessionStartSettingsItem.setNameConflictBehavior("rename");
        return restClient.startNewSessionUploadFileTask(dest_root, name, uploadSessionStartSettingsItem);
    }

    /**
     * Asks the server to copy item under the same name into folderDestination, or into the drive
     * root when that is null. The response body is ignored, and the Single emits the source item
     * passed in, not the new copy.
     */
    @Override
    public Single<CloudServiceObject> copyItem(CloudServiceObject folderDestination, final CloudServiceObject item) {
        String name = item.getName();
        RequestCopyItemModel requestCreateCopyItemModel = new RequestCopyItemModel();

        ParentReference parentReference = new ParentReference();
        // A destination folder is sent by id, while the root is sent by path, since no id is known
        // for it here.
        if (folderDestination != null)
            parentReference.setId(folderDestination.getId());
        else
            parentReference.setPath("/drive/root");

        requestCreateCopyItemModel.setParentReference(parentReference);

        requestCreateCopyItemModel.setName(name);
        return restClient.copyItem(item.getId(), requestCreateCopyItemModel)
                .map(new Function<Response<Void>, CloudServiceObject>() {
                    @Override
                    public CloudServiceObject apply(Response<Void> res) throws Exception {
                        return item;
                    }
                });
    }

    /**
     * Creates a folder under parent, or under the drive root if parent or its id is null, with
     * "rename" sent as the conflict setting. It emits the created folder, converted by
     * toCloudObject.
     */
    @Override
    public Single<CloudServiceObject> createFolder(final CloudServiceObject parent, String name) {

        RequestCreateFolderItemModel requestCreateFolderItemModel = new RequestCreateFolderItemModel();
        requestCreateFolderItemModel.setName(name);
        requestCreateFolderItemModel.setConflict("rename");

        String id = "root";
        if (parent != null && parent.getId() != null)
            id = parent.getId();

        return restClient.createFolder(id, requestCreateFolderItemModel)
                .map(new Function<OneDriveCloudItem, CloudServiceObject>() {
                    @Override
                    public CloudServiceObject apply(OneDriveCloudItem res) throws Exception {
                        return toCloudObject(res);
                    }
                });
    }

    @Override
    public Single<CloudServiceObject> deleteItem(final CloudServiceObject folderDestination, boolean canEdit) {
        RequestCreateShareLinkModel requestCreateCopyItemModel = new RequestCreateShareLinkModel();

        requestCreateCopyItemModel.setScope("anonymous");
        if (canEdit)
            requestCreateCopyItemModel.setType("edit");
        else
            requestCreateCopyItemModel.setType("view");

        return restClient.createShareLink(folderDestination.getId(), requestCreateCopyItemModel)
                .map(new Function<PermissionSharedLink, CloudServiceObject>() {
                    @Override
                    public CloudServiceObject apply(PermissionSharedLink res) throws Exception {
                        folderDestination.setUrlWebFile(res.getLink().getWebUrl());
                        return folderDestination;
                    }
                });
    }

    @Override
    public Single<CloudServiceObject> setItemShared(final CloudServiceObject folderDestination, boolean readOnly) {
        return restClient.deleteItem(folderDestination.getId())
                .map(new Function<Response<Void>, CloudServiceObject>() {
                    @Override
                    public CloudServiceObject apply(Response<Void> res) throws Exception {
                        return folderDestination;
                    }
                });
    }

    @Override
    public CloudAuthenticator getAuthenticator() {
        return authenticator;
    }

    /**
     * Reads the drive's quota and reduces it to used and allocated space.
     */
    @Override
    public Single<CloudSpaceAllocationModel> getSpaceAllocation() {
        return restClient.getInfoSpaceAllocatedCloudService().map(new Function<OneDriveCloudInfo, CloudSpaceAllocationModel>() {
            @Override
            public CloudSpaceAllocationModel apply(OneDriveCloudInfo onedriveCloudInfo) throws Exception {
                return toSpaceAllocation(onedriveCloudInfo);
            }
        });
    }

    /**
     * Reads drive info and keeps only the owner's identity.
     */
    @Override
    public Single<CloudServiceUserInfoModel> getUserInfo() {
        return restClient.getInfoUserCloudService().map(new Function<OneDriveCloudInfo, CloudServiceUserInfoModel>() {
            @Override
            public CloudServiceUserInfoModel apply(OneDriveCloudInfo onedriveCloudInfo) throws Exception {
                return toUserInfo(onedriveCloudInfo);
            }
        });
    }

    /**
     * Returns every entry of one listing page, converted by toListModel. PageFetcher also calls it
     * to get every page after the first.
     */
    @Override
    public Single<CloudServiceListInFolderModel> getListImagesInFolder(String nameFolderOrIdParent, int maxArrayItem, String id_skiptoken) {
        return restClient.getListInFolder(nameFolderOrIdParent, maxArrayItem, id_skiptoken).map(new Function<ListInFolderResponseModel, CloudServiceListInFolderModel>() {
            @Override
            public CloudServiceListInFolderModel apply(ListInFolderResponseModel listInFolderResponseModel) throws Exception {
                return toListModel(listInFolderResponseModel);
            }
        });
    }

    /**
     * Returns one listing page holding only image-named entries, via toListModelWithImages;
     * hasMore and the skiptoken still refer to the unfiltered listing.
     */
    @Override
    public Single<CloudServiceListInFolderModel> getListInFolder(String nameFolderOrIdParent, int maxArrayItem, String id_skiptoken) {
        return restClient.getListInFolder(nameFolderOrIdParent, maxArrayItem, id_skiptoken).map(new Function<ListInFolderResponseModel, CloudServiceListInFolderModel>() {
            @Override
            public CloudServiceListInFolderModel apply(ListInFolderResponseModel listInFolderResponseModel) throws Exception {
                return toListModelWithImages(listInFolderResponseModel);
            }
        });
    }

    /**
     * Builds the order string from field and order, for example NAME with DESC gives "name desc".
     * If field matches none of the cases, the string stays empty and no direction is added.
     */
    @Override
    public Single<CloudServiceListInFolderModel> getListInFolderOrderBy(String nameFolderOrIdParent, SortField field, SortOrder order, int maxArrayItem, String id_skiptoken) {

        String mField = "";
        switch (field) {
            case NAME:
                mField = "name";
                break;
            case SIZE:
                mField = "size";
                break;
            case LAST_MODIFIED:
                mField = "lastModifiedDateTime";
                break;
        }
        if (!mField.equalsIgnoreCase("")) {
            switch (order) {
                case ASC:
                    mField += " asc";
                    break;
                case DESC:
                    mField += " desc";
                    break;
            }
        }

        return restClient.getListInFolderOrderBy(nameFolderOrIdParent, mField, maxArrayItem, id_skiptoken)
                .map(new Function<ListInFolderResponseModel, CloudServiceListInFolderModel>() {
                    @Override
                    public CloudServiceListInFolderModel apply(ListInFolderResponseModel res) throws Exception {
                        return toListModel(res);
                    }
                });
    }

    /**
     * Refetches item by its id, so the result reflects the server's current metadata and not the
     * fields of the passed object.
     */
    @Override
    public Single<CloudServiceObject> getItemMetadata(CloudServiceObject item) {
        return restClient.getItemMetadata(item.getId())
                .map(new Function<OneDriveCloudItem, CloudServiceObject>() {
                    @Override
                    public CloudServiceObject apply(OneDriveCloudItem cloudItem) throws Exception {
                        return toCloudObject(cloudItem);
                    }
                });
    }

    /**
     * Sends no request; it emits the urlShowOrStream already stored on item when subscribed. A
     * null URL ends the Single in an error instead of a value, because RxJava 2 emitters reject
     * null.
     */
    @Override
    public Single<String> getDownloadUrl(final CloudServiceObject item) {
        return Single.create(new SingleOnSubscribe<String>() {
            @Override
            public void subscribe(SingleEmitter<String> singleEmitter) throws Exception {
                singleEmitter.onSuccess(item.getUrlShowOrStream());
            }
        });
    }

    /**
     * Moves item under folderDestination by id, or under the root by path when that is null, and
     * emits the moved item as the server returns it.
     */
    @Override
    public Single<CloudServiceObject> moveItem(CloudServiceObject folderDestination, CloudServiceObject item) {
        RequestMoveItemModel requestMoveItemModel = new RequestMoveItemModel();

        ParentReference parentReference = new ParentReference();
        if (folderDestination != null)
            parentReference.setId(folderDestination.getId());
        else
            parentReference.setPath("/drive/root");

        requestMoveItemModel.setParentReference(parentReference);

        return restClient.moveItem(item.getId(), requestMoveItemModel).map(new Function<OneDriveCloudItem, CloudServiceObject>() {
            @Override
            public CloudServiceObject apply(OneDriveCloudItem res) throws Exception {
                return toCloudObject(res);
            }
        });
    }

    /***
     * Finds or creates each folder of the path, one after the other.
     * @param item    - folder where upload
     * @param path - path from first folder upload ( which will create if not exist) to file
     * @return each folder of the path with the path up to it
     */
    @Override
    public Observable<ItemNamePair> startUpload(final CloudServiceObject item, String path) {
        // Every segment of the split is looked up or created in turn. The tests are
        // case-insensitive, and String.split removes trailing empty segments.
        String[] folders = path.split("/");

        return Observable.fromArray(folders).
                concatMap(new Function<String, Observable<ItemNamePair>>() {

                    // This state lives in the mapping function and is shared by all segments.
                    // concatMap finishes each segment before starting the next, so each lookup
                    // sees the folder found or created for the segment before it.
                    CloudServiceObject parent = item;
                    String fullPath = null;

                    @Override
                    public Observable<ItemNamePair> apply(String name) throws Exception {
                        // fullPath grows one segment at a time: "A/B/c" gives "A", then "A/B",
                        // then "A/B/c".
                        fullPath = (fullPath == null) ? name : (fullPath + "/" + name);
                        // Updating parent here makes the next segment search inside this folder.
                        // If several folders match, parent ends up as the last one emitted.
                        return findOrCreateChild(parent, name).doOnNext(new Consumer<CloudServiceObject>() {
                            @Override
                            public void accept(CloudServiceObject cloudServiceObject) throws Exception {
                                parent = cloudServiceObject;
                            }
                        }).map(new Function<CloudServiceObject, ItemNamePair>() {
                            @Override
                            public ItemNamePair apply(CloudServiceObject cloudServiceObject) throws Exception {
                                return (new ItemNamePair(cloudServiceObject, fullPath));
                            }
                        });
                    }
                });
    }

    /**
     * Keeps the current extension by appending everything from the last dot of the old name:
     * renaming "report.pdf" to "final" sends "final.pdf". Any name with a dot, folder or not,
     * keeps that tail, and a name with no dot is replaced whole.
     */
    @Override
    public Single<CloudServiceObject> renameItem(CloudServiceObject item, String toName) {
        RequestRenameItemModel requestRenameItemModel = new RequestRenameItemModel();
        int indexExt = item.getName().lastIndexOf(".");
        boolean isFolder = false;
        if (indexExt == -1)
            isFolder = true;

        if (!isFolder)
            requestRenameItemModel.setName(toName.concat(item.getName().substring(indexExt)));
        else
            requestRenameItemModel.setName(toName);

        return restClient.renameItem(item.getId(), requestRenameItemModel).map(new Function<OneDriveCloudItem, CloudServiceObject>() {
            @Override
            public CloudServiceObject apply(OneDriveCloudItem res) throws Exception {
                return toCloudObject(res);
            }
        });
    }

    /**
     * Searches under folderDestination's id, or under "root" when none is given or its id is
     * "/drive/root:", with up to 1000 results. It then filters the results in toSearchResults to
     * direct children whose names contain the text.
     */
    @Override
    public Single<CloudServiceListInFolderModel> searchWithText(final CloudServiceObject folderDestination, final String searchWithName) {

        String parentPath = "root";
        if (folderDestination != null && !folderDestination.getId().equalsIgnoreCase("/drive/root:"))
            parentPath = folderDestination.getId();

        return restClient.searchWithText(parentPath, searchWithName, 1000).map(new Function<ListInFolderResponseModel, CloudServiceListInFolderModel>() {
            @Override
            public CloudServiceListInFolderModel apply(ListInFolderResponseModel listInFolderResponseModel) throws Exception {
                // The filter uses the passed folder's id when one is given, so a folder passed
                // with id "/drive/root:" is compared against each hit's parent id as that string.
                return toSearchResults(listInFolderResponseModel, folderDestination, searchWithName, false);
            }
        });
    }

    /**
     * Searches from the drive root with up to 1000 results and, with listAll set, returns every
     * hit the server sends, with no parent or name filter.
     */
    @Override
    public Single<CloudServiceListInFolderModel> getSharedLinks(final String searchWithName) {
        return restClient.searchWithText("root", searchWithName, 1000).map(new Function<ListInFolderResponseModel, CloudServiceListInFolderModel>() {
            @Override
            public CloudServiceListInFolderModel apply(ListInFolderResponseModel listInFolderResponseModel) throws Exception {
                return toSearchResults(listInFolderResponseModel, null, searchWithName, true);
            }
        });
    }
}
