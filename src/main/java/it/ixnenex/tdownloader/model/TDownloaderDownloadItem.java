/*
 * Realm model for one download request, keyed by uuid, recording what to fetch, where to write it
 * and how far the transfer has got. It holds two optional targets, itemToDownload and
 * playlistToDownload, and a typeDownload code whose constants are TYPE_DOWNLOAD_CLOUD and
 * TYPE_DOWNLOAD_HLS. Progress is kept in lastByteDownload, contentLenght, state and a RealmList of
 * RequestDownloadStatusStorage entries that the constructor creates empty. Each public getter and
 * setter forwards to its realmGet$/realmSet$ method.
 */
package it.ixnenex.tdownloader.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.t1;

import java.util.Date;

public class TDownloaderDownloadItem extends RealmObject implements t1
{
    // PROPERTIES ****************************************************************************************************
    public static final int TYPE_DOWNLOAD_CLOUD = 0;
    public static final int TYPE_DOWNLOAD_HLS = 1;


    // Unique identifier of request
    @PrimaryKey
    protected String uuid;
    /**
     * A plain count; nothing in this class ties it to the size of listSegmentStatus.
     */
    protected int segments;
    /**
     * Exposed as isFinalizing() and setFinalizing(), while the Realm pair keeps the field name as
     * realmGet$isFinalizing and realmSet$isFinalizing.
     */
    protected boolean isFinalizing;
    /**
     * A java.util.Date, which is mutable; the accessors shown return and store the same instance,
     * and it is null until set.
     */
    protected Date lastModified;
    /**
     * These are boxed Boolean, unlike the primitive flags, so they can be null; unboxing a null
     * from the getter into a boolean throws NullPointerException.
     */
    protected Boolean allowTransferIn3G;
    protected Boolean allowTransferOverLimit;
    protected String accountName;
    /**
     * A primitive flag, so it reads false until set.
     */
    protected boolean useFileNameHint;
    /**
     * A link to another Realm object; it is null until setItemToDownload is called.
     */
    protected TDownloaderCloudServiceObjectStorage itemToDownload;
    // The uri of resource to download
    protected String urlToDownload;
    /**
     * directoryPath and nameFile are stored alongside destinationPath, and nothing here builds one
     * from the others.
     */
    protected String directoryPath;
    protected String nameFile;
    // Path to a file which put the downloaded data
    protected String destinationPath;
    /**
     * A bare int with no constants defined in this class.
     */
    protected int destinationType;
    /**
     * Stored as an opaque string; this class never compares it or checks it.
     */
    protected String etag;
    /**
     * A long with no unit fixed by this class; it starts at zero.
     */
    protected long startTimeOperation;
    /**
     * contentLenght and lastByteDownload are longs, so offsets beyond Integer.MAX_VALUE fit;
     * neither is checked against the other, and contentLenght may be zero.
     */
    protected long contentLenght;
    protected long lastByteDownload;
    /**
     * A bare int with no constants here; any value can be stored.
     */
    protected int state;
    // State message
    protected String pauseReason;
    // State message
    protected String failureReason;
    /**
     * A primitive flag that defaults to false on a new instance.
     */
    protected boolean allowRange;
    /**
     * The accessors shown store and return the same array reference, so editing the array
     * afterwards changes what this object holds.
     */
    protected byte[] encrypitionKey;
    /**
     * This list is created by the constructor, so it is non-null on a fresh instance until
     * setListSegmentStatus replaces it.
     */
    protected RealmList<RequestDownloadStatusStorage> listSegmentStatus;
    /**
     * Holds TYPE_DOWNLOAD_CLOUD or TYPE_DOWNLOAD_HLS by convention, and the constructor sets the
     * former.
     */
    protected int typeDownload;
    protected String relativePathFromRootWhereCreateLinkToTsM3U8;
    /**
     * A link to another Realm object, separate from itemToDownload; both may be set or null at
     * once, since nothing here enforces exactly one.
     */
    protected HlsMediaPlaylistStorageData playlistToDownload;

    // METHODS *******************************************************************************************************
    public TDownloaderDownloadItem() {
        super();
        // Creating the list up front lets callers add segment statuses straight away without a
        // null check on a new object.
        realmSet$listSegmentStatus(new RealmList<RequestDownloadStatusStorage>());
        // TYPE_DOWNLOAD_CLOUD is 0, which is also the int default, so this states the default
        // rather than changing it.
        realmSet$typeDownload(TYPE_DOWNLOAD_CLOUD);
    }

