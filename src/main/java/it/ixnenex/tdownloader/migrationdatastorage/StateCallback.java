/*
 * Reports whether an operation succeeded or failed, without any details.
 */
package it.ixnenex.tdownloader.migrationdatastorage;

public interface StateCallback {
    
    void onSuccess();

    void onFailure();
}
