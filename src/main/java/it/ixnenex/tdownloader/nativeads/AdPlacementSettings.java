/*
 * Collects where ads go in a list: a builder keeps a sorted, duplicate-free list of fixed
 * positions and an optional repeat interval, and copy makes an independent builder from another.
 * Package code reads both values back through getPositions and getRepeatingInterval.
 */
package it.ixnenex.tdownloader.nativeads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AdPlacementSettings {

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The copy gets its own list holding the same positions, so positions added to source
     * afterwards don't appear in it.
     */
    static Builder copy(Builder source) {
        Checks.requireNonNull(source);
        Builder dest = new Builder();
        dest.positions.addAll(source.positions);
        dest.repeatingInterval = source.repeatingInterval;
        return dest;
    }

    public static class Builder {
        // Sorted list of ad positions guaranteed not to have duplicates
        private final ArrayList<Integer> positions = new ArrayList<>();

        // Number of items before a repeating ad is inserted.
        private int repeatingInterval = Integer.MAX_VALUE;

        public Builder addPosition(int desiredPosition) {
            // When the check fails, a negative position is dropped and the builder is left
            // unchanged.
            if (!Checks.conditions.isTrue(desiredPosition >= 0)) {
                return this;
            }

            // For a missing value binarySearch returns -(insertionPoint) - 1, so ~index is the
            // insertion point. With [2, 5], adding 3 gives -2, ~(-2) = 1, and the list becomes [2,
            // 3, 5]; adding 5 again finds index 1 and changes nothing.
            int index = Collections.binarySearch(positions, desiredPosition);

            if (index < 0) {
                positions.add(~index, desiredPosition);
            }
            return this;
        }


        public Builder repeatEvery(int interval) {
            // An interval of 1 or less resets to Integer.MAX_VALUE, which works as never
            // repeating.
            if (!Checks.conditions.isTrue(interval > 1, "Repeating interval must be greater than 1")) {
                repeatingInterval = Integer.MAX_VALUE;
            } else {
                repeatingInterval = interval;
            }
            return this;
        }


        // Package private methods
        List<Integer> getPositions() {
            // Returns the builder's own list, not a copy, so changes made through it alter the
            // builder.
            return positions;
        }

        int getRepeatingInterval() {
            return repeatingInterval;
        }
    }
}
