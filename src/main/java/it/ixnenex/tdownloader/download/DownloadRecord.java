/*
 * Realm model for one browser download, stored under the class name "BrowserDownloadItemStorage".
 * It holds the download's source, size, resume data (etag, last byte, last modified, range
 * support), transfer permissions, pause and failure reasons, state and a link to its
 * BrowserDownloadItem. Public getters and setters never touch fields directly; they call the
 * matching realmGet$ or realmSet$ method. On a plain object these just read or write the field,
 * while a Realm-managed proxy overrides them to use the database, so new accessors should follow
 * the same pattern.
 */
package it.ixnenex.tdownloader.download;

import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;
import io.realm.v1;

import it.ixnenex.tdownloader.model.BrowserDownloadItem;

import java.util.Date;

@io.realm.annotations.RealmClass(name = "BrowserDownloadItemStorage")
public class DownloadRecord extends io.realm.RealmObject implements v1 {

    /**
     * Realm primary key: it identifies one stored record of this class.
     */
    @PrimaryKey
    private String uuid;

    /**
     * Reachable only through realmGet$urlToDownload and realmSet$urlToDownload; getUrl reads
     * sourceUrl instead.
     */
    private String urlToDownload;

    /**
     * A long, so sizes above Integer.MAX_VALUE (2,147,483,647) fit.
     */
    private long contentLenght;

    private String etag;

    private String nameFile;

    private boolean allowRange;

    /**
     * Stored exactly as set; nothing here checks it against contentLenght.
     */
    private long lastByteDownload;

    private Date lastModified;

    /**
     * Boxed Boolean, unlike the primitive flags, so it can hold null and its getter may return
     * null; callers that unbox it must handle that.
     */
    private Boolean allowTransferOverLimit;

    private Boolean allowTransferIn3G;

    /**
     * Pause and failure reasons are free text; this class doesn't restrict them to any enum.
     */
    private String pauseReason;

    private String failureReason;

    private int destinationType;

    /**
     * A plain int code; the setter checks no range.
     */
    private int state;

    /**
     * A reference to a BrowserDownloadItem rather than copied fields, read and written only
     * through the accessors.
     */
    private BrowserDownloadItem itemToDownload;

    /**
     * Boxed like allowTransferIn3G, so it can be null.
     */
    private Boolean convertToAudioOnEndDownload;

    private boolean isFinalizing;

    /**
     * Stored in the column "directoryDownloadPath" while the Java field is sourceUrl; getUrl and
     * setUrl expose it.
     */
    @io.realm.annotations.RealmField(name = "directoryDownloadPath")
    private String sourceUrl;

    private boolean useFileNameHint;

    /**
     * Segment count as a plain int; no minimum is enforced here.
     */
    private int segments;
    private long startTimeOperation;

