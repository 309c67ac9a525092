/*
 * Runs the in-app browser screen as a Conductor controller. It inflates the themed layout and
 * builds a BrowserController that owns the WebTab instances, and it mirrors those tabs as
 * TabRecycler entries that TabAdapter shows in the tab drawer. BrowserController calls back
 * through the BrowserHost methods, which update the toolbar, the history store, the tab thumbnails
 * and a slide-in card offering to save detected media. Media reported by MediaUrlDetector,
 * long-press menus or file-download callbacks is checked against the ConfigManager block rules and
 * ends in showDownloadDialog. The user's choice there goes to downloadItem, which either queues a
 * BrowserDownloadTask or loads an HLS playlist, asks for a quality variant and queues an
 * M3u8DownloadTask. onCreateView must run before the other callbacks, because it sets context and,
 * through setupViews, creates tabManager, tabAdapter and the menu objects.
 */
package it.ixnenex.tdownloader.browser;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.RouterTransaction;
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.collect.Lists;

import com.orhanobut.logger.Logger;

import io.reactivex.disposables.Disposable;

import io.realm.exceptions.RealmError;

import it.ixnenex.AnalyticsTracker;
import it.ixnenex.CrashReporter;
import it.ixnenex.PurchaseManager;
import it.ixnenex.RemoteConfigManager;
import it.ixnenex.amerigo.R;
import it.ixnenex.webtab.BrowserController;
import it.ixnenex.webtab.BrowserHost;
import it.ixnenex.webtab.DownloadRequest;
import it.ixnenex.webtab.PageHelper;
import it.ixnenex.webtab.WebTab;
import it.ixnenex.browser.util.CanvasHelper;
import it.ixnenex.browser.util.DownloadUtils;
import it.ixnenex.downloader.m3u8parser.Format2;
import it.ixnenex.downloader.m3u8parser.MasterPlaylist;
import it.ixnenex.downloader.m3u8parser.MediaPlaylist;
import it.ixnenex.downloader.m3u8parser.Playlist;
import it.ixnenex.downloader.m3u8parser.PlaylistLoader;
import it.ixnenex.tdownloader.AppContext;
import it.ixnenex.tdownloader.ConfigManager;
import it.ixnenex.tdownloader.InterstitialAdManager;
import it.ixnenex.tdownloader.MediaUrlDetector;
import it.ixnenex.tdownloader.MediaUrlDetector.MediaItem;
import it.ixnenex.tdownloader.OmniboxSuggestionManager;
import it.ixnenex.tdownloader.OverflowMenuController;
import it.ixnenex.tdownloader.StorageLocator;
import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.WindowHelper;
import it.ixnenex.tdownloader.abstractclass.BaseController;
import it.ixnenex.tdownloader.abstractclass.BaseMasterSectionMenuViewController;
import it.ixnenex.tdownloader.bookmarkbrowser.AddEditBookmarkViewController;
import it.ixnenex.tdownloader.bookmarkbrowser.BookMarkListViewController;
import it.ixnenex.tdownloader.browser.VideoInfoFetcher.VideoInfo;
import it.ixnenex.tdownloader.browser.VideoInfoFetcher.VideoInfoListener;
import it.ixnenex.tdownloader.download.BrowserPreferences;
import it.ixnenex.tdownloader.download.BrowserTaskManager;
import it.ixnenex.tdownloader.download.ConsumerHelper;
import it.ixnenex.tdownloader.download.DownloadManager;
import it.ixnenex.tdownloader.download.BrowserDownloadTask;
import it.ixnenex.tdownloader.historybrowser.HistoryGroupsListViewController;
import it.ixnenex.tdownloader.historybrowser.HistoryListOneDayViewController;
import it.ixnenex.tdownloader.ui.MenuActionListener;
import it.ixnenex.tdownloader.ui.TabActionListener;
import it.ixnenex.tdownloader.model.BlockedSiteDialogInfo;
import it.ixnenex.tdownloader.model.BookmarkEntry;
import it.ixnenex.tdownloader.model.BrowserDownloadItem;
import it.ixnenex.tdownloader.model.ConfigAppData;
import it.ixnenex.tdownloader.model.HistoryEntry;
import it.ixnenex.tdownloader.model.TabRecycler;
import it.ixnenex.tdownloader.model.TrimEvent;
import it.ixnenex.tdownloader.settings.SettingsViewController;
import it.ixnenex.tdownloader.swipe.ActionModeCallback;
import it.ixnenex.tdownloader.swipe.SwipeTouchListener;
import it.ixnenex.tdownloader.swipe.SwipeTouchListener.SwipeDirection;
import it.ixnenex.tdownloader.swipe.SwipeTouchListener.SwipeItem;
import it.ixnenex.tdownloader.transferfiles.TransferManager;
import it.ixnenex.tdownloader.adapter.TabAdapter;
import it.ixnenex.tdownloader.download2.ActivityLauncher;
import it.ixnenex.tdownloader.download2.FileNameUtils;
import it.ixnenex.tdownloader.download2.PreferenceStore;
import it.ixnenex.tdownloader.download2.SchedulerProvider;
import it.ixnenex.tdownloader.download2.TransferUtils;
import it.ixnenex.tdownloader.view.widget.LocationBar;
import it.ixnenex.tdownloader.view.widget.TabDrawerLayout;
import it.ixnenex.tdownloader.view.widget.TintedImageButton;
import it.ixnenex.tdownloader.view.widget.Toolbar;
import it.ixnenex.tdownloader.view.widget.ToolbarController;
import it.ixnenex.tdownloader.view.widget.ToolbarProgressBar;
import it.ixnenex.transfer.CloudAccountManager;
import it.ixnenex.download.M3u8DownloadTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

