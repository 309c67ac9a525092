/*
 * Keeps the browser's options menu in step with the current tab. On inflation it caches the menu
 * and its reload item, then sets the forward state, reload or stop, the desktop-mode check and the
 * bookmark star from the tab, using neutral values when there is no tab. updateReloadIcon and
 * updateBookmarkIcon refresh those items later, so inflateMenu must run first; after
 * releaseReloadItem, reload updates do nothing.
 */
package it.ixnenex.tdownloader.browser;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.ui.MenuProvider;
import it.ixnenex.webtab.BrowserController;
import it.ixnenex.webtab.WebTab;

public class BrowserMenuHandler implements MenuProvider {

    private BrowserController browser;
    private Menu menu;
    private MenuItem reloadItem;

    public BrowserMenuHandler(BrowserController browser) {
        this.browser = browser;
    }

    @Override
    public void inflateMenu(Menu menu) {
        this.menu = menu;

        reloadItem = menu.findItem(R.id.reload_menu_id);
        menu.setGroupVisible(R.id.PAGE_MENU, true);

        WebTab tab = browser.getCurrentTab();
        if (tab != null) {
            menu.findItem(R.id.forward_menu_id).setEnabled(tab.canGoForward());
            // Alpha is 255 (fully opaque) when forward is possible and 100 when it is not, so the
            // icon dims along with being disabled.
            int alpha = (tab.canGoForward()) ? 255 : 100;
            menu.findItem(R.id.forward_menu_id).getIcon().setAlpha(alpha);
            updateReloadIcon(tab.isLoading());
            menu.findItem(R.id.request_desktop_site_id).setChecked(tab.isDesktopMode());
        } else {
            menu.findItem(R.id.forward_menu_id).setEnabled(false);
            menu.findItem(R.id.forward_menu_id).getIcon().setAlpha(100);
            updateReloadIcon(false);
            menu.findItem(R.id.request_desktop_site_id).setChecked(false);
        }

        updateBookmarkIcon();
    }

    @Override
    public boolean canShowMenu() {
        return true;
    }

    /**
     * Update the reload / stop menu item
     */
    public void updateReloadIcon(boolean isLoading) {
        if (reloadItem == null) {
            return;
        }
        Drawable reloadDrawable = reloadItem.getIcon();
        // The level is 1 while loading and 0 otherwise. Drawable.setTint exists only from API 21,
        // so on older devices the icon keeps its own color.
        reloadDrawable.setLevel(isLoading ? 1 : 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            reloadDrawable.setTint(TDownloadedApplication.getInstance().getApplicationContext().getResources().getColor(R.color.black));
        }
        reloadItem.setTitle(isLoading ? R.string.accessibility_btn_stop_loading : R.string.accessibility_btn_refresh);
    }

    public void releaseReloadItem() {
        reloadItem = null;
    }

    public void updateBookmarkIcon() {
        // This reads the cached menu, so calling it before inflateMenu fails on a null menu. The
        // star is filled and checked exactly when browser.canHandleCurrentUrl() is true.
        MenuItem item = menu.findItem(R.id.bookmark_this_page_id);
        if (browser.canHandleCurrentUrl()) {
            item.setIcon(R.drawable.btn_star_filled);
            item.setChecked(true);
        } else {
            item.setIcon(R.drawable.btn_star);
            item.setChecked(false);
        }
    }

}
