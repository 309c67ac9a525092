/*
 * A FrameLayout that inflates its menu layout into itself and stacks header and item views in the
 * inner LinearLayout. Clicking an added item first dismisses the BottomSheetLayout passed to the
 * constructor. It then reports the item to the Listener 300 ms later, reading the listener only
 * when the delay ends, so a listener set or cleared during that window is the one used.
 */
package it.ixnenex.tdownloader.view.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.flipboard.bottomsheet.BottomSheetLayout;

import it.ixnenex.amerigo.R;

public class BottomSheetsMenu extends FrameLayout {


    // -- State --
    private BottomSheetLayout sheet;

    // -- Views --
    private FrameLayout rootLayout;
    private LinearLayout itemContainer;

    private Listener listener;

    public BottomSheetsMenu(Context context, BottomSheetLayout sheet) {
        super(context);

        this.sheet = sheet;

        // The menu fills the parent's width, and its height follows its content.
        setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        bindViews();
    }

    private void bindViews() {
        LayoutInflater li = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot true returns the root, so rootLayout is this view itself;
        // the cast holds because this class is a FrameLayout.
        rootLayout = (FrameLayout) li
                .inflate(R.layout.bottom_sheets_menu_layout, this, true);

        itemContainer = (LinearLayout) rootLayout.findViewById(R.id.ll_root);
    }

    /**
     * Adds a header view at the top of the list.
     *
     * @param header the view that is the header.
     */
    public void addHeaderView(View header) {
        // Index 0 puts the header above every item and above any earlier header, so the header
        // added last ends up first.
        itemContainer.addView(header, 0);
    }

    public void addMenuItem(BottomSheetsMenuItem menuItem) {
        menuItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The sheet is dismissed at once, and the listener call is posted on the clicked
                // view, so the callback runs after the dismissal has started; the cast works
                // because this click listener is set only on BottomSheetsMenuItem views.
                sheet.dismissSheet();
                // Notify the listener after a 300 ms delay
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (null != listener)
                            listener.onMenuItemClick((BottomSheetsMenuItem) view);
                    }
                }, 300);
            }
        });

        itemContainer.addView(menuItem);

    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After a configuration change the sheet is put back into its peeked state.
        sheet.peekSheet();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    public void setBottomSheetsMenuListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onMenuItemClick(BottomSheetsMenuItem item);
    }
}
