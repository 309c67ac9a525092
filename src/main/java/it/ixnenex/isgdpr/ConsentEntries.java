/*
 * Holds a default consent char, a declared entry count and a lazily created list of vendor ranges,
 * all reachable only from this package.
 */
package it.ixnenex.isgdpr;

import java.util.ArrayList;
import java.util.List;

class ConsentEntries {

    private List<VendorRange> entries;
    private int numEntries;
    private char defaultConsent;

    char getDefaultConsent() {
        return defaultConsent;
    }

    /**
     * Creates the list on first call so callers can add to it directly; before that, toString
     * prints entries=null.
     */
    List<VendorRange> getEntries() {
        if (entries == null) {
            entries = new ArrayList<>();
        }
        return entries;
    }

    void setDefaultConsent(final char defaultConsent) {
        this.defaultConsent = defaultConsent;
    }

    /**
     * Stored as given and never checked against the list size.
     */
    void setNumEntries(final int numEntries) {
        this.numEntries = numEntries;
    }

    @Override
    public String toString() {
        return "\ndefaultConsent=" + defaultConsent + "\nnumEntries=" + numEntries + "\nentries=" + entries;
    }

}