    /**
     * realmGet$proxyState() is called only when the runtime class implements RealmObjectProxy. A
     * plain DownloadRecord skips it.
     */
    public DownloadRecord() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realmGet$proxyState();
        }
    }

    /**
     * Returns sourceUrl, the directoryDownloadPath column, not urlToDownload.
     */
    public String getUrl() {
        return realmGet$sourceUrl();
    }

    public void setUrl(String url) {
        realmSet$sourceUrl(url);
    }

    public boolean isAllowRange() {
        return realmGet$allowRange();
    }

    public boolean isFinalizing() {
        return realmGet$isFinalizing();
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

    public boolean isUseFileNameHint() {
        return realmGet$useFileNameHint();
    }

    /**
     * Returns the linked item as stored, which is null if none was assigned.
     */
    public BrowserDownloadItem getItemToDownload() {
        return realmGet$itemToDownload();
    }

    /**
     * Goes through the realmSet$itemToDownload() override, like getUrl and setUrl go through
     * realmGet$sourceUrl() and realmSet$sourceUrl(), so a subclass overriding
     * realmSet$itemToDownload() sees the assignment.
     */
    public void assignItemToDownload(BrowserDownloadItem itemToDownload) {
        realmSet$itemToDownload(itemToDownload);
    }

    @Override
    public String realmGet$sourceUrl() {
        return sourceUrl;
    }

    @Override
    public void realmSet$sourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    @Override
    public void realmSet$itemToDownload(BrowserDownloadItem itemToDownload) {
        this.itemToDownload = itemToDownload;
    }

    /**
     * Raw accessors: realmGet$ returns the field and realmSet$ assigns it with no checks or
     * conversion. They are the only code in this class that reads or writes the fields.
     */
    public boolean realmGet$allowRange() {
        return allowRange;
    }

    public Boolean realmGet$allowTransferIn3G() {
        return allowTransferIn3G;
    }

    public Boolean realmGet$allowTransferOverLimit() {
        return allowTransferOverLimit;
    }

    public long realmGet$contentLenght() {
        return contentLenght;
    }

    public Boolean realmGet$convertToAudioOnEndDownload() {
        return convertToAudioOnEndDownload;
    }

    public int realmGet$destinationType() {
        return destinationType;
    }

    public String realmGet$etag() {
        return etag;
    }

    public String realmGet$failureReason() {
        return failureReason;
    }

    public boolean realmGet$isFinalizing() {
        return isFinalizing;
    }

    public BrowserDownloadItem realmGet$itemToDownload() {
        return itemToDownload;
    }

    public long realmGet$lastByteDownload() {
        return lastByteDownload;
    }

    public Date realmGet$lastModified() {
        return lastModified;
    }

    public String realmGet$nameFile() {
        return nameFile;
    }

    public String realmGet$pauseReason() {
        return pauseReason;
    }

    public int realmGet$segments() {
        return segments;
    }

    public long realmGet$startTimeOperation() {
        return startTimeOperation;
    }

    public int realmGet$state() {
        return state;
    }

    public String realmGet$urlToDownload() {
        return urlToDownload;
    }

    public boolean realmGet$useFileNameHint() {
        return useFileNameHint;
    }

    public String realmGet$uuid() {
        return uuid;
    }

    /**
     * Values are stored unchanged, including null for String, Date, Boolean and
     * BrowserDownloadItem fields.
     */
    public void realmSet$allowRange(boolean allowRange) {
        this.allowRange = allowRange;
    }

    public void realmSet$allowTransferIn3G(Boolean allowTransferIn3G) {
        this.allowTransferIn3G = allowTransferIn3G;
    }

    public void realmSet$allowTransferOverLimit(Boolean allowTransferOverLimit) {
        this.allowTransferOverLimit = allowTransferOverLimit;
    }

    public void realmSet$contentLenght(long contentLenght) {
        this.contentLenght = contentLenght;
    }

    public void realmSet$convertToAudioOnEndDownload(Boolean convertToAudioOnEndDownload) {
        this.convertToAudioOnEndDownload = convertToAudioOnEndDownload;
    }

    public void realmSet$destinationType(int destinationType) {
        this.destinationType = destinationType;
    }

    public void realmSet$etag(String etag) {
        this.etag = etag;
    }

    public void realmSet$failureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    public void realmSet$isFinalizing(boolean isFinalizing) {
        this.isFinalizing = isFinalizing;
    }

    public void realmSet$lastByteDownload(long lastByteDownload) {
        this.lastByteDownload = lastByteDownload;
    }

    public void realmSet$lastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public void realmSet$nameFile(String nameFile) {
        this.nameFile = nameFile;
    }

    public void realmSet$pauseReason(String pauseReason) {
        this.pauseReason = pauseReason;
    }

    public void realmSet$segments(int segments) {
        this.segments = segments;
    }

    public void realmSet$startTimeOperation(long startTimeOperation) {
        this.startTimeOperation = startTimeOperation;
    }

    public void realmSet$state(int state) {
        this.state = state;
    }

    public void realmSet$urlToDownload(String urlToDownload) {
        this.urlToDownload = urlToDownload;
    }

    public void realmSet$useFileNameHint(boolean useFileNameHint) {
        this.useFileNameHint = useFileNameHint;
    }

    public void realmSet$uuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Public setters delegate to realmSet$, so a managed proxy's override persists the value;
     * assigning the field directly would bypass it.
     */
    public void setContentLenght(long contentLenght) {
        realmSet$contentLenght(contentLenght);
    }

    public void setEtag(String etag) {
        realmSet$etag(etag);
    }

    public void setNameFile(String nameFile) {
        realmSet$nameFile(nameFile);
    }

    public void setLastByteDownload(long lastByteDownload) {
        realmSet$lastByteDownload(lastByteDownload);
    }

    public void setLastModified(Date lastModified) {
        realmSet$lastModified(lastModified);
    }

    public void setPauseReason(String pauseReason) {
        realmSet$pauseReason(pauseReason);
    }

    public void setFailureReason(String failureReason) {
        realmSet$failureReason(failureReason);
    }

    public void setDestinationType(int destinationType) {
        realmSet$destinationType(destinationType);
    }

    public void setState(int state) {
        realmSet$state(state);
    }

    public void setConvertToAudioOnEndDownload(Boolean convertToAudioOnEndDownload) {
        realmSet$convertToAudioOnEndDownload(convertToAudioOnEndDownload);
    }

    public void setFinalizing(boolean finalizing) {
        realmSet$isFinalizing(finalizing);
    }

    public void setSegments(int segments) {
        realmSet$segments(segments);
    }

    public void setStartTimeOperation(long startTimeOperation) {
        realmSet$startTimeOperation(startTimeOperation);
    }

    public void setUseFileNameHint(boolean useFileNameHint) {
        realmSet$useFileNameHint(useFileNameHint);
    }

    public void setUuid(String uuid) {
        realmSet$uuid(uuid);
    }

    /**
     * Public getters delegate to realmGet$ for the same reason; the Boolean getters can return
     * null.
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

    public Boolean getConvertToAudioOnEndDownload() {
        return realmGet$convertToAudioOnEndDownload();
    }

    public int getDestinationType() {
        return realmGet$destinationType();
    }

    public String getEtag() {
        return realmGet$etag();
    }

    public String getFailureReason() {
        return realmGet$failureReason();
    }

    public long getLastByteDownload() {
        return realmGet$lastByteDownload();
    }

    public Date getLastModified() {
        return realmGet$lastModified();
    }

    public String getNameFile() {
        return realmGet$nameFile();
    }

    public String getPauseReason() {
        return realmGet$pauseReason();
    }

    public int getSegments() {
        return realmGet$segments();
    }

    /**
     * Returned as stored; no unit conversion happens here.
     */
    public long getStartTimeOperation() {
        return realmGet$startTimeOperation();
    }

    public int getState() {
        return realmGet$state();
    }

    /**
     * Returns the primary key.
     */
    public String getUuid() {
        return realmGet$uuid();
    }
}
