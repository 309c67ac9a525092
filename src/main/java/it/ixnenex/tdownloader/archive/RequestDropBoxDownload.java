/*
 * Holds only a package-visible path string and has no methods.
 */
package it.ixnenex.tdownloader.archive;

public class RequestDropBoxDownload {

    String path;
}
