/*
 * Defines the session contract: supplying a token and auth header, resolving URLs, and an optional
 * asynchronous refresh.
 */
package it.ixnenex.cloudmanagercore;

import okhttp3.Request;

public interface CloudAuthenticator {

  public boolean isRefreshable();
  public String getAccessToken();
  public void addAuthHeader(Request.Builder builder);
  public String resolveUrl(String url);
  public io.reactivex.Completable refreshSession() throws Exception;

}
