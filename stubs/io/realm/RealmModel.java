// Working replacement of Realm Java (the real one needs its bytecode plug-in and native code): marker of stored classes.
package io.realm;

public interface RealmModel {
}
