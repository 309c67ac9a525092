// Stand-in for the Ogury SDK error reported to consent listeners.
package com.ogury.core;

public class OguryError extends Exception {
    public OguryError(String message) {
        super(message);
    }
}
