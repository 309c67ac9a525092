// Working replacement of Realm Java (the real one needs its bytecode plug-in and native code): sort order.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
