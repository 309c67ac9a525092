/*
 * Abstract BroadcastReceiver base that adds no members of its own.
 */
package it.ixnenex.tdownloader.services;

import android.content.BroadcastReceiver;

public abstract  class BaseBroadcastReceiver extends BroadcastReceiver {

}
