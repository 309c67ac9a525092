// Working replacement of Realm Java (the real one needs its bytecode plug-in and native code): base class of the stored models.
package io.realm;

/**
 * A stored ("managed") object is the model object kept in its store; these fields tie it to that store.
 */
public abstract class RealmObject implements RealmModel {

    // transient: the real RealmObject has no fields, so Gson and Java serialization of a model see none of these
    transient RealmStore realmStore;
    transient long realmId;
    transient boolean realmDeleted;

    public final void deleteFromRealm() {
        if (realmStore == null) {
            throw new IllegalStateException("Object malformed: missing object in Realm. Make sure to instantiate RealmObjects with Realm.createObject()");
        }
        realmStore.delete(this);
    }

    public final boolean isValid() {
        return !realmDeleted;
    }
}
