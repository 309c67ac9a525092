// Stand-in for the Criteo Publisher SDK's init failure.
package com.criteo.publisher;

public class CriteoInitException extends Exception {
    public CriteoInitException(String message) {
        super(message);
    }
}
