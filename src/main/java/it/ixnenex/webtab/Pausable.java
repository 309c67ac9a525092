/*
 * Overlay contract: isActive decides whether a back press dismisses it.
 */
package it.ixnenex.webtab;

public interface Pausable {
    boolean isActive();
    void onPause();
}
