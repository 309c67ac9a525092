/*
 * Immutable category and action pair, set once from a Builder. Each subclass has a matching
 * Builder subclass whose build method creates it.
 */
package com.calterio.vastevent;

/**
 * An event with a category and an action, built by a {@link Builder}.
 */
public abstract class BaseEvent {

    private final String category;
    private final String action;

    /**
     * Values are copied from the builder when the event is created.
     */
    protected BaseEvent(Builder builder) {
        this.category = builder.category;
        this.action = builder.action;
    }

    public String getCategory() {
        return category;
    }

    public String getAction() {
        return action;
    }

    /**
     * The builder's fields are final, so it always builds events with the category and action it
     * was given.
     */
    public abstract static class Builder {
        private final String category;
        private final String action;

        public Builder(final String category, final String action) {
            this.category = category;
            this.action = action;
        }

        public abstract BaseEvent build();
    }
}
