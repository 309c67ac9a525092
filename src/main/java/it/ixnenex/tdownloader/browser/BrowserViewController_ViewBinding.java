/*
 * Looks up each view the browser screen controller needs in an inflated layout, by resource id,
 * and stores it in the controller's fields; unbind later drops every one of those references. The
 * constructor and unbind work as a pair, and unbind may run only once: a second call throws. Any
 * field added for binding needs both a lookup line in the constructor and a matching null line in
 * unbind. Without the lookup the field stays null; without the null line it keeps its view alive
 * after unbinding.
 */
package it.ixnenex.tdownloader.browser;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.abstractclass.BaseMasterSectionMenuViewController_ViewBinding;
import it.ixnenex.tdownloader.view.widget.LocationBar;
import it.ixnenex.tdownloader.view.widget.TabDrawerLayout;
import it.ixnenex.tdownloader.view.widget.TintedImageButton;
import it.ixnenex.tdownloader.view.widget.Toolbar;
import it.ixnenex.tdownloader.view.widget.ToolbarProgressBar;

/**
 * Binds the BrowserViewController view fields from the layout and clears them again in unbind(). super
 * runs first, so the base controller's fields are bound before these.
 */
public class BrowserViewController_ViewBinding extends BaseMasterSectionMenuViewController_ViewBinding {
  /**
   * Non-null from construction until unbind; setting it to null is how a repeated unbind is
   * detected.
   */
  private BrowserViewController target;

