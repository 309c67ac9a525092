/*
 * Declares Retrofit endpoints for the Dropbox HTTP API, each a POST returning an RxJava Single or
 * Completable that runs only when subscribed. Most calls send a JSON-mapped request model as the
 * body and get back an Entry or a dedicated response model. The upload calls instead carry their
 * arguments in the Dropbox-API-Arg header and the file bytes as a raw body. Several calls take the
 * whole endpoint as an unencoded path argument, while the fixed ones resolve against the Retrofit
 * base URL.
 */
package it.ixnenex.cloudmanagercore;

import io.reactivex.Single;

import it.ixnenex.cloudmanagercore.model.dropbox.DropBoxCloudInfo;
import it.ixnenex.cloudmanagercore.model.dropbox.DropBoxUserInfo;
import it.ixnenex.cloudmanagercore.model.dropbox.Entry;
import it.ixnenex.cloudmanagercore.model.dropbox.ListInFolderRequestModel;
import it.ixnenex.cloudmanagercore.model.dropbox.ListInFolderResponseModel;
import it.ixnenex.cloudmanagercore.model.dropbox.ListInSearchWithTextResponseModel;
import it.ixnenex.cloudmanagercore.model.dropbox.ListSharedLinkResponseModel;
import it.ixnenex.cloudmanagercore.model.dropbox.RequestCopyItemModel;
import it.ixnenex.cloudmanagercore.model.dropbox.RequestCreateFolderItemModel;
import it.ixnenex.cloudmanagercore.model.dropbox.RequestCreateShareLinkModel;
import it.ixnenex.cloudmanagercore.model.dropbox.RequestCreateTempLinkItemModel;
import it.ixnenex.cloudmanagercore.model.dropbox.RequestDeleteItemModel;
import it.ixnenex.cloudmanagercore.model.dropbox.RequestGetItemModel;
import it.ixnenex.cloudmanagercore.model.dropbox.RequestGetSharedLinkModel;
import it.ixnenex.cloudmanagercore.model.dropbox.RequestMoveItemModel;
import it.ixnenex.cloudmanagercore.model.dropbox.RequestRenameItemModel;
import it.ixnenex.cloudmanagercore.model.dropbox.RequestSearchWithTextModel;
import it.ixnenex.cloudmanagercore.model.dropbox.SessionResultDropBox;
import it.ixnenex.cloudmanagercore.model.dropbox.TempLinkObjectModel;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface DropBoxRestClientInterface {

  /**
   * Takes no argument and sends no body, so the account reported depends only on the credentials
   * the HTTP client attaches to the request.
   */
  @POST("users/get_current_account")
  Single<DropBoxUserInfo> getInfoUserLogged();

  /**
   * Same bodyless POST pattern as the account call, mapped to DropBoxCloudInfo instead.
   */
  @POST("users/get_space_usage")
  Single<DropBoxCloudInfo> getInfoSpaceAllocatedCloudService();

  /**
   * The link settings come from the request model, and the reply maps to the same Entry type the
   * file operations return.
   */
  @POST("sharing/create_shared_link_with_settings")
  Single<Entry> createShareLink(@Body RequestCreateShareLinkModel requestCreateSharedLinkModel);

  /**
   * The continue value is appended straight after "list_folder" with no separator, as it is.
   */
  @POST("files/list_folder{continue}")
  Single<ListInFolderResponseModel> getListInFolder(@Body ListInFolderRequestModel listInFolderRequestModel, @Path(value = "continue", encoded = true) String continueContent);

  /**
   * The item to look up is named inside the request model, not in the URL.
   */
  @POST("files/get_metadata")
  Single<Entry> getItemMetadata(@Body RequestGetItemModel requestGetItemModel);

  /**
   * fullUrl is inserted without URL encoding, so its slashes stay path separators; the reply is a
   * TempLinkObjectModel rather than an Entry.
   */
  @POST("{fullUrl}")
  Single<TempLinkObjectModel> getStreamUrlWithTemporanyLink(@Path(value = "fullUrl",
      encoded = true) String fullUrl,
                                                            @Body RequestCreateTempLinkItemModel requestCreateTempLinkItemModel);

  /**
   * Sends RequestMoveItemModel as the JSON body; renameItem posts to this same endpoint.
   */
  @POST("files/move")
  Single<Entry> moveItem(@Body RequestMoveItemModel requestMoveItemModel);

  /**
   * The copy is described entirely by the request model's body.
   */
  @POST("files/copy")
  Single<Entry> copyItem(@Body RequestCopyItemModel requestCopyItemModel);

  @POST("files/create_folder")
  Single<Entry> createFolder(@Body RequestCreateFolderItemModel requestCreateFolderItemModel);

  @POST("files/delete")
  Single<Entry> deleteItem(@Body RequestDeleteItemModel deleteItemModel);

  /**
   * Uses the same files/move endpoint as moveItem, so a rename is sent as a move and only the body
   * model differs.
   */
  @POST("files/move")
  Single<Entry> renameItem(@Body RequestRenameItemModel renameItemModel);

  /**
   * Upload calls share one shape: context in the Dropbox-API-Arg header, the endpoint as an
   * unencoded path, and the bytes as a raw RequestBody that no converter changes.
   */
  @POST("{fullUrl}")
  Single<Entry> updloadFile(@Header("Dropbox-API-Arg") String context,
                            @Path(value = "fullUrl",
                                encoded = true) String fullUrl,
                            @Body RequestBody body);

  /**
   * Same shape as the single upload and, like it, returns an Entry.
   */
  @POST("{fullUrl}")
  Single<Entry> closeSessionUploadFile(@Header("Dropbox-API-Arg") String context,
                                       @Path(value = "fullUrl",
                                           encoded = true) String fullUrl,
                                       @Body RequestBody body);

  /**
   * Unlike its siblings, this call returns io.reactivex.Completable rather than a typed result, so an append gives
   * the caller no response model.
   */
  @POST("{fullUrl}")
  io.reactivex.Completable appendInSessionUploadFileTask(@Header("Dropbox-API-Arg") String context,
                                       @Path(value = "fullUrl",
                                           encoded = true) String fullUrl,
                                       @Body RequestBody body);

  /**
   * Differs from the other session calls only in its result type, SessionResultDropBox.
   */
  @POST("{fullUrl}")
  Single<SessionResultDropBox> startNewSessionUploadFileTask(@Header("Dropbox-API-Arg") String context,
                                                             @Path(value = "fullUrl",
                                                                 encoded = true) String fullUrl,
                                                             @Body RequestBody body);

  /**
   * Search terms travel in the request model; the reply has its own model, not a folder listing.
   */
  @POST("files/search")
  Single<ListInSearchWithTextResponseModel> searchWithText(@Body RequestSearchWithTextModel requestSearchWithTextModel);

  /**
   * The listing scope is set by RequestGetSharedLinkModel in the body.
   */
  @POST("sharing/list_shared_links")
  Single<ListSharedLinkResponseModel> getSharedLinkElement(@Body RequestGetSharedLinkModel requestGetSharedLinkModel);

}
