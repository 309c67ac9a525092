/*
 * Plays an object stored in a cloud service. resolveUri returns either the object's stored show or
 * stream URL or, once setNeedsResolve(true) has been called, a download URL fetched again from the
 * service. prepareMediaSource chains on that same resolution and then builds an OkHttp-backed
 * media source with the service's HTTP client. needsResolve is read when resolveUri or
 * prepareMediaSource is called, not when the returned Single is subscribed, so it must be set
 * before either call.
 */
package it.ixnenex.tdownloader.playlists;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;

import io.reactivex.Single;

import it.ixnenex.cloudmanagercore.CloudService;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceObject;
import it.ixnenex.tdownloader.download2.MediaSourceFactory;
import it.ixnenex.tdownloader.download2.TransferUtils;

public class CloudMediaSource extends BasePlayableSource<CloudServiceObject> {

    private final CloudService cloudManager;

    // when set, the url is requested again from the cloud service instead of using the stored one
    private boolean needsResolve;


    public CloudMediaSource(CloudServiceObject track, CloudService cloudManager) {
        super(track);

        this.cloudManager = cloudManager;
    }

    @Override
    public Single<Uri> resolveUri() {
        if (!needsResolve) {
            return Single.just(Uri.parse(value.getUrlShowOrStream()));
        } else {
            return cloudManager.getDownloadUrl(value).map(Uri::parse);
        }
    }

    @Override
    public String getSourceId() {
        return value.getMimeType();
    }

    @Override
    public Single<MediaSource> prepareMediaSource(Handler handler, MediaSourceEventListener listener) {
        // The file name built by getFileName is passed to the factory, together with the service
        // and its HTTP client.
        return resolveUri()
                .map(uri -> MediaSourceFactory.createMediaSourceWithOkHttp(uri, getFileName(), handler, cloudManager.getHttpClient(), listener, cloudManager));
    }

    @Override
    public String getPath() {
        return value.getMimeType();
    }

    public CloudService getCloudManager() {
        return cloudManager;
    }

    @Override
    public String getTitle() {
        return value.getName();
    }

    public String getFileName() {
        // Combines the object's name with its mime type through TransferUtils; prepareMediaSource
        // hands the result to the media source factory as the file name.
        return TransferUtils.getFileExtension(value.getName(), value.getMimeType());
    }

    public void setNeedsResolve(boolean needsResolve) {
        this.needsResolve = needsResolve;
    }
}
