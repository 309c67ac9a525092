// Working replacement of Realm Java (the real one needs its bytecode plug-in and native code): list field of a model.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {

    public RealmList() {
    }

    /**
     * This sort, like deleteAllFromRealm below, also works on a list that is not managed, while
     * Realm throws UnsupportedOperationException for an unmanaged list.
     */
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        RealmResults<E> results = new RealmResults<>();
        results.addAll(this);
        RealmStore.sort(results, fieldName, sortOrder);
        return results;
    }

    /** Deletes the stored objects of this list and empties it. */
    public void deleteAllFromRealm() {
        for (E e : new ArrayList<>(this)) {
            if (e instanceof RealmObject && ((RealmObject) e).realmStore != null && ((RealmObject) e).isValid()) {
                ((RealmObject) e).deleteFromRealm();
            }
        }
        clear();
    }
}
