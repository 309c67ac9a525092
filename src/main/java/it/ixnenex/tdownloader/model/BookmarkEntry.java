/*
 * Persists a bookmark as a Realm object holding a title and a URL. The public getters and setters
 * go through the realmGet$/realmSet$ accessors, so a RealmObjectProxy subclass that overrides them
 * reads and writes the stored values.
 */
package it.ixnenex.tdownloader.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;
import io.realm.v0;

public class BookmarkEntry extends RealmObject implements v0 {

	private String	title;
	/**
	 * The URL is the primary key, so there is one stored bookmark per URL.
	 */
	@PrimaryKey
	private String	url;


	public BookmarkEntry() {
		if (this instanceof RealmObjectProxy) {
			((RealmObjectProxy) this).realm$injectObjectContext();
		}
	}

	public String getTitle() {
		return realmGet$title();
	}

	public String getUrl() {
		return realmGet$url();
	}

	@Override
	public String realmGet$title() {
		return title;
	}

	@Override
	public String realmGet$url() {
		return url;
	}

	@Override
	public void realmSet$title(String title) {
		this.title = title;
	}

	@Override
	public void realmSet$url(String url) {
		this.url = url;
	}

	public void setTitle(String title) {
		realmSet$title(title);
	}

	public void setUrl(String url) {
		realmSet$url(url);
	}
}
