/*
 * Feeds address-bar suggestions to a list, one code-built SuggestionView per row with a title line
 * and, for history suggestions only, a URL line. A single shared click listener reads the
 * suggestion bound to the clicked row and hands it to SuggestionListener. Each row is measured to
 * a fixed height, and both text views start at the location bar's text left edge. Their vertical
 * placement happens at draw time by translating the canvas, not in onLayout. setUrlColor stores a
 * new URL color and refreshes the list, so rows pick it up on their next bind.
 */
package it.ixnenex.tdownloader.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.model.OmniboxSuggestion;
import it.ixnenex.tdownloader.view.widget.LocationBar;
import it.ixnenex.webtab.util.CanvasHelper;

import java.util.List;

public class OmniboxAdapter extends BaseAdapter {
    private static final int TITLE_COLOR = Color.rgb(0x33, 0x33, 0x33);
    private static final int URL_COLOR = Color.rgb(0x55, 0x95, 0xfe);
    private final SuggestionListener listener;
    /**
     * Pixel height from a dimension resource; onMeasure gives every row exactly this height,
     * whatever the parent asks.
     */
    private final int suggestionHeight;
    private final Context context;
    private final List<OmniboxSuggestion> suggestions;
    private final LocationBar locationBar;
    /**
     * Read both when a view is built and on every bind, so a changed color reaches recycled rows
     * as well.
     */
    private int urlColor = URL_COLOR;

    public OmniboxAdapter(Context context, LocationBar locationBar,
                          List<OmniboxSuggestion> suggestions, SuggestionListener listener) {
        this.context = context;
        this.locationBar = locationBar;
        this.suggestions = suggestions;
        this.suggestionHeight = context.getResources()
                .getDimensionPixelSize(R.dimen.omnibox_suggestion_height);
        this.listener = listener;
    }

    public void setUrlColor(int color) {
        urlColor = color;
        notifyDataSetChanged();
    }

    /**
     * One listener is shared by all rows. The cast holds because getView attaches it only to
     * SuggestionView instances.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SuggestionView suggestionView = (SuggestionView) view;
            listener.onSuggestionClicked(suggestionView.suggestion);
        }
    };

    @Override
    public int getCount() {
        return suggestions.size();
    }

    @Override
    public Object getItem(int i) {
        return suggestions.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so it says nothing about which suggestion the row holds.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        OmniboxSuggestion suggestion = suggestions.get(i);

        // The recycled view is cast directly; with a single view type, a non-null convertView here
        // is always a SuggestionView.
        SuggestionView suggestionView = (SuggestionView) view;
        if (suggestionView == null) {
            suggestionView = new SuggestionView(context);
            suggestionView.setOnClickListener(clickListener);
        }
        suggestionView.bind(suggestion);
        return suggestionView;
    }

    public class SuggestionView extends ViewGroup {
        private final TextView titleView;
        private final TextView urlView;
        private OmniboxSuggestion suggestion;

        public SuggestionView(Context context) {
            super(context);
            titleView = new TextView(context);
            titleView.setSingleLine();
            titleView.setTextColor(TITLE_COLOR);
            titleView.setTextSize(17.0F);
            addView(titleView);

            urlView = new TextView(context);
            urlView.setSingleLine();
            urlView.setTextColor(urlColor);
            urlView.setTextSize(14.0F);
            addView(urlView);

            setClickable(true);
            setFocusable(true);

            // The selectableItemBackground resource id is read from the view's own context. The
            // drawable is then loaded through a Light AppCompat themed context, so its theme
            // attributes resolve against that theme. It becomes the background that gives press
            // feedback.
            Context themedContext = new ContextThemeWrapper(context, R.style.Theme_AppCompat_Light);
            TypedArray ta = getContext().obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
            Drawable selectableBackground = CanvasHelper.getDrawable(themedContext,
                    ta.getResourceId(0, 0));
            ta.recycle();
            setBackgroundDrawable(selectableBackground);
        }

        public void bind(OmniboxSuggestion suggestion) {
            // Drops any running state transition, such as a pressed highlight, left over from the
            // suggestion this view showed before.
            jumpDrawablesToCurrentState();
            this.suggestion = suggestion;

            titleView.setText(suggestion.getDisplayText());
            // Only HISTORY suggestions show a URL. For the others the URL view is GONE, drawChild
            // counts its height as 0, and the title is centred alone.
            if (suggestion.getType() == OmniboxSuggestion.Type.HISTORY) {
                urlView.setTextColor(urlColor);
                urlView.setVisibility(VISIBLE);
                urlView.setText(suggestion.getUrl());
            } else {
                urlView.setVisibility(GONE);
            }
        }

        private int getUrlBarTextLeftPosition() {
            return locationBar.getUrlBarTextLeftPosition();
        }

        @Override
        protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
            // Both text views are laid out at top 0 with the full row height, so their vertical
            // position is decided here; any other child is drawn unchanged.
            if (child != this.titleView && child != this.urlView) {
                return super.drawChild(canvas, child, drawingTime);
            } else {
                int availableHeight = getMeasuredHeight();
                int titleViewHeight = this.titleView.getMeasuredHeight();
                int urlViewHeight = this.urlView.getVisibility() == VISIBLE ?
                        this.urlView.getMeasuredHeight() : 0;
                int childTop;
                // When the two lines do not fit together, the title is pinned to the top and the
                // URL to the bottom.
                if (titleViewHeight + urlViewHeight > availableHeight) {
                    childTop = child == this.titleView ? 0 : availableHeight - urlViewHeight;
                } else {
                    // Otherwise the pair is centred as a block, the URL sits under the title, and
                    // both are shifted by a tenth of the height difference. Example: a 60 px row,
                    // a 30 px title and a hidden URL give (60 - 30) / 2 = 15, then (0 - 30) / 10 =
                    // -3, so the title is drawn at 12.
                    childTop = (availableHeight - titleViewHeight - urlViewHeight) / 2;
                    if (child == this.urlView) {
                        childTop += titleViewHeight;
                    }
                    if (titleViewHeight != urlViewHeight) {
                        childTop += (urlViewHeight - titleViewHeight) / 10;
                    }
                }
                canvas.save();
                canvas.translate(0.0F, (float) childTop);
                boolean more = super.drawChild(canvas, child, drawingTime);
                canvas.restore();
                return more;
            }
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int textLeft = getUrlBarTextLeftPosition();
            // Both lines start at the location bar's text left edge and end at that edge plus the
            // row width, filling the row's full height.
            this.titleView.layout(getUrlBarTextLeftPosition(), 0, textLeft + (right - left), bottom - top);
            this.urlView.layout(getUrlBarTextLeftPosition(), 0, textLeft + (right - left), bottom - top);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // The height is always suggestionHeight; only the width comes from the parent's spec.
            this.setMeasuredDimension(width, suggestionHeight);
            // Children get at most the row's width.
            int widthSpec = MeasureSpec.makeMeasureSpec(this.getMeasuredWidth(), MeasureSpec.AT_MOST);
            int suggestionHeightSpec = MeasureSpec.makeMeasureSpec(suggestionHeight, MeasureSpec.AT_MOST);
            this.titleView.measure(widthSpec, widthSpec);
            this.urlView.measure(widthSpec, suggestionHeightSpec);
        }

    }

    /**
     * Receives the suggestion of the row the user clicked.
     */
    public interface SuggestionListener {
        void onSuggestionClicked(OmniboxSuggestion suggestion);
    }
}
