/*
 * Deletes one history entry when subscribed. It opens a Realm, runs a DeleteEntryTransaction on
 * it, then emits the same entry or the caught error.
 */
package it.ixnenex.tdownloader.historybrowser;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import io.realm.Realm;

import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.model.HistoryEntry;

class DeleteEntrySource implements SingleOnSubscribe<HistoryEntry> {

	final HistoryEntry entry;

	DeleteEntrySource(HistoryRepository r,HistoryEntry e){
		this.entry = e;
	}

	@Override
	public void subscribe(SingleEmitter<HistoryEntry> e) throws Exception {
		Realm r =  null;
		try{
			r = Realm.getInstance(TDownloadedApplication.getInstance().getRealm());
			r.executeTransaction(new DeleteEntryTransaction(this));
			e.onSuccess(this.entry);
		}catch (Exception ex){
			e.onError(ex);
		}finally {
			// Closing in finally releases the Realm on both paths, and the null check covers
			// getInstance itself failing.
			if(r != null){
				r.close();
			}
		}
	}
}
