/*
 * Realm transaction that finds the first HistoryEntry whose idUrlData equals the source's entry
 * and deletes it from the store.
 */
package it.ixnenex.tdownloader.historybrowser;

import io.realm.Realm;
import io.realm.RealmQuery;

import it.ixnenex.tdownloader.model.HistoryEntry;

class DeleteEntryTransaction implements Realm.Transaction {

    final DeleteEntrySource source;

    DeleteEntryTransaction(DeleteEntrySource source) {
        this.source = source;
    }

    @Override
    public void execute(Realm realm) {
        RealmQuery<HistoryEntry> q = realm.where(HistoryEntry.class);
        // Matching is by idUrlData, so the entry held by the source need not itself be a managed
        // object.
        q.equalTo("idUrlData", source.entry.getIdUrlData());
        HistoryEntry toDelete = q.findFirst();
        toDelete.deleteFromRealm();
    }
}
