/*
 * Provides a shared base for section screens that have a navigation drawer listing six app
 * sections, and swaps Conductor controllers on the router when the user picks one. A menu click
 * stores the chosen tag and closes the drawer. The drawer-closed callback then calls
 * navigateToSection, so the switch happens only after the drawer has closed. The click listener,
 * drawer listener, onAttach and saved state all share currentTag, selectedTag, sectionChanged and
 * menuPosition. setupMenu must run after contentView is set and before onAttach, which uses
 * menuAdapter without a null check. While the controller tagged "browser_tag" is alive, it is kept
 * underneath the other sections.
 */
package it.ixnenex.tdownloader.abstractclass;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.RouterTransaction;

import io.reactivex.Single;
import io.reactivex.disposables.Disposable;

import it.ixnenex.CrashReporter;
import it.ixnenex.PlayServicesChecker;
import it.ixnenex.PurchaseManager;
import it.ixnenex.RemoteConfigManager;
import it.ixnenex.SurveyManager;
import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.advancedsearch.AdvancedSearchViewController;
import it.ixnenex.tdownloader.appmenu.AppMenuAdapter;
import it.ixnenex.tdownloader.archive.ArchiveViewController;
import it.ixnenex.tdownloader.browser.BrowserViewController;
import it.ixnenex.tdownloader.download2.SchedulerProvider;
import it.ixnenex.tdownloader.model.MenuAppItem;
import it.ixnenex.tdownloader.playlists.PlaylistsCatalogViewController;
import it.ixnenex.tdownloader.removeadv.RemoveAdvViewController;
import it.ixnenex.tdownloader.settings.SettingsViewController;
import it.ixnenex.tdownloader.swipe.StringListener;
import it.ixnenex.tdownloader.transferfiles.TransferFilesViewController;
import it.ixnenex.tdownloader.ui.ToolbarHost;
import it.ixnenex.tdownloader.view.widget.SlideChangeHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply the section tag and title, and call setNavigationDrawer (if needed), setupMenu
 * and setupToolbar after their view exists.
 */
public abstract class BaseMasterSectionMenuViewController extends BaseController {

  @BindView(R.id.toolbar)
  protected Toolbar toolbar;
  @BindView(R.id.rl_navigation_drawer)
  protected DrawerLayout mNavigationDrawer;
  @BindView(R.id.rl_drawer_container)
  protected RelativeLayout rlDrawerContainer;
  @BindView(R.id.rl_header_drawer)
  protected CardView rlHeaderDrawer;
  @BindView(R.id.tv_menu_remove_adv)
  protected TextView tvMenuRemoveAdv;
  @BindView(R.id.iv_poll_ready)
  protected AppCompatImageView ivPollReady;
  /**
   * Not bound by annotation; setupMenu looks it up in contentView, so it is null until then.
   */
  protected   RecyclerView recyclerView;
  private AppMenuAdapter menuAdapter;
  /**
   * The adapter is given this same list instance, so populateMenuItems clears and refills it in
   * place instead of replacing it.
   */
  private ArrayList<MenuAppItem> menuItems = new ArrayList<>();
  protected   LinearLayoutManager layoutManager;
  /**
   * Set by the click listener when the tag differs from currentTag; navigateToSection consumes it
   * and resets it.
   */
  private boolean sectionChanged = false;
  /**
   * Holds the tag to navigate to. After a navigation it becomes "", so a later click on any tag
   * counts as a change.
   */
  private   String  currentTag  = "";
  private   int     menuPosition= 0;
  /**
   * The last tag picked or navigated to; findMenuItemByTag reads it.
   */
  private   String  selectedTag;
  protected View contentView;
  protected Disposable surveySubscription;
  protected ActionBarDrawerToggle drawerToggle;

  public BaseMasterSectionMenuViewController() {
  }

  public BaseMasterSectionMenuViewController(Bundle args) {
    super(args);
  }


