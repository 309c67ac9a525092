/*
 * An address bar that hosts an editable url field inflated by initUrlBar and shows the current
 * page in short form while the field is unfocused. Focus changes from the field go through
 * onUrlFocusChange, which attaches or removes the text watcher, toggles the delete button and
 * fades in or out a dimmed results container found in the root view. While focused, each edit is
 * debounced and sent to an OmniboxSuggestionManager, whose results come back through onSuggestions
 * into a shared list shown by a lazily created SuggestionListView. The toolbar, window helper and
 * suggestion manager must be set before the url field is used, and onFinishInflate must have run,
 * since it builds the adapter and the watcher.
 */
package it.ixnenex.tdownloader.view.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.OmniboxSuggestionManager;
import it.ixnenex.tdownloader.WindowHelper;
import it.ixnenex.tdownloader.swipe.BooleanListener;
import it.ixnenex.tdownloader.model.OmniboxSuggestion;
import it.ixnenex.tdownloader.animation.AnimationConstants;
import it.ixnenex.tdownloader.adapter.OmniboxAdapter;
import it.ixnenex.tdownloader.download2.KeyboardUtils;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocationBar extends FrameLayout implements UrlBar.Delegate, OmniboxSuggestionManager.SuggestionListener {

    /**
     * Alpha 166 of 255 makes the results container a dark, partly see-through scrim over the page.
     */
    private static int scrimColor = Color.argb(166, 0, 0, 0);
    private static final int suggestionBackgroundColor = Color.rgb(245, 245, 246);
    private static final Pattern GOOGLE_SEARCH_PATTERN =
        Pattern.compile("https?:\\/\\/www\\.google\\..+\\/search.*(?:\\?|&)q=([^&\\/]+)");

    private View firstViewVisibleWhenFocused;
    private ImageView navigationButton;
    private UrlBar urlBar;
    private ViewGroup urlActionContainer;
    private TintedImageButton deleteButton;
    private ViewGroup resultsContainer;
    private SuggestionListView suggestionList;
    private OmniboxSuggestionManager autoCompleteManager;

    /**
     * Whichever of the show or hide fade was started last; startAnimator cancels it before
     * starting the other one.
     */
    private Animator currentAnimator;
    private BooleanListener urlFocusChangeListener;
    private boolean textCleared;
    /** Flag che dice se l'url è in focus oppure no. */
    private boolean urlFocused;
    /**
     * Flag che dice se il focus nella location bar è cambiato, a tal proposito si rimanda al metodo {@code onUrlFocusChange(boolean)
     * } già che le logiche di queste variabili si trovano in esso.
     */
    private boolean pendingFocusChange;
    /**
     * Both fades are built on the first fade in or out and reused afterwards.
     */
    private Animator showAnimator;
    private Animator hideAnimator;
    /**
     * True only while refreshUrlText writes the text, so afterTextChanged can skip the suggestion
     * request for text the code set itself.
     */
    private boolean settingText;
    private TextWatcher textWatcher;
    /**
     * The delayed query posted by the text watcher; any further edit cancels it, so only the last
     * edit within 30 ms reaches the suggestion manager.
     */
    private Runnable pendingSuggestionRequest;
    /**
     * The delayed switch back to adjust-resize mode after focus loss; cleared when it runs or when
     * focus comes back first.
     */
    private Runnable pendingWindowFocusRunnable;
    private OmniboxAdapter suggestionAdapter;
    /**
     * The same list object is handed to the adapter, so its contents are replaced in place and
     * never reassigned.
     */
    private List<OmniboxSuggestion> suggestions;
    private ToolbarController toolbar;
    /**
     * Reused for each getLocationOnScreen call instead of allocating a new array.
     */
    private final int[] locationOnScreen = new int[2];
    private int suggestionUrlColor;
    private WindowHelper windowDelegate;

    public LocationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * refreshUrlText returns at once while the field still has focus, so the new url shows once
     * focus loss reaches onUrlFocusChange, which refreshes the text again.
     */
    private void selectSuggestion(OmniboxSuggestion suggestion) {
        toolbar.loadUrl(suggestion.getUrl());
        refreshUrlText();
        toolbar.finishEditing();
    }

    private void onUrlFocusChange(boolean hasFocus) {

        // pendingFocusChange is set before updateDeleteButton, so the button still counts as
        // present right after focus leaves; setUrlFocus clears it.
        urlFocused = hasFocus;
        pendingFocusChange = true;
        updateDeleteButton();
        urlBar.setCursorVisible(hasFocus);
        if (urlFocusChangeListener != null)
            urlFocusChangeListener.onChanged(hasFocus);
        // The watcher is attached only while focused, so only user edits made in edit mode trigger
        // suggestion queries.
        if (hasFocus) {
            urlActionContainer.setVisibility(View.VISIBLE);
            urlBar.addTextChangedListener(textWatcher);
        } else {
            // Removed before refreshUrlText rewrites the text, so the shortened url does not pass
            // through the watcher.
            urlBar.removeTextChangedListener(textWatcher);
            clearSuggestionsAndCancel();
            refreshUrlText();
        }
        updateResultsContainer();
    }

    private void startAnimator(Animator animator) {

        // Restarting the same animator while it runs is skipped, which would otherwise make it
        // jump back to its start value.
        final boolean isRunning = currentAnimator == animator && currentAnimator.isRunning();
        if (!isRunning) {
            final boolean currentRunning = currentAnimator != null;
            // Cancelling the hide fade still fires its end listener; that is why the listener
            // checks urlFocused before hiding the container.
            if (currentRunning)
                currentAnimator.cancel();
            currentAnimator = animator;
            currentAnimator.start();
        }
    }

    /**
     * Method that checks if the urlBar has text and is focused or has just changed focus
     *
     * @return true if the urlBar has text and is focused or has just changed focus, false otherwise
     */
    private boolean isUrlTextPresent() {
        return !TextUtils.isEmpty(urlBar.getText()) && !TextUtils.isEmpty(urlBar.getText()) && (urlBar.hasFocus() || pendingFocusChange);
    }

    /**
     * Method that update the deleteButton enabling or disabling it
     */
    private void updateDeleteButton() {
        boolean isUrlTextPresent = isUrlTextPresent();
        deleteButton.setEnabled(isUrlTextPresent);
        deleteButton.setVisibility(isUrlTextPresent ? VISIBLE : INVISIBLE);
    }

    private void updateResultsContainer() {

        // The results container lies outside this view, so it is looked up in the root view on
        // first use; if it is absent, no results are shown at all.
        if (resultsContainer == null) {
            final View root = getRootView();
            resultsContainer = (ViewGroup) root.findViewById(R.id.omnibox_results_container);

            if (resultsContainer != null) {
                resultsContainer.setBackgroundColor(scrimColor);
                resultsContainer.setOnTouchListener(new OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent e) {

                        // Every touch on the scrim is consumed so it never reaches the views
                        // beneath; lifting or cancelling a touch removes focus from the url field,
                        // which ends editing through onUrlFocusChange.
                        switch (e.getActionMasked()) {
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                urlBar.clearFocus();
                                break;
                        }
                        return true;
                    }
                });
            }
        }

        if (resultsContainer == null)
            return;
        if (urlFocused) {
            resultsContainer.setVisibility(View.VISIBLE);
            fadeInResults();
        } else {
            if (suggestionList != null) {
                suggestionList.setVisibility(View.GONE);
                clearSuggestions(true);
            }
            fadeOutResults();
        }
    }

    private void cancelPendingSuggestionRequest() {
        // Removes the posted query from the message queue and forgets it, so a later edit starts a
        // fresh delay.
        if (pendingSuggestionRequest != null) {
            removeCallbacks(pendingSuggestionRequest);
            pendingSuggestionRequest = null;
        }
    }

    private void clearSuggestions(boolean notifyAdapter) {
        suggestions.clear();
        if (notifyAdapter)
            suggestionAdapter.notifyDataSetChanged();
    }

    private void fadeInResults() {
        if (showAnimator == null) {
            // Animates the alpha of the scrim drawable set in updateResultsContainer from 0 to 255
            // over 250 ms; the animator keeps the drawable it was built with.
            showAnimator = ObjectAnimator.ofInt(resultsContainer.getBackground(), "alpha", new int[]{0, 255});
            showAnimator.setDuration(250);
            showAnimator.setInterpolator(AnimationConstants.FADE_IN_INTERPOLATOR);
        }
        startAnimator(showAnimator);
    }

    private void fadeOutResults() {
        if (hideAnimator == null) {
            hideAnimator = ObjectAnimator.ofInt(resultsContainer.getBackground(), "alpha", new int[]{255, 0});
            hideAnimator.setDuration(250);
            hideAnimator.setInterpolator(AnimationConstants.FADE_OUT_INTERPOLATOR);
            hideAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Focus may have come back during the fade; the container is hidden only if it
                    // is still unfocused.
                    if (!urlFocused)
                        resultsContainer.setVisibility(View.INVISIBLE);
                }
            });
        }
        startAnimator(hideAnimator);
    }

    private void ensureSuggestionList() {

        // The list is created on the first batch of suggestions and kept afterwards; it needs the
        // results container to exist already.
        if (suggestionList != null)
            return;

        suggestionList = new SuggestionListView(getContext());
        resultsContainer.addView(suggestionList);
        suggestionList.setAdapter(suggestionAdapter);
        suggestionList.setClipToPadding(false);

        final View root = getRootView();
        View view = root.findViewById(R.id.control_container);
        // The list's height and top margin follow the control container, so each of its layout
        // changes triggers a height update, posted to run after the current layout pass and only
        // while the list is visible.
        view.addOnLayoutChangeListener(new OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v,
                                       int left,
                                       int top,
                                       int right,
                                       int bottom,
                                       int oldLeft,
                                       int oldTop,
                                       int oldRight,
                                       int oldBottom) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (suggestionList.getVisibility() == View.VISIBLE)
                            suggestionList.updateHeight();
                    }
                });
            }
        });
    }

    /**
     * Method that refresh the UrlBar text
     */
    public void refreshUrlText() {

        // Skipped while focused so the text the user is typing is never overwritten.
        if (urlBar == null || urlBar.hasFocus()) {
            return;
        }

        String url = toolbar.getCurrentUrl();
        // No url available: show an empty string.
        if (url == null)
            url = "";

        // For a Google search show only the decoded query.
        Matcher m = GOOGLE_SEARCH_PATTERN.matcher(url);
        // A search page shows only its decoded query, and the navigation button becomes visible.
        if (m.find() && m.groupCount() == 1) {
            navigationButton.setVisibility(VISIBLE);
            try {
                url = URLDecoder.decode(m.group(1), "utf-8");
            } catch (UnsupportedEncodingException ignore) {
            }
        } else {
            navigationButton.setVisibility(GONE);
            // Remove the "http://" prefix and the trailing slash of a root path
            try {
                URL httpUrl = new URL(url);
                url = url.replace("http://", "");
                if (httpUrl.getPath() != null && httpUrl.getPath().equals("/") && url.endsWith("/"))
                    url = url.substring(0, url.length() - 1);
            } catch (MalformedURLException ignore) {
            }
        }

        // The navigation button may have changed visibility, so layout runs again and
        // layoutUrlBarMargins recomputes the margins.
        getParent().requestLayout();

        // settingText is raised only around setText, so the watcher, if attached, skips this
        // change.
        settingText = true;
        urlBar.setText(url);
        settingText = false;
    }

    /**
     * Lays out the visible children one after the other through their start margins, up to the url bar, and gives the url bar an end
     * margin as wide as the widest visible child that follows it.
     */
    @SuppressWarnings("deprecation")
    protected void layoutUrlBarMargins() {
        int leftSideMargin = 0;
        LayoutParams layoutParams;
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // Skip gone views.
            if (child.getVisibility() != View.GONE) {
                layoutParams = (LayoutParams) child.getLayoutParams();
                if (MarginHelper.getMarginStart(layoutParams) != leftSideMargin) {
                    MarginHelper.setMarginStart(layoutParams, leftSideMargin);
                    child.setLayoutParams(layoutParams);
                }

                int measuredWidth, measuredHeight;
                // WRAP_CONTENT is measured as at most this view's measured width, MATCH_PARENT as
                // exactly that width, and a fixed size as exactly itself; height follows the same
                // rule.
                switch (layoutParams.width) {
                    case LayoutParams.WRAP_CONTENT:
                        measuredWidth = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.AT_MOST);
                        break;
                    case LayoutParams.MATCH_PARENT:
                        measuredWidth = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
                        break;
                    default:
                        measuredWidth = MeasureSpec.makeMeasureSpec(layoutParams.width, MeasureSpec.EXACTLY);
                        break;
                }
                switch (layoutParams.height) {
                    case LayoutParams.WRAP_CONTENT:
                        measuredHeight = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST);
                        break;
                    case LayoutParams.MATCH_PARENT:
                        measuredHeight = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
                        break;
                    default:
                        measuredHeight = MeasureSpec.makeMeasureSpec(layoutParams.height, MeasureSpec.EXACTLY);
                        break;
                }
                child.measure(measuredWidth, measuredHeight);
                // The next visible child starts where this one ends; with a visible 48 px button
                // before the url field, the field gets a start margin of 48.
                leftSideMargin += child.getMeasuredWidth();
            }
            // Children after the url field keep their own start margins; the loop stops here once
            // the field's end margin is set.
            if (child == urlBar) {
                // Right-align the url input.
                int secondPartWidth = 0;
                for (int j = i + 1; j < count; j++) {
                    View secondPartChild = getChildAt(j);
                    if (secondPartChild.getVisibility() == View.GONE)
                        continue;
                    layoutParams = (LayoutParams) secondPartChild.getLayoutParams();
                    // The end margin is the widest following child with its margins, not the sum;
                    // children of 96 px with an 8 px end margin and 48 px with none give 104.
                    secondPartWidth = Math.max(secondPartWidth,
                                               layoutParams.width
                                               + MarginHelper.getMarginStart(layoutParams) + MarginHelper.getMarginEnd(layoutParams));
                }
                layoutParams = (LayoutParams) urlBar.getLayoutParams();
                if (MarginHelper.getMarginEnd(layoutParams) != secondPartWidth) {
                    MarginHelper.setMarginEnd(layoutParams, secondPartWidth);
                    urlBar.setLayoutParams(layoutParams);
                }
                break;
            }
        }
    }

    @Override
    public void onSuggestions(List<OmniboxSuggestion> list) {

        // Replacing the contents keeps the adapter's list reference valid before it is told the
        // data changed.
        suggestions.clear();
        suggestions.addAll(list);
        ensureSuggestionList();
        suggestionAdapter.notifyDataSetChanged();
        // The height is recomputed only when there is something to show; an empty result hides the
        // list.
        if (suggestions.size() > 0) {
            suggestionList.setVisibility(View.VISIBLE);
            suggestionList.updateHeight();
        } else {
            suggestionList.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // The keyboard is hidden before editing ends.
        KeyboardUtils.hideKeyboard(urlBar);
        toolbar.finishEditing();
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean needRestore = false;
        // While the action container is visible, the url field is clipped so its text does not
        // draw beneath it; if the field starts left of the container, drawing is cut at the
        // container's left edge, otherwise it starts after the container's right edge.
        if (child == urlBar && urlActionContainer.getVisibility() == View.VISIBLE) {
            canvas.save();
            if (urlBar.getLeft() < urlActionContainer.getLeft())
                canvas.clipRect(0, 0, (int) urlActionContainer.getX(), getBottom());
            else
                canvas.clipRect((urlActionContainer.getX() + urlActionContainer.getWidth()), 0, getWidth(), getBottom());
            needRestore = true;
        }
        boolean res = super.drawChild(canvas, child, drawingTime);
        // restore runs only when save did, keeping the canvas save stack balanced.
        if (needRestore)
            canvas.restore();
        return res;
    }

    public View getFirstViewVisibleWhenFocused() {
        return firstViewVisibleWhenFocused;
    }

    public UrlBar getUrlBar() {
        return urlBar;
    }

    public int getUrlBarTextLeftPosition() {

        urlBar.getLocationOnScreen(locationOnScreen);
        // The x on screen where the text begins: the field's left edge plus its left padding.
        return locationOnScreen[0] + urlBar.getPaddingLeft();
    }

    @Override
    protected void onFinishInflate() {

        super.onFinishInflate();
        navigationButton = (ImageView) findViewById(R.id.navigation_button);
        urlActionContainer = (ViewGroup) findViewById(R.id.url_action_container);
        deleteButton = (TintedImageButton) findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Through the watcher, clearing the text while focused also clears the
                // suggestions, since blank text cancels the query.
                urlBar.setText("");
            }
        });

        suggestions = new ArrayList<>();
        suggestionAdapter = new OmniboxAdapter(getContext(),
                                               this,
                                               suggestions,
                                               new OmniboxAdapter.SuggestionListener() {

                                                   @Override
                                                   public void onSuggestionClicked(OmniboxSuggestion o) {
                                                       selectSuggestion(o);
                                                   }
                                               });
        // Applies a color set before inflation; setSuggestionUrlColor forwards later changes.
        suggestionAdapter.setUrlColor(suggestionUrlColor);

        textWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is the number of characters inserted, so a deletion sets textCleared to
                // true.
                textCleared = count == 0;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                cancelPendingSuggestionRequest();
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateDeleteButton();
                // Each edit clears the manager and cancels any pending query before deciding
                // whether to query again.
                autoCompleteManager.clear();
                cancelPendingSuggestionRequest();
                if (settingText)
                    return;
                final String text = urlBar.getText().toString();
                // Text made only of whitespace counts as empty and hides the suggestions instead
                // of querying.
                if (TextUtils.isEmpty(text.trim())) {
                    clearSuggestionsAndCancel();
                } else {
                    // The text is captured now, so the delayed query uses the text as it was at
                    // this edit.
                    pendingSuggestionRequest = new Runnable() {

                        @Override
                        public void run() {
                            pendingSuggestionRequest = null;
                            autoCompleteManager.onQueryChanged("", text);
                        }
                    };
                    postDelayed(pendingSuggestionRequest, 30);
                }
            }
        };
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Margins are set before the frame layout measures its children, so they use the new
        // values; layoutUrlBarMargins reads this view's measured size, which at this point is from
        // the previous pass.
        layoutUrlBarMargins();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setAutoCompleteManager(OmniboxSuggestionManager s) {

        autoCompleteManager = s;
        // In the layout editor no listener is registered.
        if (!isInEditMode())
            autoCompleteManager.setListener(this);
    }

    public void setSuggestionUrlColor(int c) {
        suggestionUrlColor = c;
        // Before inflation the adapter does not exist yet; onFinishInflate applies the stored
        // color.
        if (suggestionAdapter != null)
            suggestionAdapter.setUrlColor(c);
    }

    public void setToolbar(ToolbarController toolbar) {
        this.toolbar = toolbar;
    }

    public void setUrlFocusChangeListener(BooleanListener s) {
        urlFocusChangeListener = s;
    }

    public void setWindowDelegate(WindowHelper delegate) {
        windowDelegate = delegate;
    }

    /**
     * Method that shows or hides the keyboard and switches the soft input mode when the urlBar gains or loses the focus
     */
    public void setUrlFocus(boolean b) {

        if (b) {
            // A pending switch back to resize mode is cancelled so it cannot undo the pan mode set
            // below while editing.
            if (pendingWindowFocusRunnable != null) {
                removeCallbacks(pendingWindowFocusRunnable);
                pendingWindowFocusRunnable = null;
            }
            int mode = windowDelegate.getSoftInputMode();
            // Pan mode keeps the window size fixed and shifts content so the field stays visible
            // above the keyboard.
            if (mode != WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
                windowDelegate.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            KeyboardUtils.showKeyboard(urlBar);
        } else {
            // Collapsing the selection to the start drops the select-all made when focus was
            // gained.
            Selection.setSelection(urlBar.getText(), 0);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    KeyboardUtils.hideKeyboard(urlBar);
                }
            }, 150);
            // Resize mode returns 300 ms later, and only one such switch is scheduled at a time.
            if (pendingWindowFocusRunnable == null
                && windowDelegate.getSoftInputMode() != WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) {
                pendingWindowFocusRunnable = new Runnable() {
                    @Override
                    public void run() {
                        windowDelegate.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                        pendingWindowFocusRunnable = null;
                    }
                };
                postDelayed(pendingWindowFocusRunnable, 300);
            }
            urlActionContainer.setVisibility(View.GONE);
        }
        // From here on the delete button follows real focus only.
        pendingFocusChange = false;
        updateDeleteButton();
    }

    public void clearSuggestionsAndCancel() {
        // Does nothing until setAutoCompleteManager has been called.
        if (autoCompleteManager == null)
            return;
        autoCompleteManager.clear();
        cancelPendingSuggestionRequest();
        if (suggestionList != null)
            suggestionList.setVisibility(View.GONE);
    }

    /**
     * Method that first initializes the {@link UrlBar}
     */
    public void initUrlBar(int themeResId) {

        // A second call only refreshes the text; the field is created and wired once.
        if (urlBar != null) {
            refreshUrlText();
            return;
        }

        // A theme id of 0 means the field uses this view's own context.
        Context context = themeResId == 0 ? getContext() : new ContextThemeWrapper(getContext(), themeResId);
        urlBar = (UrlBar) LayoutInflater.from(context).inflate(R.layout.browser_urlbar, null);
        firstViewVisibleWhenFocused = urlBar;

        urlBar.setDelegate(this);
        urlBar.setCursorVisible(false);
        urlBar.setSelectAllOnFocus(true);
        urlBar.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                onUrlFocusChange(hasFocus);
            }
        });

        urlBar.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter hides the keyboard and loads the manager's suggestion for the typed text,
                // if any; Enter is consumed even when there is none.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {

                    KeyboardUtils.hideKeyboard(urlBar);
                    OmniboxSuggestion userOrDomainSuggestion =
                        autoCompleteManager.getSuggestion(urlBar.getText().toString());
                    if (userOrDomainSuggestion != null)
                        selectSuggestion(userOrDomainSuggestion);
                    return true;
                }
                return false;
            }
        });

        // Index 1 places the field after the first child, so layoutUrlBarMargins gives it a start
        // margin from the children before it and an end margin from the ones after.
        addView(urlBar, 1);
        refreshUrlText();
    }

    /**
     * The suggestion list placed inside the results container, just below the control container,
     * with its height capped to the space left in the window.
     */
    private class SuggestionListView extends ListView {

        private final Rect visibleRect;
        private int suggestionHeight;
        private View controlContainer;

        public SuggestionListView(Context context) {

            super(context);
            setBackgroundColor(suggestionBackgroundColor);
            setDivider(null);
            setFocusable(true);
            setFocusableInTouchMode(true);
            visibleRect = new Rect();

            // Every row is assumed to have this fixed height when the list's full height is
            // computed.
            suggestionHeight = context.getResources().getDimensionPixelSize(R.dimen.omnibox_suggestion_height);

            final View root = LocationBar.this.getRootView();
            controlContainer = root.findViewById(R.id.control_container);
        }

        private void updateHeight() {

            // For 5 rows of 56 px the full height is 280; with a visible frame of 1200 px, a decor
            // height of 1920 and a control container of 150 px the cap is 1050, so the height is
            // 280, while 30 rows would be cut to 1050.
            final int fullSuggestionHeight = suggestionHeight * suggestions.size();
            windowDelegate.getVisibleFrame(visibleRect);
            MarginLayoutParams params = (MarginLayoutParams) LocationBar.this.suggestionList.getLayoutParams();
            final int windowHeight = Math.min(visibleRect.height(), windowDelegate.getDecorHeight());
            final int visibleHeight = Math.min(fullSuggestionHeight, windowHeight - controlContainer.getMeasuredHeight());
            final int top = controlContainer.getTop();
            // Layout is requested only on a real change, since this also runs from a layout
            // listener and would otherwise request layout again on every pass.
            if (params.height != visibleHeight || params.topMargin != top) {
                params.height = visibleHeight;
                params.topMargin = top;
                requestLayout();
            }
        }
    }

    /**
     * Reads and writes start and end margins on API 17 and later, and falls back to left and right
     * margins on older versions.
     */
    private static class MarginHelper {

        public static int getMarginEnd(MarginLayoutParams params) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                return params.getMarginEnd();
            return params.rightMargin;
        }

        public static int getMarginStart(MarginLayoutParams params) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                return params.getMarginStart();
            return params.leftMargin;
        }

        public static void setMarginEnd(MarginLayoutParams params, int marginEnd) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                params.setMarginEnd(marginEnd);
            else
                params.rightMargin = marginEnd;
        }

        public static void setMarginStart(MarginLayoutParams params, int marginStart) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                params.setMarginStart(marginStart);
            else
                params.leftMargin = marginStart;
        }
    }
}
