/*
 * Subclasses override only the callbacks they need to change and inherit plain pass-through for
 * the rest, since each method returns the wrapped callback's result unchanged.
 */
package it.ixnenex.webtab;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Forwards every ActionMode callback to a wrapped callback.
 */
abstract public class ActionModeCallbackDelegate implements ActionMode.Callback {

    /**
     * Must be non-null, because every callback calls it without a check.
     */
    private final ActionMode.Callback delegate;

    public ActionModeCallbackDelegate(ActionMode.Callback delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return delegate.onActionItemClicked(mode, item);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return delegate.onCreateActionMode(mode, menu);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        delegate.onDestroyActionMode(mode);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return delegate.onPrepareActionMode(mode, menu);
    }
}
