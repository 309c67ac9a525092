// Working replacement of Realm Java (the real one needs its bytecode plug-in and native code): the generated proxy interface of TDownloaderDownloadItem, with the accessors that the model marks @Override.
package io.realm;

import it.ixnenex.tdownloader.model.TDownloaderCloudServiceObjectStorage;
import it.ixnenex.tdownloader.model.HlsMediaPlaylistStorageData;

import java.util.Date;

public interface t1 {

    String realmGet$accountName();

    boolean realmGet$allowRange();

    Boolean realmGet$allowTransferIn3G();

    Boolean realmGet$allowTransferOverLimit();

    long realmGet$contentLenght();

    String realmGet$destinationPath();

    int realmGet$destinationType();

    String realmGet$directoryPath();

    byte[] realmGet$encrypitionKey();

    String realmGet$etag();

    String realmGet$failureReason();

    boolean realmGet$isFinalizing();

    TDownloaderCloudServiceObjectStorage realmGet$itemToDownload();

    long realmGet$lastByteDownload();

    Date realmGet$lastModified();

    RealmList realmGet$listSegmentStatus();

    String realmGet$nameFile();

    String realmGet$pauseReason();

    HlsMediaPlaylistStorageData realmGet$playlistToDownload();

    String realmGet$relativePathFromRootWhereCreateLinkToTsM3U8();

    int realmGet$segments();

    long realmGet$startTimeOperation();

    int realmGet$state();

    int realmGet$typeDownload();

    String realmGet$urlToDownload();

    boolean realmGet$useFileNameHint();

    String realmGet$uuid();

    void realmSet$accountName(String accountName);

    void realmSet$allowRange(boolean allowRange);

    void realmSet$allowTransferIn3G(Boolean allowTransferIn3G);

    void realmSet$allowTransferOverLimit(Boolean allowTransferOverLimit);

    void realmSet$contentLenght(long contentLenght);

    void realmSet$destinationPath(String destinationPath);

    void realmSet$destinationType(int destinationType);

    void realmSet$directoryPath(String directoryPath);

    void realmSet$encrypitionKey(byte[] encrypitionKey);

    void realmSet$etag(String etag);

    void realmSet$failureReason(String failureReason);

    void realmSet$isFinalizing(boolean isFinalizing);

    void realmSet$itemToDownload(TDownloaderCloudServiceObjectStorage itemToDownload);

    void realmSet$lastByteDownload(long lastByteDownload);

    void realmSet$lastModified(Date lastModified);

    void realmSet$listSegmentStatus(RealmList listSegmentStatus);

    void realmSet$nameFile(String nameFile);

    void realmSet$pauseReason(String pauseReason);

    void realmSet$playlistToDownload(HlsMediaPlaylistStorageData playlistToDownload);

    void realmSet$relativePathFromRootWhereCreateLinkToTsM3U8(String relativePathFromRootWhereCreateLinkToTsM3U8);

    void realmSet$segments(int segments);

    void realmSet$startTimeOperation(long startTimeOperation);

    void realmSet$state(int state);

    void realmSet$typeDownload(int typeDownload);

    void realmSet$urlToDownload(String urlToDownload);

    void realmSet$useFileNameHint(boolean useFileNameHint);

    void realmSet$uuid(String uuid);
}
