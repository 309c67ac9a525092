/*
 * Exposes a speed limit and an integer connection status.
 */
package it.ixnenex.core;

public interface NetworkState {
    long getSpeedLimit();

    int getConnectionStatus();
}
