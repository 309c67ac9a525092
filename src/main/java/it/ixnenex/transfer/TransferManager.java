/*
 * Builds upload tasks for three service types (DropBoxCloudService, GoogleDriveCloudService,
 * OneDriveService) and keeps one process-wide instance behind getInstance. createTask starts a new
 * task from the service the caller passes. restoreTask rebuilds a task from saved fields and gets
 * its service from the account store by appDir. Both paths pick the task subclass from the
 * service's runtime type, reuse or create the FolderResolver stored under appDir in tasksById, and
 * attach the shared ResolutionPathsHandler as listener. Map access is guarded by the
 * TransferManager class lock, the same lock getInstance uses.
 */
package it.ixnenex.transfer;

import android.content.Context;
import android.util.Log;

import it.ixnenex.auth.service.CloudServiceRequest;
import it.ixnenex.auth.session.CloudServiceSession;
import it.ixnenex.cloudmanagercore.CloudService;
import it.ixnenex.cloudmanagercore.FileSource;
import it.ixnenex.cloudmanagercore.dropbox.DropBoxCloudService;
import it.ixnenex.cloudmanagercore.dropbox.GoogleDriveCloudService;
import it.ixnenex.cloudmanagercore.dropbox.OneDriveService;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceObject;
import it.ixnenex.download.DropBoxUploadTask;
import it.ixnenex.download.GoogleDriveUploadTask;
import it.ixnenex.download.OneDriveUploadTask;
import it.ixnenex.download.UploadTask;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class TransferManager extends it.ixnenex.core.TransferManager<CloudServiceRequest, UploadTask<CloudService>> {
	/**
	 * Tag for the single debug log written when the instance is created.
	 */
	private static String logTag = "it.ixnenex.v0.k";
	/**
	 * Account store: restoreTask resolves appDir to a session through it, then resolves the
	 * session to a service client.
	 */
	private final CloudAccountManager repository;
	/**
	 * Obtained once from ResolutionPathsHandler.getInstance and set as listener on every task this
	 * class builds.
	 */
	private ResolutionPathsHandler settings2;
	/**
	 * Keyed by appDir rather than by any task id. Entries are only added here, never removed, so
	 * the map keeps one resolver for each distinct appDir it has seen.
	 */
	private HashMap<String, FolderResolver> tasksById;
	private static TransferManager instance;

	public TransferManager(Context context, CloudAccountManager repository, BaseCloudDownloadTask downloadTask, TransferSettings settings) {
		super(context, downloadTask, settings, NetworkChangePolicy.RESTART_ALL);
		this.repository = repository;
		settings2 = ResolutionPathsHandler.getInstance(context);
		tasksById = new HashMap<>();
	}

	/**
	 * Only context is checked. The first call that creates the instance is the only one that uses
	 * repository, downloadTask and settings; later calls return the existing instance whatever
	 * they pass. Storing getApplicationContext() keeps the long-lived instance from holding on to
	 * the caller's context.
	 */
	public static TransferManager getInstance(Context context, CloudAccountManager repository, BaseCloudDownloadTask downloadTask, TransferSettings settings) {
		if ( (context == null)
			){
			throw new IllegalArgumentException("missing params");
		}
		if (instance == null) {
			synchronized (TransferManager.class) {
				// Rechecked under the lock so that two threads that both saw null create only one
				// instance.
				if (instance == null) {
					instance = new TransferManager(context.getApplicationContext(),
						repository, downloadTask, settings);
					Log.d(logTag, "new singleton instance ready");
				}
			}
		}
		return instance;
	}

	public UploadTask createTask(CloudService service, FileSource source, String sourceUrl, CloudServiceObject cloudServiceObject, String path, String appDir, String fileSourcePathString, boolean calledFromMain, boolean paused) {

		// one folder resolver is shared by all tasks with the same appDir
		FolderResolver folderResolver;
		// The check and the insert happen under one lock, so concurrent calls with the same new
		// appDir cannot create two resolvers. A resolver is built with the service of the first
		// call for its appDir. For example, a later call with appDir "A" and a different service
		// still gets the resolver built for the first call.
		synchronized (TransferManager.class) {
			if (tasksById.containsKey(appDir)) {
				folderResolver = tasksById.get(appDir);
			} else {
				folderResolver = new FolderResolver(service);
				tasksById.put(appDir, folderResolver);
			}
		}

		UploadTask task = null;
		// service must be one of the three types below. Any other type leaves task null, and the
		// setTitle call then throws NullPointerException.
		if (service instanceof DropBoxCloudService) {
			task = new DropBoxUploadTask((DropBoxCloudService) service);
		} else if (service instanceof GoogleDriveCloudService) {
			task = new GoogleDriveUploadTask((GoogleDriveCloudService) service);
		} else if (service instanceof OneDriveService) {
			task = new OneDriveUploadTask((OneDriveService) service);
		}
		// Each new task gets a fresh random UUID string as its title.
		task.setTitle(String.valueOf(UUID.randomUUID()));
		task.setFile(source);
		// Stores the current time in milliseconds; restoreTask instead sets this field from its
		// saved Length argument.
		task.setLength(new Date().getTime());
		task.setParentId(sourceUrl);
		task.setCloudObject(cloudServiceObject);
		task.setRemotePath(path);
		// appDir goes into the file name field, the same value used as the resolver key above.
		task.setFileName(appDir);
		task.setFileLoaded(calledFromMain);
		task.setSourcePath(fileSourcePathString);
		// Reads getAllowMobileData() once, at creation, and copies it into the task.
		task.setAvailable(getAllowMobileData());
		task.setActive(false); // la creo come non attiva
		task.setState(1);
		task.setListener(settings2);
		task.setScheduler(folderResolver);
		task.setPaused(paused);
		return task;
	}

	/**
	 * Same as createTask with an empty source path and calledFromMain set to true.
	 */
	public UploadTask createDefaultTask(CloudService service, FileSource source, String sourceUrl, CloudServiceObject cloudServiceObject, String path, String appDir, boolean paused) {

		return createTask(service, source, sourceUrl, cloudServiceObject, path, appDir, "", true, paused);
	}

	public UploadTask restoreTask(FileSource fileSource,
									 String sourceURI,
									 CloudServiceObject cloudServiceObject,
									 String path,
									 String appDir,
									 String title,
									 int state,
									 long bytesUploaded,
									 Map<String,
										 String> uploadParams,
									 String pauseReason,
									 Boolean available,
									 Boolean resumable,
									 String errorCode,
									 String pauseReason2,
									 Boolean calledFromMain,
									 String fileSourcePathString,
									 long Length,
									 boolean paused) throws Exception {

		CloudService service = null;
		UploadTask task = null;
		// The service comes from the account bound to appDir, not from the caller. Exceptions from
		// these repository calls are not caught and pass out through the declared throws
		// Exception.
		CloudServiceSession session = repository.findAccount(appDir);
		service = repository.getClient(session);
		if (service instanceof DropBoxCloudService) {
			task = new DropBoxUploadTask((DropBoxCloudService) service);
		} else if (service instanceof GoogleDriveCloudService) {
			task = new GoogleDriveUploadTask((GoogleDriveCloudService) service);
		} else if (service instanceof OneDriveService) {
			task = new OneDriveUploadTask((OneDriveService) service);
		}

		// Same shared-resolver lookup as createTask; a resolver created here is built with the
		// service found for this account.
		FolderResolver folderResolver;
		synchronized (TransferManager.class) {
			if (tasksById.containsKey(appDir)) {
				folderResolver = tasksById.get(appDir);
			} else {
				folderResolver = new FolderResolver(service);
				tasksById.put(appDir, folderResolver);
			}
		}
		try {
			// valueOf throws for a null or unknown name, and the catch turns that into a null
			// error code. For example, errorCode null leaves the task with no error code.
			task.setErrorCode(UploadTask.ErrorCode.valueOf(errorCode));
		} catch (Exception e) {
			task.setErrorCode(null);
		}
		try {
			// The pause reason is parsed from pauseReason2, with the same fallback to null.
			task.setPauseReason(UploadTask.PauseReason.valueOf(pauseReason2));
		} catch (Exception e) {
			task.setPauseReason(null);
		}
		task.setTitle(title);
		// Unlike createTask, the saved title, Length and state are restored as given instead of
		// being regenerated.
		task.setLength(Length);
		task.setState(state);
		// Restores how many bytes had already been sent.
		task.setBytesSent(bytesUploaded);
		task.setUploadParams(uploadParams);
		task.setFile(fileSource);
		task.setParentId(sourceURI);
		task.setCloudObject(cloudServiceObject);
		task.setRemotePath(path);
		task.setFileName(appDir);
		task.setAvailable(available);
		task.setResumable(resumable);
		task.setListener(settings2);
		task.setFileLoaded(calledFromMain);
		task.setSourcePath(fileSourcePathString);
		task.setScheduler(folderResolver);
		task.setPaused(paused);

		return task;
	}
}
