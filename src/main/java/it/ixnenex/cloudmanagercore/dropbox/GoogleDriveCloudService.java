/*
 * Adapts the Google Drive v3 REST API to the generic CloudService contract, so callers see only
 * CloudServiceObject and the list, user-info and quota models. Retrofit builds restClient, and
 * every operation builds a Drive query or request model, calls restClient and maps the reply
 * through the private converters. A folder's "path" is itself a Drive query clause ("'<id>' in
 * parents"), which the listing methods take back as folderPath and extend with more clauses. The
 * exportMimeTypes map is shared state: the converters read it when they build each item's
 * show-or-stream URL. Uploads follow Drive's resumable protocol: startNewSessionUpload opens a
 * session, then uploadInSession or recoverSessionUpload act on the session URL.
 */
package it.ixnenex.cloudmanagercore.dropbox;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.Observable;

import io.reactivex.exceptions.Exceptions;

import it.ixnenex.cloudmanagercore.CloudAuthenticator;
import it.ixnenex.cloudmanagercore.CloudService;
import it.ixnenex.cloudmanagercore.GoogleDriveRestClientInterface;
import it.ixnenex.cloudmanagercore.config.ServiceFactory;
import it.ixnenex.cloudmanagercore.util.ItemTypeUtils;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceListInFolderModel;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceObject;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceUserInfoModel;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudSpaceAllocationModel;
import it.ixnenex.cloudmanagercore.model.googledrive.GoogleDriveCloudInfo;
import it.ixnenex.cloudmanagercore.model.googledrive.GoogleDriveFileItem;
import it.ixnenex.cloudmanagercore.model.googledrive.GoogleDriveFileItemCreateNewObject;
import it.ixnenex.cloudmanagercore.model.googledrive.ListInFolderResponseModel;
import it.ixnenex.cloudmanagercore.model.googledrive.RequestCopyItemModel;
import it.ixnenex.cloudmanagercore.model.googledrive.RequestCreateFolderItemModel;
import it.ixnenex.cloudmanagercore.model.googledrive.RequestCreateShareLinkModel;
import it.ixnenex.cloudmanagercore.model.googledrive.RequestRenameItemModel;
import it.ixnenex.cloudmanagercore.model.googledrive.RequestUpdateItemModel;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class GoogleDriveCloudService extends CloudService {

    /**
     * Built once in the constructor against ServiceFactory.GOOGLE_API, with Gson conversion and
     * RxJava2 call adapters, so restClient methods return Single values.
     */
    private final Retrofit retrofit;

    /**
     * Retrofit-generated proxy that performs every Drive HTTP call in this class; none of its
     * calls run until the returned Single is subscribed.
     */
    private GoogleDriveRestClientInterface restClient;

    /**
     * Maps a Google-native MIME type to the format it is exported as. A key's presence decides
     * whether buildShowOrStreamUrl yields an export URL or a direct media URL.
     */
    private Map<String, String> exportMimeTypes = new HashMap<>();

    /**
     * Uses the inherited httpClient for transport, so anything configured on that client applies
     * to every Drive call made here.
     */
    public GoogleDriveCloudService(ServiceFactory serviceFactory) {
        super(serviceFactory);

        RxJava2CallAdapterFactory rxAdapter = RxJava2CallAdapterFactory.create();

        retrofit = new Retrofit.Builder()
                .baseUrl(ServiceFactory.GOOGLE_API)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(rxAdapter)
                .client(httpClient)
                .build();

        restClient = retrofit.create(GoogleDriveRestClientInterface.class);

        // Runs last, after restClient exists, so the default export mappings are in place before
        // any item is converted.
        initExportMimeTypes();
    }


    /***********************************************
     *************** PRIVATE METHODS ***************
     ***********************************************/


    private CloudSpaceAllocationModel toSpaceAllocationModel(GoogleDriveCloudInfo googleDriveCloudInfo) {
        // Copies only the quota limit and usage. It reads getStorageQuota(), so the info must have
        // been fetched with the "storageQuota" field, as getSpaceAllocation does.
        CloudSpaceAllocationModel spaceAllocationModel = new CloudSpaceAllocationModel();
        spaceAllocationModel.setAllocatedSpace(Long.valueOf(googleDriveCloudInfo.getStorageQuota().getLimit()));
        spaceAllocationModel.setUsedSpace(Long.valueOf(googleDriveCloudInfo.getStorageQuota().getUsage()));

        return spaceAllocationModel;
    }

    /**
     * Converts one Drive file into the generic item. Unlike toListInFolderModel it sets no parent
     * folder id, so items from copy, create, rename, move and metadata calls carry none.
     */
    private CloudServiceObject toCloudServiceObject(GoogleDriveFileItem src) {
        CloudServiceObject googleDriveItem = new CloudServiceObject();

        googleDriveItem.setModifiedAt(src.getModifiedByMeTime());
        googleDriveItem.setName(src.getName());
        googleDriveItem.setId(src.getId());
        googleDriveItem.setType(ItemTypeUtils.toItemType(src.getMimeType()));
        // The path is stored as a ready-made Drive query clause selecting this item's children.
        // For id "abc" it becomes 'abc' in parents, which listFolders and getListInFolder* use as
        // the search prefix.
        googleDriveItem.setPath("'" + src.getId() + "' in parents");
        googleDriveItem.setMimeType(src.getMimeType());
        googleDriveItem.setUrlWebFile(src.getWebViewLink());
        googleDriveItem.setUrlShowOrStream(buildShowOrStreamUrl(src));
        googleDriveItem.setCreatedAt(src.getCreatedTime());
        googleDriveItem.setUrlThumbFile(src.getThumbnailLink());
        googleDriveItem.setSize(src.getSize());

        return googleDriveItem;
    }

    /**
     * Turns one page of a Drive listing into the generic page model, keeping the Drive order of
     * files.
     */
    private CloudServiceListInFolderModel toListInFolderModel(ListInFolderResponseModel src) {
        CloudServiceListInFolderModel dst = new CloudServiceListInFolderModel();

        // hasMore and the continuation token are set only when Drive returned a nextPageToken;
        // PagedListFetcher stops on the last page, where none is sent.
        if (src.getNextPageToken() != null) {
            dst.setHasMore(true);
            dst.setDataForContinue(src.getNextPageToken());
        }

        for (GoogleDriveFileItem googleDriveItem : src.getFiles()) {
            CloudServiceObject txtBoxItem = new CloudServiceObject();
            txtBoxItem.setModifiedAt(googleDriveItem.getModifiedByMeTime());
            txtBoxItem.setName(googleDriveItem.getName());
            txtBoxItem.setId(googleDriveItem.getId());
            // Only the first parent is kept; a file with several parents reports just parents[0],
            // and a file with a null or empty list gets no parent id.
            if (googleDriveItem.getParents() != null && googleDriveItem.getParents().size() > 0) {
                txtBoxItem.setIdParentFolder(googleDriveItem.getParents().get(0));
            }
            txtBoxItem.setType(ItemTypeUtils.toItemType(googleDriveItem.getMimeType()));
            txtBoxItem.setPath("'" + googleDriveItem.getId() + "' in parents");
            txtBoxItem.setMimeType(googleDriveItem.getMimeType());
            txtBoxItem.setUrlWebFile(googleDriveItem.getWebViewLink());
            // The stream URL depends on exportMimeTypes at the moment of conversion; later
            // setExportMimeTypes calls don't change items already built.
            txtBoxItem.setUrlShowOrStream(buildShowOrStreamUrl(googleDriveItem));
            txtBoxItem.setCreatedAt(googleDriveItem.getCreatedTime());
            txtBoxItem.setUrlThumbFile(googleDriveItem.getThumbnailLink());
            txtBoxItem.setSize(googleDriveItem.getSize());

            dst.getCloudObjects().add(txtBoxItem);
        }

        return dst;
    }


    /**
     * Reads getUser(), so the info must come from a call that requested the "user" field, as
     * getUserInfo does.
     */
    private CloudServiceUserInfoModel toUserInfoModel(GoogleDriveCloudInfo src) {
        CloudServiceUserInfoModel googleDriveCloudService = new CloudServiceUserInfoModel();
        googleDriveCloudService.setEmail(src.getUser().getEmailAddress());
        googleDriveCloudService.setName(src.getUser().getDisplayName());
        googleDriveCloudService.setPhotoUrl(src.getUser().getPhotoLink());
        googleDriveCloudService.setAccount_id(src.getUser().getPermissionId());
        // The display name is filled from the email address, while the Drive display name goes to
        // setName.
        googleDriveCloudService.setDispayName(src.getUser().getEmailAddress());

        return googleDriveCloudService;
    }


    /**
     * Emits every child folder of folderPath, one item at a time, across all pages. It reads only
     * folders, because both the first page and PagedListFetcher go through listFolders.
     */
    private Observable<CloudServiceObject> listAllInFolder(String folderPath) {
        // Page size for each Drive request; more children than this are fetched with follow-up
        // requests driven by nextPageToken.
        int limit = 100;
        PagedListFetcher pagedListFetcher = new PagedListFetcher(folderPath, limit);

        // concatMap keeps the pages in order and starts the next request only after the previous
        // page arrived; concatMapIterable then flattens each page into its items.
        return listFolders(folderPath, limit, null).toObservable().concatMap(pagedListFetcher).concatMapIterable(new Function<CloudServiceListInFolderModel, Iterable<CloudServiceObject>>() {
            @Override
            public Iterable<CloudServiceObject> apply(CloudServiceListInFolderModel cloudServicesListInFolderModel) throws Exception {
                return cloudServicesListInFolderModel.getCloudObjects();
            }
        });
    }

    /**
     * Emits the child folder of folder named name, creating it when absent. A null folder means
     * the Drive root.
     */
    private Observable<CloudServiceObject> getOrCreateChildFolder(final CloudServiceObject folder,
                                                         final String name) {
        // folder.getPath() is the "'<id>' in parents" clause from the converters, which is why it
        // can be passed to listFolders as folderPath.
        return listAllInFolder(folder != null ? folder.getPath() : "ROOT")
                .filter(new Predicate<CloudServiceObject>() {
                    @Override
                    public boolean test(CloudServiceObject item) throws Exception {
                        // Matching ignores case, so "Photos" finds "photos". When several children
                        // match, each of them is emitted.
                        return item.getType() == 2 && item.getName().equalsIgnoreCase(name);
                    }
                })
                .switchIfEmpty(createFolder(folder, name).toObservable());
    }

    /**************************************************
     *************** END - PRIVATE METHODS ************
     *************************************************/

    private String buildShowOrStreamUrl(GoogleDriveFileItem googleDriveFileItem) {
        String mimeType = googleDriveFileItem.getMimeType();
        // Export is chosen only for types that are not video or audio and that have a key in
        // exportMimeTypes. For a Google document with the default mapping this gives
        // ".../files/<id>/export?mimeType=<docx type>" passed through authenticator.resolveUrl.
        boolean mustExport = !isVideoOrAudio(mimeType) && hasExportMapping(mimeType);
        String result = null;
        if (mustExport) {
            if (exportMimeTypes.containsKey(mimeType)) {
                result = authenticator.resolveUrl(ServiceFactory.GOOGLE_API + "files/" + googleDriveFileItem.getId() + "/export?mimeType=" + exportMimeTypes.get(mimeType));
            } else {
                result = authenticator.resolveUrl(ServiceFactory.GOOGLE_API + "files/" + googleDriveFileItem.getId() + "/export?mimeType=" + "application/pdf");
            }
        } else {
            // Everything else, such as an image/jpeg photo, gets the raw download URL
            // ".../files/<id>?alt=media", which is returned without going through the
            // authenticator.
            result = ServiceFactory.GOOGLE_API + "files/" + googleDriveFileItem.getId() + "?alt=media";
        }
        return result;


    }

    /**
     * Default export targets for the four Google-native formats; setExportMimeTypes can later
     * overwrite them.
     */
    private void initExportMimeTypes() {
        // Clearing first makes repeated calls reset the map to exactly these four entries.
        exportMimeTypes.clear();
        exportMimeTypes.put("application/vnd.google-apps.document", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        exportMimeTypes.put("application/vnd.google-apps.drawing", "image/jpeg");
        exportMimeTypes.put("application/vnd.google-apps.presentation", "application/vnd.openxmlformats-officedocument.presentationml.presentation"); // presentation ppt pptx
        exportMimeTypes.put("application/vnd.google-apps.spreadsheet", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
    }

    /**
     * Throws on a null mimeType, so buildShowOrStreamUrl needs items whose MIME type is set.
     */
    private boolean isVideoOrAudio(String mimeType) {
        return mimeType.startsWith("video") || mimeType.startsWith("audio");
    }

    /**
     * Splits the URL query into decoded name/value pairs in their original order. For
     * "?uploadType=resumable&upload_id=X" it returns uploadType→resumable and upload_id→X; a
     * repeated name keeps its last value.
     */
    public static Map<String, String> parseQueryParams(URL url) throws UnsupportedEncodingException {
        Map<String, String> query_pairs = new LinkedHashMap<>();
        String query = url.getQuery();
        // Expects a query string to be present and every pair to contain '='; a pair without it
        // makes substring(0, -1) throw.
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder
                    .decode(pair.substring(idx + 1), "UTF-8"));
        }
        return query_pairs;
    }



    /********************************************************
     **************** START - PUBLIC METHODS ****************
     ********************************************************/

    public Single<CloudServiceListInFolderModel> listFolders(String folderPath, int limit, String nextPageToken) {
        // "ROOT" in any case selects the Drive root; any other value must already be a Drive query
        // clause, usually an item's path, since more clauses are appended to it.
        String search = folderPath.equalsIgnoreCase("ROOT") ? "'root' in parents" : folderPath;
        // Restricts results to folders that are not in the trash; this is why listAllInFolder and
        // getOrCreateChildFolder see only folders.
        search = search.concat(" and mimeType = 'application/vnd.google-apps.folder' and trashed = false");
        // Asks only for files and nextPageToken, sorted folders first, then newest change first,
        // then by name; a null token requests the first page.
        return restClient.getListInFolder(search, "files,nextPageToken", "folder,modifiedTime desc,name", limit, nextPageToken).map(new Function<ListInFolderResponseModel, CloudServiceListInFolderModel>() {
            @Override
            public CloudServiceListInFolderModel apply(ListInFolderResponseModel listInFolderResponseModel) throws Exception {
                return toListInFolderModel(listInFolderResponseModel);
            }
        });
    }

    /**
     * True only for a non-null type with a key in exportMimeTypes; this is what sends an item down
     * the export branch of buildShowOrStreamUrl.
     */
    public boolean hasExportMapping(String mimetype) {
        if (mimetype == null) {
            return false;
        }

        if (exportMimeTypes.containsKey(mimetype)) {
            return true;
        }

        return false;
    }

    public Single<Response<Void>> recoverSessionUpload(long totalFileSize, String updateUrl) throws Exception {
        // A zero total is rejected at once, because the Content-Range form needs the full size;
        // callers must handle the thrown Exception.
        if (totalFileSize == 0) {
            throw new Exception("size Request == 0");
        }
        try {
            URL url = new URL(updateUrl);

            // Splits the session URL into its base (scheme, authority, path) and its query
            // parameters, because the REST call takes them as separate arguments.
            String urlId = url.getProtocol() + "://" + url.getAuthority() + url.getPath();

            final Map<String, String> queryParams = parseQueryParams(url);
            String uploadType = queryParams.get("uploadType");
            String uploadId = queryParams.get("upload_id");

            String contentRangeSize = "bytes */" + totalFileSize;

            return restClient.recoverSessionUploadFileTask(urlId, "0", contentRangeSize, uploadType, uploadId);


        } catch (Exception e) {
            e.printStackTrace();
            // If the URL can't be parsed, the stack trace is printed and the caller receives null
            // rather than a Single.
            return null;
        }
    }

    /**
     * Sends the file bytes to an open resumable session, either from the start (offset 0) or
     * resuming after byte offset. Each chunk read from fis is reported to updateProgress as a byte
     * count.
     */
    public Single<GoogleDriveFileItem> uploadInSession(final long totalFileSize, final String mimeType, final long offset, final InputStream fis, String updateUrl, final Consumer<Long> updateProgress) throws Exception {

        // One-element array so the anonymous RequestBody can change this flag; Java forbids
        // assigning captured locals.
        final boolean[] firstWrite = {true};

        if (totalFileSize == 0) {
            throw new Exception("size Request == 0");
        }
        try {
            RequestBody requestBody = new RequestBody() {

                private InputStream is;

                @Override
                public long contentLength() {
                    // Offset 0 means the whole file is sent, so the length is the total size.
                    if (offset == 0) {
                        return totalFileSize;
                    }

                    // offset is the index of the last byte already stored, so the rest starts at
                    // offset+1. Example: total 1000, offset 499 gives 500 bytes, matching the skip
                    // below and the range "bytes 500-999/1000".
                    return totalFileSize - (offset + 1);
                }

                @Override
                public MediaType contentType() {
                    MediaType mediaType = MediaType.parse(mimeType);
                    return mediaType;
                }

                @Override
                public void writeTo(BufferedSink bufferedSink) throws IOException {
                    Source source = null;
                    try {
                        // The file is streamed when initialized is false or after the first write
                        // has already happened; otherwise the else branch below runs.
                        if (!initialized || !firstWrite[0]) {
                            is = fis;
                            if (offset > 0) {
                                // Skips the bytes Drive already has, so the stream lines up with
                                // contentLength and the Content-Range header.
                                is.skip(offset + 1);
                            }
                            source = Okio.source(is);

                            long read;

                            Buffer buff = new Buffer();
                            try {
                                while ((read = source.read(buff, 8192L)) != -1) {
                                    bufferedSink.write(buff, read);
                                    // keep track of the number of bytes that we have read
                                    updateProgress.accept(read);

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                throw new Exception(e);
                            } finally {
                                buff.clear();
                            }
                        } else {
                            // the first write only emits a placeholder instead of the file data
                            firstWrite[0] = false;
                            bufferedSink.writeUtf8("body data file");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        // Wraps any failure in an unchecked exception so it leaves writeTo; the
                        // finally block still closes the source.
                        Exceptions.propagate(e);
                    } finally {
                        Util.closeQuietly(source);
                    }
                }
            };


            URL url = new URL(updateUrl);

            String urlId = url.getProtocol() + "://" + url.getAuthority() + url.getPath();

            final Map<String, String> queryParams = parseQueryParams(url);
            String uploadType = queryParams.get("uploadType");
            String uploadId = queryParams.get("upload_id");

            // Built for the resume case only: with offset 499 and total 1000 it is "bytes
            // 500-999/1000".
            String contentRangeSize = "bytes " + (offset + 1) + "-" + (totalFileSize - 1) + "/" + totalFileSize;

            // A fresh upload sends the MIME type and no range; a resumed upload sends the
            // Content-Range instead.
            if (offset == 0) {
                return restClient.appendInSessionUploadFileTask(urlId, mimeType, uploadType, uploadId, requestBody);
            } else {
                return restClient.appendInSessionWithContentRangeUploadFileTask(urlId, contentRangeSize, uploadType, uploadId, requestBody);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Exceptions.propagate(e);
        }

        return null;
    }


    /**
     * Opens a resumable upload session by posting the file's metadata; the upload URL later passed
     * to uploadInSession and recoverSessionUpload must carry uploadType and upload_id query
     * parameters.
     */
    public Single<Response<Void>> startNewSessionUpload(String contentType,
                                                        String newFileName,
                                                        long sizeFile,
                                                        CloudServiceObject destinationFolder) {

        GoogleDriveFileItemCreateNewObject googleDriveFileItem = new GoogleDriveFileItemCreateNewObject();
        googleDriveFileItem.setMimeType(contentType);
        googleDriveFileItem.setName(newFileName);

        // Parents are set only for a given destination; with a null one the metadata carries no
        // parent list.
        if (destinationFolder != null) {
            List<String> idsFolders = new ArrayList<String>();
            idsFolders.add(destinationFolder.getId());

            googleDriveFileItem.setParents(idsFolders);
        }

        String auth_url = ServiceFactory.GOOGLE_UPLOAD;
        // The size is sent as a string together with the "resumable" upload type; no file bytes
        // travel in this request.
        return restClient.startNewSessionUploadFileTask(auth_url, contentType, String.valueOf(sizeFile), "resumable", googleDriveFileItem);
    }

    /**
     * Sets the MIME type each Google Docs type is exported to.
     */
    public void setExportMimeTypes(String docExport, String drawingExport, String presentationExport, String spreadsheetExport) {
        // Overwrites the four entries in place; a null argument is stored as a value but still
        // counts as a mapping for hasExportMapping.
        exportMimeTypes.put("application/vnd.google-apps.document", docExport);
        exportMimeTypes.put("application/vnd.google-apps.spreadsheet", spreadsheetExport);
        exportMimeTypes.put("application/vnd.google-apps.drawing", drawingExport);
        exportMimeTypes.put("application/vnd.google-apps.presentation", presentationExport);

    }


    /**
     * Copies a non-folder item into destinationFolder, or into the Drive root when
     * destinationFolder is null; the copy keeps the source name.
     */
    @Override
    public Single<CloudServiceObject> copyItem(final CloudServiceObject destinationFolder, final CloudServiceObject sourceItem) {

        // Compared ignoring case against the Drive folder type; folders take the error branch at
        // the end.
        if (!sourceItem.getMimeType().equalsIgnoreCase("application/vnd.google-apps.folder")) {
            final RequestCopyItemModel requestCopyItemModel = new RequestCopyItemModel();
            if (destinationFolder != null) {
                requestCopyItemModel.getParents().add(destinationFolder.getId());
                requestCopyItemModel.setName(sourceItem.getName());

                return restClient.copyItem(requestCopyItemModel, sourceItem.getId()).map(new Function<GoogleDriveFileItem, CloudServiceObject>() {
                    @Override
                    public CloudServiceObject apply(GoogleDriveFileItem googleDriveFileItem) throws Exception {
                        return toCloudServiceObject(googleDriveFileItem);
                    }
                });
            } else {

                // With no destination, the root's id is fetched first (only the "id" field), so
                // the copy request can name the root as its parent.
                return restClient.getItemMetadata("root", "id").flatMap(new Function<GoogleDriveFileItem, SingleSource<? extends CloudServiceObject>>() {
                    @Override
                    public SingleSource<? extends CloudServiceObject> apply(GoogleDriveFileItem googleDriveFileItem) throws Exception {
                        requestCopyItemModel.getParents().add(googleDriveFileItem.getId());
                        requestCopyItemModel.setName(sourceItem.getName());
                        return restClient.copyItem(requestCopyItemModel, sourceItem.getId()).map(new Function<GoogleDriveFileItem, CloudServiceObject>() {
                            @Override
                            public CloudServiceObject apply(GoogleDriveFileItem googleDriveFileItem) throws Exception {
                                return toCloudServiceObject(googleDriveFileItem);
                            }
                        });
                    }
                });
            }
        } else {
            // Folders are refused with an error emitted when the Single is subscribed, rather than
            // a thrown exception.
            return Single.create(new SingleOnSubscribe<CloudServiceObject>() {
                @Override
                public void subscribe(SingleEmitter<CloudServiceObject> e) throws Exception {
                    e.onError(new UnsupportedOperationException("operazione non supportata per questo tipo di cloud"));
                }
            });
        }
    }

    @Override
    public Single<CloudServiceObject> createFolder(final CloudServiceObject destinationFolder,
                                                   final String name) {
        RequestCreateFolderItemModel requestCreateFolderItemModel = new RequestCreateFolderItemModel();
        // Parents are added only when both the folder and its id are present; otherwise no parent
        // is sent in the request.
        if (destinationFolder != null && destinationFolder.getId() != null)
            requestCreateFolderItemModel.getParents().add(destinationFolder.getId());
        requestCreateFolderItemModel.setName(name);
        requestCreateFolderItemModel.setMimeType("application/vnd.google-apps.folder");

        // The long field list asks Drive for the full metadata, so toCloudServiceObject finds
        // links, times and size filled in the reply.
        return restClient.createFolder(requestCreateFolderItemModel, "appProperties,capabilities,contentHints,createdTime,description,explicitlyTrashed,fileExtension,folderColorRgb,fullFileExtension,headRevisionId,iconLink,id,imageMediaMetadata,isAppAuthorized,kind,lastModifyingUser,md5Checksum,mimeType,modifiedByMe,modifiedByMeTime,modifiedTime,name,originalFilename,ownedByMe,owners,parents,permissions,properties,quotaBytesUsed,shared,sharedWithMeTime,sharingUser,size,spaces,starred,thumbnailLink,trashed,version,videoMediaMetadata,viewedByMe,viewedByMeTime,viewersCanCopyContent,webContentLink,webViewLink,writersCanShare").map(new Function<GoogleDriveFileItem, CloudServiceObject>() {
            @Override
            public CloudServiceObject apply(GoogleDriveFileItem googleDriveFileItem) throws Exception {
                return toCloudServiceObject(googleDriveFileItem);
            }
        });
    }

    /**
     * Despite its name, this method adds a permission of type "anyone" to the item and emits the
     * same itemToDelete object once the call succeeds; nothing is deleted here.
     */
    @Override
    public Single<CloudServiceObject> deleteItem(final CloudServiceObject itemToDelete,
                                                 final boolean permanent) {

        // permanent selects the role: "writer" when true, "reader" when false.
        final RequestCreateShareLinkModel requestCreateShareLinkModel = new RequestCreateShareLinkModel();
        if (permanent) {
            requestCreateShareLinkModel.setRole("writer");
        } else {
            requestCreateShareLinkModel.setRole("reader");
        }

        requestCreateShareLinkModel.setType("anyone");

        // The reply has no body, so the original item is returned unchanged rather than refreshed
        // metadata.
        return restClient.createShareLink(itemToDelete.getId(), requestCreateShareLinkModel).map(new Function<Response<Void>, CloudServiceObject>() {
            @Override
            public CloudServiceObject apply(Response<Void> responseResponse) throws Exception {
                return itemToDelete;
            }
        });
    }

    /**
     * Moves the item to the trash, or deletes it for good when permanent is set.
     */
    @Override
    public Single<CloudServiceObject> setItemShared(final CloudServiceObject itemToDelete,
                                                    final boolean permanent) {


        // The trashed flag is only sent on the non-permanent path; the permanent path ignores this
        // model.
        RequestUpdateItemModel requestUpdateItemModel = new RequestUpdateItemModel();
        requestUpdateItemModel.setTrashed(true);
        // Permanent deletion returns an empty response, so the input item is emitted as the
        // result.
        if (permanent) {
            return restClient.deleteItemPermanent(itemToDelete.getId()).map(new Function<Response<Void>, CloudServiceObject>() {
                @Override
                public CloudServiceObject apply(Response<Void> voidResponse) throws Exception {
                    return itemToDelete;
                }
            });
        } else {
            // Trashing updates the file, and Drive returns its metadata, which is converted into a
            // fresh item.
            return restClient.deleteItemInTrash(itemToDelete.getId(), requestUpdateItemModel).map(new Function<GoogleDriveFileItem, CloudServiceObject>() {
                @Override
                public CloudServiceObject apply(GoogleDriveFileItem googleDriveFileItem) throws Exception {
                    return toCloudServiceObject(googleDriveFileItem);
                }
            });
        }
    }

    @Override
    public CloudAuthenticator getAuthenticator() {
        return authenticator;
    }

    @Override
    public Single<CloudSpaceAllocationModel> getSpaceAllocation() {
        // Same endpoint as getUserInfo; the "storageQuota" fields value makes Drive fill only the
        // quota part.
        return restClient.getInfoSpaceAllocatedAndUserInfoCloudService("storageQuota").map(new Function<GoogleDriveCloudInfo, CloudSpaceAllocationModel>() {
            @Override
            public CloudSpaceAllocationModel apply(GoogleDriveCloudInfo googleDriveCloudInfo) throws Exception {
                return toSpaceAllocationModel(googleDriveCloudInfo);
            }
        });
    }


    @Override
    public Single<CloudServiceUserInfoModel> getUserInfo() {
        // Requests only the "user" part of the Drive info, which is all that toUserInfoModel
        // reads.
        return restClient.getInfoSpaceAllocatedAndUserInfoCloudService("user").map(new Function<GoogleDriveCloudInfo, CloudServiceUserInfoModel>() {
            @Override
            public CloudServiceUserInfoModel apply(GoogleDriveCloudInfo googleDriveCloudInfo) throws Exception {
                return toUserInfoModel(googleDriveCloudInfo);
            }
        });
    }


    @Override
    public Single<CloudServiceListInFolderModel> getListInFolder(String folderPath, int limit, String nextPageToken) {
        String search = folderPath.equalsIgnoreCase("ROOT") ? "'root' in parents" : folderPath;
        // This variant keeps only non-trashed children whose MIME type contains "image/".
        search = search.concat(" and mimeType contains 'image/' and trashed = false");
        return restClient.getListInFolder(search, "files,nextPageToken", "folder,modifiedTime desc,name", limit, nextPageToken).map(new Function<ListInFolderResponseModel, CloudServiceListInFolderModel>() {
            @Override
            public CloudServiceListInFolderModel apply(ListInFolderResponseModel listInFolderResponseModel) throws Exception {
                return toListInFolderModel(listInFolderResponseModel);
            }
        });
    }


    @Override
    public Single<CloudServiceListInFolderModel> getListImagesInFolder(String folderPath, int limit, String nextPageToken) {
        String search = folderPath.equalsIgnoreCase("ROOT") ? "'root' in parents" : folderPath;
        // This variant lists every non-trashed child (files and folders) with no MIME filter.
        search = search.concat(" and trashed = false");

        return restClient.getListInFolder(search, "files,nextPageToken", "folder,modifiedTime desc,name", limit, nextPageToken).map(new Function<ListInFolderResponseModel, CloudServiceListInFolderModel>() {
            @Override
            public CloudServiceListInFolderModel apply(ListInFolderResponseModel listInFolderResponseModel) throws Exception {
                return toListInFolderModel(listInFolderResponseModel);
            }
        });
    }


    @Override
    public Single<CloudServiceListInFolderModel> getListInFolderOrderBy(String folderPath, CloudService.SortField orderByField, SortOrder sortOrder, int limit, String nextPageToken) {
        String search = folderPath.equalsIgnoreCase("ROOT") ? "'root' in parents" : folderPath;
        search = search.concat(" and trashed = false");

        String orderBy = "";
        // Maps the generic sort field to a Drive orderBy key; SIZE sorts by quotaBytesUsed, the
        // storage a file uses.
        switch (orderByField) {

            case TYPE_FOLDER_FILES:
                orderBy = "folder,modifiedTime desc,name";
                break;
            case NAME:
                orderBy = "name";
                break;
            case SIZE:
                orderBy = "quotaBytesUsed";
                break;
            case LAST_MODIFIED:
                orderBy = "modifiedTime";
                break;
            default:
                break;
        }

        String sortOrderGoogleDrive  = "";
        // The direction is appended after the whole orderBy string, so it applies to its last key
        // only: TYPE_FOLDER_FILES with DESC sends "folder,modifiedTime desc,name desc".
        switch (sortOrder) {
            case ASC:
                sortOrderGoogleDrive = "asc";
                break;
            case DESC:
                sortOrderGoogleDrive = "desc";
                break;
        }

        return restClient.getListInFolder(search, "files,nextPageToken", orderBy+" "+sortOrderGoogleDrive, limit, nextPageToken).map(new Function<ListInFolderResponseModel, CloudServiceListInFolderModel>() {
            @Override
            public CloudServiceListInFolderModel apply(ListInFolderResponseModel listInFolderResponseModel) throws Exception {
                return toListInFolderModel(listInFolderResponseModel);
            }
        });

    }

    @Override
    public Single<CloudServiceObject> getItemMetadata(CloudServiceObject item) {

        // Fetches the item again by id with the full field list and returns a new object; the
        // passed item is not changed.
        return restClient.getItemMetadata(item.getId(), "appProperties,capabilities,contentHints,createdTime,description,explicitlyTrashed,fileExtension,folderColorRgb,fullFileExtension,headRevisionId,iconLink,id,imageMediaMetadata,isAppAuthorized,kind,lastModifyingUser,md5Checksum,mimeType,modifiedByMe,modifiedByMeTime,modifiedTime,name,originalFilename,ownedByMe,owners,parents,permissions,properties,quotaBytesUsed,shared,sharedWithMeTime,sharingUser,size,spaces,starred,thumbnailLink,trashed,version,videoMediaMetadata,viewedByMe,viewedByMeTime,viewersCanCopyContent,webContentLink,webViewLink,writersCanShare")
                .map(new Function<GoogleDriveFileItem, CloudServiceObject>() {
                    @Override
                    public CloudServiceObject apply(GoogleDriveFileItem item) throws Exception {
                        return toCloudServiceObject(item);
                    }
                });

    }

    @Override
    public Single<String> getDownloadUrl(final CloudServiceObject sourceItem) {
        // Makes no network call: it emits the URL stored when the item was converted, which is an
        // export URL or an alt=media URL depending on buildShowOrStreamUrl.
        return Single.create(new SingleOnSubscribe<String>() {
            @Override
            public void subscribe(SingleEmitter<String> e) throws Exception {
                e.onSuccess(sourceItem.getUrlShowOrStream());
            }
        });
    }

    @Override
    public Single<CloudServiceObject> moveItem(final CloudServiceObject destinationFolder,
                                               final CloudServiceObject sourceItem) {

        // Moving needs the item's current parents, so its metadata is fetched first and the move
        // request is chained on that reply.
        return restClient.getItemMetadata(sourceItem.getId(), "appProperties,capabilities,contentHints,createdTime,description,explicitlyTrashed,fileExtension,folderColorRgb,fullFileExtension,headRevisionId,iconLink,id,imageMediaMetadata,isAppAuthorized,kind,lastModifyingUser,md5Checksum,mimeType,modifiedByMe,modifiedByMeTime,modifiedTime,name,originalFilename,ownedByMe,owners,parents,permissions,properties,quotaBytesUsed,shared,sharedWithMeTime,sharingUser,size,spaces,starred,thumbnailLink,trashed,version,videoMediaMetadata,viewedByMe,viewedByMeTime,viewersCanCopyContent,webContentLink,webViewLink,writersCanShare")
                .flatMap(new Function<GoogleDriveFileItem, SingleSource<? extends CloudServiceObject>>() {
                    @Override
                    public SingleSource<? extends CloudServiceObject> apply(GoogleDriveFileItem googleDriveFileItem) throws Exception {
                        // Joins the current parent ids with commas so the move can remove all of
                        // them; parents [a, b] become "a,b".
                        String previuosParentIds = "";
                        //qui ho l'item e faccio move
                        for (String idParents : googleDriveFileItem.getParents()) {
                            previuosParentIds = previuosParentIds.concat(idParents + ",");
                        }
                        // Drops the trailing comma added by the loop; an empty list stays an empty
                        // string.
                        if (previuosParentIds.length() > 0) {
                            previuosParentIds = previuosParentIds.substring(0, previuosParentIds.length() - 1);
                        }

                        // A null destination, or one with an empty id, counts as a move to the
                        // Drive root.
                        String destinationFolderId = destinationFolder != null ? destinationFolder.getId() : "";

                        if (destinationFolderId.equalsIgnoreCase("")) {
                            final String finalPreviuosParentIds = previuosParentIds;
                            // The root's real id is fetched first, then used as the new parent,
                            // since the move call takes an id.
                            return restClient.getItemMetadata("root", "id").flatMap(new Function<GoogleDriveFileItem, SingleSource<? extends CloudServiceObject>>() {
                                @Override
                                public SingleSource<? extends CloudServiceObject> apply(GoogleDriveFileItem googleDriveFileItem) throws Exception {
                                    return restClient.moveItem(sourceItem.getId(), finalPreviuosParentIds, googleDriveFileItem.getId()).map(new Function<GoogleDriveFileItem, CloudServiceObject>() {
                                        @Override
                                        public CloudServiceObject apply(GoogleDriveFileItem googleDriveFileItem) throws Exception {
                                            return toCloudServiceObject(googleDriveFileItem);
                                        }
                                    });
                                }
                            });
                        } else {
                            return restClient.moveItem(sourceItem.getId(), previuosParentIds, destinationFolderId).map(new Function<GoogleDriveFileItem, CloudServiceObject>() {
                                @Override
                                public CloudServiceObject apply(GoogleDriveFileItem googleDriveFileItem) throws Exception {
                                    return toCloudServiceObject(googleDriveFileItem);
                                }
                            });
                        }


                    }
                });
    }

    @Override
    public Single<CloudServiceObject> renameItem(final CloudServiceObject itemToRename,
                                                 final String newName) {
        RequestRenameItemModel requestRenameItem = new RequestRenameItemModel();
        // Keeps the old extension from the last dot on: renaming "photo.jpg" to "beach" sends
        // "beach.jpg", and a name with no dot sends newName unchanged.
        int ps_dot = itemToRename.getName().lastIndexOf(".");
        if (ps_dot != -1) {
            String estensioneName = itemToRename.getName().substring(ps_dot);

            // The extension is added even if newName already has one, so "beach.jpg" would become
            // "beach.jpg.jpg".
            requestRenameItem.setName(newName.concat(estensioneName));

        } else {
            requestRenameItem.setName(newName);
        }

        return restClient.renameItem(itemToRename.getId(), requestRenameItem).map(new Function<GoogleDriveFileItem, CloudServiceObject>() {
            @Override
            public CloudServiceObject apply(GoogleDriveFileItem googleDriveFileItem) throws Exception {
                return toCloudServiceObject(googleDriveFileItem);
            }
        });
    }

    /**
     * Walks the slash-separated path below the given folder, finding or creating each folder,
     * and emits every folder together with the path accumulated so far.
     *
     * @param folder
     * @param path
     * @return
     */
    @Override
    public Observable<ItemNamePair> startUpload(final CloudServiceObject folder,
                                       final String path) {

        // Each slash-separated segment is one folder level; "a/b/c" gives three segments, and a
        // leading slash gives an empty first segment that is looked up like any other name.
        Observable<String> result = Observable.fromArray(path.split("/"));

        // concatMap handles one segment at a time, so each lookup starts only after the parent
        // folder for it has been found or created.
        return result.concatMap(new Function<String, Observable<ItemNamePair>>() {
            // Grows with each segment: "a", then "a/b", then "a/b/c".
            String accumulatedPath = null;

            // Parent for the next segment's lookup; it starts at the given folder, where null
            // means the Drive root.
            CloudServiceObject current = folder;

            @Override
            public Observable<ItemNamePair> apply(final String elem) throws Exception {
                accumulatedPath = accumulatedPath == null ? elem : accumulatedPath + "/" + elem;

                Observable<CloudServiceObject> chainFolder = getOrCreateChildFolder(current, elem);
                // Updating current here makes the folder just found or created the parent of the
                // next segment.
                return chainFolder.doOnNext(new Consumer<CloudServiceObject>() {
                    @Override
                    public void accept(CloudServiceObject cloudServiceObject) throws Exception {
                        current = cloudServiceObject;
                    }
                }).map(new Function<CloudServiceObject, ItemNamePair>() {
                    @Override
                    public ItemNamePair apply(CloudServiceObject serviceObject) throws Exception {
                        // accumulatedPath is read while this segment's inner stream runs;
                        // concatMap doesn't start the next segment before that, so it still holds
                        // this segment's path.
                        return new ItemNamePair(serviceObject, accumulatedPath);
                    }
                });
            }
        });
    }

    @Override
    public Single<CloudServiceListInFolderModel> searchWithText(CloudServiceObject folderPathToSearch, String textToSearch) {
        // The text is escaped before being quoted, so "O'Brien" becomes name contains 'O\'Brien';
        // a null text is concatenated as the word null.
        textToSearch = "name contains '" + escapeQueryValue(textToSearch) + "'";

        if (folderPathToSearch != null) {
            // The search is limited to direct children of the given folder, or of the root when
            // none is given; subfolders are not searched.
            textToSearch = textToSearch + " and '" + folderPathToSearch.getId() + "' in parents";
        } else
            textToSearch = textToSearch + " and 'root' in parents";
        // A single request of up to 1000 results; a nextPageToken is kept in the model but no
        // further page is fetched here.
        return restClient.searchWithText(textToSearch, "files,nextPageToken", 1000).map(new Function<ListInFolderResponseModel, CloudServiceListInFolderModel>() {
            @Override
            public CloudServiceListInFolderModel apply(ListInFolderResponseModel listInFolderResponseModel) throws Exception {
                return toListInFolderModel(listInFolderResponseModel);
            }
        });
    }


    @Override
    public Single<CloudServiceListInFolderModel> getSharedLinks(String idFileElement) {
        // Searches all files whose name contains the given value, with no folder limit, using the
        // same single 1000-result request as searchWithText.
        String search = "name contains '" + escapeQueryValue(idFileElement) + "'";

        return restClient.searchWithText(search, "files,nextPageToken", 1000).map(new Function<ListInFolderResponseModel, CloudServiceListInFolderModel>() {
            @Override
            public CloudServiceListInFolderModel apply(ListInFolderResponseModel listInFolderResponseModel) throws Exception {
                return toListInFolderModel(listInFolderResponseModel);
            }
        });
    }

    // Escapes backslashes and single quotes so the value stays inside a quoted Drive query literal
    private static String escapeQueryValue(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes must be doubled before quotes are escaped; in the other order the backslash
        // added before each quote would itself be doubled, giving \\' and ending the literal
        // early.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Recursive page walker used by listAllInFolder: for each page it emits that page and, while
     * more pages exist, fetches the next one from listFolders and applies itself to it.
     */
    private class PagedListFetcher implements Function<CloudServiceListInFolderModel, Observable<CloudServiceListInFolderModel>> {

        private final String folderId;
        private final int pageSize;

        public PagedListFetcher(String folderId, int pageSize) {
            this.folderId = folderId;
            this.pageSize = pageSize;
        }

        @Override
        public Observable<CloudServiceListInFolderModel> apply(CloudServiceListInFolderModel cloudServicesListInFolderModel) throws Exception {
            Observable<CloudServiceListInFolderModel> justResult = Observable.just(cloudServicesListInFolderModel);

            // The last page ends the recursion, so the number of requests equals the number of
            // pages.
            if (!cloudServicesListInFolderModel.isHasMore()) {
                return justResult;
            }

            // Passing this to concatMap repeats the same step on the next page; the recursion is
            // lazy, so each request waits until its page is needed.
            Observable<CloudServiceListInFolderModel> otherPages = listFolders(folderId, pageSize, cloudServicesListInFolderModel.getDataForContinue()).toObservable().concatMap(this);

            // Emitting the current page before the later ones keeps the folder order Drive
            // returned.
            return justResult.concatWith(otherPages);
        }
    }

    /********************************************************
     **************** END - PUBLIC METHODS ******************
     ********************************************************/

}
