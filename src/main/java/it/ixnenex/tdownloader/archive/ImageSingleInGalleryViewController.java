/*
 * Shows one gallery image in a zoomable PhotoView, loaded with Glide. In mode 2 the image comes
 * from a remote URL fetched through the cloud service's HTTP client; in any other mode it comes
 * from a local file. The target controller, cast to GalleryListener, supplies the image source and
 * cloud service for a position and receives photo taps. onCreateView binds the views and builds
 * the loaders and listeners, onAttach builds and starts the request, and the listeners switch
 * between the progress wheel and the error panel while recording loadFailed. Position and mode
 * survive state saves; the source and service are fetched again from the listener when the view is
 * recreated.
 */
package it.ixnenex.tdownloader.archive;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bluelinelabs.conductor.Controller;
import com.bumptech.glide.integration.okhttp3.OkHttpStreamFetcher;
import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.pnikosis.materialishprogress.ProgressWheel;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;

import it.ixnenex.cloudmanagercore.CloudService;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceObject;
import it.ixnenex.tdownloader.abstractclass.BaseController;
import it.ixnenex.tdownloader.download2.TransferUtils;
import it.ixnenex.tdownloader.model.ImageSourceModel;
import it.ixnenex.tdownloader.view.widget.PhotoViewFrameLayout;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.List;

public class ImageSingleInGalleryViewController extends BaseController {

    @BindView(it.ixnenex.amerigo.R.id.fl_root_photo)
    PhotoViewFrameLayout flRootPhoto;
    private ImageSourceModel<?> imageSource;
    private GalleryListener galleryListener;
    /**
     * Set by the listeners; when it is true at the next attach, the progress wheel is shown again
     * and the error panel hidden while the new load runs.
     */
    private boolean loadFailed;
    private View rootView;
    private Activity activity;
    private Unbinder unbinder;
    /**
     * The value 2 selects remote loading; it is saved and restored together with position.
     */
    private int mode;
    /**
     * Glide request manager tied to the custom stream loader; only built in mode 2.
     */
    private RequestManager.ImageModelRequest<GlideUrl> requestBuilder;
    @BindView(it.ixnenex.amerigo.R.id.rl_error_loading)
    LinearLayout rlErrorLoading;
    @BindView(it.ixnenex.amerigo.R.id.tv_error_message)
    TextView tvErrorMessage;
    @BindView(it.ixnenex.amerigo.R.id.iv_image)
    PhotoView ivImage;
    @BindView(it.ixnenex.amerigo.R.id.progress_view)
    ProgressWheel progressView;
    /**
     * Both listeners return false, so Glide still puts the bitmap into the target itself.
     */
    private com.bumptech.glide.request.RequestListener<? super File, Bitmap> fileListener;
    private com.bumptech.glide.request.RequestListener<? super GlideUrl, Bitmap> bitmapListener;

    private CloudService cloudManager;
    private int position;

    public ImageSingleInGalleryViewController() {
    }

    /**
     * The source and service passed here are replaced in onCreateView when the target controller
     * is a GalleryListener.
     */
    public ImageSingleInGalleryViewController(Controller target, ImageSourceModel imageSource, CloudService cloudManager, int position, int mode) {
        setTargetController(target);
        this.imageSource = imageSource;
        this.cloudManager = cloudManager;
        this.position = position;
        this.mode = mode;
    }


    /**
     * Builds the mode 2 request manager and both result listeners; it reads activity, which
     * onCreateView sets before calling it.
     */
    private void initLoaders() {
        // mode 2: remote image, fetched with the cloud service's HTTP client
        if (mode == 2) {
            requestBuilder = com.bumptech.glide.Glide.with(activity).using(
                    new com.bumptech.glide.load.model.stream.StreamModelLoader<GlideUrl>() {
                        @Override
                        public DataFetcher<InputStream> getResourceFetcher(GlideUrl model, int width, int height) {
                            // Each fetch goes through the cloud service's client instead of
                            // Glide's default network stack.
                            return new OkHttpStreamFetcher(cloudManager.getHttpClient(), model);
                        }
                    });
        }

        fileListener = new com.bumptech.glide.request.RequestListener<File, Bitmap>() {
            @Override
            public boolean onException(Exception e, File model, com.bumptech.glide.request.target.Target<Bitmap> target, boolean isFirstResource) {
                // Records the failure and swaps the progress wheel for the error panel.
                loadFailed = true;
                progressView.setVisibility(View.GONE);
                rlErrorLoading.setVisibility(View.VISIBLE);
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, File model, com.bumptech.glide.request.target.Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                // Success clears the failure flag and hides both the progress wheel and the error
                // panel.
                loadFailed = false;
                progressView.setVisibility(View.GONE);
                rlErrorLoading.setVisibility(View.GONE);
                return false;
            }
        };
        bitmapListener = new com.bumptech.glide.request.RequestListener<GlideUrl, Bitmap>() {
            @Override
            public boolean onException(Exception e, GlideUrl model, com.bumptech.glide.request.target.Target<Bitmap> target, boolean isFirstResource) {
                loadFailed = true;
                progressView.setVisibility(View.GONE);
                rlErrorLoading.setVisibility(View.VISIBLE);
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, GlideUrl model, com.bumptech.glide.request.target.Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                loadFailed = false;
                progressView.setVisibility(View.GONE);
                rlErrorLoading.setVisibility(View.GONE);
                return false;
            }
        };
    }

