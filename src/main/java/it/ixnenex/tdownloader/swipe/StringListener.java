/*
 * Single-method callback that takes one String result.
 */
package it.ixnenex.tdownloader.swipe;

public interface StringListener {

    void onResult(String permission);

}
