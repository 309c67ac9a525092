/*
 * Exposes a local path as a FileSource, answering name, size and stream from one File built at
 * construction.
 */
package it.ixnenex.cloudmanagercore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class LocalFileSource implements FileSource {


  private String path;
  private File file;

  public LocalFileSource(String path) {
    this.path = path;
    this.file = new File(this.path);
  }

  @Override
  public InputStream openStream() {
    try {
      // When the file can't be opened this returns null after printing the trace, so callers must
      // check for null.
      return new FileInputStream(file);
    }
    catch (FileNotFoundException e) {
      e.printStackTrace();
      return null;
    }
  }

  @Override
  public String getName() {
    // This returns the file name, the last part of the path.
    return file.getName();
  }

  public String getPath(){
    return this.path;
  }

  @Override
  public long getSize() {
    // File.length gives 0 for a missing file, so a size of 0 can't tell absent from empty.
    return file.length();
  }


}
