/*
 * Abstract Serializable holder that pairs a model value of type T with a list of HeaderModel
 * entries and a flag for whether those headers should be added. Subclasses supply the path through
 * getImageSourcePath.
 */
package it.ixnenex.tdownloader.model;

import it.ixnenex.tdownloader.archive.HeaderModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class ImageSourceModel<T>
  implements Serializable {
  protected T model;
  protected boolean needAddHeaders;
  /**
   * Starts as an empty ArrayList, but setHeaders stores whatever list it is given, including null.
   */
  protected List<HeaderModel> headers = new ArrayList<>();
  
  public List<HeaderModel> getHeaders() {
    return headers;
  }
  
  public abstract String getImageSourcePath();
  
  public T getModel() {
    return model;
  }
  
  public boolean isNeedAddHeaders() {
    return needAddHeaders;
  }
  
  public void setHeaders(List<HeaderModel> headers) {
    this.headers = headers;
  }
  
  public void setModel(T model) {
    this.model = model;
  }
  
  public void setNeedAddHeaders(boolean needAddHeaders) {
    this.needAddHeaders = needAddHeaders;
  }
}