    protected int getLayoutId() {
        return it.ixnenex.amerigo.R.layout.image_single_gallery_layout;
    }

    @Override
    public ArchiveBasePresenter getPresenter() {
        return (ArchiveBasePresenter) super.getPresenter();
    }

    @Override
    public com.hannesdorfmann.mosby3.mvp.MvpPresenter createPresenter() {
        return new ArchiveBasePresenter();
    }

    @Override
    protected void onAttach(View view) {
        super.onAttach(view);
        // Chiave di invalidazione della cache
        com.bumptech.glide.load.Key signature = new com.bumptech.glide.load.Key() {
            @Override
            public void updateDiskCacheKey(MessageDigest messageDigest) throws UnsupportedEncodingException {
                messageDigest.update(((CloudServiceObject) imageSource.getModel()).getPath().getBytes());  // signo tramite path
            }
        };

        // Both branches ask for a bitmap at twice the screen size; for example (1080, 1920)
        // becomes (2160, 3840) before fitCenter scales it into the view.
        Pair<Integer, Integer> displaySize = TransferUtils.getScreenSize();

        if (mode == 2) {
            com.bumptech.glide.load.model.LazyHeaders.Builder headersBuilder = new com.bumptech.glide.load.model.LazyHeaders.Builder();
            // Headers from the source are added in list order and sent along with the URL.
            if (imageSource.isNeedAddHeaders()) {
                List<HeaderModel> headers = imageSource.getHeaders();
                for (int i = 0; i < headers.size(); i++) {
                    HeaderModel header = headers.get(i);
                    headersBuilder.addHeader(header.getName(), header.getValue());
                }
            }

            GlideUrl galeleyRequest = new GlideUrl(imageSource.getImageSourcePath(), headersBuilder.build());

            // Built here when onCreateView found no listener and skipped initLoaders.
            if (requestBuilder == null) {
                initLoaders();
            }

            com.bumptech.glide.BitmapRequestBuilder r = requestBuilder
                    .load(galeleyRequest)
                    .asBitmap();

            // No fade animation; the image is scaled to fit inside the view.
            r.dontAnimate();
            r.override((displaySize.first.intValue()) * 2, (displaySize.second.intValue()) * 2);
            r.signature(signature);
            r.fitCenter();
            r.listener(bitmapListener);
            r.into(ivImage);

        } else {
            // Local mode reads the source path as a file, with no cache signature and no headers.
            com.bumptech.glide.BitmapRequestBuilder r = com.bumptech.glide.Glide.with(getActivity())
                    .load(new File(imageSource.getImageSourcePath()))
                    .asBitmap();
            r.dontAnimate();
            r.override((displaySize.first.intValue()) * 2, (displaySize.second.intValue()) * 2);
            r.fitCenter();
            r.listener(fileListener);
            r.into(ivImage);
        }

        // Resets the indicators when the last attempt failed, since the request just started above
        // is now running.
        if (loadFailed) {
            progressView.setVisibility(View.VISIBLE);
            rlErrorLoading.setVisibility(View.GONE);
        }

        // Taps are passed on to the gallery listener only while one is set.
        ivImage.setOnPhotoTapListener(new OnPhotoTapListener() {
            @Override
            public void onPhotoTap(ImageView view, float x, float y) {
                Log.d("consumed", "consumed");
                if (galleryListener != null) {
                    galleryListener.onPhotoTap();
                }
            }
        });
        ivImage.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {

            }
        });
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // activity is kept here because initLoaders uses it.
        rootView = inflater.inflate(getLayoutId(), container, false);
        activity = getActivity();
        unbinder = ButterKnife.bind(this, rootView);
        com.bumptech.glide.Glide.with(activity);
        // The cast throws if the target is set but does not implement GalleryListener; a null
        // target leaves the constructor's source and service in place.
        galleryListener = (GalleryListener) getTargetController();
        if (galleryListener != null) {
            // A fresh source and service are looked up by position, which matters when the
            // no-argument constructor left them null.
            imageSource = galleryListener.getImageSource(position);
            cloudManager = galleryListener.getCloudManager();
            initLoaders();
        }

        return rootView;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the reference to the target controller once this controller is destroyed.
        galleryListener = null;
    }

    @Override
    protected void onDestroyView(View view) {
        super.onDestroyView(view);
        // Cancels any pending Glide load into the image view before unbind sets ivImage to null.
        com.bumptech.glide.Glide.clear(ivImage);
        unbinder.unbind();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Only position and mode are kept; the source and service are looked up again through the
        // listener.
        position = savedInstanceState.getInt("position");
        mode = savedInstanceState.getInt("mode");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("position", position);
        outState.putInt("mode", mode);
    }

    /**
     * Implemented by the target controller: it supplies sources by position and the cloud service
     * for remote loads, and it receives taps.
     */
    public interface GalleryListener {

        ImageSourceModel getImageSource(int position);

        CloudService getCloudManager();

        void onPhotoTap();


    }
}
