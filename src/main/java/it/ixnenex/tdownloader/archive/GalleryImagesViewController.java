/*
 * Shows images in a swipeable pager with one child controller per page, and lets the user share or
 * delete the image on screen from a bottom-sheet menu. Loading starts once the enter transition
 * ends. It goes through the presenter's loadImages, or, when needsFetch is set, through the single
 * cloud file given by setCloudFile. Either way the list reaches showItems, which stores it, builds
 * the pager and jumps to the page matching the entry the controller was opened with. The page
 * index kept by updateTitle is the state that the title, menu, share and delete paths all read. A
 * removal comes back through showImage, which records pendingRemovalIndex so the adapter's
 * getItemPosition drops that page, and tapping a photo toggles the toolbar and system bars.
 */
package it.ixnenex.tdownloader.archive;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bluelinelabs.conductor.ControllerChangeHandler;
import com.bluelinelabs.conductor.ControllerChangeType;
import com.bluelinelabs.conductor.Router;
import com.bluelinelabs.conductor.RouterTransaction;
import com.bluelinelabs.conductor.support.RouterPagerAdapter;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.android.material.appbar.AppBarLayout;
import com.google.gson.Gson;
import com.pnikosis.materialishprogress.ProgressWheel;

import es.dmoral.toasty.Toasty;

import it.ixnenex.CrashReporter;
import it.ixnenex.LocalFileContentProvider;
import it.ixnenex.amerigo.R;
import it.ixnenex.cloudmanagercore.CloudService;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceObject;
import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.abstractclass.BaseController;
import it.ixnenex.tdownloader.model.FileMetadataArchive;
import it.ixnenex.tdownloader.model.ImageSourceModel;
import it.ixnenex.tdownloader.ui.ToolbarHost;
import it.ixnenex.tdownloader.view.widget.BottomSheetsMenu;
import it.ixnenex.tdownloader.view.widget.BottomSheetsMenuItem;
import it.ixnenex.tdownloader.view.widget.PhotoViewViewPager;
import it.ixnenex.transfer.CloudAccountManager;
import it.ixnenex.auth.session.CloudServiceSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * La classe mostra le immagini all'inerno di una lista, il suo ruolo è anche quello di cancellare le immagini
 */