  public BrowserViewController_ViewBinding(BrowserViewController target, View source) {
    super(target, source);

    this.target = target;

    // findRequiredViewAsType throws IllegalStateException, naming the quoted field, when the id is
    // missing from source or the view there is not of the given class. A layout that drops or
    // retypes any of these views therefore fails here at bind time rather than later, when the
    // field is used.
    target.rlContainerWebviews = Utils.findRequiredViewAsType(source, R.id.rl_container_webviews, "field 'rlContainerWebviews'", FrameLayout.class);
    target.omniboxResultsContainer = Utils.findRequiredViewAsType(source, R.id.omnibox_results_container, "field 'omniboxResultsContainer'", FrameLayout.class);
    target.toolbarShadow = Utils.findRequiredViewAsType(source, R.id.toolbar_shadow, "field 'toolbarShadow'", ImageView.class);
    target.homeButton = Utils.findRequiredViewAsType(source, R.id.home_button, "field 'homeButton'", ImageButton.class);
    target.tabSwitcherButton = Utils.findRequiredViewAsType(source, R.id.tab_switcher_button, "field 'tabSwitcherButton'", ImageButton.class);
    target.menuButton = Utils.findRequiredViewAsType(source, R.id.menu_button, "field 'menuButton'", ImageButton.class);
    target.toolbarButtons = Utils.findRequiredViewAsType(source, R.id.toolbar_buttons, "field 'toolbarButtons'", LinearLayout.class);
    target.navigationButton = Utils.findRequiredViewAsType(source, R.id.navigation_button, "field 'navigationButton'", ImageView.class);
    // Custom widget classes such as TintedImageButton, LocationBar, ToolbarProgressBar and the
    // app's own Toolbar must match what the layout inflates for these ids, or the type check
    // throws.
    target.deleteButton = Utils.findRequiredViewAsType(source, R.id.delete_button, "field 'deleteButton'", TintedImageButton.class);
    target.urlActionContainer = Utils.findRequiredViewAsType(source, R.id.url_action_container, "field 'urlActionContainer'", FrameLayout.class);
    target.locationBar = Utils.findRequiredViewAsType(source, R.id.location_bar, "field 'locationBar'", LocationBar.class);
    target.progress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progress'", ToolbarProgressBar.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.browser_toolbar, "field 'mToolbar'", Toolbar.class);
    target.controlContainer = Utils.findRequiredViewAsType(source, R.id.control_container, "field 'controlContainer'", FrameLayout.class);
    target.content = Utils.findRequiredViewAsType(source, R.id.content, "field 'content'", RelativeLayout.class);
    target.tabThumbRecyclerView = Utils.findRequiredViewAsType(source, R.id.tab_thumb_recycler_View, "field 'tabThumbRecyclerView'", RecyclerView.class);
    target.tabAddFab = Utils.findRequiredViewAsType(source, R.id.tab_add_fab, "field 'tabAddFab'", FloatingActionButton.class);
    target.tabThumbContainer = Utils.findRequiredViewAsType(source, R.id.tab_thumb_container, "field 'tabThumbContainer'", FrameLayout.class);
    // The navigation drawer field must be the app's TabDrawerLayout, not a plain drawer class.
    target.rlNavigationDrawer = Utils.findRequiredViewAsType(source, R.id.rl_navigation_drawer, "field 'rlNavigationDrawer'", TabDrawerLayout.class);
    target.rootChild = Utils.findRequiredViewAsType(source, R.id.root_child, "field 'rootChild'", FrameLayout.class);
    target.rlVideoFull = Utils.findRequiredViewAsType(source, R.id.rl_video_full, "field 'rlVideoFull'", FrameLayout.class);
    target.root = Utils.findRequiredViewAsType(source, R.id.root, "field 'root'", FrameLayout.class);
    target.rvMenuApp = Utils.findRequiredViewAsType(source, R.id.rv_menu_app, "field 'rvMenuApp'", RecyclerView.class);
    target.tvVideoFoundTitle = Utils.findRequiredViewAsType(source, R.id.tv_video_found_title, "field 'tvVideoFoundTitle'", TextView.class);
    target.tvVideoFoundContent = Utils.findRequiredViewAsType(source, R.id.tv_video_found_content, "field 'tvVideoFoundContent'", TextView.class);
    target.ivCancelDownload = Utils.findRequiredViewAsType(source, R.id.iv_cancel_download, "field 'ivCancelDownload'", AppCompatImageButton.class);
    target.ivStartDownload = Utils.findRequiredViewAsType(source, R.id.iv_start_download, "field 'ivStartDownload'", AppCompatImageButton.class);
    target.rlVideoFound = Utils.findRequiredViewAsType(source, R.id.rl_video_found, "field 'rlVideoFound'", CardView.class);
    // The field rlErrorLoadingPage is bound from the id fl_error_loading_page as a RelativeLayout;
    // the field and id names differ, so search for both when renaming either one.
    target.rlErrorLoadingPage = Utils.findRequiredViewAsType(source, R.id.fl_error_loading_page, "field 'rlErrorLoadingPage'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    BrowserViewController target = this.target;
    // Reading and clearing this.target before touching any field makes a second unbind fail at
    // once with an exception.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Dropping every view reference lets the controller outlive its view hierarchy without keeping
    // those views in memory.
    target.rlContainerWebviews = null;
    target.omniboxResultsContainer = null;
    target.toolbarShadow = null;
    target.homeButton = null;
    target.tabSwitcherButton = null;
    target.menuButton = null;
    target.toolbarButtons = null;
    target.navigationButton = null;
    target.deleteButton = null;
    target.urlActionContainer = null;
    target.locationBar = null;
    target.progress = null;
    target.mToolbar = null;
    target.controlContainer = null;
    target.content = null;
    target.tabThumbRecyclerView = null;
    target.tabAddFab = null;
    target.tabThumbContainer = null;
    target.rlNavigationDrawer = null;
    target.rootChild = null;
    target.rlVideoFull = null;
    target.root = null;
    target.rvMenuApp = null;
    target.tvVideoFoundTitle = null;
    target.tvVideoFoundContent = null;
    target.ivCancelDownload = null;
    target.ivStartDownload = null;
    target.rlVideoFound = null;
    target.rlErrorLoadingPage = null;

    // The base class is unbound last, in reverse of the constructor's order, so its fields are
    // cleared after this subclass's fields.
    super.unbind();
  }
}
