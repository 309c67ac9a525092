/*
 * Persists one browsing-history record as a Realm object: URL, page title, day, month and year of
 * the visit, a last-visit timestamp and Date, and an id built by createId. The public accessors
 * delegate to the realmGet$/realmSet$ methods, so a RealmObjectProxy subclass overriding them sees
 * every read and write.
 */
package it.ixnenex.tdownloader.model;

import io.realm.b1;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

public class HistoryEntry extends RealmObject implements b1 {

	/**
	 * lastvisitedTimeStamp and lastVisitedDate are stored separately, and this class does not keep
	 * them in sync.
	 */
	private long	lastvisitedTimeStamp;
	private int		day, month, year;
	private String	title, url;
	/**
	 * idUrlData is the primary key. When it is built with createId from the visit's year, month
	 * and day, a URL gets one key per day, so later visits that day reuse the same key. Nothing
	 * here derives it from url, year, month and day, so callers must keep them matching.
	 */
	@io.realm.annotations.PrimaryKey
	private String	idUrlData;
	private Date	lastVisitedDate;


	/**
	 * Injects the Realm object context only for managed RealmObjectProxy instances.
	 */
	public HistoryEntry() {
		if (this instanceof RealmObjectProxy) {
			((RealmObjectProxy) this).realm$injectObjectContext();
		}
	}

	/**
	 * Joins the parts with underscores and no zero padding, so createId("u", 7, 3, 9) returns
	 * "u_7_3_9". A null url throws NullPointerException from concat.
	 */
	public static String createId (String url, int y, int m, int d) {
		return url.concat("_").concat(String.valueOf(y)).concat("_").concat(String.valueOf(m).concat("_").concat(String.valueOf(d)));
	}

	public int getDay() {
		return realmGet$day();
	}

	public String getIdUrlData() {
		return realmGet$idUrlData();
	}

	public Date getLastVisitedDate() {
		return realmGet$lastVisitedDate();
	}

	public long getLastvisitedTimeStamp() {
		return realmGet$lastvisitedTimeStamp();
	}

	public int getMonth() {
		return realmGet$month();
	}

	public String getTitle() {
		return realmGet$title();
	}

	public String getUrl() {
		return realmGet$url();
	}

	public int getYear() {
		return realmGet$year();
	}

	@Override
	public int realmGet$day() {
		return day;
	}

	@Override
	public String realmGet$idUrlData() {
		return idUrlData;
	}

	@Override
	public Date realmGet$lastVisitedDate() {
		return lastVisitedDate;
	}

	@Override
	public long realmGet$lastvisitedTimeStamp() {
		return lastvisitedTimeStamp;
	}

	@Override
	public int realmGet$month() {
		return month;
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
	public int realmGet$year() {
		return year;
	}

	@Override
	public void realmSet$day(int day) {
		this.day = day;
	}

	@Override
	public void realmSet$idUrlData(String idUrlData) {
		this.idUrlData = idUrlData;
	}

	@Override
	public void realmSet$lastVisitedDate(Date lastVisitedDate) {
		this.lastVisitedDate = lastVisitedDate;
	}

	@Override
	public void realmSet$lastvisitedTimeStamp(long lastvisitedTimeStamp) {
		this.lastvisitedTimeStamp = lastvisitedTimeStamp;
	}

	@Override
	public void realmSet$month(int month) {
		this.month = month;
	}

	@Override
	public void realmSet$title(String title) {
		this.title = title;
	}

	@Override
	public void realmSet$url(String url) {
		this.url = url;
	}

	@Override
	public void realmSet$year(int year) {
		this.year = year;
	}

	public void setDay(int day) {
		realmSet$day(day);
	}

	public void setIdUrlData(String idUrlData) {
		realmSet$idUrlData(idUrlData);
	}

	public void setLastVisitedDate(Date lastVisitedDate) {
		realmSet$lastVisitedDate(lastVisitedDate);
	}

	public void setLastvisitedTimeStamp(long lastvisitedTimeStamp) {
		realmSet$lastvisitedTimeStamp(lastvisitedTimeStamp);
	}

	public void setMonth(int month) {
		realmSet$month(month);
	}

	public void setTitle(String title) {
		realmSet$title(title);
	}

	public void setUrl(String url) {
		realmSet$url(url);
	}

	public void setYear(int year) {
		realmSet$year(year);
	}
}