public class GalleryImagesViewController
    extends BaseController
    implements ArchiveView3, ImageSingleInGalleryViewController.GalleryListener {


    /**
     * The view fields below are filled by ButterKnife when onCreateView binds the inflated layout,
     * and set back to null by the unbinder in onDestroyView.
     */
    @BindView(R.id.view_pager_images)
    PhotoViewViewPager viewPagerImages;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.abl_toolbar)
    AppBarLayout ablToolbar;
    @BindView(R.id.bottomsheet)
    BottomSheetLayout bottomsheet;
    @BindView(R.id.v_status_bar)
    View vStatusBar;
    @BindView(R.id.rl_status_bar)
    RelativeLayout rlStatusBar;
    @BindView(R.id.progress_view)
    ProgressWheel progressView;
    /**
     * Client built from the session only when sourceKind is 2. It is handed to the presenter in
     * createPresenter, so it stays null for other kinds, for the no-arg constructor, or when
     * getClient throws.
     */
    CloudService cloudSource;
    private RouterPagerAdapter pagerAdapter;
    /**
     * Pages of the pager, null until showItems receives a non-empty list. showImage shrinks this
     * same list in place, and getCount reads its size.
     */
    private List<ImageSourceModel> imageSources;
    private String sourceId;
    /**
     * Cloud manager taken from the application in the constructor, used there to build clients;
     * the no-arg constructor leaves it null.
     */
    CloudAccountManager appComponent;


    private CloudServiceSession sourceInfo;
    private ImmersiveHelper immersiveHelper;
    private boolean immersive = false;
    private View rootView;
    private String listTitle;
    private boolean popOnRestore;
    private CloudServiceObject cloudFile;
    private boolean needsFetch;
    /**
     * Second client from the same session. It is passed to each page controller and returned by
     * getCloudManager, while cloudSource goes to the presenter.
     */
    private CloudService currentSource;
    /**
     * The value 2 marks a cloud source; with any other value the title, menu and share code cast
     * page models to FileMetadataArchive.
     */
    private int sourceKind;
    private Unbinder unbinder;
    /**
     * Entry the user opened. findInitialIndex compares page names against its name and casts its
     * model to the same type as each page's model.
     */
    private ArchiveEntry initialItem;
    /**
     * Index of the page on screen, written by updateTitle. The share, delete and menu paths read
     * it.
     */
    private int currentPosition;
    private Context context5;
    /**
     * Index of the page just removed, or -1 when none. showImage sets it, and getItemPosition
     * resets it after reporting that page gone.
     */
    private int pendingRemovalIndex = -1;
    /**
     * Theme-wrapped inflater kept from onCreateView and reused for the bottom-sheet header.
     */
    private LayoutInflater inflater;

    /**
     * This constructor sets popOnRestore, so a controller built this way pops itself in
     * onRestoreInstanceState; the other constructor leaves the flag false.
     */
    public GalleryImagesViewController() {
        super();
        this.popOnRestore = true;
    }

    /**
     * Stores the session, source id, kind, title and the entry to open first. For kind 2 it asks
     * the cloud manager for a client twice; if a call throws, the stack trace is printed and any
     * client not yet set stays null.
     */
    public GalleryImagesViewController(CloudServiceSession cloudInfo,
                                       ArchiveEntry initialObject, String sourceId, int sourceKind, String titleDest) {
        super();

        this.sourceInfo = cloudInfo;
        this.appComponent = TDownloadedApplication.getInstance().getCloudManager();
        this.listTitle = titleDest;
        // 2: images come from a cloud service
        if (sourceKind == 2) {
            try {
                this.cloudSource = appComponent.getClient(cloudInfo);
                currentSource = TDownloadedApplication.getInstance().getCloudManager().getClient(sourceInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        this.sourceId = sourceId;
        this.sourceKind = sourceKind;
        this.initialItem = initialObject;


    }


    /**
     * Builds a one-item list from cloudFile and passes it straight to showItems, without the
     * presenter, so setCloudFile must have been called before this runs.
     */
    private void loadCloudImages() {
        List<ImageSourceModel> listSource = new ArrayList<>();

        final ImageSourceModel<CloudServiceObject> stringImageSource
            = new CloudImageSource(cloudFile);
        // 1: Dropbox, which needs the API argument header
        if (sourceInfo.getStatus() == 1) {
            stringImageSource.setNeedAddHeaders(true);
            ArrayList<HeaderModel> headers = new ArrayList<>();
            // Gson turns the request, whose path field is set from cloudFile, into the JSON text
            // sent as the Dropbox-API-Arg header value.
            RequestDropBoxDownload downloadRequest = new RequestDropBoxDownload();
            downloadRequest.path = cloudFile.getPath();
            String jsonApi = (new Gson()).toJson(downloadRequest);
            headers.add(new HeaderModel("Dropbox-API-Arg", jsonApi));


            stringImageSource.setHeaders(headers);
        }

        listSource.add(stringImageSource);

        showItems(listSource);


    }


    /**
     * Only asks the presenter to delete the image on screen; the list and pager are changed later,
     * in showImage.
     */
    private void deleteCurrentImage() {
        getPresenter().deleteImage(imageSources.get(currentPosition));


    }


    /**
     * Trova la giusta immagine da mostrare in base a quella cliccata dall'utente
     */
    private int findInitialIndex() {
        // Scans pages in order and stops at the first whose name equals the initial entry's name,
        // ignoring case. For pages a.jpg, B.JPG, c.jpg and an initial entry b.jpg, the loop stops
        // at i = 1. With no match the result stays 0, the first page.
        boolean isFind = false;
        int index = 0;
        for (int i = 0; i < imageSources.size() && !isFind; i++) {
            if (imageSources.get(i).getModel() instanceof CloudServiceObject) {
                CloudServiceObject cloud1 = (CloudServiceObject) imageSources.get(i).getModel();
                CloudServiceObject cloud2 = (CloudServiceObject) initialItem.getModel();
                if (cloud1.getName().equalsIgnoreCase(cloud2.getName())) {
                    isFind = true;
                    index = i;
                }
            } else if (imageSources.get(i).getModel() instanceof FileMetadataArchive) {
                FileMetadataArchive meta1 = (FileMetadataArchive) imageSources.get(i).getModel();
                FileMetadataArchive meta2 = (FileMetadataArchive) initialItem.getModel();
                if (meta1.getNameFile().equalsIgnoreCase(meta2.getNameFile())) {
                    isFind = true;
                    index = i;
                }
            }
        }

        return index;
    }

    /**
     * Replaces the adapter with one whose pages are Routers, each rooted in an
     * ImageSingleInGalleryViewController for that position. Call it only after imageSources is
     * set, since getCount reads it.
     */
    private void setupPager() {
        pagerAdapter = new RouterPagerAdapter(this) {
            // Routers by position, filled in instantiateItem so getItemPosition can find the
            // Router of the removed page.
            HashMap<Integer, Router> routers = new HashMap<>();

            @Override
            public void configureRouter(@NonNull Router router, int position) {
                // A Router that already has a controller for this position keeps it, so a new root
                // is set only when it has none.
                if (!router.hasRootController()) {


                    router.setRoot(RouterTransaction.with(new ImageSingleInGalleryViewController(GalleryImagesViewController.this,
                        imageSources.get(position), currentSource, position, sourceKind)));
                }
            }

            @Override
            public CharSequence getPageTitle(int position) {

                String title = "";
                if (sourceKind == 2) {
                    CloudServiceObject cloudObject
                        = ((CloudImageSource) imageSources.get(position)).getModel();
                    title = cloudObject.getName();

                } else {
                    FileMetadataArchive file = (FileMetadataArchive) imageSources.get(position).getModel();
                    title = file.getNameFile();
                }
                return "";
            }

            @Override
            public void destroyItem(ViewGroup container, int position, @NonNull Object object) {
                Router router = (Router) object;
                super.destroyItem(container, position, object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                Router router = (Router) super.instantiateItem(container, position);
                routers.put(position, router);
                return router;
            }

            @Override
            public int getCount() {
                return imageSources.size();
            }


            // The pager calls this for each page after notifyDataSetChanged. Returning
            // POSITION_NONE for the Router at pendingRemovalIndex makes the pager remove that
            // page, and the index goes back to -1 so later calls give the superclass answer.
            @Override
            public int getItemPosition(@NonNull Object object) {
                Router router = routers.get(pendingRemovalIndex);
                if (router != null && router.equals(object)) {
                    routers.remove(pendingRemovalIndex);
                    pendingRemovalIndex = -1;
                    return PagerAdapter.POSITION_NONE;
                } else {
                    return super.getItemPosition(object);
                }
            }

            // Runs whenever the pager sets its primary page, so updateTitle keeps currentPosition
            // and the toolbar title in step with the visible page.
            @Override
            public void setPrimaryItem(ViewGroup container, int position, Object object) {
                super.setPrimaryItem(container, position, object);
                updateTitle(position);
            }
        };

        viewPagerImages.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Opens a bottom sheet for the page on screen, headed by its name, with delete (id 21) and
     * share (id 22) entries. It does nothing while the list is null or empty.
     */
    private void showOptionsMenu() {
        if (imageSources != null && imageSources.size() != 0) {
            BottomSheetsMenu bottomSheetsMenu = new BottomSheetsMenu(context5, bottomsheet);

            ImageSourceModel item = imageSources.get(currentPosition);
            View header = inflater.inflate(R.layout.bottom_sheets_menu__header_layout, null, false);
            TextView tvHeader = (TextView) header.findViewById(R.id.tv_header);
            if (sourceKind == 2) {

                tvHeader.setText(((CloudServiceObject) item.getModel()).getName());
            } else {

                tvHeader.setText(((FileMetadataArchive) item.getModel()).getNameFile());
            }


            BottomSheetsMenuItem deleteItem =
                new BottomSheetsMenuItem(context5, R.drawable.ic_delete_24, R.string.delete_item_menu, 21);
            BottomSheetsMenuItem shareItem =
                new BottomSheetsMenuItem(context5, R.drawable.ic_share_24px, R.string.share_item_menu, 22);
            bottomSheetsMenu.addMenuItem(deleteItem);
            bottomSheetsMenu.addMenuItem(shareItem);

            bottomSheetsMenu.addHeaderView(header);
            bottomSheetsMenu.setBottomSheetsMenuListener(new BottomSheetsMenu.Listener() {
                @Override
                public void onMenuItemClick(BottomSheetsMenuItem item) {
                    // Dispatches on the ids given to the two items above; any other id is ignored.
                    switch (item.getIdItem()) {
                        case 22:
                            shareCurrentItem();
                            break;
                        case 21:
                            deleteCurrentImage();
                            break;
                    }
                }
            });

            bottomsheet.showWithSheetView(bottomSheetsMenu);
        }
    }

    /**
     * Cloud images (kind 2) are handed to the presenter. Local files are sent as an image stream
     * through a content Uri built by LocalFileContentProvider, shown in a chooser.
     */
    private void shareCurrentItem() {

        if (sourceKind == 2) {
            CloudServiceObject cloudServiceObject = (CloudServiceObject) imageSources.get(currentPosition).getModel();
            getPresenter().openCloudObject(cloudServiceObject);

        } else {

            final FileMetadataArchive fileMetadataArchive = (FileMetadataArchive) imageSources.get(currentPosition).getModel();
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            final Uri fileUri = LocalFileContentProvider.buildUri(fileMetadataArchive);

            sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            sendIntent.setType("image/*");

            startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.send_to)));
        }

    }

    /**
     * Stores the index as currentPosition and sets the toolbar title to that page's name; with an
     * empty list only the index is stored.
     */
    private void updateTitle(int currentPosition) {
        this.currentPosition = currentPosition;
        if (imageSources.size() > 0) {
            ImageSourceModel item = imageSources.get(currentPosition);
            if (sourceKind == 2) {

                toolbar.setTitle(((CloudServiceObject) item.getModel()).getName());
            } else {

                toolbar.setTitle(((FileMetadataArchive) item.getModel()).getNameFile());
            }
        }

    }

    /**
     * Lets page controllers fetch their model by position; the index must lie within imageSources.
     */
    @Override
    public ImageSourceModel getImageSource(int position) {
        return imageSources.get(position);
    }

    protected int getLayoutId() {
        return R.layout.gallery_images_view_controller_layout;
    }

    /**
     * The presenter gets cloudSource, which is null unless sourceKind was 2 and getClient
     * succeeded.
     */
    @Override
    public ArchivePresenter4 createPresenter() {
        return new ArchivePresenter4(cloudSource, sourceInfo);
    }

    @Override
    public void showLoadError() {
        Toasty.custom(context5, context5.getString(R.string.error_load_data),
            null,
            context5.getResources().getColor(R.color.white),
            context5.getResources().getColor(R.color.archive_primary_dark), 0, false, true).show();
    }

    /**
     * Records the image's former index in pendingRemovalIndex before notifyDataSetChanged, so
     * getItemPosition drops exactly that page. For example, removing the second of three images
     * sets the index to 1 and leaves two pages. When the last image goes, the controller pops
     * itself.
     */
    @Override
    public void showImage(ImageSourceModel imageSourceModel) {

        int index = pendingRemovalIndex = imageSources.indexOf(imageSourceModel);
        imageSources.remove(index);
        pagerAdapter.notifyDataSetChanged();

        if (imageSources.size() == 0) {
            getRouter().popCurrentController();
        }
    }

    @Override
    public ArchivePresenter4 getPresenter() {
        return (ArchivePresenter4) super.getPresenter();
    }


    @Override
    public void showProgress() {
        showWaitDialog(context5, R.color.archive_primary);
    }

    /**
     * A non-empty list replaces imageSources and rebuilds the pager; an empty list only shows the
     * operation error toast and keeps any earlier pages.
     */
    @Override
    public void showItems(List<ImageSourceModel> items) {

        if (items.size() > 0) {
            this.imageSources = items;
            setupPager();
            // The adapter must be set before setCurrentItem, so the initial index is applied after
            // setupPager.
            int index = findInitialIndex();
            viewPagerImages.setCurrentItem(index);
        } else {
            Toasty.custom(context5, context5.getString(R.string.error_operation),
                null,
                context5.getResources().getColor(R.color.white),
                context5.getResources().getColor(R.color.archive_primary_dark), 0, false, true).show();
        }
    }

    @Override
    public void hideProgress() {
        dismissWaitDialog();
    }

    /**
     * When true, onChangeEnded loads from cloudFile through loadCloudImages instead of the
     * presenter, so it must be set before the enter transition ends.
     */
    public void setNeedsFetch(boolean needsFetch) {
        this.needsFetch = needsFetch;

    }

    public void setCloudFile(CloudServiceObject cloudFile) {
        this.cloudFile = cloudFile;
    }

    @Override
    public void hideLoading() {
        progressView.setVisibility(View.GONE);
    }

    @Override
    public void showImageError(Throwable e) {
        Toasty.custom(context5, context5.getString(R.string.error_delete_file),
            null,
            context5.getResources().getColor(R.color.white),
            context5.getResources().getColor(R.color.archive_primary_dark), 0, false, true).show();
    }

    @Override
    public void showLoading() {
        progressView.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the page client, not the presenter's cloudSource.
     */
    @Override
    public CloudService getCloudManager() {
        return currentSource;
    }

    @Override
    public void showError(Throwable error) {
    }

    /**
     * Metodo chiamato quando l'utente clicca sulla foto
     */
    @Override
    public void onPhotoTap() {
        // Flips the immersive flag and shows or hides the app bar and the bars handled by
        // ImmersiveHelper to match.
        int uiOptions = getActivity().getWindow().getDecorView().getSystemUiVisibility();

        int newUiOptions = uiOptions;
        // The old value picks the branch: true means the bars were hidden and now come back.
        boolean isImmersiveModeEnabled = immersive;
        this.immersive = !immersive;
        if (isImmersiveModeEnabled) {
            Log.i("GalleryImagesController", "Turning immersive mode mode off. ");
            ablToolbar.setVisibility(View.VISIBLE);
            immersiveHelper.setBarsVisible(true);
        } else {
            Log.i("GalleryImagesController", "Turning immersive mode mode on.");
            ablToolbar.setVisibility(View.GONE);
            immersiveHelper.setBarsVisible(false);

        }


        getActivity().getWindow().getDecorView().setSystemUiVisibility(newUiOptions);

    }

    @Override
    public void showCloudObject(CloudServiceObject object) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, object.getName());
        sendIntent.putExtra(Intent.EXTRA_TEXT, object.getUrlWebFile());
        sendIntent.setType("text/plain");

        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.send_to)));
    }

    @Override
    protected void onAttach(@NonNull View view) {
        super.onAttach(view);
        // A new ImmersiveHelper is made for the activity window on each attach. The decor-view
        // listener mirrors system-bar visibility onto the app bar: only SYSTEM_UI_FLAG_VISIBLE (0)
        // shows it, and any other value hides it.
        immersiveHelper = new ImmersiveHelper(getActivity().getWindow());
        final View decorView = getActivity().getWindow().getDecorView();

        decorView
            .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    Log.i("GalleryImagesController", "Current height: " + decorView.getHeight() + "state: " + String.valueOf(visibility));
                    try {
                        if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                            ablToolbar.setVisibility(View.VISIBLE);
                            immersiveHelper.setBarsVisible(true);

                        } else {
                            ablToolbar.setVisibility(View.GONE);
                            immersiveHelper.setBarsVisible(false);
                        }
                    }catch(Exception e){

                        CrashReporter.logException(e);
                    }
                }
            });
    }

    /**
     * Loading starts only after a transition ends: at once on POP_ENTER, and 450 ms after
     * PUSH_ENTER once stable fullscreen layout flags are set on Lollipop and later. In both cases
     * needsFetch picks loadCloudImages over the presenter's loadImages.
     */
    @Override
    protected void onChangeEnded(@NonNull ControllerChangeHandler changeHandler, @NonNull ControllerChangeType changeType) {
        super.onChangeEnded(changeHandler, changeType);
        setOptionsMenuHidden(false);
        if (changeType == ControllerChangeType.POP_ENTER) {
            if (!needsFetch) {
                getPresenter().loadImages(sourceKind, sourceId, listTitle);
            } else {
                loadCloudImages();
            }

        } else if (changeType == ControllerChangeType.PUSH_ENTER) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getActivity().getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }

            rootView.postDelayed(() -> {
                if (!needsFetch) {
                    getPresenter().loadImages(sourceKind, sourceId, listTitle);

                } else {
                    loadCloudImages();
                }

            }, 450);
        }
    }

    /**
     * When this controller starts leaving by a pop, the window gets the stable fullscreen layout
     * flags again on Lollipop and later, replacing flags set while the gallery was shown.
     */
    @Override
    protected void onChangeStarted(@NonNull ControllerChangeHandler changeHandler, @NonNull ControllerChangeType changeType) {
        super.onChangeStarted(changeHandler, changeType);
        if (changeType == ControllerChangeType.POP_EXIT) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getActivity().getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.gallery_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, @NonNull ViewGroup container) {
        // The inflater is copied under the archive theme and kept for the bottom-sheet header.
        // Binding must come before the toolbar setup below, which uses the bound toolbar.
        this.inflater = inflater.cloneInContext((new ContextThemeWrapper(getActivity(), R.style.Archive_Files_Theme)));
        rootView = this.inflater.inflate(getLayoutId(), container, false);
        context5 = getActivity();
        unbinder = ButterKnife.bind(this, rootView);

        setHasOptionsMenu(true);
        this.applyStatusBarColor(rootView, R.color.archive_primary_dark);
        ((ToolbarHost) getActivity()).setSupportActionBar(this.toolbar);

        ActionBar actionBar = ((ToolbarHost) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The toolbar's back arrow pops this controller from its router.
                getRouter().popCurrentController();
            }
        });
        return rootView;
    }

    @Override
    protected void onDestroyView(@NonNull View view) {
        super.onDestroyView(view);
        // Clears the bound view fields; it relies on onCreateView having set unbinder.
        unbinder.unbind();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the gallery menu item is handled, by opening the bottom sheet; the return value is
        // still the superclass answer.
        switch (item.getItemId()) {

            case R.id.menu_image_gallery_element:
                showOptionsMenu();
                break;
        }


        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Only a controller built with the no-arg constructor has this flag, so it removes itself
        // instead of staying without the session and source the other constructor sets.
        if (popOnRestore) {
            getRouter().popCurrentController();
        }
    }
}
