/*
 * Contract for switching search mode and handling menu item clicks.
 */
package it.ixnenex.tdownloader.ui;

import android.view.MenuItem;

public interface MenuActionListener {
    void setSearchActive(boolean active);

    boolean onMenuItemClick(MenuItem item);
}
