/*
 * Shows the visible items of a Menu in a modal ListPopupWindow anchored to a view. show builds the
 * popup and sets its background, width, height and offsets before showing it. After showing it,
 * show wires up key handling and fading edges and, unless reduced motion is on, plays each row's
 * tagged enter animator after the first layout. Item clicks and selectItem dismiss the popup and
 * then pass the item to the OverflowMenuController, which is also told about visibility changes
 * and dismissal. The popup, adapter and animator are replaced on every show, and the query methods
 * return early or false before show has run.
 */
package it.ixnenex.tdownloader.view.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupWindow;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.AnimationFrameTimeHistogram;
import it.ixnenex.tdownloader.OverflowMenuController;
import it.ixnenex.tdownloader.adapter.MenuAdapter;
import it.ixnenex.tdownloader.download2.DrawableUtils;
import it.ixnenex.tdownloader.download2.MotionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a menu in a ListPopupWindow anchored to a view.
 */
public class WrenchMenu implements AdapterView.OnItemClickListener, View.OnKeyListener {

    private AnimatorSet openAnimator;
    private final int itemHeight;
    private final int negativeVerticalOffset;
    private final Menu menu;
    private final int itemGap;
    private final int fadeDistance;
    private ListPopupWindow popup;
    private OverflowMenuController listener;
    /**
     * In updateOffset, values other than 0, 1 and 2, such as this -1, leave an overflow popup at
     * the window's left edge.
     */
    private int alignment = -1;
    private boolean isOverflow;
    private MenuAdapter adapter;

    public WrenchMenu(Menu menu, int itemHeight, int itemGap,
                      OverflowMenuController listener, Resources resources) {

        AnimationFrameTimeHistogram.register("WrenchMenu.OpeningAnimationFrameTimes");
        this.menu = menu;
        this.itemHeight = itemHeight;
        this.listener = listener;
        this.itemGap = itemGap;
        negativeVerticalOffset = resources.getDimensionPixelSize(R.dimen.menu_negative_software_vertical_offset);
        fadeDistance = resources.getDimensionPixelSize(R.dimen.menu_vertical_fade_distance);
    }

    /**
     * Starts the icon animations.
     */
    private void playItemAnimations() {
        openAnimator = new AnimatorSet();
        ViewGroup list = popup.getListView();
        AnimatorSet.Builder builder = null;
        // Walks only the rows the list has created, and skips any row without an enter animator
        // tag.
        for (int i = 0; i < list.getChildCount(); i++) {
            View overflowMenuItem = list.getChildAt(i);

            Animator enterAnimation = (Animator) overflowMenuItem.getTag(
                    R.id.menu_item_enter_anim_id);
            if (enterAnimation != null) {
                // The first animator opens the builder and later ones join it with with(), so they
                // all start together; with no tagged rows, the empty set starts and ends at once.
                if (builder == null) {
                    builder = openAnimator.play(enterAnimation);
                } else {
                    builder.with(enterAnimation);
                }
            }
        }
        openAnimator.start();
    }

    /**
     * Limits the popup height so that it fits in the available space.
     */
    private void updateHeight(int numItems, Rect padding, int chromeHeight, Rect backgroundPaddingRect) {
        View anchorView = popup.getAnchorView();
        // Anchor position relative to the top of the available area.
        int[] anchorViewLocation = new int[2];
        anchorView.getLocationOnScreen(anchorViewLocation);
        anchorViewLocation[1] -= padding.top;

        // Only an overflow anchor's own height is excluded from the space below it.
        int anchorViewHeight = isOverflow ? anchorView.getHeight() : 0;

        if (anchorViewLocation[1] > chromeHeight) {
            // Anchor is below chromeHeight: use the full available height.
            anchorViewLocation[1] = padding.height();
        }

        // Larger of the space above and below the anchor view, minus the background padding.
        int availableHeight = Math.max(anchorViewLocation[1],
                padding.height() - anchorViewLocation[1] - anchorViewHeight);
        availableHeight -= backgroundPaddingRect.bottom;


        if (isOverflow) {
            availableHeight -= backgroundPaddingRect.top;
        }

        // Example: padding height 2000 and top 100, an anchor at screen y 150 with height 100, and
        // chromeHeight 200. The y becomes 50, which is not above 200, so available = max(50, 2000
        // - 50 - 100) = 1850; subtracting a background padding of 10 at top and bottom leaves
        // 1830, and with itemHeight 48 and itemGap 0, 38 items fit.
        int maxItemsVisible = availableHeight / (itemHeight + itemGap);

        if (maxItemsVisible < numItems) {
            // Fit the visible items plus half of another one.
            int maxExpWidth = maxItemsVisible * (itemHeight + itemGap);
            int lastItemHeight = (int) (0.5f * itemHeight);
            int maxItemHeight = maxExpWidth + lastItemHeight;
            // Continuing the example with 40 items: 38 * 48 + 24 = 1848 does not fit in 1830, so
            // one full item is traded for the half item, giving 1800 plus 20 of padding, a 1820 px
            // popup.
            if (maxItemHeight < availableHeight) {
                popup.setHeight(maxItemHeight + backgroundPaddingRect.top + backgroundPaddingRect.bottom);
            } else {
                maxExpWidth -= itemHeight;
                maxExpWidth += lastItemHeight;
                popup.setHeight(maxExpWidth + backgroundPaddingRect.top + backgroundPaddingRect.bottom);
            }
        } else {
            // When every item fits, the popup wraps its content.
            popup.setHeight(ListPopupWindow.WRAP_CONTENT);
        }
    }

