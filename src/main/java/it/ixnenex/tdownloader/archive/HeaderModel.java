/*
 * Immutable name/value pair; both fields are final Strings, so instances can be written with Java
 * serialization as they are.
 */
package it.ixnenex.tdownloader.archive;

import java.io.Serializable;

/**
 * One HTTP header (name and value) sent with an image request.
 */
public class HeaderModel implements Serializable {

    private final String name;

    private final String value;

    public HeaderModel(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
