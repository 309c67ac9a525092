/*
 * Mutable holder of the two ints that describe one player event; it is filled through setters and
 * read by whoever receives it, and both values are 0 until set.
 */
package it.ixnenex.tdownloader.model;

/**
 * A player event: status is the kind of event (the player's callbacks number them) and statusValue
 * the value that goes with it.
 */
public class EventPlayerExo {

    private int status;
    private int statusValue;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatusValue() {
        return statusValue;
    }

    public void setStatusValue(int statusValue) {
        this.statusValue = statusValue;
    }
}
