/*
 * A readable source of bytes with a name and a size.
 */
package it.ixnenex.cloudmanagercore;

import java.io.InputStream;

public interface FileSource {
    String getName();

    InputStream openStream();

    long getSize();
}
