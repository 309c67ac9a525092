/*
 * Gives access to the support action bar and lets a toolbar be installed as it.
 */
package it.ixnenex.tdownloader.ui;

import androidx.appcompat.widget.Toolbar;

public interface ToolbarHost {
    androidx.appcompat.app.ActionBar getSupportActionBar();

    void setSupportActionBar(Toolbar toolbar);
}
