/*
 * Builds ExoPlayer media sources for a URI. The stream format is inferred from an override
 * extension or from the URI's last path segment, and it picks a DASH, SmoothStreaming, HLS or
 * progressive source. Data is fetched either through the default data source stack, which shares
 * one bandwidth meter, or through a caller-supplied OkHttp client. An event listener is registered
 * only when both a handler and a listener are given. Any inferred type outside the four handled
 * ones throws IllegalStateException.
 */
package it.ixnenex.tdownloader.download2;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

import it.ixnenex.cloudmanagercore.CloudService;
import it.ixnenex.cloudmanagercore.dropbox.GoogleDriveCloudService;
import it.ixnenex.tdownloader.TDownloadedApplication;

import okhttp3.OkHttpClient;

public class MediaSourceFactory {

    /**
     * Returns the same source it receives. It registers the listener only when both the handler
     * and the listener are non-null, so callers may pass nulls to get an unobserved source.
     */
    private static com.google.android.exoplayer2.source.MediaSource attachListener(com.google.android.exoplayer2.source.BaseMediaSource mediaSource,
                                                Handler eventHandler,
                                                MediaSourceEventListener eventListener) {
        if (eventHandler != null && eventListener != null) {
            mediaSource.addEventListener(eventHandler, eventListener);
        }
        return mediaSource;
    }

    /**
     * The default factory serves local schemes such as file, asset and content itself, and hands
     * http(s) URIs to the HTTP factory built below. The meter may be null, in which case transfers
     * are not measured. The singleton application context is used so that no Activity is kept
     * alive by the factory.
     */
    public static com.google.android.exoplayer2.upstream.DataSource.Factory createDataSourceFactory(com.google.android.exoplayer2.upstream.DefaultBandwidthMeter bandwidthMeter) {
        final Context ctx = TDownloadedApplication.getInstance().getApplicationContext();

        return new com.google.android.exoplayer2.upstream.DefaultDataSourceFactory(ctx, bandwidthMeter,
                createHttpDataSourceFactory(bandwidthMeter));

    }


    /**
     * With true, every source built this way reports to the one static BANDWIDTH_METER, so its
     * estimate builds up across playbacks; with false, no meter is attached.
     */
    private static com.google.android.exoplayer2.upstream.DataSource.Factory createSharedDataSourceFactory(boolean useBandwidthMeter) {
        return createDataSourceFactory(useBandwidthMeter ? BANDWIDTH_METER : null);
    }

    /**
     * Wraps the caller's OkHttp client, so that client's dispatcher, timeouts, cookies and
     * interceptors apply to media requests. For a GoogleDriveCloudService the access token is read
     * once, here, and every request made through this factory carries the value current at
     * creation time.
     */
    private static com.google.android.exoplayer2.upstream.DataSource.Factory createOkHttpDataSourceFactory(OkHttpClient internalClient, CloudService cloudService) {
        final HttpDataSource.BaseFactory base = new com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory(internalClient, "test user agent");
        if(cloudService instanceof GoogleDriveCloudService) {
            // This service needs a bearer token on every request
            base.getDefaultRequestProperties().set("autentication", "Bearer " + cloudService.getAuthenticator().getAccessToken());
        }
        return base;
    }

    /**
     * The meter passed here is used as the transfer listener of each HTTP data source, so byte
     * counts and timings feed the same estimate as the wrapping factory.
     */
    public static HttpDataSource.Factory createHttpDataSourceFactory(com.google.android.exoplayer2.upstream.DefaultBandwidthMeter bandwidthMeter) {
        return new com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory("test user agent", bandwidthMeter);
    }

    /**
     * Built once when the class is first loaded, from the application context; that context must
     * already be available by then.
     */
    private static final com.google.android.exoplayer2.upstream.DefaultBandwidthMeter BANDWIDTH_METER = new com.google.android.exoplayer2.upstream.DefaultBandwidthMeter.Builder(TDownloadedApplication.getAppContext()).build();

    /**
     * Always uses the shared-meter default stack. An override such as "m3u8" becomes ".m3u8", so
     * inference sees a file-name-like string and chooses HLS even when the URI path has no
     * extension.
     */
    public static com.google.android.exoplayer2.source.MediaSource createMediaSource(Uri uri, String overrideExtension,
                                               Handler eventHandler,
                                               MediaSourceEventListener eventListener) {
        // init data source with listener
        com.google.android.exoplayer2.upstream.DataSource.Factory dataSourceFactory = createSharedDataSourceFactory(true);
        // Holds the content-type constant returned by ExoPlayer's Util.inferContentType; the
        // switch below turns it into a source class.
        int type;
        if (!TextUtils.isEmpty(overrideExtension)) {
            type = Util.inferContentType("." + overrideExtension);
        } else {
            type = Util.inferContentType(uri.getLastPathSegment());
        }
        // Only the DASH, SmoothStreaming and HLS branches register the listener; the progressive
        // source is returned without it.
        switch (type) {
            case 0: // DASH
                com.google.android.exoplayer2.source.dash.DashMediaSource dashMediaSource = new com.google.android.exoplayer2.source.dash.DashMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(uri);
                return attachListener(dashMediaSource, eventHandler, eventListener);
            case 1: // SmoothStreaming
                final SsMediaSource ssMediaSource = new SsMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(uri);
                return attachListener(ssMediaSource, eventHandler, eventListener);
            case 2: // HLS
                final HlsMediaSource hlsMediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(uri);
                return attachListener(hlsMediaSource, eventHandler, eventListener);
            case 4: // other
                return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    /**
     * Same dispatch as createMediaSource, but data comes through the given OkHttp client with the
     * cloud service's header rule, and no bandwidth meter is attached. Here only the DASH and
     * SmoothStreaming sources get the listener.
     */
    public static com.google.android.exoplayer2.source.MediaSource createMediaSourceWithOkHttp(Uri uri, String overrideExtension,
                                                                 Handler eventHandler, OkHttpClient client, MediaSourceEventListener eventListener, CloudService cloudService) {
        com.google.android.exoplayer2.upstream.DataSource.Factory dataSourceFactory = createOkHttpDataSourceFactory(client, cloudService);
        int type;
        if (!TextUtils.isEmpty(overrideExtension)) {
            type = Util.inferContentType("." + overrideExtension);
        } else {
            type = Util.inferContentType(uri.getLastPathSegment());
        }
        switch (type) {
            case 0: // DASH
                final com.google.android.exoplayer2.source.dash.DashMediaSource dashMediaSource = new com.google.android.exoplayer2.source.dash.DashMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(uri);
                return attachListener(dashMediaSource, eventHandler, eventListener);
            case 1: // SmoothStreaming
                final SsMediaSource ssMediaSource = new SsMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(uri);
                return attachListener(ssMediaSource, eventHandler, eventListener);
            case 2: // HLS
                return new HlsMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(uri);
            case 4: // other
                return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }
}
