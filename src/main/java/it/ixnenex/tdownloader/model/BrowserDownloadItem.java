/*
 * Persists the details of a download started from the browser as a Realm object: source URL,
 * content disposition, MIME type, content length, file name, extension, final path and a flag for
 * audio conversion when the download ends. Every public getter and setter only delegates to the
 * matching realmGet$/realmSet$ accessor, so a RealmObjectProxy subclass overriding those accessors
 * sees all reads and writes. Reading the fields directly would bypass it.
 */
package it.ixnenex.tdownloader.model;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.x0;

public class BrowserDownloadItem extends RealmObject implements x0 {

	private String	contentDisposition, mimetype;
	/**
	 * This is a primitive long, so a length that was never set reads as 0 rather than null.
	 */
	private long	contentLenght;
	/**
	 * This is a boxed Boolean, so it stays null when never set. A caller that unboxes it into a
	 * boolean then gets a NullPointerException.
	 */
	private Boolean convertToAudioOnEndDownload;
	private String extension;
	private String finalPath;
	private String url;
	/**
	 * The uuid is the primary key, so it identifies the stored item and must differ between items.
	 */
	@io.realm.annotations.PrimaryKey
	private String uuid;
	private String nameFile;


	/**
	 * Realm creates managed instances as RealmObjectProxy subclasses, and for those the
	 * constructor injects the object context. A plain new BrowserDownloadItem() skips this and
	 * stays unmanaged.
	 */
	public BrowserDownloadItem() {
		if (this instanceof RealmObjectProxy) {
			((RealmObjectProxy) this).realm$injectObjectContext();
		}
	}

	public String getContentDisposition() {
		return realmGet$contentDisposition();
	}

	public long getContentLenght() {
		return realmGet$contentLenght();
	}

	/**
	 * Returns null if the flag was never set.
	 */
	public Boolean getConvertToAudioOnEndDownload() {
		return realmGet$convertToAudioOnEndDownload();
	}

	public String getExtension() {
		return realmGet$extension();
	}

	public String getFinalPath() {
		return realmGet$finalPath();
	}

	public String getMimetype() { return realmGet$mimetype(); }

	public String getNameFile() { return realmGet$nameFile(); }

	public String getUrl() {
		return realmGet$url();
	}

	public String getUuid() {
		return realmGet$uuid();
	}

	@Override
	public String realmGet$contentDisposition() {
		return contentDisposition;
	}

	@Override
	public long realmGet$contentLenght() {
		return contentLenght;
	}

	@Override
	public Boolean realmGet$convertToAudioOnEndDownload() {
		return convertToAudioOnEndDownload;
	}

	@Override
	public String realmGet$extension() {
		return extension;
	}

	@Override
	public String realmGet$finalPath() {
		return finalPath;
	}

	@Override
	public String realmGet$mimetype() {
		return mimetype;
	}

	@Override
	public String realmGet$nameFile() {
		return nameFile;
	}

	@Override
	public String realmGet$url() {
		return url;
	}

	@Override
	public String realmGet$uuid() {
		return uuid;
	}

	@Override
	public void realmSet$contentDisposition(String contentDisposition) {
		this.contentDisposition = contentDisposition;
	}

	@Override
	public void realmSet$contentLenght(long contentLenght) {
		this.contentLenght = contentLenght;
	}

	@Override
	public void realmSet$convertToAudioOnEndDownload(Boolean convertToAudioOnEndDownload) {
		this.convertToAudioOnEndDownload = convertToAudioOnEndDownload;
	}

	@Override
	public void realmSet$extension(String extension) {
		this.extension = extension;
	}

	@Override
	public void realmSet$finalPath(String finalPath) {
		this.finalPath = finalPath;
	}

	@Override
	public void realmSet$mimetype(String mimetype) {
		this.mimetype = mimetype;
	}

	@Override
	public void realmSet$nameFile(String nameFile) {
		this.nameFile = nameFile;
	}

	@Override
	public void realmSet$url(String url) {
		this.url = url;
	}

	@Override
	public void realmSet$uuid(String uuid) {
		this.uuid = uuid;
	}

	public void setContentDisposition(String contentDisposition) {
		realmSet$contentDisposition(contentDisposition);
	}

	public void setContentLenght(long contentLenght) {
		realmSet$contentLenght(contentLenght);
	}

	public void setConvertToAudioOnEndDownload(Boolean convertToAudioOnEndDownload) {
		realmSet$convertToAudioOnEndDownload(convertToAudioOnEndDownload);
	}

	public void setExtension(String extension) {
		realmSet$extension(extension);
	}

	public void setFinalPath(String finalPath) {
		realmSet$finalPath(finalPath);
	}

	public void setMimetype(String mimetype) { realmSet$mimetype(mimetype); }

	public void setNameFile(String nameFile) { realmSet$nameFile(nameFile); }

	public void setUrl(String url) {
		realmSet$url(url);
	}

	public void setUuid(String uuid) {
		realmSet$uuid(uuid);
	}
}