  /**
   * String resource id that setupToolbar uses as the action bar title.
   */
  public abstract int getTitleResId();

  /**
   * Receives a section tag from the adapter's row clicks and from the drawer header click in
   * setupMenu.
   */
  private StringListener menuClickListener = new StringListener() {


    @Override
    public void onResult(String string) {
      selectedTag=string;
      // Case-insensitive, so picking the row of the current section leaves sectionChanged false
      // and closing the drawer does nothing.
      if(!string.equalsIgnoreCase(currentTag)){
        sectionChanged=true;
        currentTag=string;
      }
      // Navigation happens only in drawerListener.onDrawerClosed, so without a drawer a click
      // records the tag but switches nothing.
      if(mNavigationDrawer!=null){
        mNavigationDrawer.closeDrawer(GravityCompat.START);
      }
    }
  };

  // listener on the navigation drawer of active/deactive
  private DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
    @Override
    public void onDrawerOpened(@NonNull View drawerView) {
    }

    // Fires for every close, including a toolbar tap or a back press, but navigates only after a
    // real section change.
    @Override
    public void onDrawerClosed(@NonNull View drawerView) {
      // switch section if a new one was picked from the menu
      if (sectionChanged){
        navigateToSection();
      }
    }

    @Override
    public void onDrawerStateChanged(int newState) {

      // Called when the drawer motion state changes.
    }