    /**
     * Updates the popup offsets depending on whether the menu is anchored to the menu button.
     */
    private void updateOffset(ListPopupWindow popup, int alignment, Rect padding,
                              Rect selectorPadding) {
        int[] loc = new int[2];
        popup.getAnchorView().getLocationInWindow(loc);
        final int anchorViewHeight = popup.getAnchorView().getHeight();
        if (isOverflow) {
            // Starting at minus the anchor's x cancels the anchor position, so the offsets below
            // count from the window's left edge.
            int leftOffset = -loc[0];
            switch (alignment) {
                case 1:
                    // Alignment 1 puts the popup against the right edge of the padding area;
                    // alignments 0 and 2 center it in that width.
                    leftOffset += padding.width() - this.popup.getWidth();
                    break;
                case 0:
                case 2:
                    leftOffset += (padding.width() - this.popup.getWidth()) / 2;
                    break;
            }
            popup.setHorizontalOffset(leftOffset);
            popup.setVerticalOffset(-selectorPadding.bottom);
        } else {
            // A popup not anchored to the menu button is lifted by the anchor's height plus
            // menu_negative_software_vertical_offset, so it covers the anchor instead of opening
            // below it.
            popup.setVerticalOffset(-negativeVerticalOffset - anchorViewHeight );
        }
    }

    public void dismiss() {
        if (isShowing()) popup.dismiss();
    }

    public ListPopupWindow getPopup() {
        return popup;
    }

    public boolean isShowing() {
        // Before the first show there is no popup, which counts as not showing.
        return popup == null ? false : popup.isShowing();
    }

    public void refreshItem(int itemId) {
        // There is nothing to refresh until show has built the adapter and the popup.
        if (adapter == null || menu == null
                || popup == null || popup.getListView() == null) {
            return;
        }
        final int count = adapter.getCount();
        int index = -1;
        for (int i = 0; i < count; ++i) {
            MenuItem item = adapter.getItem(i);
            if (item.getItemId() == itemId) {
                index = i;
                break;
            }
        }
        if (index == -1) return;
        ListView listView = popup.getListView();
        int startPosition = listView.getFirstVisiblePosition();
        int endPosition = listView.getLastVisiblePosition();
        // Rows outside the visible range have no view, so there is nothing to rebind in place.
        if (index < startPosition || index > endPosition) {
            return;
        }
        final int childIndex = index - startPosition;
        View v = listView.getChildAt(childIndex);
        if (v == null) return;
        // The existing row is passed as convertView so the adapter can rebind it in place; the
        // returned view is not used, so the update shows only if the adapter reuses that view.
        listView.getAdapter().getView(index, v, listView);
    }

    public void selectItem(MenuItem item) {
        // Disabled items are ignored, and the popup is dismissed before the listener receives the
        // item.
        if(item.isEnabled()) {
            dismiss();
            listener.onItemSelected(item);
        }
    }

