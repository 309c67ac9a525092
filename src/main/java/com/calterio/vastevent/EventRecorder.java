/*
 * Interface through which the VAST player's events are delivered as BaseEvent objects.
 */
package com.calterio.vastevent;

/**
 * Receives the events of the VAST player.
 */
public interface EventRecorder {

    void record(BaseEvent event);
}
