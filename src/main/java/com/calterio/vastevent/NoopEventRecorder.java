package com.calterio.vastevent;

/**
 * Noop implementation of an event recorder.
 */
class NoopEventRecorder implements EventRecorder {

    /**
     * Discards every event it is given.
     */
    @Override
    public void record(BaseEvent event) {
    }

}
