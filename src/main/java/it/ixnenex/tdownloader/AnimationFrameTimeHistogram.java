/*
 * Collects names into one static set shared by the whole process; registering the same name twice
 * keeps one copy.
 */
package it.ixnenex.tdownloader;

import java.util.HashSet;
import java.util.Set;

/**
 * Names of the animations whose frame times are tracked.
 */
public class AnimationFrameTimeHistogram {
    private static final Set<String> names = new HashSet<>();

    public static synchronized void register(String name) {
        names.add(name);
    }
}
