/*
 * Process-wide download manager on top of the core TransferManager, set to restart every task when
 * the network changes. createCloudItem and restoreItem resolve the account's cloud client and
 * build the matching Dropbox, Google Drive or OneDrive task, one new and one from stored fields.
 * createM3u8CloudItem and restoreM3u8Item do the same for playlist downloads without any account.
 * getSpeedLimit derives a total from the running tasks under the base class lock.
 */
package it.ixnenex.transfer;

import android.annotation.SuppressLint;
import android.content.Context;

import it.ixnenex.cloudmanagercore.CloudService;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceObject;
import it.ixnenex.cloudmanagercore.dropbox.DropBoxCloudService;
import it.ixnenex.cloudmanagercore.dropbox.GoogleDriveCloudService;
import it.ixnenex.cloudmanagercore.dropbox.OneDriveService;
import it.ixnenex.core.TransferManager;
import it.ixnenex.downloader.DownloadRequest;
import it.ixnenex.downloader.FileDestination;
import it.ixnenex.downloader.m3u8parser.MediaPlaylist;
import it.ixnenex.downloader.m3u8parser.ParserState;
import it.ixnenex.download.DownloadTask;
import it.ixnenex.download.DropboxDownloadTask;
import it.ixnenex.download.GoogleDriveDownloadTask;
import it.ixnenex.download.M3u8DownloadTask;
import it.ixnenex.download.OneDriveDownloadTask;
import it.ixnenex.auth.service.CloudServiceCredentials;
import it.ixnenex.auth.session.CloudServiceSession;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

public class DownloadManager extends TransferManager<CloudServiceCredentials, DownloadTask<CloudService>>
{

	/**
	 * Created once by getInstance, though the public constructor still allows other instances.
	 */
	private static DownloadManager instance;
	private final CloudAccountManager serviceProvider;

	public DownloadManager(Context context, CloudAccountManager cloudAccountManager, TaskStore taskStore, TransferSettings settings)
	{
		super(context, taskStore, settings, NetworkChangePolicy.RESTART_ALL);
		serviceProvider = cloudAccountManager;
	}

	public static FileDestination newFileDownloader(File toSave, int segmentsCount)
	{
		String separator = "";
		// One segment writes with an empty separator; any other count, 0 included, gets "_part".
		if (segmentsCount != 1)
		{
			separator = "_part";
		}
		return new FileDestination(toSave, separator);
	}

	public static DownloadManager getInstance(Context context, CloudAccountManager cloudAccountManager,
		TaskStore taskStore, TransferSettings settings)
	{
		// Only the context is checked, and on every call; the remaining arguments may be null.
		if (context == null)
		{
			throw new IllegalArgumentException("missing params");
		}
		// Only the first call's arguments build the instance, from the application context; later
		// calls get that instance back and their arguments are ignored.
		if (instance == null)
		{
			synchronized (DownloadManager.class)
			{
				if (instance == null)
				{
					instance = new DownloadManager(context.getApplicationContext(), cloudAccountManager,
						taskStore,settings);
				}
			}
		}
		return instance;
	}

	public DownloadTask createCloudItem(String sourceName, File toSave, String cloudServiceId, CloudServiceObject object, File file, int segmentsCount, boolean allowMobileDate, boolean serverSupportsRangeDownloads) throws Exception
	{
		DownloadTask task;
		// The account found by id decides the task subclass through the type of its client.
		CloudServiceSession session = serviceProvider.findAccount(cloudServiceId);
		CloudService cloudService = serviceProvider.getClient(session);
		if(cloudService instanceof DropBoxCloudService){
			task = new DropboxDownloadTask((DropBoxCloudService) cloudService);
		}else if(cloudService instanceof GoogleDriveCloudService){
			task = new GoogleDriveDownloadTask((GoogleDriveCloudService) cloudService);
		}else if(cloudService instanceof OneDriveService){
			task = new OneDriveDownloadTask((OneDriveService) cloudService);
		}else{
			task = null;
		}
		// A random UUID serves as the task url and names both the target file under toSave and the
		// segment file under file.
		task.setUrl(String.valueOf(UUID.randomUUID()));
		// setLength receives the creation time in milliseconds.
		task.setLength(new Date().getTime());
		task.setSourceName(cloudServiceId);
		task.setCloudObject(object);
		task.onUserInfo(session.getUserInfo());
		task.setFile(new File(toSave, task.getUrl()));
		task.setRangeEnabled(allowMobileDate);
		task.setServerRangeSupported(serverSupportsRangeDownloads);
		task.setSegmentCount(segmentsCount);
		task.setResumable(getAllowMobileData());
		task.setActive(false);
		task.setSegmentStore(DownloadManager.newFileDownloader(new File(file, task.getUrl()), segmentsCount));
		task.setFileName(file.getPath());
		// New tasks of both kinds start inactive with internal state 1.
		task.setInternalState(1);
		task.setConnectionChecker(this);
		return task;
	}

	@SuppressLint("WrongConstant")
	public M3u8DownloadTask createM3u8CloudItem(OkHttpClient execute,MediaPlaylist playlist, String fileName, String saveDir, String baseUrl, String url, M3u8DownloadTask.TaskStarter starter)
	{
		M3u8DownloadTask task = new M3u8DownloadTask(execute, starter);
		task.setUrl(String.valueOf(UUID.randomUUID()));
		task.setLength(new Date().getTime());
		task.setPlaylist(playlist);
		task.setFileName(url);
		// The playlist base gets a slash and the UUID appended, so a base of cache becomes cache/
		// followed by that UUID.
		task.setBaseUrl(baseUrl.concat("/").concat(task.getUrl()));
		task.setSaveDir(fileName);
		task.setDownloadDir(saveDir);
		task.setResumable(getAllowMobileData());
		task.setActive(false);
		task.setInternalState(1);
		return task;
	}

