// Working replacement of Realm Java (the real one needs its bytecode plug-in and native code): string matching mode.
package io.realm;

public enum Case {
    SENSITIVE,
    INSENSITIVE
}
