// Working replacement of Realm Java (the real one needs its bytecode plug-in and native code): query results, a snapshot list of stored objects.
package io.realm;

import java.util.ArrayList;

/**
 * Unlike Realm's live results, which throw on add, this is a plain list fixed when the query ran.
 */
public class RealmResults<E> extends ArrayList<E> {

    RealmResults() {
    }
}
