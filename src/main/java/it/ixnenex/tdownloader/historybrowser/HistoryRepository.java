package it.ixnenex.tdownloader.historybrowser;

import i.a.a0;
import i.a.b;
import i.a.c0;
import i.a.z;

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
	 * Groups consecutive entries by calendar day in the default time zone. Input must be sorted by
	 * date, because only the last group is compared; unsorted input splits one day across several
	 * groups. For example, 10:00 and 08:00 on one day, then one entry on the previous day, give
	 * two groups of two and one.
	 */
	private List<GroupDateHistory> groupByDay(RealmResults<HistoryEntry> entries) {
		ArrayList<GroupDateHistory> response = new ArrayList<>();
		Calendar cal = Calendar.getInstance();
		for (HistoryEntry entry : entries) {

			cal.setTime(entry.getLastVisitedDate());
			int day = cal.get(Calendar.DAY_OF_MONTH);
			// Calendar.MONTH is zero-based, so January is stored as 0.
			int month = cal.get(Calendar.MONTH);
			int year = cal.get(Calendar.YEAR);

			if (response.size() == 0) {
				GroupDateHistory gdh = new GroupDateHistory();
				gdh.setDay(day);
				gdh.setMonth(month);
				gdh.setYear(year);
				// The group date is its first entry's date, which is the newest one when sorted
				// descending.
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

	/**
	 * Upserts by idUrlData: an existing entry keeps its other fields and takes only timestamp,
	 * date and title from e. A null configuration uses the application's default.
	 */
	public b saveEntry(HistoryEntry e,RealmConfiguration configuration) {
		return b.k(() -> {
			Realm r = Realm.N0(configuration == null ? TDownloadedApplication.getInstance().getRealm() : configuration);

			Realm.Transaction transaction = realm -> {
				RealmQuery<HistoryEntry> q = realm.T0(HistoryEntry.class);
				q.j("idUrlData", e.getIdUrlData());
				HistoryEntry prev = q.o();
				if (prev != null) {
					prev.setLastvisitedTimeStamp(e.getLastvisitedTimeStamp());
					prev.setLastVisitedDate(e.getLastVisitedDate());
					prev.setTitle(e.getTitle());
					realm.C0(prev);
				} else {
					realm.C0(e);
				}
			};
			r.K0(transaction);
		});
	}

	public z<Boolean> clearHistory() {
		return z.e(new c0<Boolean>() {
			@Override
			public void a(a0<Boolean> e) throws Exception {

				// The Realm is closed on success and on failure alike.
				Realm r = null;
				try{
					r = Realm.N0(TDownloadedApplication.getInstance().getRealm());
					r.K0(transaction -> transaction.J0(HistoryEntry.class));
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

	public z<HistoryEntry> deleteEntry(HistoryEntry e) {
		return z.e(new DeleteEntrySource(this,e));
	}

	public z<List<GroupDateHistory>> fetchGroupedHistory() {
		return queryGroupedHistory(null);
	}

	public z<List<GroupDateHistory>> queryGroupedHistory(RealmConfiguration configuration) {
		return z.e(e -> {
			Realm realm = null;
			try {
				realm = configuration == null ?
						Realm.N0(TDownloadedApplication.getInstance().getRealm()) :
						Realm.N0(configuration);
				RealmQuery<HistoryEntry> q = realm.T0(HistoryEntry.class);
				// Newest first; groupByDay relies on this order.
				q.x("lastVisitedDate", Sort.DESCENDING);
				RealmResults<HistoryEntry> he = q.n();
				e.onSuccess(groupByDay(he));
			} catch (Exception ex) {
				e.onError(ex);
			} finally {
				if (realm != null) {
					realm.close();
				}
			}
		});
	}

	public z<List<HistoryEntry>> queryAllEntries(RealmConfiguration configuration) {
		return z.e(e -> {
			Realm realm = null;
			try {
				realm = configuration == null ?
						Realm.N0(TDownloadedApplication.getInstance().getRealm()) :
						Realm.N0(configuration);
				RealmQuery<HistoryEntry> q = realm.T0(HistoryEntry.class);
				q.x("lastVisitedDate", Sort.DESCENDING);
				RealmResults<HistoryEntry> items = q.n();
				e.onSuccess(realm.y0(items));
			} catch (Exception ex) {
				e.onError(ex);
			} finally {
				if (realm != null) {
					realm.close();
				}
			}
		});
	}

	/**
	 * Matches the stored year, month and day fields exactly, so callers must use the same month
	 * numbering as those fields.
	 */
	public z<List<HistoryEntry>> queryEntriesByDate(final int year,final int month,final int day) {
		return z.e(new c0<List<HistoryEntry>>() {
			@Override
			public void a(a0<List<HistoryEntry>> e) throws Exception {
				Realm realm = null;
				try {
					realm = Realm.N0(TDownloadedApplication.getInstance().getRealm());

					RealmQuery<HistoryEntry> q = realm.T0(HistoryEntry.class);
					q.i("year",year);
					q.i("month",month);
					q.i("day",day);
					q.x("lastVisitedDate", Sort.DESCENDING);
					RealmResults<HistoryEntry> items = q.n();
					e.onSuccess(realm.y0(items));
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
