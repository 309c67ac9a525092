/*
 * Fills a popup menu list from a list of MenuItems and picks one of three row layouts for each
 * item from the size of its submenu. A plain item gets a text-and-icon row, a two-entry submenu
 * gets a title with an optional icon button, and a three-entry submenu gets a row of three icon
 * buttons. When a row is first inflated, it gets an enter animator stored under a view tag, and
 * nothing in this class starts that animator. Row, title and button clicks all go to the
 * WrenchMenu's selectItem with the matching MenuItem. The item count is read once in the
 * constructor.
 */
package it.ixnenex.tdownloader.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.animation.AnimationConstants;
import it.ixnenex.tdownloader.view.widget.AppMenuItemIcon;
import it.ixnenex.tdownloader.view.widget.TintedImageButton;
import it.ixnenex.tdownloader.view.widget.WrenchMenu;

import java.util.List;

public class MenuAdapter extends BaseAdapter {

    /**
     * Copy of items.size() taken in the constructor and returned by getCount, so the list must not
     * change size while the adapter is in use.
     */
    private final int count;
    private final WrenchMenu listener;
    private final LayoutInflater inflater;
    private final List<MenuItem> items;
    /**
     * Display density, used to turn the enter animation's -10 offset into pixels.
     */
    private final float density;

    public MenuAdapter(WrenchMenu listener, List<MenuItem> items, LayoutInflater inflater) {
        this.listener = listener;
        this.items = items;
        this.inflater = inflater;
        count = items.size();
        density = inflater.getContext().getResources().getDisplayMetrics().density;
    }

    /**
     * Builds a 350 ms fade-in that also slides the row down from 10 dp above its resting place.
     * The start delay of 80 + 30 * position ms makes rows cascade: position 0 waits 80 ms and
     * position 3 waits 170 ms. The delay is fixed when the view is inflated, so a recycled view
     * keeps the delay of the position it was created for.
     */
    private Animator createEnterAnimator(final View view, int position) {
        final float animTranslation = -10.f * density;

        AnimatorSet animation = new AnimatorSet();
        animation.playTogether(
                ObjectAnimator.ofFloat(view, View.ALPHA, 0, 1),
                ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, animTranslation, 0));

