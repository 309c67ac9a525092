package com.calterio.vastevent;

/**
 * Represents an event.
 * <p>
 * An {@link Event} instance is constructed with the nested {@link Builder}.
 */
public class Event extends BaseEvent {

    /**
     * Private, so instances come only from Builder.build().
     */
    private Event(Builder builder) {
        super(builder);
    }

    /**
     * Instantiates an {@link Event} from the fields set on the builder.
     */
    public static class Builder extends BaseEvent.Builder {

        /**
         * Instantiates a {@code Builder} with the specified category and action.
         *
         * @param category event category
         * @param action event action
         */
        public Builder(final String category, final String action) {
            super(category, action);
        }

        /**
         * Return an {@link Event}.
         *
         * @return a non-{@code null} {@code Event}
         */
        @Override
        public Event build() {
            // Each call returns a new Event built from the builder's current fields.
            return new Event(this);
        }

    }

}
