// Working replacement of Realm Java (the real one needs its bytecode plug-in and native code): field attributes of the migration schema.
package io.realm;

public enum FieldAttribute {
    REQUIRED,
    PRIMARY_KEY
}
