package it.ixnenex.tdownloader;

/**
 * A simple callback.
 */
public interface OnDismissListener {
    /**
     * Invoked on dismissal; takes no arguments and returns nothing.
     */
    void onDismiss();
}