public class BrowserViewController extends BaseMasterSectionMenuViewController implements BrowserMvpView,BrowserHost,
HistoryListOneDayViewController.HistoryDayListener, BookMarkListViewController.BookmarkSelectionListener, AddEditBookmarkViewController.AddEditListener, ConfigManager.ConfigListener
{

    /**
     * Created on first use by getPresenter through createPresenter, which stores the instance here
     * so that later calls reuse it.
     */
    private BrowserPresenter presenter;
    @BindView(R.id.root)
    FrameLayout root;
    @BindView(R.id.root_child)
    FrameLayout rootChild;
    @BindView(R.id.location_bar)
    LocationBar locationBar;
    @BindView(R.id.progress)
    ToolbarProgressBar progress;
    @BindView(R.id.control_container)
    FrameLayout controlContainer;
    @BindView(R.id.rl_container_webviews)
    FrameLayout rlContainerWebviews;

    /**
     * Holds whatever view a page hands to addFullscreenView while it plays fullscreen;
     * removeFullscreenView takes it out again.
     */
    @BindView(R.id.rl_video_full)
    FrameLayout rlVideoFull;
    @BindView(R.id.rv_menu_app)
    RecyclerView rvMenuApp;

    @BindView(R.id.rl_navigation_drawer)
    TabDrawerLayout rlNavigationDrawer;
    @BindView(R.id.tab_add_fab)
    FloatingActionButton tabAddFab;
    @BindView(R.id.tab_thumb_recycler_View)
    RecyclerView tabThumbRecyclerView;
    @BindView(R.id.tab_thumb_container)
    FrameLayout tabThumbContainer;

    @BindView(R.id.tab_switcher_button)
    ImageButton tabSwitcherButton;
    @BindView(R.id.delete_button)
    TintedImageButton deleteButton;

    @BindView(R.id.navigation_button)
    ImageView navigationButton;
    @BindView(R.id.home_button)
    ImageButton homeButton;

    @BindView(R.id.menu_button)
    ImageButton menuButton;


    @BindView(R.id.content)
    RelativeLayout content;

    /**
     * Card offering to save detected media. dismissKeyboard fades it out, while
     * showVideoFoundPanel and videoSniffListener slide it in and rewire its start and cancel
     * buttons each time.
     */
    @BindView(R.id.rl_video_found)
    CardView rlVideoFound;

    @BindView(R.id.tv_video_found_title)
    TextView tvVideoFoundTitle;
    @BindView(R.id.tv_video_found_content)
    TextView tvVideoFoundContent;

    @BindView(R.id.iv_start_download)
    AppCompatImageButton ivStartDownload;
    @BindView(R.id.iv_cancel_download)
    AppCompatImageButton ivCancelDownload;


    @BindView(R.id.browser_toolbar)
    Toolbar mToolbar;

    @BindView(R.id.url_action_container)
    FrameLayout urlActionContainer;

    @BindView(R.id.toolbar_shadow)
    ImageView toolbarShadow;
    @BindView(R.id.omnibox_results_container)
    FrameLayout omniboxResultsContainer;
    /**
     * Made visible by onProgressChanged and by the failed-inflate path in onCreateView, and hidden
     * by onPageLoaded.
     */
    @BindView(R.id.fl_error_loading_page)
    RelativeLayout rlErrorLoadingPage;

    @BindView(R.id.toolbar_buttons)
    LinearLayout toolbarButtons;

    private BrowserMenuHandler menuHandler;
    private BrowserController tabManager;
    private OmniboxSuggestionManager autoCompleteManager;
    private Animator controlAnimator;
    private Unbinder butterKnifeUnbinder;
    /**
     * One TabRecycler per WebTab, in display order. TabAdapter reads this same list, so each
     * change here is followed by notifyDataSetChanged, and the adapter observer then pushes the
     * new size to the toolbar counter.
     */
    private List<TabRecycler> tabs = new ArrayList<>();
    private TabAdapter tabAdapter;
    /**
     * Thumbnail size in pixels. The value 140 holds only until setupViews replaces both sizes with
     * R.dimen.tab_thumb_size after tabManager.onCreate.
     */
    private int thumbWidth = 140;
    private int thumbHeight = 140;
    private Disposable trimSubscription;
    private CloudAccountManager transferManager;
    private DownloadManager downloadManager;
    /**
     * Loader, listener and client of the most recent HLS download. downloadItem replaces all three
     * on each playlist download, and downloadPlaylist reads m3u8Client when it builds the segment
     * task.
     */
    private PlaylistLoader m3u8Parser;
    private PlaylistLoader.Listener m3u8Listener;
    private OkHttpClient m3u8Client;
    private OverflowMenuController menuController;
    private Disposable listSubscription;
    /**
     * Set by handler message 0 when the current tab is empty, and consumed by onDrawerOpened,
     * which then focuses the URL bar.
     */
    private boolean pendingDrawerReload;
    private ContextThemeWrapper themedContext;
    private HistoryDao bookmarkStore;
    private VideoInfoFetcher videoRequestor;
    /**
     * Last result passed to videoSniffListener. Its start button downloads from this object, and
     * downloadItem uses its referer when a master playlist is handed to the presenter.
     */
    private VideoInfo currentVideo;

    /**
     * Non-null once onDownload has received any redirect-sourced URL. While it is non-null,
     * videoSniffListener shows the card even outside fullscreen.
     */
    private String pendingVideoUrl;
    /**
     * Duration passed with the last redirect-sourced onDownload. downloadItem multiplies it by
     * each variant's bitrate to label the quality choices with a size.
     */
    private long videoDurationMs;
    private String lastDownloadUrl;

    /**
     * Media items found for the current page, in arrival order until showVideoChooser sorts them
     * newest first. The reload menu item clears this list, and refreshVideoFound refills it from
     * MediaUrlDetector when it is empty.
     */
    private ArrayList<MediaItem> recentVideos = new ArrayList<>();

    private OkHttpClient okHttpClient;
   /**
    * While this holds a dialog, checkchooserDialog returns true and videoSniffListener stops
    * before showing the card.
    */
   private com.afollestad.materialdialogs.MaterialDialog chooserDialog;
    private View rootView;
    /**
     * Update dialog built by showUpdateDialog. Its negative button dismisses it through this
     * field.
     */
    private com.afollestad.materialdialogs.MaterialDialog activeDialog;

    public BrowserViewController(Bundle bundle) {
        super(bundle);
    }

    /**
     * Builds the HTTP client and the video-info fetcher at construction. The Bundle constructor
     * does neither, so onCreateView creates them when they are still null.
     */
    public BrowserViewController() {
        initHttpClient();
        videoRequestor = new VideoInfoFetcher(okHttpClient);
        Logger.d("constructor called " + okHttpClient.toString());
    }

    /**
     * Main-thread message queue for delayed tab work. Message 0 closes the drawers, and message 1
     * closes the tab of the TabRecycler carried in obj; any other value goes to the base Handler.
     */
    @SuppressLint("HandlerLeak")
    private final Handler tabHandler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // an empty current tab gets the url bar focused once the drawer has closed
                    if (tabManager.isCurrentTabEmpty()) {
                        pendingDrawerReload = true;
                    }
                    rlNavigationDrawer.closeDrawers();
                    break;
                // Posted by onTabUpdated after the tab-switch delay. The recycler is removed by
                // object rather than by position, so tabs closed during the delay cannot shift the
                // target, and a null obj does nothing.
                case 1: {
                	TabRecycler recycler = (TabRecycler) msg.obj;
                    if (recycler != null) {
                        tabManager.closeTab(recycler.getTab());
                        tabs.remove(recycler);
                        recycler.onDestroy(true);
                        tabAdapter.notifyDataSetChanged();
                    }

                    break;
                }
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    private final TabActionListener tabThumbListener = new TabActionListener() {

        // Selects the tapped tab at once, then closes the drawer after the CanvasHelper tab-switch
        // delay. Pending 0 messages are removed first, so rapid taps close the drawer only once,
        // timed from the last tap.
        @Override
        public void onTabSelected(TabRecycler recycler, int position) {
            dismissKeyboard();
            tabManager.selectTab(recycler.getTab(), true, null);
            tabHandler.removeMessages(0);
            tabHandler.sendEmptyMessageDelayed(0, CanvasHelper.getTabSwitchDelay(context));
        }

        // Both branches close the tab. When shouldClose is false, the close is posted as message 1
        // after the tab-switch delay. When it is true (the swipe path), the tab is closed at once
        // and removed by position, so position must still index tabs.
        @Override
        public void onTabUpdated(TabRecycler recycler, int position, boolean shouldClose) {
            dismissKeyboard();
            if (!shouldClose) {
                tabHandler.sendMessageDelayed(tabHandler.obtainMessage(1, recycler),
                        CanvasHelper.getTabSwitchDelay(context));
            } else {
				tabManager.closeTab(recycler.getTab());
				tabs.remove(position);
				recycler.onDestroy(true);
				tabAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Finds a tab by equals. An empty list or a tab that is not present both give 0, the same
     * answer as the first tab.
     */
    @Override
    public int getTabIndex(WebTab tab) {
    	
    	if(tabs != null && tabs.size() > 0)
    	{
    		for(int i = 0; i < tabs.size(); i++)
    		{
    			if(tabs.get(i).getTab().equals(tab))
    			{
    				return i;
    			}
    		}
    	}
   	
    	return 0;
    }


    /**
     * Fades the media card to transparent over 300 ms and marks it INVISIBLE when the fade ends.
     * Any running card animation is cancelled first so that a slide-in cannot override the fade; a
     * null card, as after unbinding, is skipped.
     */
    @Override
    public void dismissKeyboard()
    {

        if(rlVideoFound != null) {
            rlVideoFound.animate().cancel();
            rlVideoFound.animate().alphaBy(1.0f).alpha(0.f).setDuration(300).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    if (rlVideoFound != null) {
                        rlVideoFound.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).start();
        }
    }

    @Override
    public boolean isBackBlocked() {
        return false;
    }

    @Override
    public ViewGroup getTabContainer() {
        return rlContainerWebviews;
    }

    /**
     * Asks the presenter, creating it if needed, for the PageHelper model that setupViews hands to
     * the new BrowserController.
     */
    private PageHelper createTabStore()
    {
        return getPresenter().createModel();
    }

    @Override
    public int getTitleResId() {
        return R.string.section_browser;
    }

    /**
     * Opens the picked bookmark through the tab manager's loadUrl.
     */
    @Override
    public void onBookmarkPicked(BookmarkEntry entry) {
        tabManager.loadUrl(entry.getUrl());
    }


    @Override
    public void showTabCount(int count)
    {
       mToolbar.setTabCount(count);
    }

    /**
     * Only links with a known MIME type are checked. The page's cookies for that URL go along as a
     * Cookie header, so the detector can request the resource the way the page would.
     */
    @Override
    public void onLinkTapped(String url, String mimeType) {
        if(mimeType != null)
        {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Cookie", CookieManager.getInstance().getCookie(url));
            MediaUrlDetector.getInstance().checkUrl(url, headers);
        }
    }

    @Override
    protected String getSectionTag() {
        return "browser";
    }

    /**
     * Keeps three things in step with the newly selected tab: the highlighted thumbnail, the URL
     * text and the media card, which refreshVideoFound shows again when any media is known.
     */
    @Override
    public void onTabSelected(WebTab tab) {
        tabAdapter.selectTab(tabThumbRecyclerView, tab);

        if(mToolbar != null) {
            mToolbar.getLocationBar().refreshUrlText();
        }

        refreshVideoFound();
    }


    /**
     * Swaps the reload/stop icon and then asks the overflow menu to resize around the reload item.
     */
    @Override
    public void setProgressVisible(boolean visible) {
        menuHandler.updateReloadIcon(visible);
        menuController.setMaxHeight(R.id.reload_menu_id);
    }


    @Override
    public void onBookmarkDeleted(BookmarkEntry entry) {
        menuHandler.updateBookmarkIcon();
    }

    /**
     * Hides the media card when no media is known for the page, then refreshes the URL text.
     */
    @Override
    public void refreshToolbar() {
        if(recentVideos.size() == 0)
        {
            dismissKeyboard();
        }
        if(mToolbar != null)
        {
            mToolbar.getLocationBar().refreshUrlText();
        }
    }

    /**
     * Records each URL change as a history entry stamped with today's year, month and day. A null
     * URL records nothing.
     */
    @Override
    public void onUrlChanged(String title, String url) {

        if(url == null)        {
            return;  }

        HistoryEntry entry  = new HistoryEntry();

        Calendar calender = Calendar.getInstance();
        entry.setYear(calender.get(Calendar.YEAR));
        entry.setMonth(calender.get(Calendar.MONTH));
        entry.setDay(calender.get(Calendar.DAY_OF_MONTH));

        entry.setUrl(url);
        entry.setTitle(title);
        entry.setLastVisitedDate(calender.getTime());
        entry.setLastvisitedTimeStamp(calender.getTimeInMillis());

        // The id combines the URL with the day, month and year, so revisiting the same URL on the
        // same day gives the same id. Calendar.MONTH is zero-based, so January is 0 in both the id
        // and the stored month.
        entry.setIdUrlData(HistoryEntry.createId(url, calender.get(Calendar.DAY_OF_MONTH), calender.get(Calendar.MONTH), calender.get(Calendar.YEAR)));
        // The save runs on the computation scheduler and reports back on the main thread. The
        // empty handlers in subscribe absorb the error once doOnError has reacted, so a failed
        // save never reaches RxJava's undeliverable-error path.
        bookmarkStore.saveHistory(entry).subscribeOn(SchedulerProvider.getInstance().computationScheduler()).observeOn(SchedulerProvider.getInstance().mainThreadScheduler()).doOnError(throwable ->
        {
           try
           {
               Logger.e("entry added error");
           }
           catch (Exception e)
           {
           }

           // A RealmError is logged with the device name, and a dialog offers to open the settings
           // screen; other errors are only logged.
           if(throwable instanceof RealmError)
           {
            AnalyticsTracker.getInstance(context).logRealmDbError(TransferUtils.getDeviceName(context));
            showAlertDialog(context, R.string.warning, context.getString(R.string.db_corrupted), () ->
            {
                pushSectionController("settings_tag", new SettingsViewController());
            }, R.color.browser_primary, R.string.fix);
           }

        }).subscribe(() -> {}, throwable -> {});
    }

    @Override
    public void onBookmarkChanged() {
        menuHandler.updateBookmarkIcon();
    }

    @Override
    public void onBookmarkFailed() {
        menuHandler.updateBookmarkIcon();
    }

    /**
     * The fullscreen container collects whatever views the tab layer supplies; removal is by the
     * same view instance.
     */
    @Override
    public void addFullscreenView(View view) {
        rlVideoFull.addView(view);
    }

    @Override
    public void removeFullscreenView(View view) {
        rlVideoFull.removeView(view);
    }


    /**
     * Reuses the toolbar's home button: it is made visible and given the icon and the click
     * action. setupViews uses it to toggle the start drawer.
     */
    public void setHomeButton(Drawable drawable, View.OnClickListener cl)
    {
        ImageButton hm = mToolbar.getHomeButton();
        hm.setVisibility(View.VISIBLE);
        hm.setImageDrawable(drawable);
        hm.setOnClickListener(cl);
    }

    @Override
    public void onTitleChanged(String title, String url) {
    }

    /**
     * Shows the media card again for the first known media item once a page goes fullscreen.
     */
    @Override
    public void onFullscreenEntered() {
        refreshVideoFound();
    }
    @Override
    public void onFullscreenExited() {

    }

    @Override
    public void onScriptsLoaded() {
    }

    /**
     * Appends a thumbnail entry for the new tab and scrolls the drawer list to that last position.
     */
    @Override
    public void onTabCreated(WebTab tab, int index) {
        TabRecycler recycler = new TabRecycler();
        recycler.setTab(tab);
    	tabs.add(recycler);
    	tabAdapter.notifyDataSetChanged();
    	tabThumbRecyclerView.smoothScrollToPosition(tabs.size() - 1);
    }

    /**
     * Shows the size of tabs in the toolbar. A null toolbar, as after unbinding, is skipped.
     */
    private void updateTabCount()
    {
        if(mToolbar != null)
        {
            mToolbar.setTabCount(tabs.size());
        }
    }


    /**
     * Rebuilds the thumbnail list from scratch, recovering any saved thumbnail for each tab, then
     * highlights the current tab and updates the counter.
     */
    @Override
    public void onTabsChanged(List<WebTab> webTabList) {

        Logger.d("restore tabs");
        tabs.clear();
        WebTab webTab = null;
        for (WebTab tab : webTabList) {
        	 TabRecycler recycler = new TabRecycler();
        	 recycler.setTab(tab);
        	 recycler.recoverThumbIfPresent();
            tabs.add(recycler);

            // Identity comparison with the tab manager's current tab; only that one tab is
            // highlighted.
            if(tab == tabManager.getCurrentTab())
                webTab = tab;
        }

        if(webTab != null)
        {
            tabAdapter.selectTab(tabThumbRecyclerView, webTab);
        }

        tabAdapter.notifyDataSetChanged();
        updateTabCount();
    }

    /**
     * Pops every screen above the browser, such as the history list, before loading the entry in
     * the current tab.
     */
    @Override
    public void openEntry(HistoryEntry historyEntry) {
        getRouter().popToRoot();
        tabManager.loadUrl(historyEntry.getUrl());
    }

    /**
     * Assumes context is an Activity, as set by onCreateView.
     */
    @Override
    public Window getWindow() {
        return ((Activity) context).getWindow();
    }

    /**
     * Paints a last thumbnail of the closing tab into its recycler's bitmap. The recycler stays in
     * tabs; confirmTabClose or the close paths of tabThumbListener remove it. Drawing failures are
     * printed and ignored.
     */
    @Override
    public void onTabDestroyed(WebTab tab) {
    	
    	TabRecycler recycler = findTabRecycler(tab);
    	if(recycler != null)
    	{
	    	try
	        {
	            BitmapDrawable foreground = recycler.getThumbDrawable(context, thumbWidth, thumbHeight);
	            Canvas drawCanvas = new Canvas(foreground.getBitmap());
	            tab.drawThumbnail(drawCanvas, thumbWidth, thumbHeight);
	            recycler.updateThumb(foreground);
	            foreground.invalidateSelf();
	        }
	        catch (Exception ex)
	        {
	            ex.printStackTrace();
	        }
    	}
    }

    @Override
    public void onSslError(WebView view, SslErrorHandler handler, SslError error) {
    }

    /**
     * Matches by identity, unlike getTabIndex, which uses equals. Returns null when the tab is not
     * present or is null.
     */
    private TabRecycler findTabRecycler(WebTab tab)
    {
        for(TabRecycler recycler : tabs)
        {
            if(recycler.getTab() == tab)
                return recycler;
        }
        return null;
    }

    /**
     * Needs a current tab. When a bookmark already exists for the current URL, the editor opens in
     * edit mode with the stored title and URL. Otherwise it is prefilled with the page's title and
     * URL.
     */
    private void addBookmarkForCurrentPage() {
        Bundle args = new Bundle();
        BookmarkEntry entry = null;
        entry = bookmarkStore.findBookmarkByUrl(tabManager.getCurrentTab().getUrl());


        // edit an existing one, using the selected entry
        if(entry != null) {
            args.putBoolean("edit", true);
            args.putString("title", entry.getTitle());
            args.putString("url", entry.getUrl());
        } else {
            args.putString("title", tabManager.getCurrentTab().getTitle());
            args.putString("url", tabManager.getCurrentTab().getUrl());
        }

        openAddBookmark(args);
    }

    /**
     * Pushes the bookmark editor with this controller as its AddEditListener; vertical transitions
     * are used in both directions.
     */
    private void openAddBookmark(Bundle args) {
        getRouter().pushController(RouterTransaction.with(
                new AddEditBookmarkViewController(this, args))
                .pushChangeHandler(new VerticalChangeHandler())
                .popChangeHandler(new VerticalChangeHandler()));
    }

    private void openBookmarks() {
        openBookmarkList();
    }

    /**
     * Pushes the bookmark list with this controller as its selection listener, so a pick comes
     * back to onBookmarkPicked.
     */
    private void openBookmarkList() {
        getRouter().pushController(RouterTransaction.with(new BookMarkListViewController(this, null))
                .pushChangeHandler(new VerticalChangeHandler())
                .popChangeHandler(new VerticalChangeHandler()));
    }

    /**
     * Pushes the history groups with this controller as listener, so a chosen entry comes back to
     * openEntry.
     */
    private void openHistory() {
        getRouter().pushController(RouterTransaction.with(new HistoryGroupsListViewController(this, null))
                .pushChangeHandler(new VerticalChangeHandler())
                .popChangeHandler(new VerticalChangeHandler()));
    }





    /**
     * Inflates the themed layout, wires the services the browser needs and subscribes to
     * memory-trim events, then hands over to setupViews. It returns the bound root view.
     */
    @Override
    protected View onCreateView(LayoutInflater inflater, final ViewGroup container) {

        // With no activity, only the unthemed layout is bound. The error page is shown, the
        // controls are hidden and the event is logged, and no tab manager or adapter is created.
        if(getActivity()  == null)
         {
             rootView = contentView = inflater.inflate(getLayoutId(), container, false);
             butterKnifeUnbinder = ButterKnife.bind(this, rootView);
             setNavigationDrawer(rlNavigationDrawer);
             setupMenu();
             applyStatusBarColor(rootView, R.color.browser_primary_dark);

             rootView.findViewById(R.id.fl_error_loading_page).setVisibility(View.VISIBLE);

              rootView.findViewById(R.id.control_container).setVisibility(View.GONE);
              CrashReporter.log("Error inflate browserviewcontroller getactivity() is null");
             return root;
         }



        // The Browser_Theme wrapper gives every inflated view the browser theme, whatever theme
        // the host activity uses.
        themedContext = new ContextThemeWrapper(getActivity(), R.style.Browser_Theme);
        final LayoutInflater inflaterWithTheme = inflater.cloneInContext(themedContext);
        rootView = contentView = inflaterWithTheme.inflate(getLayoutId(), container, false);
        // RETAIN_DETACH makes Conductor keep this view, and with it the tabs' web views, while
        // another controller such as the history list is pushed on top.
        setRetainViewMode(Controller.RetainViewMode.RETAIN_DETACH);
        context = getActivity();
        butterKnifeUnbinder = ButterKnife.bind(this, rootView);

        BrowserTaskManager taskManager = BrowserTaskManager.getInstance(context);
        BrowserPreferences preferences = BrowserPreferences.getInstance(context);
        downloadManager = DownloadManager.getInstance(context, taskManager,preferences);

        transferManager = CloudAccountManager.getInstance(context);

        // Covers the Bundle constructor, which builds neither the client nor the fetcher.
        if(okHttpClient == null)
        {
            initHttpClient();
        }
        if(videoRequestor == null  && okHttpClient != null)
        {
            videoRequestor = new VideoInfoFetcher(okHttpClient);
        }

        // Only the app's own Application class exposes the trim events, so nothing is subscribed
        // under any other Application.
        if(context.getApplicationContext() instanceof TDownloadedApplication)
        {
            trimSubscription = ((TDownloadedApplication)context.getApplicationContext()).getTrimEvents().subscribe(new io.reactivex.functions.Consumer<TrimEvent>() {
                @Override
                public void accept(TrimEvent trimEvent) throws Exception {
                    Logger.d("trim memory: " + trimEvent.getLevelTrim());
                    if(trimEvent.getLevelTrim() == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
                    {
                        // Under TRIM_MEMORY_RUNNING_CRITICAL, the tab manager's pauseTabs gets
                        // false while the browser section is the selected menu item and true
                        // otherwise.
                        if(getMenuItem().getTag().equalsIgnoreCase("browser"))
                        {
                            tabManager.pauseTabs(false);
                        }
                        else
                        {
                            tabManager.pauseTabs(true);
                        }
                    }
                }
            });
        }
        setupViews();
       return  root;
    }

    /**
     * Builds the shared client with the connection specs listed in ConnectionSpecs; the video-info
     * fetcher is built on it.
     */
    private void initHttpClient()
    {
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectionSpecs(ConnectionSpecs.specs);
        okHttpClient = builder.build();
    }

    /**
     * Builds the tab manager, the thumbnail list, the toolbar, the overflow menu and the drawers,
     * and wires them to each other. tabAdapter is created before tabManager because the tab
     * callbacks in this class call tabAdapter directly.
     */
    private void setupViews() {
        setNavigationDrawer(rlNavigationDrawer);
        setupMenu();
        applyStatusBarColor(rootView, R.color.browser_primary_dark);

        AppContext.init(getActivity().getApplication());

        autoCompleteManager = new OmniboxSuggestionManager(context);
        autoCompleteManager.addProvider(new GoogleSuggestProvider(
                PreferenceManager.getDefaultSharedPreferences(context)));
        autoCompleteManager.addProvider(new HistorySuggestProvider(context));

        bookmarkStore  = HistoryDao.getInstance();

        // Initialize tabs adapter
        tabAdapter = new TabAdapter(tabs, tabThumbListener);
        tabAdapter.setActivatedColor(context.getResources().getColor(R.color.browser_primary_dark));

        // Initialize tab manager
        tabManager = new BrowserController( this,createTabStore(), context.getString(R.string.initial_site));

        // Any failure while restoring leaves state null, so the tab manager starts without saved
        // tabs.
        Bundle state = null;
        try {
            state = restoreState();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        tabManager.onCreate(state);
        // Both sizes come from the same dimension, so thumbnails are square.
        thumbWidth = getResources().getDimensionPixelSize(R.dimen.tab_thumb_size);
        thumbHeight = getResources().getDimensionPixelSize(R.dimen.tab_thumb_size);

        // Rebinds the progress bar from inside the toolbar, replacing the view that ButterKnife
        // bound.
        progress = mToolbar.findViewById(R.id.progress);
        mToolbar.getLocationBar().setAutoCompleteManager(autoCompleteManager);
        mToolbar.getLocationBar().setWindowDelegate(new WindowHelper(getWindow()));
        mToolbar.getLocationBar().setSuggestionUrlColor(getResources().getColor(R.color.browser_primary));

        // With no current tab, getCurrentUrl returns "" and loadUrl and finishEditing do nothing.
        mToolbar.getLocationBar().setToolbar(new ToolbarController() {
            @Override
            public String getCurrentUrl() {
                if(tabManager.getCurrentTab() != null) {
                    return tabManager.getCurrentTab().getUrl();
                }
                return "";
            }
            @Override
            public void loadUrl(String s) {
                if(tabManager.getCurrentTab() != null) {
                    tabManager.getCurrentTab().loadUrl(s);
                }
            }
            @Override
            public void finishEditing() {
                if(tabManager.getCurrentTab() != null) {
                    mToolbar.getLocationBar().getUrlBar().clearFocus();
                }
            }
        });


        // Must run after the toolbar's location bar is ready, since it re-initialises the URL bar.
        setupUrlActionMode();


        // Onclick for adding a new tab at the tab thumb bar
        tabAddFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new blank tab is selected at once, and the drawer closes after the same
                // tab-switch delay used when a thumbnail is tapped.
                tabManager.openBlankTab(true, null);
                tabHandler.removeMessages(0);
                tabHandler.sendEmptyMessageDelayed(0, CanvasHelper.getTabSwitchDelay(context));
            }
        });



        // Initialize the overflow controller
        menuHandler = new BrowserMenuHandler(tabManager);

        // The overflow menu is built from R.menu.main_menu. Its item clicks come to the listener
        // below, and menuHandler decides item states such as the reload and bookmark icons.
        menuController = new OverflowMenuController((Activity)context, menuHandler, R.menu.main_menu);
        menuController.addListener(new MenuActionListener() {
        
            @Override
            public void setSearchActive(boolean active) {
                if (!active) {
                    menuHandler.releaseReloadItem();
                }
            }

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Every item, handled or not, returns true, so the menu always treats the click as
                // consumed.
                int menuid = item.getItemId();

                // Reload first forgets every detected media item, both here and in the shared
                // detector, so that the card offers only media found after the tab is suspended.
                if(menuid == R.id.reload_menu_id)
                {
                    recentVideos.clear();
                    MediaUrlDetector.getInstance().reset();
                    tabManager.suspendCurrentTab();
                }
                else if(menuid == R.id.request_desktop_site_id)
                {
                    // The checked state comes from the toggle's return value; the tab reloads
                    // itself for the new mode to reach the page.
                    item.setChecked(tabManager.toggleDesktopMode());
                }
                else if(menuid == R.id.new_tab_menu_id)
                {
                    dismissKeyboard();
                    // The runnable focuses the URL bar once the tab manager runs it after the tab
                    // opens.
                    tabManager.openBlankTab(true, new Runnable() {
                        @Override
                        public void run() {
                            mToolbar.getLocationBar().getUrlBar().requestFocus();
                        }
                    });
                }
                else if(menuid == R.id.open_history_menu_id)
                {
                    dismissKeyboard();
                    openHistory();
                }
                else if(menuid == R.id.bookmark_this_page_id)
                {
                    dismissKeyboard();
                    addBookmarkForCurrentPage();
                }
                else if(menuid == R.id.all_bookmarks_menu_id)
                {
                    dismissKeyboard();
                    openBookmarks();
                }
                else if(menuid == R.id.forward_menu_id)
                {
                    dismissKeyboard();
                    tabManager.goForward();
                }

                return true;
            }
        });


        // The tab-stack button toggles the end drawer that holds the tab thumbnails.
        mToolbar.getToggleTabStackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rlNavigationDrawer.isDrawerVisible(Gravity.END)) {
                    rlNavigationDrawer.closeDrawer(Gravity.END);
                }
                else {
                    rlNavigationDrawer.openDrawer(Gravity.END);
                }
            }
        });

        mToolbar.getMenuButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMenu();
            }
        });

        // Opening the drawer consumes pendingDrawerReload. Every drawer state change repaints the
        // current tab's thumbnail, so the drawer shows the page as it is now.
        rlNavigationDrawer.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                // focus the url bar if an empty tab was opened from the tab switcher
                if (pendingDrawerReload) {
                    pendingDrawerReload = false;
                    mToolbar.getLocationBar().getUrlBar().requestFocus();
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }

            @Override
            public void onDrawerSlide(View view, float slideOffset) {
            }

            // A null drawable or a failed draw simply leaves the old thumbnail in place.
            @Override
            public void onDrawerStateChanged(int newState) {

                TabRecycler recycler = findTabRecycler(tabManager.getCurrentTab());
                if(recycler != null)
                {
                    try
                    {
                        BitmapDrawable foreground = recycler.getThumbDrawable(context, thumbWidth, thumbHeight);
                        if(foreground != null) {
                            Canvas drawCanvas = new Canvas(foreground.getBitmap());
                            tabManager.getCurrentTab().drawThumbnail(drawCanvas, thumbWidth, thumbHeight);
                            recycler.updateThumb(foreground);
                            foreground.invalidateSelf();
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
        });

        // The thumbnail list is vertical, and a swipe in either direction closes the tab at once
        // through onTabUpdated with shouldClose set.
        tabThumbRecyclerView.setHasFixedSize(true);
        tabThumbRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        tabThumbRecyclerView.addOnItemTouchListener(new SwipeTouchListener(tabThumbRecyclerView, new SwipeTouchListener.SwipeCallbacks() {
            @Override
            public SwipeDirection getSwipeDirection(int position) {
                return SwipeDirection.BOTH;
            }
            @Override
            public void onItemsSwiped(RecyclerView recyclerView, List<SwipeItem> items) {
                // Positions below 0 are skipped; each remaining position must still index tabs
                // when the callback runs.
                for (SwipeItem item : items) {
                    if(item.position > -1) {
                        tabThumbListener.onTabUpdated(tabs.get(item.position), item.position, true);
                    }
                }
            }
            
        }));

        tabThumbRecyclerView.setAdapter(tabAdapter);
        // Keeps the toolbar counter equal to tabs.size() after any full change, insertion or
        // removal reported by the adapter.
        tabAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
            	updateTabCount();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
            	updateTabCount();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
            	updateTabCount();
            }
        });

        // The home button toggles the start drawer and brings it to the front before opening it.
        setHomeButton(getResources().getDrawable(R.drawable.ic_menu_white_24dp), new View.OnClickListener() {
            @Override
            public void onClick(final View view)
            {
                if (rlNavigationDrawer != null) {

                    if (rlNavigationDrawer.isDrawerOpen(Gravity.START)) {
                        rlNavigationDrawer.closeDrawer(Gravity.START);
                    } else {
                        bringDrawerToFront();
                        rlNavigationDrawer.openDrawer(Gravity.START);
                    }
                }
            }
        });

    }

    /**
     * Clears the old URL bar's selection callback and context-menu registration, then
     * re-initialises the bar and registers the new one. The bar is read again after initUrlBar
     * instead of reusing the earlier reference.
     */
    private void setupUrlActionMode() {
        if (mToolbar == null) {
            return;
        }

        EditText Url_bar = mToolbar.getLocationBar().getUrlBar();
        if (Url_bar != null) {
            Url_bar.setCustomSelectionActionModeCallback(null);
        	getActivity().unregisterForContextMenu(Url_bar);
        }
        mToolbar.getLocationBar().initUrlBar(0);
        EditText url_bar = mToolbar.getLocationBar().getUrlBar();
        
        getActivity().registerForContextMenu(mToolbar.getLocationBar().getUrlBar());
        // While text selection mode is showing, the control container grows to the toolbar's
        // height; it shrinks to 0 when the mode ends.
        url_bar.setCustomSelectionActionModeCallback(new ActionModeCallback() {
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return super.onActionItemClicked(mode, item);
            }
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {

                 if(mToolbar != null)
                 {
                     animateControlContainer(mToolbar.getHeight());
                 }

                return true;
            }
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                animateControlContainer(0);
            }
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return super.onPrepareActionMode(mode, menu);
            }
        });
    }

    /**
     * Animates the container's CONTROL_HEIGHT property to the given height in 200 ms. The previous
     * animation is cancelled first, so two animations never drive the height at once.
     */
    private void animateControlContainer(int height)
    {
        if(controlContainer == null)
            return;

        if (controlAnimator != null) {
            controlAnimator.cancel();
        }

        controlAnimator = ObjectAnimator.ofInt(controlContainer, CanvasHelper.CONTROL_HEIGHT, height);
        controlAnimator.setDuration(200);
        controlAnimator.start();

    }


    /**
     * Back closes, in order, the base drawer, then any open tab drawer, then goes back in the tab
     * history. Only when none of these applies does super handle it.
     */
    @Override
    public boolean handleBack()
    {
        if(super.closeDrawer())
            return true;

        if(rlNavigationDrawer != null && rlNavigationDrawer.isOpen())
        {
            rlNavigationDrawer.closeDrawers();
            return true;
        }

        return (tabManager != null && tabManager.onBackPressed()) || super.handleBack();

    }

    /**
     * The overflow menu never opens while a tab is fullscreen.
     */
    private void toggleMenu() {
        if (tabManager.isFullscreen()) {
            return;
        }
        if (menuController != null && mToolbar != null) {
        	menuController.show(mToolbar.getMenuButton(), false, false);
        }
    }

    private static boolean isHttpUri(Uri uri) {
        return !uri.toString().startsWith("blob") && ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()));
    }

    private static boolean isHttpUrl(String url) {
        return isHttpUri(Uri.parse(url));
    }

    /**
     * Pauses the tabs through tabManager.onPause; does nothing before setupViews has run.
     */
    public void stopLoading() {
        if(tabManager != null)
        {
            tabManager.onPause();
        }
    }

    /**
     * Builds a context menu for a long-pressed link or image. The bundle's "url" wins over the hit
     * result's extra; without a bundle, an IMAGE_TYPE hit uses its extra as the image source. An
     * empty or null URL shows nothing.
     */
    @Override
    public void onLongPress(final WebView.HitTestResult result, final Bundle bundle)
    {
        dismissKeyboard();
        String url;
        String title;
        String src;
        if (bundle != null) {
            String bundleUrl = bundle.getString("url", null);
            url = TextUtils.isEmpty(bundleUrl) ? result.getExtra() : bundleUrl;
            title = bundle.getString("title", null);
            src = bundle.getString("src", null);
        }
        else
        {
            url = result.getExtra();
            title = null;
            src = result.getType() == WebView.HitTestResult.IMAGE_TYPE ? url : null;
        }

        if (url == null || url.isEmpty()) {
            return;
        }
        final int type = result.getType();
        final String linkUrl = url;
        final String linkText = title;
        final String imageLink = src;
        final Resources resources = getResources();
        final List<Integer> items = Lists.newArrayList();
        items.add(R.string.contextmenu_open_in_new_tab);
        items.add(R.string.contextmenu_copy_link_address);
        items.add(R.string.contextmenu_copy_link_text);
        // Image items are added only for image hits whose source is an http or https URL.
        boolean isImage = type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE;
        if (isImage && !TextUtils.isEmpty(imageLink) && isHttpUrl(imageLink)) {
            items.add(R.string.contextmenu_save_image);
            items.add(R.string.contextmenu_open_image);
            items.add(R.string.contextmenu_open_image_in_new_tab);
            items.add(R.string.contextmenu_copy_image_url);
        }
        // titles and items have the same order, so the index chosen in the dialog maps straight
        // back to a resource id in items.
        final int length = items.size();
        final CharSequence titles[] = new CharSequence[length];
        for (int i = 0; i < length; i++) {
            titles[i] = resources.getString(items.get(i));
        }

        // The menu is built before this check, but nothing is shown while the activity is missing
        // or finishing.
        if(getActivity() == null || getActivity().isFinishing())
            return;


        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(url)
                .setItems(titles, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                final ClipboardManager manager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                final int resource = items.get(which);
                switch (resource) {
                    case R.string.contextmenu_open_in_new_tab:
                        tabManager.openTab(linkUrl, true, null);
                        break;
                    case R.string.contextmenu_copy_link_address: 
                        manager.setPrimaryClip(ClipData.newPlainText(linkUrl, linkUrl));
                        break;
                    case R.string.contextmenu_copy_link_text: 
                        manager.setPrimaryClip(ClipData.newPlainText(linkText, linkText));
                        break;
                    case R.string.contextmenu_save_image: 
                        startVideoDownload(imageLink, "image/*", null, null, 0, MediaType.parse("image/*"));
                        break;
                    case R.string.contextmenu_open_image: 
                        tabManager.loadUrl(imageLink);
                        break;
                    case R.string.contextmenu_open_image_in_new_tab: 
                        tabManager.openTab(imageLink, true, null);
                        break;

                    case R.string.contextmenu_copy_image_url: 
                        manager.setPrimaryClip(ClipData.newPlainText(imageLink, imageLink));
                        break;
                    default:
                        break;
                }
            }
        });
        builder.show();
    }



    /**
     * The presenter is created on first access and reused afterwards.
     */
    @Override
    public BrowserPresenter getPresenter() {
        if(presenter != null)
            return presenter;

        return (BrowserPresenter) createPresenter();
    }

    @Override
    public com.hannesdorfmann.mosby3.mvp.MvpPresenter createPresenter() {
        presenter = new BrowserPresenter(getActivity());
       return presenter;
    }

    /**
     * The tab state goes to the browserstate file through saveState rather than into outState, so
     * that restoreState can read it back in setupViews.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(tabManager != null)
        {
            saveState(tabManager.saveState());
        }
    }

    /**
     * Reads the whole browserstate file and unmarshals it into a Bundle. A missing or unreadable
     * file, or any parse failure, gives null, and the tab manager then starts fresh.
     */
    private Bundle restoreState() {
        Logger.d("read bundle");
        final File file = new File(context.getFilesDir(),"browserstate");
        Bundle bundle = null;

        try {
            FileInputStream stream = new FileInputStream(file);
            // The buffer is sized from the file channel, so the file is read in one call.
            int size = (int)stream.getChannel().size();
            final byte[] bytes = new byte[size];

            stream.read(bytes, 0, bytes.length);
            stream.close();

            final Parcel restore = Parcel.obtain();
            restore.unmarshall(bytes, 0, bytes.length);
            restore.setDataPosition(0);
            bundle = restore.readBundle();
            bundle.putAll(bundle);
            restore.recycle();
        } catch (Exception e) {
            Logger.e("error read bundle: " + e.getMessage());
            e.printStackTrace();
            bundle = null;
        }

        return bundle;
    }

    /**
     * Marshals the bundle to a Parcel and overwrites browserstate privately in the app's files
     * directory, the same file that restoreState reads. Write failures are printed and the old
     * file stays in place.
     */
    private void saveState(Bundle outState) {
        Logger.d("save bundle");
        final File file = new File(context.getFilesDir(), "browserstate");
        FileOutputStream stream;
        try {
            stream = context.openFileOutput(file.getName(), Context.MODE_PRIVATE);
            final Parcel state = Parcel.obtain();
            outState.writeToParcel(state, 0);
            stream.write(state.marshall());
            stream.flush();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Drops the closed tab's thumbnail entry, if it is still there, and resyncs the thumbnail
     * highlight, URL text and media card with whichever tab is now current.
     */
    @Override
    public void confirmTabClose(WebTab tab) {
    	TabRecycler recycler = findTabRecycler(tab);
    	if(recycler != null)
    	{
    		tabs.remove(recycler);
    		tabAdapter.notifyDataSetChanged();
    	}
    	onTabSelected(tabManager.getCurrentTab());
    }

    /**
     * The parameter hides the progress-bar field, so the field is reached through this.
     */
    @Override
    public void setProgress(final int progress) {
       if(this.progress != null)
           this.progress.setProgress(progress);
    }

    @Override
    public void onPageLoaded() {
        if(rlErrorLoadingPage != null)
        {
            rlErrorLoadingPage.setVisibility(View.GONE);
        }
    }


    /**
     * Each progress report shows the error page layout again until onPageLoaded hides it.
     */
    @Override
    public void onProgressChanged(int progress) {
        if(rlErrorLoadingPage != null)
        {
            rlErrorLoadingPage.setVisibility(View.VISIBLE);
        }
    }

    protected int getLayoutId() {
        return R.layout.browser_controller_layout;
    }

    /**
     * On each attach: logs the screen view, colours the navigation bar, resumes the tabs, runs the
     * first-launch check, subscribes to newly detected media and refreshes the card. It stops when
     * no context has been set.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onAttach(View view) {
        super.onAttach(view);

        if(context == null)
            return;
        AnalyticsTracker.getInstance(getActivity()).logScreenView("browser");

        applyNavigationBarColor(context, R.color.browser_primary);

        tabThumbRecyclerView.requestLayout();

        tabManager.onResume();

        checkFirstLaunch();

        // Each detected item is appended to recentVideos and offered through onDownload with
        // fromRedirect false, which shows the card once the block rules pass. The subscription is
        // disposed in onDetach, so every attach gets its own.
        listSubscription = MediaUrlDetector.getInstance().getItemStream()
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribe(mediaItem -> {
                    recentVideos.add(mediaItem);
                    onDownload( String.valueOf(tabManager.getCurrentUrl()), mediaItem.getUrl(), "", null, 0, false);
                });

        refreshVideoFound();
    }

    /**
     * When nothing is cached, the cache is copied from the detector and the card is shown for the
     * first item, if any. Otherwise the card is shown for the first cached item.
     */
    private void refreshVideoFound()
    {
        if(recentVideos.size() == 0)
        {
            ArrayList<MediaItem> list =  MediaUrlDetector.getInstance().getItems();
            recentVideos.clear();
            recentVideos.addAll(list);

            if(list.size() > 0)
                onDownload(String.valueOf(tabManager.getCurrentUrl()), list.get(0).getUrl(), "", null, 0, false);
        }
        else
        {
            onDownload(String.valueOf(tabManager.getCurrentUrl()), recentVideos.get(0).getUrl(), "", null, 0, false);
        }
    }

    /**
     * Pauses the tabs and stops listening for media while the view is detached.
     */
    @Override
    protected void onDetach(View view) {
        super.onDetach(view);

         if(tabManager != null)
             tabManager.onPause();

         if(listSubscription != null && !listSubscription.isDisposed())
         {
             listSubscription.dispose();
         }
    }

    /**
     * Releases the ButterKnife bindings; bound view fields are not valid after this.
     */
    @Override
    protected void onDestroyView(View view) {
        super.onDestroyView(view);
        butterKnifeUnbinder.unbind();
        butterKnifeUnbinder = null;
    }

    /**
     * Destroys every thumbnail entry and the tab manager, stops the trim subscription, and resets
     * the shared media detector so that a later browser instance starts with no media.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Logger.d("ondestroy viewcontroller");
        if(tabs != null)
        {
            for(TabRecycler tab : tabs) {
                tab.onDestroy(false);
            }
        }

        if(tabManager != null)
            tabManager.onDestroy();

        if(trimSubscription != null) {
            trimSubscription.dispose();
        }
        MediaUrlDetector.getInstance().reset();
    }

    /**
     * Only the safe filename, URL and MIME type are used; the extension is guessed later in
     * startDownload.
     */
    @Override
    public void onFileDownload(BrowserController.DownloadSource source, String downloadUrl, String contentDisposition, String safeFilename, String mimetype, long contentLength) {
       startDownload(safeFilename,downloadUrl,mimetype,null);
    }

    /**
     * Returns true only when a bookmark exists for the URL.
     */
    @Override
    public boolean handleExternalUrl(String url) {
        return bookmarkStore.findBookmarkByUrl(url) == null ? false : true;
    }

    /**
     * Prepares a download item under the storage directory's Amerigo folder and opens the name
     * dialog. Dots in the name become underscores, so "clip.final.mp4" is offered as
     * "clip_final_mp4", and the type is carried separately in the extension.
     */
    private void startDownload(String filename, String url, String contentType,String extension) {
        File parentFile = new File(StorageLocator.getInstance().getStorageDirectory(),"Amerigo");
        String name;
        if(filename != null && filename.contains("."))
        {
            name = filename.replace(".", "_");
        }
        else
        {
            name = filename;
        }
        BrowserDownloadItem item = new BrowserDownloadItem();
        item.setUuid(String.valueOf(UUID.randomUUID()));
        item.setUrl(url);
        item.setNameFile(name);
        item.setMimetype(contentType);
        item.setFinalPath(parentFile.getAbsolutePath());
        String newExt = null;
        // Without a given extension, one is guessed from the content type and filename. Leading
        // dots are stripped either way, so ".m3u8" becomes "m3u8".
        if(extension == null)
        {
            newExt = DownloadUtils.guessExtension(contentType, filename, true);
            newExt = newExt.replace(".","");
        }
        else
        {
            newExt= extension.replace(".","");
        }
        if(newExt != null)
            item.setExtension(newExt);

        // With no extension, one is taken from the content type. With an extension, the type is
        // taken from it when known, so "mp4" gives "video/mp4".
        if(newExt == null || newExt.isEmpty())
        {
            MimeTypeMap myMime = MimeTypeMap.getSingleton();
            newExt = myMime.getExtensionFromMimeType(contentType);
            if(newExt != null && !newExt.isEmpty())
            {
                item.setMimetype(contentType);
                item.setExtension(newExt);
            }
        }
        else
        {
            MimeTypeMap myMime = MimeTypeMap.getSingleton();
            String thisMime = myMime.getMimeTypeFromExtension(newExt);
            if(thisMime != null)
                item.setMimetype(thisMime);
        }

        showDownloadDialog(item, name);
    }

    /**
     * Starts a media download for http or https URLs only; other URLs return silently. mediaType
     * must be non-null, since its text is read to detect HLS.
     */
    private void startVideoDownload(String videoUrl, String mimeType, String contentDisposition,String contentType, long contentLength, MediaType mediaType) {

        final Uri uri = Uri.parse(videoUrl);
        if (!isHttpUri(uri)) {
            return;
        }
        DownloadRequest request = new DownloadRequest();
        request.uri = uri;
        request.mimeType = mimeType;

        // With no content disposition, the current page URL is the first filename candidate before
        // DownloadUtils.fillFileName refines it.
        if(contentDisposition == null && tabManager.getCurrentUrl() != null)
        {
            request.filename = tabManager.getCurrentUrl();
        }
        else
        {
            request.filename = contentDisposition;
        }
        DownloadUtils.fillFileName(request, contentDisposition,contentType);

        // A case-insensitive match on the HLS type forces that MIME type and marks request.data as
        // "m3u8". That value later becomes the extension, which sends downloadItem down the
        // playlist branch.
        if(mediaType.toString().toLowerCase().contains("application/vnd.apple.mpegURL".toLowerCase()))
        {
            request.mimeType = "application/vnd.apple.mpegURL";
            request.data = "m3u8";
        }

        // An empty filename falls back to the current page URL.
        String fileName = TextUtils.isEmpty(request.filename) ? tabManager.getCurrentUrl() : request.filename;


        String newMimeType = null;

        // When the platform knows a MIME type for the "m3u8" marker, that type replaces the one
        // passed in.
        if(request.data != null)
        {
            MimeTypeMap myMime = MimeTypeMap.getSingleton();
            newMimeType = myMime.getMimeTypeFromExtension((String)request.data);
        }

        if(newMimeType != null)
        {
            request.mimeType = newMimeType;
            mimeType = newMimeType;
        }

        // Leaves system fullscreen after queuing the dialog, so the name dialog is not hidden
        // behind the playing video.
        startDownload(fileName, videoUrl , mimeType, (String)request.data);

        if(tabManager.isFullscreen())
            tabManager.setSystemUiFullscreen(false);
    }

    /**
     * Queues an HLS media playlist as a segment task. The metadata goes in a .m3u8Playlists folder
     * beside the output, and the file is named after the item with a .mpv suffix.
     */
    @SuppressLint("CheckResult")
    private void downloadPlaylist(MediaPlaylist mediaPlaylist,BrowserDownloadItem item, boolean convertToAudio)
    {
        File metaDataFolder;

        File parentFile = new File(StorageLocator.getInstance().getStorageDirectory(),"Amerigo");
        metaDataFolder = new File(parentFile,".m3u8Playlists");
        // With the flag set, the files go under the external path; if resolving it fails, the
        // default Amerigo folder under storage is kept.
        if(convertToAudio) {
            try {
                parentFile = new File(TransferUtils.getExternalAmerigoPath(context));
                metaDataFolder = new File(parentFile,".m3u8Playlists");
            }
            catch (Exception ex)
            {
                CrashReporter.logException(ex);
            }
        }
        if(!metaDataFolder.exists()) {
            metaDataFolder.mkdirs();
        }

        // Uses m3u8Client, so downloadItem must have built it first, as it does before loading the
        // playlist.
        M3u8DownloadTask task = transferManager.getDriveManager().createM3u8CloudItem(m3u8Client, mediaPlaylist, parentFile.getAbsolutePath(), metaDataFolder.getAbsolutePath(), ".m3u8Playlists", item.getNameFile().concat(".").concat("mpv"), TransferManager.getInstance().getCompletionListener());
        transferManager.getDriveManager().addItem(task).subscribeOn(SchedulerProvider.getInstance().computationScheduler()).observeOn(SchedulerProvider.getInstance().mainThreadScheduler()).subscribe((token, throwable) -> {
            if(throwable != null)
            {
                Toast.makeText(context, R.string.error_operation, Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(context, R.string.operation_taken, Toast.LENGTH_SHORT).show();
            }
        });

        // The host's showError with the download placement runs right after queuing, without
        // waiting for the task's result.
        if(host != null)
        {
            host.showError(InterstitialAdManager.DOWNLOAD_PLACEMENT);
        }
    }

    /**
     * Queues a download for the item. HLS items load their playlist first; any other item becomes
     * a BrowserDownloadTask. When saving to the SD card, the final path switches to the external
     * path, and a failure there keeps the earlier path.
     */
    @SuppressLint("CheckResult")
    final void downloadItem(BrowserDownloadItem item, boolean saveSdcard) {

        if(saveSdcard)
        {
            try {
                File parentFile = new File(TransferUtils.getExternalAmerigoPath(context));
                item.setFinalPath(parentFile.getAbsolutePath());
            }
            catch (Exception e) {}
        }

        Logger.d("url to download: " + item.getUrl());

        // getExtension must be non-null here. Extensions m3u8 or m3u, or any HLS MIME type, take
        // the playlist route.
        if(item.getExtension().equalsIgnoreCase("m3u8") || item.getExtension().equalsIgnoreCase("m3u") || TransferUtils.isHlsMimeAny(item.getMimetype()))
        {
            Logger.d("url: " + item.getUrl());
            m3u8Listener = new PlaylistLoader.Listener()
            {
                @Override
                public void onPlaylistLoaded(String url, Playlist playlist)
                {
                    // Playlist handling runs inside a Completable on the main thread, because it
                    // dismisses dialogs and shows new ones.
                    io.reactivex.Completable.create(emitter -> {

                        dismissWaitDialog();
                        if(playlist instanceof MediaPlaylist)
                        {
                            downloadPlaylist((MediaPlaylist)playlist, item,saveSdcard);
                        }
                        else  if(playlist instanceof MasterPlaylist)
                        {
                            MasterPlaylist masterPlaylist = (MasterPlaylist)playlist;
                            // When every variant has a matching audio entry (equal counts), the
                            // playlist is reported as unsupported and handed to the presenter with
                            // the video's referer or the current URL.
                            if(masterPlaylist.audios != null && masterPlaylist.audios.size() > 0 && masterPlaylist.variants.size() == masterPlaylist.audios.size())
                            {
                                showUnsupportedM3u8Dialog();
                                requestPlaylist(currentVideo != null ? currentVideo.referer : tabManager.getCurrentUrl(), playlist);
                                return;
                            }
                            List<String> listKeys = new ArrayList<>();
                            List<MasterPlaylist.Variant> finalVariants = new ArrayList<>();

                            HashSet<String> keysList = new HashSet<>();

                            List<MasterPlaylist.Variant> sourceList = masterPlaylist.variants;
                            List<MasterPlaylist.Variant> tmpList = new ArrayList<>();
                            tmpList.addAll(sourceList);
                            // Variants are sorted by height, lowest first. A pair where either
                            // side has no format compares equal, so those keep their relative
                            // order under the stable sort.
                            Collections.sort(tmpList, (first, second) -> {
                                if(first.format != null && second.format != null)
                                {
                                    return first.format.height - second.format.height;
                                }
                                return 0;
                            });


                            // Builds the labels and the matching variants together, so a label's
                            // index in listKeys is the variant's index in finalVariants. The first
                            // variant for each key is kept.
                            for(int i = 0; i < tmpList.size(); i++)
                            {
                                String variantInfo = "";
                                String prettyInfo;
                                Format2 format = tmpList.get(i).format;
                                if(format != null) {
                                    // Key used to drop duplicates:
                                    // width-height-bitrate-codecs. Every format-less
                                    // variant has the empty key, so only the first of them is
                                    // listed.
                                    variantInfo = format.width + "-" + format.height + "-" + format.bitrate + "-" + format.codecs;
                                    Logger.d("format params: " + variantInfo);
                                    // A 1280 by 720 format gives "1280 x 720". A -1 by -1 format
                                    // gives an empty label, to which only the bitrate or size is
                                    // added.
                                    prettyInfo = (format.width + " x " + format.height).replace("-1 x -1", "");

                                    long bitrate = tmpList.get(i).format.bitrate;
                                    long duration = videoDurationMs > 0 ? videoDurationMs : 1;
                                    Logger.d("duration to use: " + duration);

                                    if(bitrate > 0) {
                                        prettyInfo = prettyInfo.concat(" [ " + format.bitrate + " bps] ");
                                    }
                                    // The size appears only when a duration above 1 and a positive
                                    // bitrate are both known. A size whose text starts with "-" is
                                    // left out, and the size line goes on a new line only when
                                    // width and height are both known.
                                    if(duration > 1 && bitrate > 0) {
                                        try {
                                            long sizeCalculated = videoDurationMs * bitrate / 8;
                                            if (!TransferUtils.formatFileSize(sizeCalculated, true).startsWith("-")) {
                                                String msg = (format.width != -1 && format.height != -1) ? prettyInfo.concat("\n(" + TransferUtils.formatFileSize((bitrate * videoDurationMs) / 8, true) + ")") : "(" + TransferUtils.formatFileSize((bitrate * videoDurationMs) / 8, true) + ")";
                                                prettyInfo = msg;
                                            }
                                        } catch (Exception ex) {
                                            CrashReporter.logException(ex);
                                        }
                                    }

                                    if(duration < 1){
                                        continue;
                                    }

                                    // Variants with a format but no width or height and no
                                    // codecs are never listed.
                                    if((format.width < 0 || format.height < 0) && format.codecs == null){
                                        continue;
                                    }
                                }
                                else
                                {
                                    // A variant with no format is labelled with the size_video
                                    // string and its 1-based position, for example "... 3" for the
                                    // third.
                                    prettyInfo = context.getString(R.string.size_video).concat(" ").concat(String.valueOf(i + 1));
                                }

                                // Duplicate keys are dropped, so of several variants with the same
                                // key, only the first after sorting is offered.
                                if(!keysList.contains(variantInfo)) {
                                    keysList.add((variantInfo));
                                    finalVariants.add(tmpList.get(i));
                                    listKeys.add(prettyInfo);
                                }
                            }

                            // The chosen variant's URL is resolved against the playlist's base URL
                            // and loaded with the same loader. That load then comes back through
                            // this listener, usually as a media playlist.
                            showListDialog(context, R.string.choose_quality_video, R.string.choose_quality_video_content, R.color.browser_primary, R.string.download,listKeys, (dialog, itemView, position, text) -> {
                                if(position >= 0) {
                                    MasterPlaylist.Variant  variant = finalVariants.get(position);
                                    String newUrl = String.valueOf(HttpUrl.parse(playlist.baseUrl).resolve(variant.url));
                                    m3u8Parser.load(newUrl);
                                    showWaitDialog(context, R.color.browser_primary);
                                }
                                return true;
                            });
                        }
                    }).subscribeOn(SchedulerProvider.getInstance().mainThreadScheduler()).observeOn(SchedulerProvider.getInstance().mainThreadScheduler()).subscribe();
                }
                // Load errors arrive off the main thread, so the wait dialog and the error toast
                // are posted to the root view; without a root view, nothing is shown.
                @Override
                public void onLoadError(String url, Throwable t)
                {
                    if(rootView != null)
                    {
                        rootView.post(() -> {
                            dismissWaitDialog();
                            es.dmoral.toasty.Toasty.custom(context, context.getString(R.string.error_operation), null, context.getResources().getColor(R.color.white), context.getResources().getColor(R.color.browser_primary_dark), 0, false, true).show();
                        });
                    }
                }
            };

            // A new client is built for each HLS download, with the transfer cookie manager and
            // the default user agent, so the playlist fetch and the segment task share the same
            // cookies.
            m3u8Client = TransferUtils.buildHttpClient(transferManager.getCookieManager(), ConfigManager.getInstance().getDefaultUserAgent());
            m3u8Parser = new PlaylistLoader(m3u8Client, m3u8Listener);
            m3u8Parser.load(item.getUrl());
            showWaitDialog(context, R.color.browser_primary);

        }
        else {
            // Plain downloads keep their metadata in a .Downloads folder under Amerigo, or under
            // the external path when saving to the SD card.
            File metaDataFolder = new File(StorageLocator.getInstance().getStorageDirectory(), "Amerigo");
            if(saveSdcard)
            {
                try {
                    metaDataFolder = new File(TransferUtils.getExternalAmerigoPath(context));
                }
                catch (Exception e)
                {
                }
            }
            metaDataFolder = new File(metaDataFolder, ".Downloads");
            if (!metaDataFolder.exists()) {
                metaDataFolder.mkdirs();
            }

            BrowserDownloadTask task = downloadManager.createDownload(item.getNameFile(), item, metaDataFolder, 1);

            // Progress is observed on the io scheduler through the application-wide consumer,
            // independent of this controller's lifetime.
            task.observeProgress().subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(ConsumerHelper.getInstanceFor(TDownloadedApplication.getInstance().getApplicationContext()).consumer());
            downloadManager.addItem(task).subscribeOn(SchedulerProvider.getInstance().computationScheduler()).observeOn(SchedulerProvider.getInstance().mainThreadScheduler()).subscribe((bool, throwable) -> {
                if (throwable != null)
                    Toast.makeText(context, R.string.error_operation, Toast.LENGTH_SHORT).show();
            });

            if (host != null)
                host.showError(InterstitialAdManager.DOWNLOAD_PLACEMENT);
        }
    }

    /**
     * Reports whether chooserDialog holds a dialog.
     */
    private boolean checkchooserDialog()
    {
        return chooserDialog != null;
    }

    /**
     * Entry point for every media candidate. Non-http URLs go to the presenter. Otherwise the
     * referer must pass the remote block rules: a disallowed referer or a matching block dialog
     * shows that dialog and stops. Redirect-sourced URLs are then probed for details, and others
     * show the card at once.
     */
    @Override
    public void onDownload(String referer, String url, String mimeType, HashMap<String,String> headers, final long duration, boolean fromRedirect) {

        Logger.d("video playng called: " + referer + " " + url);
        if(TextUtils.isEmpty(url))
            return;

        if(! isHttpUrl(url))
        {
            getPresenter().startDownload(referer, url);
            return;
        }

        String location = TransferUtils.getCountryCode(TDownloadedApplication.getInstance().getApplicationContext());

        // The rule fetched with true is shown only when isUrlAllowed refuses the referer.
        BlockedSiteDialogInfo blockedRule = ConfigManager.getInstance().getBlockedDialog(referer,location,true);

        // The extra block pattern is stored URL-encoded. If decoding fails, the pattern is dropped
        // and the check runs without it.
        String customBlockPatter = ConfigManager.getInstance().getAdditionalBlockPattern();
        if(customBlockPatter != null)
        {
            try {
                customBlockPatter = URLDecoder.decode(customBlockPatter,"UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
                customBlockPatter = null;
            }
        }

        if( !ConfigManager.getInstance().isUrlAllowed(referer, customBlockPatter))
        {
            if(blockedRule != null)
            {
                showConfirmDialogWithDismiss(getActivity(), blockedRule.getTitle(location), blockedRule.getContent(location), () ->
                {

                }, R.color.browser_primary, R.string.ok, null, true);

            }
            return;
        }

        // A rule fetched with false blocks even an allowed referer, after showing its dialog.
        BlockedSiteDialogInfo blockedDialog = ConfigManager.getInstance().getBlockedDialog(referer,location,false);
        if(blockedDialog != null)
        {
            showConfirmDialogWithDismiss(getActivity(), blockedDialog.getTitle(location), blockedDialog.getContent(location), () ->
            {

            }, R.color.browser_primary, R.string.ok, null, true);
            return;
        }

        // The fetch result comes back in videoSniffListener, which uses pendingVideoUrl and the
        // duration saved here.
        if(fromRedirect)
        {
            pendingVideoUrl = url;
            videoRequestor.fetchVideoInfo(url, mimeType, headers, videoSniffListener, referer);
            videoDurationMs = duration;
        }
        else
        {

            showVideoFoundPanel();
        }
    }

    /**
     * Receives the probed details of a redirect-sourced URL. It works out a MIME type, remembers
     * the info in currentVideo and, in fullscreen or after a redirect, slides in the card wired to
     * download this video.
     */
    private final VideoInfoListener videoSniffListener = new VideoInfoListener() {
        @Override
        public void onVideoInfo(VideoInfo info) {
            if (!isAttached()) {
                return;
            }

            // Results with no type or subtype are ignored.
            if(info.mediaType == null || TextUtils.isEmpty(info.mediaType.type()) || TextUtils.isEmpty(info.mediaType.subtype()))
                return;

            String mimeType = info.mediaType.type() + "/" + info.mediaType.subtype();

            // For a type that is neither video nor audio, pageUrl is used as the MIME type when
            // the platform recognises it as one; otherwise the type is looked up from the URL's
            // extension.
            if (!TransferUtils.isVideoMime(mimeType) && !TransferUtils.isAudioMime(mimeType))
            {
                MimeTypeMap myMime = MimeTypeMap.getSingleton();
                boolean isMimeUrl = myMime.hasMimeType(info.pageUrl);
                if(isMimeUrl)
                {
                    mimeType = info.pageUrl;
                }
                else
                {
                    String extension = MimeTypeMap.getFileExtensionFromUrl(info.url);
                    if(extension != null)
                    {
                        mimeType = myMime.getMimeTypeFromExtension(extension);
                    }
                }

            }

            currentVideo = info;

            // currentVideo is kept even when the card stays hidden, so a later master playlist can
            // still use its referer.
            if((!tabManager.isFullscreen() && pendingVideoUrl == null))
            {
                return;
            }

            if(checkchooserDialog())
            {
                return;
            }

            rlVideoFound.setVisibility(View.VISIBLE);
            rlVideoFound.setOnClickListener(v -> Logger.d("container clicked"));
            rlVideoFound.animate().cancel();
            // The card starts 400 dp below its place and slides up while fading in over 300 ms.
            rlVideoFound.animate().alphaBy(0.f).alpha(1.f).translationYBy(TransferUtils.dpToPx(400f, context)).translationY(0.f).setDuration(300).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    if(rlVideoFound != null)
                    {
                        rlVideoFound.setVisibility(View.VISIBLE);
                    }
                }
                @Override
                public void onAnimationEnd(Animator animator) {
                }
                @Override
                public void onAnimationCancel(Animator animator) {
                }
                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            }).start();


            final String finalMimeType = mimeType;

            // Downloads the remembered video, using the worked-out MIME type as both MIME type and
            // content type, then slides the card back down.
            ivStartDownload.setOnClickListener(view1 -> {
                if(currentVideo == null)
                {
                    return;
                }
                try
                {
                    // Reports the referer's host and the video URL to the presenter; a parse
                    // failure is only logged and the download still starts.
                    getPresenter().startDownloadFromSource(Uri.parse(currentVideo.referer).getHost(), currentVideo.url);
                }
                catch (Exception ex)
                {
                    CrashReporter.logException(ex);
                }
                lastDownloadUrl = currentVideo.url;
                startVideoDownload(currentVideo.url, finalMimeType, currentVideo.contentDisposition, finalMimeType, currentVideo.contentLength, currentVideo.mediaType);
                rlVideoFound.animate().cancel();
                rlVideoFound.animate().alphaBy(1.f).alpha(0.f).translationYBy(0.0f).translationY(TransferUtils.dpToPx(400f, context)).setDuration(300).start();
            });

            ivCancelDownload.setOnClickListener(v -> {
                rlVideoFound.animate().cancel();
                rlVideoFound.animate().alphaBy(1.f).alpha(0.f).translationYBy(0.0f).translationY(TransferUtils.dpToPx(400f, context)).setDuration(300).start();
            });
        }

    };

    /**
     * Slides in the card for the media in recentVideos. With several items, the start button opens
     * the chooser; with one, it downloads it directly; with none, it does nothing. The cancel
     * button slides the card away.
     */
    private void showVideoFoundPanel()
    {
        rlVideoFound.setVisibility(View.VISIBLE);
        rlVideoFound.setOnClickListener(v -> Logger.d("container clicked"));
        rlVideoFound.animate().cancel();
        rlVideoFound.animate().alphaBy(0.f).alpha(1.f).translationYBy(TransferUtils.dpToPx(400f, context)).translationY(0.f).setDuration(300).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                if(rlVideoFound != null)
                {
                    rlVideoFound.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onAnimationEnd(Animator animator) {
            }
            @Override
            public void onAnimationCancel(Animator animator) {
            }
            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        }).start();

        ivStartDownload.setOnClickListener(view1 -> {

            if(recentVideos.size() > 1)
            {
                showVideoChooser();
            }
               else if(recentVideos.size() == 1)
                {
                    try
                    {
                        // The host passed here is the media URL's own host, unlike the start
                        // button in videoSniffListener, which passes the referer's host.
                        getPresenter().startDownloadFromSource(Uri.parse(recentVideos.get(0).getUrl()).getHost(), recentVideos.get(0).getUrl());
                    }
                    catch (Exception ex)
                    {
                        CrashReporter.logException(ex);
                    }
                    startVideoDownload(recentVideos.get(0).getUrl(), recentVideos.get(0).getMimeType(), null, null, 0, MediaType.parse(recentVideos.get(0).getMimeType()));
                }
        });

        ivCancelDownload.setOnClickListener(v -> {
            rlVideoFound.animate().cancel();
            rlVideoFound.animate().alphaBy(1.f).alpha(0.f).translationYBy(0.0f).translationY(TransferUtils.dpToPx(400f, context)).setDuration(300).start();
        });
    }

    /**
     * Lists every detected item, newest first, and downloads the one picked. The sort changes
     * recentVideos itself, so a dialog position indexes the sorted list.
     */
    private void showVideoChooser()
    {
        final List<String> listKeys = new ArrayList<>();
        Collections.sort(recentVideos, (first, second) -> {
            Date d1 = new Date(first.getTimestamp());
            Date d2 = new Date(second.getTimestamp());
            return d2.compareTo(d1);
        });

        for(int i = 0; i < recentVideos.size(); i++)
        {
            // HLS items (type containing "mpegurl") are labelled as recommended video without a
            // size. Others show their type and size, or " - " when the size is unknown, and a type
            // that reads "null" gets no size.
            String detail = recentVideos.get(i).getMimeType().toLowerCase().contains("mpegurl") ? "video [" + context.getString(R.string.recommend_download_item) + "] ": recentVideos.get(i).getMimeType();
            String sizeVideo =  recentVideos.get(i).getSize() != null ? TransferUtils.formatFileSize(Long.valueOf(recentVideos.get(i).getSize()), true) : " - ";
            listKeys.add( detail + (recentVideos.get(i).getMimeType().toLowerCase().contains("mpegurl") || recentVideos.get(i).getMimeType().toLowerCase().equalsIgnoreCase("null") ? "" : " - ( " + sizeVideo + " )") );
        }

        // A pick returns true; no valid position returns false.
        showListDialog(context, R.string.last_multimedia_detected, R.string.select_item_download, R.color.browser_primary, R.string.download,listKeys, (materialDialog, view2, newposition, text) -> {
        if(newposition >= 0) {
            MediaItem item = recentVideos.get(newposition);

            try
            {
                getPresenter().startDownloadFromSource(Uri.parse(item.getUrl()).getHost(), item.getUrl());
            }
            catch (Exception ex)
            {
                CrashReporter.logException(ex);
            }

            startVideoDownload(item.getUrl(), item.getMimeType(), null, null, 0, MediaType.parse(item.getMimeType()));
            return true;
        }
        return false;
        });
    }

    /**
     * Hands the playlist and its page URL to the presenter's startM3u8Download.
     */
    private void requestPlaylist(String playlistUrl,Playlist playlist)
    {
        getPresenter().startM3u8Download(playlistUrl, playlist);
    }

    /**
     * Runs once the remote config arrives: enforces the minimum app version and retries the
     * first-launch page. After 250 ms it also reloads the current tab's URL directly in its web
     * view, when a tab, its web view and its URL all exist.
     */
    @Override
    public void onConfigReady()
    {
        checkAppVersion();
        // The first attach's check has usually found no config yet: it runs again now.
        checkFirstLaunch();

        if(rootView != null)
            rootView.postDelayed(() -> {
                if(tabManager != null && tabManager.getCurrentTab() != null  && tabManager.getCurrentTab().getWebView() != null  && tabManager.getCurrentTab().getUrl() != null)
                {
                    tabManager.getCurrentTab().getWebView().loadUrl(tabManager.getCurrentTab().getUrl());
                }
            }, 250);

    }


    /**
     * Asks for the file name and options before downloading. The audio-only row appears only for
     * mp4 items, and the folder choice only when external storage is present. The proposed name
     * fills both the hint and the text.
     */
    @SuppressLint("CheckResult")
    private void showDownloadDialog(final BrowserDownloadItem item, String preventiveName)
    {
        final View vg_v2 = View.inflate(context, R.layout.dialog_choose_name_and_location_custom_layout, null);
        LinearLayout onlyAudio = vg_v2.findViewById(R.id.ll_audio_only);
        LinearLayout chooseFolder = vg_v2.findViewById(R.id.ll_choose_location_to_save);
        if(item.getExtension() != null && item.getExtension().equalsIgnoreCase("mp4"))
            onlyAudio.setVisibility(View.VISIBLE);

        if(TransferUtils.hasExternalStorage(context))
        {
            chooseFolder.setVisibility(View.VISIBLE);
        }
        final com.afollestad.materialdialogs.MaterialDialog.Builder builder = new com.afollestad.materialdialogs.MaterialDialog.Builder(context);
        builder.customView(vg_v2, true);
        builder.negativeText(R.string.cancel);
        builder.positiveText(R.string.download);
        builder.autoDismiss(true);
        builder.titleColor(context.getResources().getColor(R.color.browser_primary));
        builder.negativeColor(context.getResources().getColor(R.color.black));
        builder.positiveColor(context.getResources().getColor(R.color.browser_primary));
        builder.onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
            @Override
            @SuppressLint("CheckResult")
            public void onClick(com.afollestad.materialdialogs.MaterialDialog materialDialog, com.afollestad.materialdialogs.DialogAction dialogAction) {
                TextView nameFile = materialDialog.findViewById(R.id.et_name_file);
                CheckBox cbOnlyAudio = materialDialog.findViewById(R.id.cb_only_audio_from_video);

                // The sanitized name must not be empty; an empty name downloads nothing while the
                // dialog still closes.
                String name = FileNameUtils.sanitizeFileName(nameFile.getText().toString());
                if(name.length() == 0)
                    return;

                RadioButton rbSaveSdcard = materialDialog.findViewById(R.id.rb_save_sdcard);
                boolean saveInSdcard = rbSaveSdcard.isChecked();

                item.setNameFile(name);
                item.setConvertToAudioOnEndDownload(cbOnlyAudio.isChecked());
                // Audio-only needs premium or the remote flag. Without either, the convert dialog
                // offers another choice; with one, the download starts with conversion on.
                if(cbOnlyAudio.isChecked())
                {
                    PurchaseManager.getInstance().checkPremium().flatMap(isV2Enabled -> {
                        if(isV2Enabled)
                            return io.reactivex.Single.just(Boolean.TRUE);
                        return RemoteConfigManager.getInstance().isRemoteFlagEnabled();
                    }).subscribeOn(SchedulerProvider.getInstance().computationScheduler()).observeOn(SchedulerProvider.getInstance().mainThreadScheduler()).subscribe((enabled, error) -> {
                        if(!enabled)
                        {
                            showConvertDialog(item, saveInSdcard);
                        }
                        else
                        {
                            AnalyticsTracker.getInstance(context).logDownloadOnlyAudioStarted();
                            downloadItem(item,saveInSdcard);
                        }
                    });
                }
                else
                {
                    downloadItem(item, saveInSdcard);
                }
            }
        });


        // The name field is filled on the built dialog, before it is shown.
        final com.afollestad.materialdialogs.MaterialDialog dialog = builder.build();
        EditText editText = dialog.findViewById(R.id.et_name_file);
        editText.setHint(preventiveName);
        editText.setText(preventiveName);
        dialog.show();
    }



   /**
    * Blocking update prompt. It cannot be cancelled and does not close itself, so update keeps it
    * open after opening the rating page, and cancel dismisses it and finishes the activity.
    */
   private void showUpdateDialog() {
        if(getActivity() == null)
            return;
        final com.afollestad.materialdialogs.MaterialDialog.Builder builder = new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity());
        builder.title(R.string.update_app_title);
        builder.content(R.string.update_app_content);
        builder.positiveText(R.string.update_app);
        builder.positiveColor(getResources().getColor(R.color.browser_primary));
        builder.negativeText(R.string.cancel);
        builder.onNegative((dialog, which) -> {
            activeDialog.dismiss();
            getActivity().finish();
        });
        builder.cancelable(false);
        builder.autoDismiss(false);
        builder.onPositive((dialog, which) -> {
            ActivityLauncher.openRatingPage(getActivity());
        });

        activeDialog = builder.build();
        activeDialog.show();
    }

    /**
     * Shows the update dialog when the config's minimum version is above the installed one, for
     * example 40 against 38. A version code of 0 or a missing config skips the check.
     */
    private void checkAppVersion()
    {
        int code = TransferUtils.getVersionCode(getActivity());
        if(code == 0)
        {
            return;
        }
        ConfigAppData data = ConfigManager.getInstance().getConfig();
        if(data == null)
            return;

        if(data.getMinVersionAppEnabled() > code)
        {
            showUpdateDialog();
        }
    }

    /**
     * Informs the user only; its button does nothing else.
     */
    private void showUnsupportedM3u8Dialog()
    {
        showAlertDialog(getActivity(), R.string.file_not_supported_m3u8, context.getResources().getString(R.string.file_not_supported_m3u8_content), ()-> {

        }, R.color.browser_primary, R.string.ok);
    }

    /**
     * After 600 ms, opens the welcome site once on the first browser launch, but only once the
     * config has loaded. The flag is cleared before loading, so a repeat call from onConfigReady
     * cannot load it twice.
     */
    private void checkFirstLaunch()
    {
        Logger.d("BROWSERVIEWCONTROLLER check first launch outer");
        if(rootView != null)
            rootView.postDelayed(() -> {
                Logger.d("BROWSERVIEWCONTROLLER check first launch inner");
                // A missing flag reads as TRUE, so a fresh install counts as a first launch.
                if((Boolean)PreferenceStore.getInstance(context, "tdownloader_preference").get("tdownloader_preference_first_open_browser", Boolean.class, Boolean.TRUE) && ConfigManager.getInstance().getConfig() != null)
                {
                    Logger.d("BROWSERVIEWCONTROLLER check first launch inner get model data updated");
                    // The flag is cleared even when the config has no welcome site, so that launch
                    // is skipped for good.
                    PreferenceStore.getInstance(context, "tdownloader_preference").put("tdownloader_preference_first_open_browser", Boolean.FALSE);
                    String welcomeUrl = ConfigManager.getInstance().getConfig().getWelcomeSite();
                    if(tabManager != null && welcomeUrl != null)
                    {
                        tabManager.loadUrl(welcomeUrl);
                        // The welcome page is loaded a second time after another 600 ms.
                        rootView.postDelayed(() -> {
                            if (tabManager != null) {
                                Logger.d("reload welcome page");
                                tabManager.loadUrl(welcomeUrl);
                            }
                        }, 600);
                    }
                }
            }, 600);
    }

    /**
     * Offers three choices for an audio-only request. Without conversion, the flag is cleared and
     * the plain download starts. Download audio shows the wait dialog and gives a
     * ConvertDownloadCallback to the host activity, which must be a BaseController.ControllerHost.
     * Cancel does nothing.
     */
    private void showConvertDialog(BrowserDownloadItem item, boolean saveAsSdcard)
    {
        final com.afollestad.materialdialogs.MaterialDialog.Builder builder = new com.afollestad.materialdialogs.MaterialDialog.Builder(context);
        builder.title(R.string.convert_video_audio_download_title);
        builder.content(R.string.convert_video_audio_download_content);
        builder.neutralColor(context.getResources().getColor(R.color.playlist_primary_dark));
        builder.neutralText(R.string.download_without_conversion);
        builder.positiveText(R.string.download_audio);
        builder.onNeutral((dialog, which) -> {
            AnalyticsTracker.getInstance(context).logDownloadOnlyAudioNoConv();
            item.setConvertToAudioOnEndDownload(Boolean.FALSE);
            downloadItem(item, saveAsSdcard);
        });
        builder.positiveColor(context.getResources().getColor(R.color.browser_primary_dark));
        builder.negativeText(R.string.cancel);
        builder.negativeColor(context.getResources().getColor(R.color.negative_dialog_color));
        builder.onPositive((materialDialog, which) -> {
            showWaitDialog(context, R.color.browser_primary);
            if (getActivity() != null) {
                ((BaseController.ControllerHost)getActivity()).setActionCallback(new ConvertDownloadCallback(BrowserViewController.this, item, saveAsSdcard));
            }
        });
        builder.show();
    }


}
