// Stand-in for Firebase Realtime Database's error (the in-memory store raises none).
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public DatabaseException toException() {
        return new DatabaseException(message, null);
    }
}
