package it.ixnenex.cloudmanagercore;

import io.reactivex.Observable;
import io.reactivex.Single;

import it.ixnenex.cloudmanagercore.config.ServiceFactory;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceListInFolderModel;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceObject;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceUserInfoModel;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudSpaceAllocationModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Each service builds one OkHttpClient whose every request gets the auth header and a single retry
 * on 401.
 */
public abstract class CloudService {

  /**
   * initialization state of the service
   */
  protected boolean initialized = false;

  protected final boolean secureConnection;

  /**
   * {@link CloudAuthenticator} associated with the service
   */
  protected final CloudAuthenticator authenticator;

  /**
   * {@link OkHttpClient} used to communicate through the services' API
   */
  protected final OkHttpClient httpClient;

  /**
   * interceptor used to add the authentication header to the calls
   */
  private final Interceptor authInterceptor;

  /**
   * @param serviceFactory factory holding the session and the connection settings
   */
  public CloudService(ServiceFactory serviceFactory) {

    // set the session
    this.authenticator = serviceFactory.session;


    // create the custom interceptor
    this.authInterceptor = new Interceptor() {

      @Override
      public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {


        // add auth header
        Request.Builder b = chain.request().newBuilder();
        // The header is set here on every request, so callers never add it themselves.
        authenticator.addAuthHeader(b);
        // do the request and got a result
        Response response = chain.proceed(b.build());

        // Only the 401 case is handled; any other response is returned unchanged.
        switch (response.code()) {
          case 401: // unauthorized
            // may happen if the tokens are invalid try to refresh the session if refreshable
            if (!authenticator.isRefreshable()) break;
            try {
              // A refresh error is rethrown here and then dropped by the empty catch below, so the
              // retry still runs, with the old header.
              Throwable e = authenticator.refreshSession().blockingGet();
              if (e != null) {
                throw new RuntimeException(e);
              }
              // The same builder is reused, so the retry carries the refreshed header.
              authenticator.addAuthHeader(b);
            }
            catch (Exception e) {}
            // retry the request once
            response.close();
            return chain.proceed(b.build());
        }

        return response;

      }

    };

    // rest service to inspect requests data
    HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
    logging.setLevel(HttpLoggingInterceptor.Level.HEADERS);

    // use an existing http client if available or create a new one with default values
    OkHttpClient.Builder httpClientBuilder = serviceFactory.httpClient != null ? serviceFactory.httpClient.newBuilder() : new OkHttpClient.Builder();

    // if the http client is created in the class then set some default values.
    // if a client has been passed with the factory but some of these parameters need to be changed just use the client properties before
    if (serviceFactory.httpClient == null) {

      // default timeouts and connection settings
      httpClientBuilder.connectTimeout(30, TimeUnit.SECONDS);
      httpClientBuilder.followRedirects(true);
      httpClientBuilder.followSslRedirects(true);
      httpClientBuilder.readTimeout(5, TimeUnit.MINUTES);

      List<Protocol> protocols = new ArrayList<Protocol>();
      protocols.add(Protocol.HTTP_1_1);

    }

    // add logging interceptor and custom interceptor
    List<Interceptor> interceptors = httpClientBuilder.interceptors();
    // Logging is added ahead of authInterceptor, so it wraps it. It sees each request before the
    // auth header is added, and it sees only the final response after any retry.
    interceptors.add(logging);
    this.initialized = false;
    // add authentication interceptor
    // please pay attention to interceptor order
    interceptors.add(authInterceptor);

    // creates the http client
    this.httpClient = httpClientBuilder.build();

    // copy secure transport param
    this.secureConnection = serviceFactory.secureTransport;

    boolean offlineAccess = serviceFactory.offlineAccess;
  }


  public abstract CloudAuthenticator getAuthenticator();
  public abstract Single<CloudSpaceAllocationModel> getSpaceAllocation();
  public abstract Single<CloudServiceUserInfoModel> getUserInfo();
  public abstract Single<CloudServiceListInFolderModel> getListInFolder(String path,
                                                                        int itemsPerPage,
                                                                        String nextPageNumber);
  public abstract Single<CloudServiceListInFolderModel> getListImagesInFolder(String path, int itemsPerPage, String nextPageNumber);
  public abstract Single<CloudServiceListInFolderModel> getListInFolderOrderBy(String path,
                                                                               SortField fieldSort,
                                                                               SortOrder orderSort,
                                                                               int itemsPerPage,
                                                                               String nextPageNumber);

  public abstract Single<CloudServiceObject> getItemMetadata(CloudServiceObject cloudPayload);
  public abstract Single<String> getDownloadUrl(CloudServiceObject cloudPayload);
  public abstract Single<CloudServiceObject> moveItem(CloudServiceObject cloudPayload, CloudServiceObject cloudPayloadParent);
  public abstract Single<CloudServiceObject> copyItem(CloudServiceObject cloudPayload, CloudServiceObject cloudPayloadParent);
  public abstract Single<CloudServiceObject> createFolder(CloudServiceObject cloudPayloadParent, String folderName);
  public abstract Single<CloudServiceObject> deleteItem(CloudServiceObject cloudPayload,boolean confirm);
  public abstract Single<CloudServiceObject> renameItem(CloudServiceObject targetCloudPayload,String newName);
  public abstract Observable<ItemNamePair> startUpload(CloudServiceObject destinationCloudPayloadParent, String fileToSend);
  public abstract Single<CloudServiceListInFolderModel> searchWithText(CloudServiceObject path,String textToSearch);
  public abstract Single<CloudServiceListInFolderModel> getSharedLinks(String pathFake);
  public abstract Single<CloudServiceObject> setItemShared(CloudServiceObject cloudPayload,boolean shared);




  /**
   * This is an immutable pair: both fields are final and set once in the constructor.
   */
  public static class ItemNamePair{

    public ItemNamePair(CloudServiceObject cloudServiceObject,String name) {
      this.item = cloudServiceObject;
      this.name = name;
    }

    public final CloudServiceObject item;
    public final String name;


  }

  /**
   * return the http client for this service
   */
  public OkHttpClient getHttpClient() {
    // Requests sent through this client also get the auth header and the 401 retry.
    return this.httpClient;
  }

  /**
   * @return true if it is a secure connection
   */
  public boolean isSecureConnection() {
    return this.secureConnection;
  }

  public enum SortOrder{
    ASC,
    DESC

  }

  /**
   * Different modalities of sort by used
   */
  public enum SortField{
    TYPE_FOLDER_FILES,/*!< used to list item in this order: first folders and then files */
    NAME,/*!< used to list item in this order: by item name */
    SIZE,/*!< used to list item in this order: by item size */
    LAST_MODIFIED/*!< used to list item in this order: by item modified date */

  }
}