    // SETTER & GETTER ***********************************************************************************************

    public String getAccountName() {
        return realmGet$accountName();
    }

    /**
     * May return null, because the field is a boxed Boolean.
     */
    public Boolean getAllowTransferIn3G() {
        return realmGet$allowTransferIn3G();
    }

    public Boolean getAllowTransferOverLimit() {
        return realmGet$allowTransferOverLimit();
    }

    public long getContentLenght() {
        return realmGet$contentLenght();
    }

    public String getDestinationPath() {
        return realmGet$destinationPath();
    }

    public int getDestinationType() {
        return realmGet$destinationType();
    }

    public String getDirectoryPath() {
        return realmGet$directoryPath();
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getEncrypitionKey() {
        return realmGet$encrypitionKey();
    }

    public String getEtag() {
        return realmGet$etag();
    }

    public String getFailureReason() {
        return realmGet$failureReason();
    }

    public TDownloaderCloudServiceObjectStorage getItemToDownload() {
        return realmGet$itemToDownload();
    }

    public long getLastByteDownload() {
        return realmGet$lastByteDownload();
    }

    public Date getLastModified() {
        return realmGet$lastModified();
    }

    /**
     * Returns the live list, so adding or removing entries through it changes this object's list.
     */
    public RealmList<RequestDownloadStatusStorage> getListSegmentStatus() {
        return realmGet$listSegmentStatus();
    }

    public String getNameFile() {
        return realmGet$nameFile();
    }

    public String getPauseReason() {
        return realmGet$pauseReason();
    }

    public HlsMediaPlaylistStorageData getPlaylistToDownload() {
        return realmGet$playlistToDownload();
    }

    public String getRelativePathFromRootWhereCreateLinkToTsM3U8() {
        return realmGet$relativePathFromRootWhereCreateLinkToTsM3U8();
    }

    public int getSegments() {
        return realmGet$segments();
    }

    public long getStartTimeOperation() {
        return realmGet$startTimeOperation();
    }

    public int getState() {
        return realmGet$state();
    }

    public int getTypeDownload() {
        return realmGet$typeDownload();
    }

    public String getUrlToDownload() {
        return realmGet$urlToDownload();
    }

    public String getUuid() {
        return realmGet$uuid();
    }

    public boolean isAllowRange() {
        return realmGet$allowRange();
    }

    public boolean isFinalizing() {
        return realmGet$isFinalizing();
    }

    public boolean isUseFileNameHint() {
        return realmGet$useFileNameHint();
    }

    // REALM SETTER & GETTER  ****************************************************************************************

    @Override
    public String realmGet$accountName() {
        return accountName;
    }

    @Override
    public boolean realmGet$allowRange() {
        return allowRange;
    }

    @Override
    public Boolean realmGet$allowTransferIn3G() {
        return allowTransferIn3G;
    }

    @Override
    public Boolean realmGet$allowTransferOverLimit() {
        return allowTransferOverLimit;
    }

    @Override
    public long realmGet$contentLenght() {
        return contentLenght;
    }

    @Override
    public String realmGet$destinationPath() {
        return destinationPath;
    }

    @Override
    public int realmGet$destinationType() {
        return destinationType;
    }

    @Override
    public String realmGet$directoryPath() {
        return directoryPath;
    }

    @Override
    public byte[] realmGet$encrypitionKey() {
        return encrypitionKey;
    }

    @Override
    public String realmGet$etag() {
        return etag;
    }

    @Override
    public String realmGet$failureReason() {
        return failureReason;
    }

    @Override
    public boolean realmGet$isFinalizing() {
        return isFinalizing;
    }

    @Override
    public TDownloaderCloudServiceObjectStorage realmGet$itemToDownload() {
        return itemToDownload;
    }

    @Override
    public long realmGet$lastByteDownload() {
        return lastByteDownload;
    }

    @Override
    public Date realmGet$lastModified() {
        return lastModified;
    }

    /**
     * The raw RealmList here is handed to the typed getter without a runtime element check, so its
     * entries are assumed to be RequestDownloadStatusStorage.
     */
    @Override
    public RealmList realmGet$listSegmentStatus() {
        return listSegmentStatus;
    }

    @Override
    public String realmGet$nameFile() {
        return nameFile;
    }

    @Override
    public String realmGet$pauseReason() {
        return pauseReason;
    }

    @Override
    public HlsMediaPlaylistStorageData realmGet$playlistToDownload() {
        return playlistToDownload;
    }

    @Override
    public String realmGet$relativePathFromRootWhereCreateLinkToTsM3U8() {
        return relativePathFromRootWhereCreateLinkToTsM3U8;
    }

    @Override
    public int realmGet$segments() {
        return segments;
    }

    @Override
    public long realmGet$startTimeOperation() {
        return startTimeOperation;
    }

    @Override
    public int realmGet$state() {
        return state;
    }

    @Override
    public int realmGet$typeDownload() {
        return typeDownload;
    }

    @Override
    public String realmGet$urlToDownload() {
        return urlToDownload;
    }

    @Override
    public boolean realmGet$useFileNameHint() {
        return useFileNameHint;
    }

    @Override
    public String realmGet$uuid() {
        return uuid;
    }

    @Override
    public void realmSet$accountName(String accountName) {
        this.accountName = accountName;
    }

    @Override
    public void realmSet$allowRange(boolean allowRange) {
        this.allowRange = allowRange;
    }

    @Override
    public void realmSet$allowTransferIn3G(Boolean allowTransferIn3G) {
        this.allowTransferIn3G = allowTransferIn3G;
    }

    @Override
    public void realmSet$allowTransferOverLimit(Boolean allowTransferOverLimit) {
        this.allowTransferOverLimit = allowTransferOverLimit;
    }

    @Override
    public void realmSet$contentLenght(long contentLenght) {
        this.contentLenght = contentLenght;
    }

    @Override
    public void realmSet$destinationPath(String destinationPath) {
        this.destinationPath = destinationPath;
    }

    @Override
    public void realmSet$destinationType(int destinationType) {
        this.destinationType = destinationType;
    }

    @Override
    public void realmSet$directoryPath(String directoryPath) {
        this.directoryPath = directoryPath;
    }

    @Override
    public void realmSet$encrypitionKey(byte[] encrypitionKey) {
        this.encrypitionKey = encrypitionKey;
    }

    @Override
    public void realmSet$etag(String etag) {
        this.etag = etag;
    }

    @Override
    public void realmSet$failureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    @Override
    public void realmSet$isFinalizing(boolean isFinalizing) {
        this.isFinalizing = isFinalizing;
    }

    @Override
    public void realmSet$itemToDownload(TDownloaderCloudServiceObjectStorage itemToDownload) {
        this.itemToDownload = itemToDownload;
    }

    @Override
    public void realmSet$lastByteDownload(long lastByteDownload) {
        this.lastByteDownload = lastByteDownload;
    }

    @Override
    public void realmSet$lastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * Accepts a raw RealmList, so the element type is not checked when the list is stored.
     */
    @Override
    public void realmSet$listSegmentStatus(RealmList listSegmentStatus) {
        this.listSegmentStatus = listSegmentStatus;
    }

    @Override
    public void realmSet$nameFile(String nameFile) {
        this.nameFile = nameFile;
    }

    @Override
    public void realmSet$pauseReason(String pauseReason) {
        this.pauseReason = pauseReason;
    }

    @Override
    public void realmSet$playlistToDownload(HlsMediaPlaylistStorageData playlistToDownload) {
        this.playlistToDownload = playlistToDownload;
    }

    @Override
    public void realmSet$relativePathFromRootWhereCreateLinkToTsM3U8(String relativePathFromRootWhereCreateLinkToTsM3U8) {
        this.relativePathFromRootWhereCreateLinkToTsM3U8 = relativePathFromRootWhereCreateLinkToTsM3U8;
    }

    @Override
    public void realmSet$segments(int segments) {
        this.segments = segments;
    }

    @Override
    public void realmSet$startTimeOperation(long startTimeOperation) {
        this.startTimeOperation = startTimeOperation;
    }

    @Override
    public void realmSet$state(int state) {
        this.state = state;
    }

    @Override
    public void realmSet$typeDownload(int typeDownload) {
        this.typeDownload = typeDownload;
    }

    @Override
    public void realmSet$urlToDownload(String urlToDownload) {
        this.urlToDownload = urlToDownload;
    }

    @Override
    public void realmSet$useFileNameHint(boolean useFileNameHint) {
        this.useFileNameHint = useFileNameHint;
    }

    @Override
    public void realmSet$uuid(String uuid) {
        this.uuid = uuid;
    }

    // METHODS *******************************************************************************************************
    public void setAccountName(String accountName) {
        realmSet$accountName(accountName);
    }

    public void setAllowRange(boolean allowRange) {
        realmSet$allowRange(allowRange);
    }

    public void setAllowTransferIn3G(Boolean allowTransferIn3G) {
        realmSet$allowTransferIn3G(allowTransferIn3G);
    }

    public void setAllowTransferOverLimit(Boolean allowTransferOverLimit) {
        realmSet$allowTransferOverLimit(allowTransferOverLimit);
    }

    public void setContentLenght(long contentLenght) {
        realmSet$contentLenght(contentLenght);
    }

    public void setDestinationPath(String destinationPath) {
        realmSet$destinationPath(destinationPath);
    }

    public void setDestinationType(int destinationType) {
        realmSet$destinationType(destinationType);
    }

    public void setDirectoryPath(String directoryPath) {
        realmSet$directoryPath(directoryPath);
    }

    /**
     * Keeps the caller's array reference as is, so later edits by the caller show through.
     */
    public void setEncrypitionKey(byte[] encrypitionKey) {
        realmSet$encrypitionKey(encrypitionKey);
    }

    public void setEtag(String etag) {
        realmSet$etag(etag);
    }

    public void setFailureReason(String failureReason) {
        realmSet$failureReason(failureReason);
    }

    /**
     * Named setFinalizing, although the field and the Realm pair use isFinalizing.
     */
    public void setFinalizing(boolean finalizing) {
        realmSet$isFinalizing(finalizing);
    }

    public void setItemToDownload(TDownloaderCloudServiceObjectStorage itemToDownload) {
        realmSet$itemToDownload(itemToDownload);
    }

    public void setLastByteDownload(long lastByteDownload) {
        realmSet$lastByteDownload(lastByteDownload);
    }

    public void setLastModified(Date lastModified) {
        realmSet$lastModified(lastModified);
    }

    /**
     * Replaces the list outright; the one made by the constructor, with any entries it held, is no
     * longer referenced here, and null is accepted.
     */
    public void setListSegmentStatus(RealmList<RequestDownloadStatusStorage> listSegmentStatus) {
        realmSet$listSegmentStatus(listSegmentStatus);
    }

    public void setNameFile(String nameFile) {
        realmSet$nameFile(nameFile);
    }

    public void setPauseReason(String pauseReason) {
        realmSet$pauseReason(pauseReason);
    }

    public void setPlaylistToDownload(HlsMediaPlaylistStorageData playlistToDownload) {
        realmSet$playlistToDownload(playlistToDownload);
    }

    public void setRelativePathFromRootWhereCreateLinkToTsM3U8(String relativePathFromRootWhereCreateLinkToTsM3U8) {
        realmSet$relativePathFromRootWhereCreateLinkToTsM3U8(relativePathFromRootWhereCreateLinkToTsM3U8);
    }

    /**
     * Stored as given; listSegmentStatus is not resized to match.
     */
    public void setSegments(int segments) {
        realmSet$segments(segments);
    }

    public void setStartTimeOperation(long startTimeOperation) {
        realmSet$startTimeOperation(startTimeOperation);
    }

    /**
     * Any int is accepted; no transition between states is checked.
     */
    public void setState(int state) {
        realmSet$state(state);
    }

    /**
     * Accepts any int, not only TYPE_DOWNLOAD_CLOUD or TYPE_DOWNLOAD_HLS.
     */
    public void setTypeDownload(int typeDownload) {
        realmSet$typeDownload(typeDownload);
    }

    public void setUrlToDownload(String urlToDownload) {
        realmSet$urlToDownload(urlToDownload);
    }

    public void setUseFileNameHint(boolean useFileNameHint) {
        realmSet$useFileNameHint(useFileNameHint);
    }

    /**
     * uuid is the primary key, and Realm rejects changing it on an object it already manages, so
     * set it before storing the item.
     */
    public void setUuid(String uuid) {
        realmSet$uuid (uuid);
    }
}
