// Working replacement of Realm Java (the real one needs its bytecode plug-in and native code): unrecoverable store error (a file that cannot be read).
package io.realm.exceptions;

public class RealmError extends Error {

    public RealmError(String detailMessage) {
        super(detailMessage);
    }
}
