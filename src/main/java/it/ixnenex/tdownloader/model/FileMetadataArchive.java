/*
 * Persists a media file's metadata as a Realm object keyed by uuidFile: names and paths, MIME type
 * and extension, album, author and title tags, a thumbnail URL, a path to an HLS M3U8 playlist,
 * size, last-modified time and a fromExt flag. Every public getter and setter, and toString, goes
 * through the realmGet$/realmSet$ accessors, so a RealmObjectProxy subclass overriding them serves
 * the stored values. Touching the fields directly would bypass it.
 */
package it.ixnenex.tdownloader.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import io.realm.internal.RealmObjectProxy;
import io.realm.z0;

public class FileMetadataArchive extends RealmObject implements z0 {

	/**
	 * All String fields start null and stay null until set, and toString prints such a value as
	 * the text "null".
	 */
	private String album, author, extensionFile, mimeTypeFile, title, urlThumbFile;
	/**
	 * pathFile, pathFolderRelativeToRoot and nameFile are stored independently, and nothing here
	 * keeps them consistent with one another.
	 */
	private String pathFile, pathFolderRelativeToRoot, nameFile;
	private String pathToHlsFileM3U8;
	/**
	 * uuidFile is the primary key. It identifies each stored record, so two files must not share
	 * it.
	 */
	@PrimaryKey
	private String uuidFile;
	/**
	 * Stored as plain longs with no unit conversion. Values that were never set read as 0.
	 */
	private long lastModified, sizeFile;
	/**
	 * This is a primitive boolean, so it reads false until set.
	 */
	private boolean fromExt;


	/**
	 * For a managed RealmObjectProxy instance the constructor injects the object context. A plain
	 * new FileMetadataArchive() skips this and stays unmanaged.
	 */
	public FileMetadataArchive() {
		if (this instanceof RealmObjectProxy) {
			((RealmObjectProxy) this).realm$injectObjectContext();
		}
	}

	public String getAlbum() {
		return realmGet$album();
	}

	public String getAuthor() {return realmGet$author();}

	public String getExtensionFile() {
		return realmGet$extensionFile();
	}

	public long getLastModified() {
		return realmGet$lastModified();
	}

	public String getMimeTypeFile() {
		return realmGet$mimeTypeFile();
	}

	public String getNameFile () {
		return realmGet$nameFile();
	}

	public String getPathFile() {
		return realmGet$pathFile();
	}

	public String getPathFolderRelativeToRoot() {
		return realmGet$pathFolderRelativeToRoot();
	}

	/**
	 * Returns null when no HLS playlist path was set.
	 */
	public String getPathToHlsFileM3U8() {
		return realmGet$pathToHlsFileM3U8();
	}

	public long getSizeFile() {
		return realmGet$sizeFile();
	}

	public String getTitle() {
		return realmGet$title();
	}

	public String getUrlThumbFile() {
		return realmGet$urlThumbFile();
	}

	public String getUuidFile() {
		return realmGet$uuidFile();
	}

	public boolean isFromExt() {
		return realmGet$fromExt();
	}

	@Override
	public String realmGet$album() {
		return album;
	}

	@Override
	public String realmGet$author() {
		return author;
	}

	@Override
	public String realmGet$extensionFile() {
		return extensionFile;
	}

	@Override
	public boolean realmGet$fromExt() {
		return fromExt;
	}

	@Override
	public long realmGet$lastModified() {
		return lastModified;
	}

	@Override
	public String realmGet$mimeTypeFile() {
		return mimeTypeFile;
	}

	@Override
	public String realmGet$nameFile() {
		return nameFile;
	}

	@Override
	public String realmGet$pathFile() {
		return pathFile;
	}

	@Override
	public String realmGet$pathFolderRelativeToRoot() {
		return pathFolderRelativeToRoot;
	}

	@Override
	public String realmGet$pathToHlsFileM3U8() {
		return pathToHlsFileM3U8;
	}

	@Override
	public long realmGet$sizeFile() {
		return sizeFile;
	}

	@Override
	public String realmGet$title() {
		return title;
	}

