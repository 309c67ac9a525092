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

import e.b.a.j_2;
import e.b.a.n.h.c_2;
import e.b.a.n.i.d_2;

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

/**
 * Shows one gallery image in a zoomable view. Mode 2 loads a remote image with optional headers;
 * any other mode reads imageSource's path as a local file.
 */
public class ImageSingleInGalleryViewController extends BaseController {

    @BindView
    PhotoViewFrameLayout flRootPhoto;
    private ImageSourceModel<?> imageSource;
    private GalleryListener galleryListener;
    private boolean loadFailed;
    private View rootView;
    private Activity activity;
    private Unbinder unbinder;
    private int mode;
    private j_2.d_2<d_2> requestBuilder;
    @BindView
    LinearLayout rlErrorLoading;
    @BindView
    TextView tvErrorMessage;
    @BindView
    PhotoView ivImage;
    @BindView
    ProgressWheel progressView;
    private e.b.a.r.d_2<? super File, Bitmap> fileListener;
    private e.b.a.r.d_2<? super d_2, Bitmap> bitmapListener;

    private CloudService cloudManager;
    private int position;

    public ImageSingleInGalleryViewController() {
    }

    /**
     * The target controller must implement GalleryListener. onCreateView casts it and, when it is
     * present, replaces imageSource and cloudManager with the values it returns for position.
     */
    public ImageSingleInGalleryViewController(Controller target, ImageSourceModel imageSource, CloudService cloudManager, int position, int mode) {
        setTargetController(target);
        this.imageSource = imageSource;
        this.cloudManager = cloudManager;
        this.position = position;
        this.mode = mode;
    }


    /**
     * Must run after activity and cloudManager are set, because the fetcher reads cloudManager's
     * HTTP client when it is created. Only mode 2 gets a request builder here, but both listeners
     * are always built.
     */
    private void initLoaders() {
        // mode 2: remote image, fetched with the cloud service's HTTP client
        if (mode == 2) {
            requestBuilder = e.b.a.g_2.v(activity).B(
                    new e.b.a.n.i.t.d_2<d_2>() {
                        @Override
                        public c_2<InputStream> a(d_2 model, int width, int height) {
                            return new OkHttpStreamFetcher(cloudManager.getHttpClient(), model);
                        }
                    });
        }

        fileListener = new e.b.a.r.d_2<File, Bitmap>() {
            @Override
            public boolean a(Exception e, File model, e.b.a.r.h.j_2<Bitmap> target, boolean isFirstResource) {
                // The failure flag lets the next onAttach switch from the error view back to the
                // progress wheel.
                loadFailed = true;
                progressView.setVisibility(View.GONE);
                rlErrorLoading.setVisibility(View.VISIBLE);
                return false;
            }

            @Override
            public boolean b(Bitmap resource, File model, e.b.a.r.h.j_2<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                loadFailed = false;
                progressView.setVisibility(View.GONE);
                rlErrorLoading.setVisibility(View.GONE);
                return false;
            }
        };
        bitmapListener = new e.b.a.r.d_2<d_2, Bitmap>() {
            @Override
            public boolean a(Exception e, d_2 model, e.b.a.r.h.j_2<Bitmap> target, boolean isFirstResource) {
                loadFailed = true;
                progressView.setVisibility(View.GONE);
                rlErrorLoading.setVisibility(View.VISIBLE);
                return false;
            }

            @Override
            public boolean b(Bitmap resource, d_2 model, e.b.a.r.h.j_2<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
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
    public ArchiveBasePresenter j3() {
        return (ArchiveBasePresenter) super.j3();
    }

    @Override
    public e.d.a.a.b T1() {
        return new ArchiveBasePresenter();
    }

    @Override
    protected void onAttach(View view) {
        super.onAttach(view);
        // Chiave di invalidazione della cache
        e.b.a.n.c_2 signature = new e.b.a.n.c_2() {
            @Override
            public void a(MessageDigest messageDigest) throws UnsupportedEncodingException {
                messageDigest.update(((CloudServiceObject) imageSource.getModel()).getPath().getBytes());  // signo tramite path
            }
        };

        // The request asks for twice the screen size in each dimension. For example, a 1080x1920
        // screen gives 2160x3840.
        Pair<Integer, Integer> displaySize = TransferUtils.getScreenSize();

        if (mode == 2) {
            e.b.a.n.i.j_2.a headersBuilder = new e.b.a.n.i.j_2.a();
            // Without this flag, the request goes out with an empty header set.
            if (imageSource.isNeedAddHeaders()) {
                List<HeaderModel> headers = imageSource.getHeaders();
                for (int i = 0; i < headers.size(); i++) {
                    HeaderModel header = headers.get(i);
                    headersBuilder.b(header.getName(), header.getValue());
                }
            }

            d_2 galeleyRequest = new d_2(imageSource.getImageSourcePath(), headersBuilder.c());

            // requestBuilder is still null here when onCreateView found no listener.
            if (requestBuilder == null) {
                initLoaders();
            }

            e.b.a.a r = requestBuilder
                    .b(galeleyRequest)
                    .N();

            r.x();
            r.H((displaySize.first.intValue()) * 2, (displaySize.second.intValue()) * 2);
            r.I(signature);
            r.C();
            r.F(bitmapListener);
            r.m(ivImage);

        } else {
            e.b.a.a r = e.b.a.g_2.v(getActivity())
                    .t(new File(imageSource.getImageSourcePath()))
                    .N();
            r.x();
            r.H((displaySize.first.intValue()) * 2, (displaySize.second.intValue()) * 2);
            r.C();
            r.F(fileListener);
            r.m(ivImage);
        }

        // On reattach after a failure, the view shows loading again while the new request runs.
        if (loadFailed) {
            progressView.setVisibility(View.VISIBLE);
            rlErrorLoading.setVisibility(View.GONE);
        }

        ivImage.setOnPhotoTapListener(new OnPhotoTapListener() {
            @Override
            public void onPhotoTap(ImageView view, float x, float y) {
                Log.d("consumed", "consumed");
                galleryListener.onPhotoTap();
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
        // ButterKnife binds the views before anything below touches them. The cast below throws if
        // the target is not a GalleryListener.
        rootView = inflater.inflate(getLayoutId(), container, false);
        activity = getActivity();
        unbinder = ButterKnife.bind(this, rootView);
        e.b.a.g_2.v(activity);
        galleryListener = (GalleryListener) getTargetController();
        if (galleryListener != null) {
            imageSource = galleryListener.getImageSource(position);
            cloudManager = galleryListener.getCloudManager();
            initLoaders();
        }

        return rootView;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        galleryListener = null;
    }

    @Override
    protected void onDestroyView(View view) {
        super.onDestroyView(view);
        // The pending load is cleared before unbind, because unbind nulls ivImage.
        e.b.a.g_2.g(ivImage);
        unbinder.unbind();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Only position and mode survive in the bundle. imageSource and cloudManager are fetched
        // again from the listener by position.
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
     * Implemented by the target controller. It supplies the image for each position and the shared
     * cloud service, and it receives taps on the photo.
     */
    public interface GalleryListener {

        ImageSourceModel getImageSource(int position);

        CloudService getCloudManager();

        void onPhotoTap();


    }
}
