package it.ixnenex.cloud;

public class Backoff {

    // Starts at 500 ms and grows by 1.5x per attempt, capped at 60000 ms.
    private static int computeBackoff(int attempts) {
        if (attempts > 1) {
            double previous = computeBackoff(attempts - 1);
            // Attempt 2 gives 750 and 3 gives 1125; attempt 12 gives 43222, which is past 40000,
            // and attempt 13 onward gives 60000. Attempts of 1 or less give 500.
            return previous >= 40000 ? 60000 : (int) (previous * 1.5);
        } else {
            return 500;
        }
    }

    // Picks a value between delaySeconds * (1 - delta) and delaySeconds * (1 + delta) + 1.
    private static int randomInRange(double delta, double random, int delaySeconds) {
        double min = delaySeconds - (delaySeconds * delta);
        double max = delaySeconds + (delaySeconds * delta);
        // With base 500 and delta 0.5 the result lies in 250..750, since random is below 1.
        return (int) (min + (random * ((max - min) + 1)));
    }

    public static long randomizedDelay(int attempts) {
        final double randomDelaydeviation = 0.5d;
        int baseDelayInMilliseconds = computeBackoff(attempts);
        return randomInRange(randomDelaydeviation, Math.random(), baseDelayInMilliseconds);
    }
}