	@Override
	public String realmGet$urlThumbFile() {
		return urlThumbFile;
	}

	@Override
	public String realmGet$uuidFile() {
		return uuidFile;
	}

	@Override
	public void realmSet$album(String album) {
		this.album = album;
	}

	@Override
	public void realmSet$author(String author) {
		this.author = author;
	}

	@Override
	public void realmSet$extensionFile(String extensionFile) {
		this.extensionFile = extensionFile;
	}

	@Override
	public void realmSet$fromExt(boolean fromExt) {
		this.fromExt = fromExt;
	}

	@Override
	public void realmSet$lastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	@Override
	public void realmSet$mimeTypeFile(String mimeTypeFile) {
		this.mimeTypeFile = mimeTypeFile;
	}

	@Override
	public void realmSet$nameFile(String nameFile) {
		this.nameFile = nameFile;
	}

	@Override
	public void realmSet$pathFile(String pathFile) {
		this.pathFile = pathFile;
	}

	@Override
	public void realmSet$pathFolderRelativeToRoot(String pathFolderRelativeToRoot) {
		this.pathFolderRelativeToRoot = pathFolderRelativeToRoot;
	}

	@Override
	public void realmSet$pathToHlsFileM3U8(String pathToHlsFileM3U8) {
		this.pathToHlsFileM3U8 = pathToHlsFileM3U8;
	}

	@Override
	public void realmSet$sizeFile(long sizeFile) {
		this.sizeFile = sizeFile;
	}

	@Override
	public void realmSet$title(String title) {
		this.title = title;
	}

	@Override
	public void realmSet$urlThumbFile(String urlThumbFile) {
		this.urlThumbFile = urlThumbFile;
	}

	@Override
	public void realmSet$uuidFile(String uuidFile) {
		this.uuidFile = uuidFile;
	}

	public void setAlbum(String album) {realmSet$album(album);}

	public void setAuthor(String author) {realmSet$author(author);}

	public void setExtensionFile(String extensionFile) {
		realmSet$extensionFile(extensionFile);
	}

	public void setFromExt(boolean fromExt) {
		realmSet$fromExt(fromExt);
	}

	public void setLastModified(long lastModified) {
		realmSet$lastModified(lastModified);
	}

	public void setMimeTypeFile(String mimeTypeFile) {
		realmSet$mimeTypeFile(mimeTypeFile);
	}

	public void setNameFile(String nameFile) {
		realmSet$nameFile(nameFile);
	}

	public void setPathFile(String pathFile) {
		realmSet$pathFile(pathFile);
	}

	public void setPathFolderRelativeToRoot(String pathFolderRelativeToRoot) {
		realmSet$pathFolderRelativeToRoot(pathFolderRelativeToRoot);
	}

	public void setPathToHlsFileM3U8(String pathToHlsFileM3U8) {
		realmSet$pathToHlsFileM3U8(pathToHlsFileM3U8);
	}

	public void setSizeFile(long sizeFile) {
		realmSet$sizeFile(sizeFile);
	}

	public void setTitle(String title) { realmSet$title(title); }

	public void setUrlThumbFile(String urlThumbFile) {
		realmSet$urlThumbFile(urlThumbFile);
	}

	public void setUuidFile(String uuidFile) {
		realmSet$uuidFile(uuidFile);
	}

	/**
	 * Builds a one-line summary of only the path, name, MIME type, extension and relative folder.
	 * For example, pathFile "/m/a.mp3", nameFile "a.mp3", mime "audio/mpeg", extension "mp3" and
	 * relative folder "m" give "path: /m/a.mp3 , name:a.mp3 , mime: audio/mpeg , extension:mp3 ,
	 * pathRelative:m". There is a space after "path:" and "mime:" but none after "name:",
	 * "extension:" or "pathRelative:".
	 */
	@Override
	public String toString() {
		return "path: " + realmGet$pathFile() + " , name:" + realmGet$nameFile() + " , mime: " + realmGet$mimeTypeFile() + " , extension:" + realmGet$extensionFile() + " , pathRelative:" + realmGet$pathFolderRelativeToRoot();
	}
}