	public DownloadTask restoreItem(String sourceName, DownloadRequest.Destination responseListener, String directory, String fileName, int status, String url, boolean serverSupportsRangeDownloads, boolean isResumable, int segmentsCount, Boolean allowMobileData, Boolean active, String failureReason, String pauseReason, CloudServiceObject object, long downloadedBytes, String eTag, Date lastModified, long speed, boolean resumeState, String downloadUrl, String saveDir, long length) throws Exception
	{
		DownloadTask task;
		// The account is looked up again by sourceName, so restoring needs it to still be present.
		CloudServiceSession session = serviceProvider.findAccount(sourceName);
		CloudService cloudService = serviceProvider.getClient(session);
		if(cloudService instanceof DropBoxCloudService){
			task = new DropboxDownloadTask((DropBoxCloudService) cloudService);
		}else if(cloudService instanceof GoogleDriveCloudService){
			task = new GoogleDriveDownloadTask((GoogleDriveCloudService) cloudService);
		}else if(cloudService instanceof OneDriveService){
			task = new OneDriveDownloadTask((OneDriveService) cloudService);
		}else{
			task = null;
		}
		task.setUrl(url);
		task.setLength(length);
		task.setSourceName(sourceName);
		task.setCloudObject(object);
		task.setFile(new File(directory, url));
		task.setRangeEnabled(serverSupportsRangeDownloads);
		task.setResumable(allowMobileData);
		task.setActive(active);
		task.setServerRangeSupported(isResumable);
		task.setFileName(saveDir);
		task.setSegmentCount(segmentsCount);
		task.onUserInfo(session.getUserInfo());
		// responseListener must be a FileDestination or null; any other Destination throws
		// ClassCastException here.
		task.setSegmentStore((FileDestination) responseListener);
		task.setStatus(status);
		// valueOf throws on null or an unknown name, so a missing or stale stored reason becomes
		// null instead of failing the restore.
		try{
			task.setFailureReason(DownloadTask.FailureReason.valueOf(failureReason));
		}catch (Exception e){
			task.setFailureReason(null);
		}
		try{
			task.setPauseReason(DownloadTask.PauseReason.valueOf(pauseReason));
		}catch (Exception e){
			task.setPauseReason(null);
		}
		task.setServerRangeSupported(isResumable);
		task.setBytesDone(downloadedBytes);
		task.setLastModified(lastModified);
		task.setEtag(eTag);
		task.setBytesCompleted(speed);
		task.setResumeEnabled(resumeState);
		task.setConnectionChecker(this);
		// An empty downloadUrl leaves the url unset, an unparsable one yields null from
		// HttpUrl.parse, and a null one throws in isEmpty and is caught, setting null.
		try{
			if(!downloadUrl.isEmpty()){
				task.setHttpUrl(HttpUrl.parse(downloadUrl));
			}
		}catch (Exception e){
			task.setHttpUrl(null);
		}
		return task;
	}

	public DownloadTask restoreM3u8Item(String downloadDir, String fileName,String baseUrl, boolean allowMobileData, Boolean resumable, Boolean active, String failureReason, String pauseReason, long downloadedBytes, Date lastModified, long speed, boolean resumeState, String eTag, String saveDir, MediaPlaylist playlist, byte[] linkedList, String sourceName, List<ParserState> linkedList1, int status, M3u8DownloadTask.TaskStarter starter, OkHttpClient execute, long length){
		// No account is consulted and no connection checker is set; the stored fields are copied
		// onto a fresh playlist task.
		M3u8DownloadTask task = new M3u8DownloadTask(execute, starter);
		task.setUrl(baseUrl);
		task.setLength(length);
		task.setResumable(resumable);
		task.setActive(active);
		task.setServerRangeSupported(allowMobileData);
		task.setDownloadDir(downloadDir);
		task.setStatus(status);
		task.setBaseUrl(sourceName);
		task.setKey(linkedList);
		task.setSaveDir(saveDir);
		task.setSegments(linkedList1);
		task.setPlaylist(playlist);
		task.setFileName(fileName);
		try{
			task.setFailureReason(DownloadTask.FailureReason.valueOf(failureReason));
		}catch (Exception e){
			task.setFailureReason(null);
		}
		try{
			task.setPauseReason(DownloadTask.PauseReason.valueOf(pauseReason));
		}catch (Exception e){
			task.setPauseReason(null);
		}
		return task;
	}


	@Override
	public long getSpeedLimit() {
		// Counts only tasks in state 1003 with a non-negative byte count, each adding downloaded
		// plus downloaded per segment minus speed: 1000 bytes over 4 segments at speed 200 adds
		// 1000 + 250 − 200 = 1050, and zero segments drops the middle term.
		long limit = 0;
		synchronized (lock) {
			for (DownloadTask<CloudService> task : allTasks) {
				if (task.asTask().getState() == 1003) {
					if (task.asTask().getDownloadedBytes() > -1) {
						limit += task.asTask().getDownloadedBytes() + (task.getSegmentCount() != 0 ? task.asTask().getDownloadedBytes() / task.getSegmentCount() : 0) - task.asTask().getSpeed();
					}
				}
			}
		}
		return limit;
	}
}
