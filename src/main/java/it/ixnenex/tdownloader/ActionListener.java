package it.ixnenex.tdownloader;

/**
 * A simple callback.
 */
public interface ActionListener {
    /**
     * Invoked to trigger the action; no arguments and no result.
     */
    void onAction();
}
