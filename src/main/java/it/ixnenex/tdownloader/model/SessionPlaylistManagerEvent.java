/*
 * Event object carrying one TypeEvent that is fixed at construction, with no setter to change it.
 * A null type is stored as passed.
 */
package it.ixnenex.tdownloader.model;

public class SessionPlaylistManagerEvent
{
    // PROPERTIES ****************************************************************************************************
    private TypeEvent eventType;


    // METHODS INTERFACE *********************************************************************************************
    public SessionPlaylistManagerEvent(TypeEvent type) {
        this.eventType = type;
    }

    // METHODS ********************************************************************************************************
    public TypeEvent getEventType() {
        return eventType;
    }

    /**
     * Six kinds in declaration order; INIT is last with ordinal 5, so inserting a constant earlier
     * shifts the ordinals after it.
     */
    public enum TypeEvent
    {
        PLAY,
        PAUSE,
        NEXT,
        STOP,
        PREVIOUS,
        INIT
    }
}
