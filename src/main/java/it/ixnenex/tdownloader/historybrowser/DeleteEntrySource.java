package it.ixnenex.tdownloader.historybrowser;

import i.a.a0;
import i.a.c0;

import io.realm.Realm;

import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.model.HistoryEntry;

/**
 * Closes its Realm whether the delete succeeds or fails.
 */
class DeleteEntrySource implements c0<HistoryEntry> {

	final HistoryEntry entry;

	DeleteEntrySource(HistoryRepository r,HistoryEntry e){
		this.entry = e;
	}

	@Override
	public void a(a0<HistoryEntry> e) throws Exception {
		Realm r =  null;
		try{
			r = Realm.N0(TDownloadedApplication.getInstance().getRealm());
			r.K0(new DeleteEntryTransaction(this));
			// Emits the entry it was given, not a fresh lookup.
			e.onSuccess(this.entry);
		}catch (Exception ex){
			e.onError(ex);
		}finally {
			if(r != null){
				r.close();
			}
		}
	}
}
