/*
 * Callback that receives the position where an ad was inserted or removed.
 */
package it.ixnenex.tdownloader.nativeads;

public interface AdPositionListener {
    void onAdInserted(int position);

    void onAdRemoved(int position);
}
