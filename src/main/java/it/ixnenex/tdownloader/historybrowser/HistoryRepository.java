/*
 * Reads and writes HistoryEntry objects in Realm, wrapping each operation as a lazy Rx Single or
 * Completable that opens its own Realm when subscribed. Queries sort by lastVisitedDate, newest
 * first, and emit detached copies so results stay usable after the Realm closes.
 * queryGroupedHistory also splits the sorted entries into per-day GroupDateHistory groups. Where a
 * RealmConfiguration is accepted, null means the application's configuration.
 */
package it.ixnenex.tdownloader.historybrowser;

import io.reactivex.SingleEmitter;
import io.reactivex.Completable;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.Single;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.model.GroupDateHistory;
import it.ixnenex.tdownloader.model.HistoryEntry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class HistoryRepository {

	private static HistoryRepository instance;

	/**
	 * Relies on the input being sorted by date so that entries from one calendar day are adjacent.
	 * Each entry joins the last group if its day, month and year match; otherwise it starts a new
	 * group. For example, entries at 20:00 and 09:00 on one day, then 23:00 on the day before,
	 * give two groups of two and one entries.
	 */
	private List<GroupDateHistory> groupByDay(RealmResults<HistoryEntry> entries) {
		ArrayList<GroupDateHistory> response = new ArrayList<>();
		// One Calendar is reused for every entry, and it uses the default time zone, so day
		// boundaries are local ones.
		Calendar cal = Calendar.getInstance();
		for (HistoryEntry entry : entries) {

			cal.setTime(entry.getLastVisitedDate());
			int day = cal.get(Calendar.DAY_OF_MONTH);
			int month = cal.get(Calendar.MONTH);
			int year = cal.get(Calendar.YEAR);

			if (response.size() == 0) {
				GroupDateHistory gdh = new GroupDateHistory();
				gdh.setDay(day);
				gdh.setMonth(month);
				gdh.setYear(year);
				// A group's dateValue is the date of its first entry in iteration order, the
				// newest when sorted descending.
				gdh.setDateValue(entry.getLastVisitedDate());

				gdh.getDateEntries().add(entry);
				response.add(gdh);
			} else {
				GroupDateHistory gdh = response.get(response.size() - 1);

				if (day == gdh.getDay() && month == gdh.getMonth() && year == gdh.getYear()) {
					gdh.getDateEntries().add(entry);
				} else {

					gdh = new GroupDateHistory();
					gdh.setDay(day);
					gdh.setMonth(month);
					gdh.setYear(year);
					gdh.setDateValue(entry.getLastVisitedDate());

					gdh.getDateEntries().add(entry);
					response.add(gdh);
				}
			}
		}
		return response;
	}

	public static HistoryRepository getInstance(){
		if(instance == null){
			instance = new HistoryRepository();
		}
		return instance;
	}

	public Completable saveEntry(HistoryEntry e,RealmConfiguration configuration) {
		return Completable.fromRunnable(() -> {
			Realm r = Realm.getInstance(configuration == null ? TDownloadedApplication.getInstance().getRealm() : configuration);

			Realm.Transaction transaction = realm -> {
				RealmQuery<HistoryEntry> q = realm.where(HistoryEntry.class);
				q.equalTo("idUrlData", e.getIdUrlData());
				HistoryEntry prev = q.findFirst();
				// An existing entry with the same idUrlData keeps its identity and only gets the
				// new timestamp, date and title; otherwise the passed entry is inserted.
				if (prev != null) {
					prev.setLastvisitedTimeStamp(e.getLastvisitedTimeStamp());
					prev.setLastVisitedDate(e.getLastVisitedDate());
					prev.setTitle(e.getTitle());
					realm.copyToRealmOrUpdate(prev);
				} else {
					realm.copyToRealmOrUpdate(e);
				}
			};
			r.executeTransaction(transaction);
			r.close();
		});
	}

	public Single<Boolean> clearHistory() {
		return Single.create(new SingleOnSubscribe<Boolean>() {
			@Override
			public void subscribe(SingleEmitter<Boolean> e) throws Exception {

				Realm r = null;
				try{
					r = Realm.getInstance(TDownloadedApplication.getInstance().getRealm());
					// Deletes every HistoryEntry in a single transaction, after which the Single
					// emits true.
					r.executeTransaction(transaction -> transaction.delete(HistoryEntry.class));
					e.onSuccess(true);
				}catch (Exception ex){
					e.onError(ex);
				}finally {
					if(r != null){
						r.close();
					}
				}
			}
		});
	}

	public Single<HistoryEntry> deleteEntry(HistoryEntry e) {
		// Nothing is deleted until the returned Single is subscribed, since DeleteEntrySource does
		// the work.
		return Single.create(new DeleteEntrySource(this,e));
	}

	public Single<List<GroupDateHistory>> fetchGroupedHistory() {
		// Same as queryGroupedHistory with the application's configuration.
		return queryGroupedHistory(null);
	}

	public Single<List<GroupDateHistory>> queryGroupedHistory(RealmConfiguration configuration) {
		return Single.create(e -> {
			Realm realm = null;
			try {
				realm = configuration == null ?
						Realm.getInstance(TDownloadedApplication.getInstance().getRealm()) :
						Realm.getInstance(configuration);
				RealmQuery<HistoryEntry> q = realm.where(HistoryEntry.class);
				q.sort("lastVisitedDate", Sort.DESCENDING);
				RealmResults<HistoryEntry> he = q.findAll();
				List<GroupDateHistory> groups = groupByDay(he);
				for (GroupDateHistory g : groups) {
					// Each group's managed entries are swapped for detached copies before the
					// Realm is closed in finally.
					List<HistoryEntry> copies = realm.copyFromRealm(g.getDateEntries());
					g.getDateEntries().clear();
					g.getDateEntries().addAll(copies);
				}
				e.onSuccess(groups);
			} catch (Exception ex) {
				e.onError(ex);
			} finally {
				if (realm != null) {
					realm.close();
				}
			}
		});
	}

	public Single<List<HistoryEntry>> queryAllEntries(RealmConfiguration configuration) {
		return Single.create(e -> {
			Realm realm = null;
			try {
				realm = configuration == null ?
						Realm.getInstance(TDownloadedApplication.getInstance().getRealm()) :
						Realm.getInstance(configuration);
				RealmQuery<HistoryEntry> q = realm.where(HistoryEntry.class);
				q.sort("lastVisitedDate", Sort.DESCENDING);
				RealmResults<HistoryEntry> items = q.findAll();
				e.onSuccess(realm.copyFromRealm(items));
			} catch (Exception ex) {
				e.onError(ex);
			} finally {
				if (realm != null) {
					realm.close();
				}
			}
		});
	}

	public Single<List<HistoryEntry>> queryEntriesByDate(final int year,final int month,final int day) {
		return Single.create(new SingleOnSubscribe<List<HistoryEntry>>() {
			@Override
			public void subscribe(SingleEmitter<List<HistoryEntry>> e) throws Exception {
				Realm realm = null;
				try {
					realm = Realm.getInstance(TDownloadedApplication.getInstance().getRealm());

					RealmQuery<HistoryEntry> q = realm.where(HistoryEntry.class);
					// Filters on the stored year, month and day fields, not on lastVisitedDate
					// itself.
					q.equalTo("year",year);
					q.equalTo("month",month);
					q.equalTo("day",day);
					q.sort("lastVisitedDate", Sort.DESCENDING);
					RealmResults<HistoryEntry> items = q.findAll();
					e.onSuccess(realm.copyFromRealm(items));
				}catch (Exception ex){
					e.onError(ex);
				}finally {
					if(realm != null){
						realm.close();
					}
				}
			}
		});
	}
}