    @Override
    public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
      // Called when the drawer slide position changes.

    }
  };


  /**
   * Selects the row of this subclass's section, then rebuilds the six entries in a fixed order.
   */
  private void populateMenuItems(){

    currentTag=getSectionTag();
    menuPosition=getMenuPositionForTag();
    menuAdapter.setSelectedPosition(menuPosition);


    menuItems.clear();

    MenuAppItem itemArchive = new MenuAppItem();
    itemArchive.setColor_back(R.color.archive_primary);
    itemArchive.setName_section_resource(R.string.section_archive);
    itemArchive.setSrc_resource(R.drawable.ic_folder_open_white_36dp);
    itemArchive.setTag("archive");

    MenuAppItem itemBrowser = new MenuAppItem();
    itemBrowser.setColor_back(R.color.browser_primary);
    itemBrowser.setName_section_resource(R.string.section_browser);
    itemBrowser.setSrc_resource(R.drawable.ic_web_white_36dp);
    itemBrowser.setTag("browser");

    MenuAppItem itemTranfer = new MenuAppItem();
    itemTranfer.setColor_back(R.color.transfer_primary);
    itemTranfer.setName_section_resource(R.string.section_transfer);
    itemTranfer.setSrc_resource(R.drawable.ic_cloud_queue_white_36dp);
    itemTranfer.setTag("transfer");

    MenuAppItem itemSetting = new MenuAppItem();
    itemSetting.setColor_back(R.color.settings_primary);
    itemSetting.setName_section_resource(R.string.section_settings);
    itemSetting.setSrc_resource(R.drawable.ic_settings_white_36dp);
    itemSetting.setTag("settings");

    MenuAppItem itemAdvancedSearch = new MenuAppItem();
    itemAdvancedSearch.setColor_back(R.color.archive_primary);
    itemAdvancedSearch.setName_section_resource(R.string.section_advanved_search);
    itemAdvancedSearch.setSrc_resource(R.drawable.ic_search_white_36dp);
    itemAdvancedSearch.setTag("advanced_search");

    MenuAppItem itemPlaylist = new MenuAppItem();
    itemPlaylist.setColor_back(R.color.playlist_primary);
    itemPlaylist.setName_section_resource(R.string.section_playlists);
    itemPlaylist.setSrc_resource(R.drawable.ic_playlist_add_white_36dp);
    itemPlaylist.setTag("playlist");

    // The order added here defines the row indices that getMenuPositionForTag returns: browser 0,
    // archive 1, playlist 2, transfer 3, advanced_search 4, settings 5.
    menuItems.add(itemBrowser);
    menuItems.add(itemArchive);
    menuItems.add(itemPlaylist);
    menuItems.add(itemTranfer);
    menuItems.add(itemAdvancedSearch);
    menuItems.add(itemSetting);

    menuAdapter.notifyDataSetChanged();

    if (context != null) {

      String removeAdv = context.getString(R.string.advertising_label);
      if (tvMenuRemoveAdv != null) {
        // The label resource is parsed as HTML, so markup in the string is rendered as styled
        // text.
        tvMenuRemoveAdv.setText(Html.fromHtml(removeAdv), TextView.BufferType.SPANNABLE);
      }
    }
  }

  /**
   * Maps this subclass's tag to its row, matching the add order in populateMenuItems; any other
   * tag, such as "remove_adv", falls back to 0, the browser row. getSectionTag must not return
   * null.
   */
  private int getMenuPositionForTag(){
    if(getSectionTag().equalsIgnoreCase("archive")){
      return 1;
    }else if(getSectionTag().equalsIgnoreCase("browser")){
      return 0;
    }else if(getSectionTag().equalsIgnoreCase("transfer")){
      return 3;
    }else if(getSectionTag().equalsIgnoreCase("settings")){
      return 5;
    }else if(getSectionTag().equalsIgnoreCase("playlist")){
      return 2;
    }else if(getSectionTag().equalsIgnoreCase("advanced_search")){
      return 4;
    }
    return 0;
  }


  /**
   * Must be non-null, since equalsIgnoreCase is called on it throughout.
   */
  protected abstract String getSectionTag();

  /**
   * Linear case-insensitive search on selectedTag; with no match, as for null or "remove_adv", it
   * returns the first entry (browser). It throws if the list is still empty, i.e. before
   * populateMenuItems has run.
   */
  private MenuAppItem findMenuItemByTag(){
    for(int i=0; i<menuItems.size(); i++){
      if(menuItems.get(i).getTag().equalsIgnoreCase(selectedTag)){
        return menuItems.get(i);
      }
    }
    return  menuItems.get(0);//default
  }

  private void navigateToSection(){

    // Every section except the browser puts the host into its empty state first.
    if(host!=null&&!currentTag.equalsIgnoreCase("browser")){
      host.showEmptyState();
    }
    if(currentTag.equalsIgnoreCase("archive")){
      pushSectionController("archive_tag", new ArchiveViewController());
    }else if(currentTag.equalsIgnoreCase("browser")){
      openBrowserSection();

    }else if(currentTag.equalsIgnoreCase("playlist")){

      pushSectionController("playlists_tag", new PlaylistsCatalogViewController());

    }else if(currentTag.equalsIgnoreCase("transfer")){
      pushSectionController("trasnfer_tag", new TransferFilesViewController());

    }else if(currentTag.equalsIgnoreCase("settings")){
      pushSectionController("settings_tag", new SettingsViewController());

    } else if (currentTag.equalsIgnoreCase("advanced_search")) {
      pushSectionController("settings_tag", new AdvancedSearchViewController());
    } else if (currentTag.equalsIgnoreCase("remove_adv")) {
      pushSectionController("remove_adv_tag", new RemoveAdvViewController());
    }

    // Clears the pending change and keeps the opened tag in selectedTag, so getMenuItem reports
    // it; clearing currentTag makes the next click always navigate.
    sectionChanged=false;
    selectedTag=currentTag;
    currentTag="";
  }

  /**
   * Reuses a live browser controller as the new root so its page state survives; otherwise pushes
   * a fresh one on top of the current stack.
   */
  private void openBrowserSection(){
    Controller browserController = getRouter().getControllerWithTag("browser_tag");
    // Live means found by tag, not being destroyed and not already destroyed.
    if(browserController!=null&&(!browserController.isBeingDestroyed())&&(!browserController.isDestroyed())){
      getRouter().setRoot(RouterTransaction.with(browserController)
                                           .pushChangeHandler(new SlideChangeHandler())
                                           .popChangeHandler(new SlideChangeHandler())
                                           .tag("browser_tag"));
    }else{
      getRouter().pushController(RouterTransaction.with(new BrowserViewController())
                                                  .pushChangeHandler(new SlideChangeHandler())
                                                  .popChangeHandler(new SlideChangeHandler())
                                                  .tag("browser_tag"));
    }

  }


  /**
   * Check.and.be.notified.when.survey.changes.its.status
   */
  protected void observeSurveyStatus() {
    // Hides the indicator first, then shows it if a survey is available now, so the icon reflects
    // the current state before any stream event arrives.
    if (ivPollReady != null) {
      ivPollReady.setVisibility(View.GONE);
    }
    if (SurveyManager.getInstance().isSurveyAvailable()) {
      if (ivPollReady != null) {
        ivPollReady.setVisibility(View.VISIBLE);
      }
    }
    // Stream events can only show the indicator, never hide it; the Disposable is kept so onDetach
    // can end it.
    surveySubscription = SurveyManager.getInstance().getStatusStream()
            .subscribe(status -> {
              if (status.equalsIgnoreCase("STATUS_SURVEY_AVAILABLE")) {
                if (ivPollReady != null) {
                  ivPollReady.setVisibility(View.VISIBLE);
                }
              }
            });
  }

  /**
   * The header is hidden if the feature is disabled, if the user is premium, or if the remote flag
   * is on. Any error becomes FALSE, leaving it visible. Example: premium gives Single.just(TRUE),
   * so GONE; non-premium with the flag off gives VISIBLE; a failing purchase check gives FALSE, so
   * VISIBLE. The returned Disposable is not kept, which the CheckResult suppression covers.
   */
  @SuppressLint("CheckResult")
  protected void updateHeaderVisibility() {
    if (PlayServicesChecker.getInstance()
            .isFeatureDisabled()) {
      // No null check here; the binding marks this view as required.
      rlHeaderDrawer.setVisibility(android.view.View.GONE);
    } else {

      PurchaseManager.getInstance()
              .checkPremium()
              .flatMap(isPremium -> {
                      if (isPremium) {
                        return Single.just(Boolean.TRUE);
                      }
                      return RemoteConfigManager.getInstance()
                              .isRemoteFlagEnabled();
                    }
              )                         //if error return false
              .onErrorReturnItem(Boolean.FALSE)
              .subscribeOn(SchedulerProvider.getInstance()
                      .computationScheduler())
              .observeOn(SchedulerProvider.getInstance()
                      .mainThreadScheduler())
              .subscribe((isDisabled, throwable) -> {
                // The work runs on the computation scheduler, and this callback runs on the main
                // thread, so views can be touched directly.
                try {
                  if (rlHeaderDrawer != null) {
                    if(isDisabled){
                      rlHeaderDrawer.setVisibility(android.view.View.GONE);
                    }else{
                      rlHeaderDrawer.setVisibility(android.view.View.VISIBLE);
                    }
                  }
                } catch (Exception ex) {
                  if (rlHeaderDrawer != null) {
                    rlHeaderDrawer.setVisibility(android.view.View.VISIBLE);
                  }
                }
              });
    }
  }

  /**
   * Lets subclasses read the menu entry of the last selected or restored tag, defaulting to
   * browser.
   */
  protected MenuAppItem getMenuItem(){
    return findMenuItemByTag();
  }

  /**
   * Returns true only when it actually closed an open drawer, so a caller can treat the event as
   * consumed.
   */
  public boolean closeDrawer() {
    if (mNavigationDrawer != null && mNavigationDrawer.isDrawerOpen(GravityCompat.START)) {
      mNavigationDrawer.closeDrawer(GravityCompat.START);
      return true;
    }
    return false;
  }

  /**
   * Raises the drawer container and menu list above the content so they draw on top and get
   * touches; recyclerView must already be set by setupMenu.
   */
  public void bringDrawerToFront() {
    rlDrawerContainer.bringToFront();
    recyclerView.bringToFront();
  }


  /**
   * With a live browser, its loading is stopped and the back stack becomes [browser, new section],
   * so back from the section returns to the browser. Otherwise the new controller becomes the only
   * root.
   */
  public void pushSectionController(String tagToPush, Controller controller) {

    Controller browserController = getRouter().getControllerWithTag("browser_tag");
    if(browserController!=null&&(!browserController.isBeingDestroyed())&&(!browserController.isDestroyed())){
      ((BrowserViewController) browserController).stopLoading();
      List<RouterTransaction> list = new ArrayList<>();
      RouterTransaction transactionBrowser = RouterTransaction.with(browserController)
                                                              .pushChangeHandler(new SlideChangeHandler())
                                                              .popChangeHandler(new SlideChangeHandler())
                                                              .tag("browser_tag");

      RouterTransaction transaction = RouterTransaction.with(controller)
                                                       .pushChangeHandler(new SlideChangeHandler())
                                                       .popChangeHandler(new SlideChangeHandler())
                                                       .tag(tagToPush);
      list.add(transactionBrowser);
      list.add(transaction);
      // Replaces the whole stack in one change, animated with the slide handler.
      getRouter().setBackstack(list,new SlideChangeHandler());
    }else{
      getRouter().setRoot(RouterTransaction.with(controller)
                                           .pushChangeHandler(new SlideChangeHandler())
                                           .popChangeHandler(new SlideChangeHandler())
                                           .tag(tagToPush));
    }

  }

  /**
   * For subclasses whose layout lacks the optional bound drawer; call it before setupMenu and
   * setupToolbar, which attach listeners to it.
   */
  protected void setNavigationDrawer(DrawerLayout mNavigationDrawer) {
    this.mNavigationDrawer = mNavigationDrawer;
  }

  /**
   * Requires contentView to be set. The adapter is created before populateMenuItems, because that
   * method selects a row and notifies the adapter.
   */
  protected void setupMenu() {

    // Uses the application context, not the activity, for the adapter.
    menuAdapter = new AppMenuAdapter(TDownloadedApplication.getInstance().getApplicationContext(), menuItems);
    menuAdapter.setOnItemClickListener(menuClickListener);
    menuAdapter.setSelectedPosition(menuPosition);
    populateMenuItems();

    // use a linear layout manager
    layoutManager = new LinearLayoutManager(getActivity());

    recyclerView=contentView.findViewById(R.id.rv_menu_app);
    recyclerView.setHasFixedSize(true);
    recyclerView.setLayoutManager(layoutManager);

    recyclerView.setAdapter(menuAdapter);

    if(mNavigationDrawer!=null){
      // Attaching this listener is what turns menu clicks into navigation.
      mNavigationDrawer.addDrawerListener(drawerListener);
    }
    recyclerView.bringToFront();

    // clicking the drawer header opens the remove adv section
    rlHeaderDrawer.setOnClickListener(l -> menuClickListener.onResult("remove_adv"));

  }

  /**
   * Configure our Toolbar and Drawer Layout
   */
  protected void setupToolbar() {
    // setSupportActionBar is guarded, but the lines below still need a non-null activity that
    // implements ToolbarHost.
    if (getActivity() != null) {
      ((ToolbarHost) getActivity()).setSupportActionBar(toolbar);
    }
    ActionBar actionBar = ((ToolbarHost) getActivity()).getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setHomeButtonEnabled(true);
    // Title comes from the subclass through getTitleResId.
    actionBar.setTitle(getTitleResId());
    if (toolbar != null) {
      toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View v) {
                                               if (mNavigationDrawer != null) {
                                                 // close the drawer if open, otherwise open it at start
                                                 if (mNavigationDrawer.isDrawerOpen(GravityCompat.START)) {
                                                   mNavigationDrawer.closeDrawer(GravityCompat.START);
                                                 } else {
                                                   // Raises the drawer above the content before opening
                                                   // so it is drawn on top.
                                                   bringDrawerToFront();
                                                   mNavigationDrawer.openDrawer(GravityCompat.START);

                                                 }
                                               }
                                             }
                                           }
      );
    }

    // Each override only calls super; the toggle is registered alongside drawerListener, and both
    // receive drawer events.
    drawerToggle = new ActionBarDrawerToggle(getActivity(), mNavigationDrawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

      @Override
      public void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);
      }

      @Override
      public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
      }

      @Override
      public void onDrawerStateChanged(int newState) {
        super.onDrawerStateChanged(newState);
      }

      @Override
      public void onDrawerSlide(View drawerView, float slideOffset) {
        super.onDrawerSlide(drawerView, slideOffset);
      }

    };
    if (mNavigationDrawer != null) {
      mNavigationDrawer.addDrawerListener(drawerToggle);
    }
  }

  /**
   * Back closes an open drawer; otherwise it finishes the activity instead of popping the router.
   * It always returns true, so back is never passed on.
   */
  @Override
  public boolean handleBack() {
    if (mNavigationDrawer != null) {
      if (mNavigationDrawer.isDrawerOpen(GravityCompat.START)) {
        mNavigationDrawer.closeDrawer(GravityCompat.START);
        return true;
      } else {
        if(getActivity()!=null){
          getActivity().finish();
        }

        return true;
      }
    } else {
      if(getActivity()!=null){
        getActivity().finish();
      }
      return true;
    }
  }


  @Override
  protected void onAttach(@NonNull View view) {
    super.onAttach(view);
    Log.d("BaseMasterController","instance class" + this.getClass().getName());
    // Resets currentTag to this screen's own section, so clicking its own row does not navigate,
    // and highlights that row.
    currentTag=getSectionTag();
    menuPosition=getMenuPositionForTag();
    menuAdapter.setSelectedPosition(menuPosition);
    menuAdapter.notifyDataSetChanged();

    bringDrawerToFront();
    updateHeaderVisibility();
    observeSurveyStatus();

    host.showMessage(currentTag);

    // The browser section refreshes the host; every other section calls finishActivity on it.
    if (getSectionTag().equalsIgnoreCase("browser")) {
      host.refresh();
    } else {
      host.finishActivity();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  /**
   * Ends the survey subscription started in onAttach, so repeated attaches do not stack listeners.
   */
  @Override
  protected void onDetach(@NonNull View view) {
    super.onDetach(view);
    if (surveySubscription != null && !surveySubscription.isDisposed()) {
      surveySubscription.dispose();
    }
  }

  /**
   * Only request code 10001 is handled; other codes are ignored.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 10001:
        // An empty result, as when the request is cancelled, counts as a denial and shows the
        // toast.
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          try {
            // Failures opening the database are printed and sent to the crash reporter rather than
            // rethrown.
            TDownloadedApplication.getInstance().getRealm();
          } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.logException(e);
          }
        } else {
          Toast.makeText(getActivity(), R.string.need_storage_permission, Toast.LENGTH_SHORT).show();
        }
        break;
    }

  }


  @Override
  protected void onRestoreInstanceState(@NonNull Bundle saved) {
    super.onRestoreInstanceState(saved);
    // Restores the row and tag, and copies the tag into selectedTag so getMenuItem reflects the
    // restored section.
    menuPosition=saved.getInt("lastPositionMenu");
    currentTag=saved.getString("lastTag");
    selectedTag=currentTag;
  }

  @Override
  protected void onSaveInstanceState(@NonNull Bundle outState) {
    // Keys must match those read in onRestoreInstanceState.
    outState.putInt("lastPositionMenu",menuPosition);
    outState.putString("lastTag",currentTag);
    super.onSaveInstanceState(outState);
  }
}