        animation.setDuration(350);
        animation.setStartDelay(80 + position * 30);
        animation.setInterpolator(AnimationConstants.ENTER_INTERPOLATOR);
        animation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Hides the row as soon as the set starts, so it does not show at full opacity
                // during the start delay before the alpha animator applies its first value.
                view.setAlpha(0);
            }
        });
        return animation;
    }

    /**
     * Binds one submenu entry to an icon button: its icon, checked tint, enabled and focus state,
     * condensed title as the content description, and a click that forwards the entry to the menu.
     */
    private void bindButton(TintedImageButton button, final MenuItem item) {
        // The level is saved and written back because ImageView.setImageDrawable sets the
        // drawable's level to the view's own level, which would overwrite the state the item's
        // icon carried.
        int level = item.getIcon().getLevel();
        button.setImageDrawable(item.getIcon());
        item.getIcon().setLevel(level);
        // Only checked entries receive the blue-mode tint, and this method makes no tint call for
        // unchecked ones.
        if (item.isChecked()) {
            ColorStateList tint = button.getResources().getColorStateList(R.color.blue_mode_tint);
            button.setTint(tint);
        }
        button.setEnabled(item.isEnabled());
        button.setFocusable(item.isEnabled());
        button.setContentDescription(item.getTitleCondensed());

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.selectItem(item);
            }
        });
    }

    @Override
    public MenuItem getItem(int position) {
        // Position -1 returns null instead of throwing; any other position must be within the
        // list.
        if (position == -1) return null;
        return items.get(position);
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public long getItemId(int position) {
        MenuItem item = getItem(position);
        // The row id is the MenuItem's own id, not its position.
        return item.getItemId();
    }

    @Override
    public int getItemViewType(int position) {
        MenuItem item = getItem(position);
        // An item without a submenu counts as size 1. Size 2 gives type 1, size 3 gives type 2,
        // and every other size, including 0 or 4 and more, falls back to type 0.
        int size = item.hasSubMenu() ? item.getSubMenu().size() : 1;
        if (size == 3) return 2;
        if (size == 2) return 1;
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the three values getItemViewType can return, so the list keeps a separate
        // recycle pool for each layout and a convertView always has the holder type its case
        // expects.
        return 3;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final MenuItem item = getItem(position);
        int itemType = getItemViewType(position);
        View view = convertView;
        switch (itemType) {
            case 0: {
                MenuItemViewHolder holder;
                if (view == null) {
                    holder = new MenuItemViewHolder();
                    view = inflater.inflate(R.layout.menu_item, parent, false);
                    holder.text = (TextView) view.findViewById(R.id.menu_item_text);
                    holder.icon = (AppMenuItemIcon) view.findViewById(R.id.menu_item_icon);
                    view.setTag(holder);
                    // The animator is created only on inflation and stored under its own tag id,
                    // so the plain tag stays free for the holder.
                    view.setTag(R.id.menu_item_enter_anim_id, createEnterAnimator(view, position));
                } else {
                    holder = (MenuItemViewHolder) view.getTag();
                }

                // The listener is set again on every bind because a recycled view may belong to
                // another position; it captures the item bound now.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.selectItem(item);
                    }
                });

                Drawable iconDrawable = item.getIcon();
                holder.icon.setImageDrawable(iconDrawable);
                // The icon is GONE when the item has no drawable, so it takes no space in the row.
                holder.icon.setVisibility(iconDrawable != null ? View.VISIBLE : View.GONE);
                holder.icon.setChecked(item.isChecked());

                holder.text.setText(item.getTitle());
                holder.text.setContentDescription(item.getTitleCondensed());
                boolean enable = item.isEnabled();
                holder.text.setEnabled(enable);
                view.setEnabled(enable);
                break;
            }
            case 1: {
                TitleViewHolder holder;
                if (view == null) {
                    holder = new TitleViewHolder();
                    view = inflater.inflate(R.layout.title_button_menu_item, parent, false);
                    holder.title = view.findViewById(R.id.title);
                    holder.button = view.findViewById(R.id.button);
                    view.setTag(holder);
                    view.setTag(R.id.menu_item_enter_anim_id, createEnterAnimator(view, position));
                } else {
                    holder = (TitleViewHolder) view.getTag();
                }

                // A two-entry submenu supplies the title (entry 0) and the button (entry 1). This
                // case arises only from a submenu of size 2, which is why the getSubMenu call
                // below is never made on an item without one.
                final MenuItem title = item.hasSubMenu() ? item.getSubMenu().getItem(0) : item;

                holder.title.setText(title.getTitle());
                holder.title.setEnabled(title.isEnabled());
                holder.title.setFocusable(title.isEnabled());
                holder.title.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.selectItem(title);
                    }
                });

                // The button is shown only when the second entry has an icon, and is GONE
                // otherwise.
                if (item.getSubMenu().getItem(1).getIcon() != null) {
                    holder.button.setVisibility(View.VISIBLE);
                    bindButton(holder.button, item.getSubMenu().getItem(1));
                } else {
                    holder.button.setVisibility(View.GONE);
                }
                // The row itself is made non-focusable and disabled, so focus and clicks land on
                // the inner title and button instead of the whole row.
                view.setFocusable(false);
                view.setEnabled(false);
                break;
            }
            case 2: {
                ThreeButtonViewHolder holder;
                if (view == null) {
                    holder = new ThreeButtonViewHolder();
                    view = inflater.inflate(R.layout.three_button_menu_item, parent, false);
                    holder.buttons[0] = view.findViewById(R.id.button_one);
                    holder.buttons[1] = view.findViewById(R.id.button_two);
                    holder.buttons[2] = view.findViewById(R.id.button_three);
                    view.setTag(holder);
                    view.setTag(R.id.menu_item_enter_anim_id, createEnterAnimator(view, position));
                } else {
                    holder = (ThreeButtonViewHolder) view.getTag();
                }

                // Type 2 arises only from a submenu of exactly three entries, so entries 0, 1 and
                // 2 go to buttons one, two and three in that order.
                bindButton(holder.buttons[0], item.getSubMenu().getItem(0));
                bindButton(holder.buttons[1], item.getSubMenu().getItem(1));
                bindButton(holder.buttons[2], item.getSubMenu().getItem(2));
                view.setFocusable(false);
                view.setEnabled(false);
                break;
            }
        }
        return view;
    }

    static class ThreeButtonViewHolder {
        /**
         * Holds the three buttons found by ids button_one, button_two and button_three, indexed to
         * match the submenu entries.
         */
        public TintedImageButton[] buttons = new TintedImageButton[3];
    }

    static class TitleViewHolder {
        public TextView title;
        public TintedImageButton button;
    }

    static class MenuItemViewHolder {
        public TextView text;
        public AppMenuItemIcon icon;
    }
}