    /**
     * Flow: Obtain the menu adapter. Use it to populate and size the ListPopupWindow.
     */
    public void show(
            Context context,
            View anchorView,
            boolean isMenuButtonAnchor,
            int verticalMenuAlignment,
            Rect backgroundPadding,
            int chromeHeight) {

        popup = new ListPopupWindow(context, null, android.R.attr.popupMenuStyle);
        popup.setModal(true);
        popup.setAnchorView(anchorView);
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);

        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // An ImageButton anchor is set back to not selected when the menu closes.
                if (popup.getAnchorView() instanceof ImageButton) {
                    ImageButton menuButton = (ImageButton) popup.getAnchorView();
                    menuButton.setSelected(false);
                }
                // Stops any enter animations still running when the popup closes.
                if (openAnimator != null) openAnimator.cancel();
                listener.dismiss();
                listener.notifyVisibilityChanged(false);
            }
        });

        // The theme's default background is saved before it is replaced, because a menu-button
        // popup takes its selector top and bottom padding from it.
        Drawable popupBackgroundDrawable = popup.getBackground();

        if (isMenuButtonAnchor) {
            popup.setBackgroundDrawable(DrawableUtils.getDrawable(context.getResources(),
                    R.drawable.menu_bg));


        } else {
            popup.setBackgroundDrawable(DrawableUtils.getDrawable(context.getResources(),
                    R.drawable.edge_menu_bg));
            // The custom window animation style is set only when the anchor is not the menu
            // button.
            popup.setAnimationStyle(R.style.OverflowMenuAnim);
        }


        if (MotionUtils.isReduceMotionEnabled()) {
            // Reduced motion turns off the window animation in both branches, and further down it
            // also skips the row animations.
            popup.setAnimationStyle(0);
        }

        Rect targetPadding = new Rect();
        Drawable paddingBackground = popup.getBackground();
        paddingBackground.getPadding(targetPadding);
        // The width is menu_width plus the new background's left and right padding, for example
        // 280 + 8 + 8 = 296 px.
        int paddingWidth = targetPadding.left + targetPadding.right;
        int menuWidth =
                context.getResources().getDimensionPixelSize(R.dimen.menu_width) + paddingWidth;

        popup.setWidth(menuWidth);

        this.alignment = verticalMenuAlignment;
        isOverflow = isMenuButtonAnchor;

        final int count = menu.size();
        List<MenuItem> items = new ArrayList<MenuItem>();
        for (int i = 0; i < count; ++i) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) items.add(item);
        }

        // The selector padding starts as the new background's padding; for a menu-button anchor
        // its top and bottom come from the theme background instead.
        final Rect selectorPadding = new Rect(targetPadding);

        if (isMenuButtonAnchor && popupBackgroundDrawable != null) {
            Rect rect = new Rect();
            popupBackgroundDrawable.getPadding(rect);
            selectorPadding.top = rect.top;
            selectorPadding.bottom = rect.bottom;
        }

        adapter = new MenuAdapter(this, items, LayoutInflater.from(context));
        popup.setAdapter(adapter);

        // Height and offsets are set before show so the popup opens at its final size and
        // position.
        updateHeight(items.size(), backgroundPadding, chromeHeight, selectorPadding);
        updateOffset(popup, this.alignment, backgroundPadding, selectorPadding);
        popup.setOnItemClickListener(this);
        popup.show();
        // The list view exists only after show, so the list settings come after it.
        popup.getListView().setItemsCanFocus(true);
        popup.getListView().setOnKeyListener(this);
        listener.notifyVisibilityChanged(true);
        if (fadeDistance > 0) {
            popup.getListView().setVerticalFadingEdgeEnabled(true);
            popup.getListView().setFadingEdgeLength(fadeDistance);
        }
        if (!MotionUtils.isReduceMotionEnabled()) {
            // The listener removes itself, so the animations play once per show, after the rows
            // exist and their tags can be read.
            popup.getListView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft,
                                           int oldTop,
                                           int oldRight, int oldBottom) {
                    popup.getListView().removeOnLayoutChangeListener(this);
                    playItemAnimations();
                }
            });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the adapter's list of visible items.
        selectItem(adapter.getItem(position));
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (popup == null || popup.getListView() == null) return false;
        // Only the menu key is handled; every other key is passed on.
        if ( event.getKeyCode() != KeyEvent.KEYCODE_MENU) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getRepeatCount() == 0) {
            // Consume the press; the menu is dismissed when the key is released.
            event.startTracking();
            // Tracking the press through the dispatcher state lets the matching up event be
            // recognized as the end of this press.
            v.getKeyDispatcherState().startTracking(event, this);
            return true;

        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            v.getKeyDispatcherState().handleUpEvent(event);
            // A release that was not tracked from its down event, or that was canceled, is left
            // unhandled.
            if (event.isTracking() && !event.isCanceled()) {
                dismiss();
                return true;
            }
        }
        return false;
    }

}
