// Stand-in for the Firebase Realtime Database's unchecked error (bad value conversion).
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
