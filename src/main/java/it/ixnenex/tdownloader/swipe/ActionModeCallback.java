/*
 * Do-nothing base for ActionMode callbacks.
 */
package it.ixnenex.tdownloader.swipe;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

/**
 * An ActionMode callback that keeps the mode and handles no item; subclasses override the steps
 * they need.
 */
public class ActionModeCallback implements ActionMode.Callback {

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // true lets the action mode start; false would cancel it.
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // false reports that the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // false leaves item clicks unhandled, so clicking does nothing.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }
}
