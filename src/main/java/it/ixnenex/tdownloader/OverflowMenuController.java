/*
 * Shows an overflow popup menu built lazily on the first show. The menu resource is inflated once
 * into the Menu of a PopupMenu, and the provider adjusts that menu before every show. The
 * WrenchMenu popup and its AutoScroller are created once and reused. Each show measures the
 * window's visible frame and display size before showing. Selected items go to the listeners in
 * registration order; the first one returning true stops the search, otherwise the activity
 * handles the item.
 */
package it.ixnenex.tdownloader;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.ui.MenuActionListener;
import it.ixnenex.tdownloader.ui.MenuProvider;
import it.ixnenex.tdownloader.view.widget.WrenchMenu;

import java.util.ArrayList;

public class OverflowMenuController {

    /**
     * Called in the order they were added; that order decides which listener wins a selection.
     */
    private ArrayList<MenuActionListener> listeners;
    private final Activity activity;
    private final MenuProvider provider;
    private WrenchMenu popup;
    private AutoScroller mAutoScroller;
    /**
     * Inflated on the first show and reused, so later shows only let the provider modify it.
     */
    private Menu menu;
    private final int menuResId;

    public OverflowMenuController( Activity activity, MenuProvider provider, int menu) {
        this.activity = activity;
        this.provider = provider;
        listeners = new ArrayList<>();
        menuResId = menu;
    }

    public void addListener(MenuActionListener listener) {
        listeners.add(listener);
    }

    public void dismiss() {

        // Only stops the auto-scroller. mAutoScroller exists only after a show created it.
        mAutoScroller.stop();
    }

    public boolean isShowing() {
        return popup != null && popup.isShowing();
    }

    /**
     * Ignored before the first show, since the popup does not exist yet.
     */
    public void setMaxHeight(int height) {
        if( popup != null )  {
            popup.refreshItem(height);
        }
    }

    public void notifyVisibilityChanged(boolean isVisible) {

        for( MenuActionListener listener : listeners ) {
            listener.setSearchActive( isVisible );
        }
    }

    /**
     * Stops at the first listener that returns true. If none does, or there are no listeners, the
     * item goes to the activity.
     */
    public void onItemSelected( MenuItem item ) {

        boolean handled = false;
        for( MenuActionListener listener : listeners ) {
            handled = listener.onMenuItemClick(item);
            if( handled ) {
                break;
            }
        }

        if( !handled ) {
            activity.onOptionsItemSelected( item );
        }

    }

    /**
     * Returns false without showing when the provider refuses or the popup is already open.
     * Otherwise it shows the popup and returns true.
     */
    public boolean show(View anchorView, boolean isTouch, boolean mIsKeyboardRequested) {

        if( provider.canShowMenu() && !isShowing() ) {

            ContextThemeWrapper wrapper = new ContextThemeWrapper(activity, R.style.OverflowMenuThemeLight);

            if( menu == null ) {
                PopupMenu menu = new PopupMenu(wrapper, anchorView);
                menu.inflate(menuResId);

                this.menu = menu.getMenu();
            }

            // Runs on every show, so provider changes to the cached menu take effect each time.
            provider.inflateMenu( menu );

            if( popup == null ) {

                // The theme's small list item height and divider height set the popup's sizing; a
                // missing divider counts as height 0.
                TypedArray ta = wrapper.obtainStyledAttributes(new int[] {android.R.attr.listPreferredItemHeightSmall, android.R.attr.listDivider});
                int itemHeight = ta.getDimensionPixelSize(0, 0);
                int listDividerHeight = 0;
                Drawable listDivider = ta.getDrawable(1);
                if (listDivider != null) {
                    listDividerHeight = listDivider.getIntrinsicHeight();
                }
                ta.recycle();


                // The controller passes itself to the popup, which presumably routes selections
                // back through onItemSelected.
                popup = new WrenchMenu(  menu, itemHeight, listDividerHeight, this, activity.getResources());
                mAutoScroller = new AutoScroller(activity, popup, itemHeight );
            }

            Rect viewRect = new Rect();

            // The visible frame excludes areas such as the status bar or keyboard.
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(viewRect);

            // Fall back to the whole decor view when no visible frame is reported.
            if( viewRect.left < 0 && viewRect.top < 0 ) {

                viewRect.left = 0;
                viewRect.top = 0;
                viewRect.right = activity.getWindow().getDecorView().getWidth();
                viewRect.bottom = activity.getWindow().getDecorView().getHeight();

            }
            // Rotation and display height let the popup choose placement and a maximum height.
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            Point size = new Point();
            activity.getWindowManager().getDefaultDisplay().getSize(size);
            popup.show(wrapper, anchorView, isTouch, rotation, viewRect, size.y);

            // Resets scroll state on each show, and animates only when a keyboard request opened
            // the menu.
            mAutoScroller.start(mIsKeyboardRequested);


            return true;
        } else {
            return false;
        }
    }



}
