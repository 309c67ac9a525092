/*
 * Receives the start, progress, completion and error stages of an operation.
 */
package it.ixnenex.tdownloader.migrationdatastorage;

public interface ProgressCallback {
    
    void onStarted();

    void onCompleted();

    void onProgress(int progress);

    void onError();
}
