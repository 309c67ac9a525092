/*
 * Tells a listener when a tab is updated, with its progress and a secure flag, or when a tab is
 * selected.
 */
package it.ixnenex.tdownloader.ui;

import it.ixnenex.tdownloader.model.TabRecycler;

public interface TabActionListener {
    void onTabUpdated(TabRecycler tabRecycler, int progress, boolean secure);

    void onTabSelected(TabRecycler tabRecycler, int progress);
}
