/*
 * Declares Retrofit endpoints for the Google Drive REST API, each returning an RxJava Single that
 * runs only when subscribed. Item calls address files by id in the path, while listing and search
 * send a query expression in q marked as already encoded, so Retrofit passes it unchanged and the
 * caller must escape it. Calls whose result lies in status or headers return Response<Void>, the
 * rest parse a GoogleDriveFileItem or list model. Uploads go either in one multipart request or
 * through a session: a POST starts it, and PUTs against the caller-supplied address and upload_id
 * send content or check its state.
 */
package it.ixnenex.cloudmanagercore;

import io.reactivex.Single;

import it.ixnenex.cloudmanagercore.model.googledrive.GoogleDriveCloudInfo;
import it.ixnenex.cloudmanagercore.model.googledrive.GoogleDriveFileItem;
import it.ixnenex.cloudmanagercore.model.googledrive.GoogleDriveFileItemCreateNewObject;
import it.ixnenex.cloudmanagercore.model.googledrive.ListInFolderResponseModel;
import it.ixnenex.cloudmanagercore.model.googledrive.RequestCopyItemModel;
import it.ixnenex.cloudmanagercore.model.googledrive.RequestCreateFolderItemModel;
import it.ixnenex.cloudmanagercore.model.googledrive.RequestCreateShareLinkModel;
import it.ixnenex.cloudmanagercore.model.googledrive.RequestRenameItemModel;
import it.ixnenex.cloudmanagercore.model.googledrive.RequestUpdateItemModel;

import okhttp3.RequestBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface GoogleDriveRestClientInterface {

  /**
   * One about request serves both quota and user data; the fields value selects which parts of the
   * response are returned.
   */
  @GET("about")
  Single<GoogleDriveCloudInfo> getInfoSpaceAllocatedAndUserInfoCloudService(@Query("fields") String fields);

  /**
   * Retrofit drops null query values, so passing a null pageToken or orderBy omits them; pageSize
   * is an int and is always sent.
   */
  @GET("files")
  Single<ListInFolderResponseModel> getListInFolder(@Query(value = "q", encoded = true) String q,
                                                    @Query("fields") String fields,
                                                    @Query("orderBy") String orderBy,
                                                    @Query("pageSize") int pageSize,
                                                    @Query("pageToken") String pageToken);

  /**
   * Same files endpoint as listing but with no ordering or page token, so only one page of up to
   * pageSize matches comes back.
   */
  @GET("files")
  Single<ListInFolderResponseModel> searchWithText(@Query(value = "q", encoded = true) String query,
                                                    @Query("fields") String fields,
                                                    @Query("pageSize") int pageSize);

  /**
   * The id is URL-encoded by Retrofit, as encoded is not set.
   */
  @GET("files/{itemId}")
  Single<GoogleDriveFileItem> getItemMetadata(@Path("itemId") String itemId,@Query("fields") String fields);

  /**
   * A move is a PATCH with no body: the parents change through the removeParents and addParents
   * query values, and either is omitted when null.
   */
  @PATCH("files/{itemId}")
  Single<GoogleDriveFileItem> moveItem(@Path("itemId") String itemId,@Query("removeParents") String removeParents,@Query("addParents") String addParents);

  /**
   * The request model is the JSON body of the copy; unlike createFolder, no fields value is sent.
   */
  @POST("files/{itemId}/copy")
  Single<GoogleDriveFileItem> copyItem(@Body RequestCopyItemModel body, @Path("itemId") String itemId);

  /**
   * The fields value limits which properties of the new folder the reply carries.
   */
  @POST("files")
  Single<GoogleDriveFileItem> createFolder(@Body RequestCreateFolderItemModel body,@Query("fields") String fields);

  /**
   * Sends a PATCH carrying RequestUpdateItemModel, not a DELETE; permanent removal goes through
   * deleteItemPermanent.
   */
  @PATCH("files/{fileId}")
  Single<GoogleDriveFileItem> deleteItemInTrash(@Path("fileId") String fileId, @Body RequestUpdateItemModel body);

  /**
   * Same PATCH endpoint as the move and trash calls, here distinguished only by the
   * RequestRenameItemModel body.
   */
  @PATCH("files/{itemId}")
  Single<GoogleDriveFileItem> renameItem(@Path("itemId") String itemId, @Body RequestRenameItemModel body);

  /**
   * Multipart request with two raw parts, description and media, whose content types the caller
   * sets; fullUrl goes in unencoded and uploadType in the query.
   */
  @Multipart
  @POST("{fullUrl}")
  Single<GoogleDriveFileItem> uploadFile(@Path(value ="fullUrl",encoded = true) String fullPath,
                                         @Query("uploadType") String uploadType,
                                         @Part("description") RequestBody description,
                                         @Part("media") RequestBody body);

  /**
   * Sends the file metadata as JSON and announces the content type and length as string headers;
   * the reply body is discarded, so whatever the caller needs must be read from the Response
   * status and headers.
   */
  @POST("{fullUrl}")
  Single<Response<Void>> startNewSessionUploadFileTask(@Path(value = "fullUrl",
      encoded = true) String fullUrl,
                                                       @Header("X-Upload-Content-Type") String headerUploadContentType,
                                                       @Header("X-Upload-Content-Length") String headerUploadContentLength,
                                                       @Query("uploadType") String uploadType,
                                                       @Body GoogleDriveFileItemCreateNewObject objectCreatedparam);



  /**
   * Sends one chunk with its position in Content-Range, e.g. "bytes 0-262143/1048576" for the
   * first 262144 bytes of a 1048576-byte file; upload_id names the session.
   */
  @PUT("{fullUrl}")
  Single<GoogleDriveFileItem> appendInSessionWithContentRangeUploadFileTask(@Path(value = "fullUrl",
      encoded = true) String fullUrl,
                                                                            @Header("Content-Range") String contentRange,
                                                                            @Query("uploadType") String uploadType,
                                                                            @Query("upload_id") String uploadId,
                                                                            @Body RequestBody body);

  /**
   * Variant without Content-Range: the content goes in a single PUT with only a Content-Type
   * header.
   */
  @PUT("{fullUrl}")
  Single<GoogleDriveFileItem> appendInSessionUploadFileTask(@Path(value = "fullUrl",
      encoded = true) String fullUrl,
                                                            @Header("Content-Type") String contentType,
                                                            @Query("uploadType") String uploadType,
                                                            @Query("upload_id") String uploadId,
                                                            @Body RequestBody body);

  /**
   * Sends no body, only Content-Length and Content-Range headers, and returns the raw response so
   * the caller reads the outcome from status and headers.
   */
  @PUT("{fullUrl}")
  Single<Response<Void>> recoverSessionUploadFileTask(@Path(value = "fullUrl",
      encoded = true) String fullUrl,
                                                      @Header("Content-Length") String contentLength,
                                                      @Header("Content-Range") String conentRange,
                                                      @Query("uploadType") String uploadType,
                                                      @Query("upload_id") String uploadId);

  /**
   * Adds a permission to the file; the reply is not parsed, so success is judged from the Response
   * status.
   */
  @POST("files/{file-id}/permissions")
  Single<Response<Void>> createShareLink(@Path("file-id") String fileId, @Body RequestCreateShareLinkModel requestCreateShareLinkModel);

  /**
   * Unlike deleteItemInTrash this issues an HTTP DELETE and returns only the raw response.
   */
  @DELETE("files/{fileId}")
  Single<Response<Void>> deleteItemPermanent(@Path("fileId") String fileId);

}
