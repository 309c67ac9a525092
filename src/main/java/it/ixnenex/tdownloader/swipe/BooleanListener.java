/*
 * Single-method callback that takes one boolean value.
 */
package it.ixnenex.tdownloader.swipe;

public interface BooleanListener {

    void onChanged(boolean value);

}
