/*
 * Declares Retrofit endpoints for the OneDrive API, each returning an RxJava Single. Listing calls
 * take the parent path unencoded, append /children and add OData query values such as $top and
 * $skiptoken, where Retrofit leaves out any null value. Item calls address drive/items by id,
 * while copy, delete, download and session calls return Response wrappers so the caller can
 * inspect status and headers. Large uploads create a session from a parent id and file name, then
 * PUT chunks with Content-Range to the session's address and can read its state with a GET on that
 * address.
 */
package it.ixnenex.cloudmanagercore;

import io.reactivex.Single;

import it.ixnenex.cloudmanagercore.model.onedrive.ListInFolderResponseModel;
import it.ixnenex.cloudmanagercore.model.onedrive.OneDriveCloudInfo;
import it.ixnenex.cloudmanagercore.model.onedrive.OneDriveCloudItem;
import it.ixnenex.cloudmanagercore.model.onedrive.PermissionSharedLink;
import it.ixnenex.cloudmanagercore.model.onedrive.RequestCopyItemModel;
import it.ixnenex.cloudmanagercore.model.onedrive.RequestCreateFolderItemModel;
import it.ixnenex.cloudmanagercore.model.onedrive.RequestCreateShareLinkModel;
import it.ixnenex.cloudmanagercore.model.onedrive.RequestMoveItemModel;
import it.ixnenex.cloudmanagercore.model.onedrive.RequestRenameItemModel;
import it.ixnenex.cloudmanagercore.model.onedrive.UploadSessionInfo;
import it.ixnenex.cloudmanagercore.model.onedrive.UploadSessionStartSettingsItem;

import okhttp3.RequestBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface OneDriveRestClientInterface {

  /**
   * Same GET drive request and model as getInfoUserCloudService; the two differ only by name.
   */
  @GET("drive")
  Single<OneDriveCloudInfo> getInfoSpaceAllocatedCloudService();

  @GET("drive")
  Single<OneDriveCloudInfo> getInfoUserCloudService();

  /**
   * @param path    path to the list items to show
   * @param top     number of items displayed per page
   */
  @GET("{path}/children")
  Single<ListInFolderResponseModel> getListInFolderOrderBy(@Path(value = "path",
      encoded = true) String path,
                                                           @Query("$orderby") String orderBy,
                                                           @Query("$top") int top,
                                                           @Query("$skiptoken") String nextPageNumber);


  /**
   * @param path           path to the list items to show
   * @param filterExternal filter expression sent with the request
   * @param top            number elements to show in page
   */
  @GET("{path}/children")
  Single<ListInFolderResponseModel> getListImagesInFolder(@Path(value = "path",
      encoded = true) String path,
                                                          @Query("$filter") String filterExternal,
                                                          @Query("$top") int top,
                                                          @Query("$skiptoken") String nextPageNumber);

  /**
   * With path "drive/items/abc" the request is GET drive/items/abc/children?$top=n, and $skiptoken
   * is left out when nextPageNumber is null, which fetches the first page.
   */
  @GET("{path}/children")
  Single<ListInFolderResponseModel> getListInFolder(@Path(value = "path",
      encoded = true) String path,
                                                    @Query("$top") int top,
                                                    @Query("$skiptoken") String nextPageNumber);


  /**
   * Simple upload: the bytes go in one PUT to the child's content; filename is encoded by Retrofit
   * here, unlike in startNewSessionUploadFileTask.
   */
  @PUT("drive/items/{parent-id}/children/{filename}/content")
  Single<OneDriveCloudItem> uploadFile(@Path("parent-id") String idparent,
                                       @Path("filename") String filename,
                                       @Body RequestBody file);


  /**
   * The id is URL-encoded by Retrofit, as encoded is not set.
   */
  @GET("drive/items/{item-id}")
  Single<OneDriveCloudItem> getItemMetadata(@Path("item-id") String itemId);

  /**
   * Searches under the item with q and returns at most top results in one page, since no skip
   * token is sent.
   */
  @GET("drive/items/{item-id}/view.search")
  Single<ListInFolderResponseModel> searchWithText(@Path("item-id") String itemId,@Query("q") String textToSearch, @Query("$top") int top);

  /**
   * The body is discarded; the caller works from the Response status and headers, not from parsed
   * content.
   */
  @GET("drive/items/{item-id}/content")
  Single<Response<Void>> getUrlDownloadItem(@Path("item-id") String fileId);

  /**
   * Move is a PATCH of the item with RequestMoveItemModel; renameItem uses the same endpoint with
   * a different body.
   */
  @PATCH("drive/items/{item-id}")
  Single<OneDriveCloudItem> moveItem(@Path("item-id") String fileId, @Body RequestMoveItemModel requestMoveItemModel);

  /**
   * Adds a fixed Prefer: respond-async header, so the copy may be accepted to run later; the
   * result is only a raw Response whose status and headers the caller must read.
   */
  @Headers("Prefer: respond-async")
  @POST("drive/items/{item-id}/action.copy")
  Single<Response<Void>> copyItem(@Path("item-id") String itemId, @Body RequestCopyItemModel requestCopyItemModel);

  /**
   * Posting to the parent's children collection creates the folder under that parent.
   */
  @POST("drive/items/{parent-id}/children")
  Single<OneDriveCloudItem> createFolder(@Path("parent-id") String parentId, @Body RequestCreateFolderItemModel requestCreateFolderItemModel);

  @PATCH("drive/items/{itemId}")
  Single<OneDriveCloudItem> renameItem(@Path("itemId") String itemId, @Body RequestRenameItemModel requestRenameItemModel);

  /**
   * Returns only the raw response, so success is judged from its status.
   */
  @DELETE("drive/items/{itemId}")
  Single<Response<Void>> deleteItem(@Path("itemId") String itemId);

  /**
   * Sends one chunk to the unencoded session address with its range in Content-Range, e.g. "bytes
   * 327680-655359/1000000" for the second 327680-byte chunk; the parsed UploadSessionInfo comes
   * wrapped with its status.
   */
  @PUT("{fullUrl}")
  Single<Response<UploadSessionInfo>> appendInSessionWithContentRangeUploadFileTask(@Path(value = "fullUrl",
      encoded = true) String fullUrl,
                                                                                    @Header("Content-Range") String contentRange,
                                                                                    @Body RequestBody body);

  /**
   * filename is marked encoded, so the caller must escape it; with parent id "abc" and filename
   * "a.txt" the path becomes drive/items/abc:/a.txt:/upload.createSession.
   */
  @POST("drive/items/{parent_item_id}:/{filename}:/upload.createSession")
  Single<Response<UploadSessionInfo>> startNewSessionUploadFileTask(@Path("parent_item_id") String parent_item_id,
                                                                              @Path(value = "filename", encoded = true) String fileName,
                                                                              @Body UploadSessionStartSettingsItem uploadSessionStartSettingsItem);

  /**
   * A GET on the unencoded session address, returning its current UploadSessionInfo together with
   * the status.
   */
  @GET("{fullUrl}")
  Single<Response<UploadSessionInfo>> recoverSessionUploadFileTask(@Path(value = "fullUrl",
      encoded = true) String fullUrl);

  /**
   * Unlike the other link calls, the reply is parsed into a PermissionSharedLink.
   */
  @POST("drive/items/{item-id}/action.createLink")
  Single<PermissionSharedLink> createShareLink(@Path("item-id") String itemId, @Body RequestCreateShareLinkModel requestCreateShareLinkModel);

}
