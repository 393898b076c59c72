// Stand-in for the node runtime's engine tunables: the values are kept in memory.
package com.tibco.ep.dtm.tunable;

import java.util.Map;
import java.util.TreeMap;

public final class EngineAPI {

    private static final Map<String, Map<String, Long>> TUNABLES = new TreeMap<>();

    private EngineAPI() {
    }

    public static void setMinimumDispatchThreads(final String engine, final int value) {
        set(engine, "minimumDispatchThreads", value);
    }

    public static void setMaximumDispatchThreads(final String engine, final int value) {
        set(engine, "maximumDispatchThreads", value);
    }

    public static void setTimerResolutionMilliseconds(final String engine, final long value) {
        set(engine, "timerResolutionMilliseconds", value);
    }

    public static void setTimerParallelism(final String engine, final long value) {
        set(engine, "timerParallelism", value);
    }

    /**
     * The current tunables of each engine that has any, by engine and tunable name.
     */
    public static synchronized Map<String, Map<String, Long>> getTunables() {
        return new TreeMap<>(TUNABLES);
    }

    private static synchronized void set(final String engine, final String tunable, final long value) {
        TUNABLES.computeIfAbsent(engine, e -> new TreeMap<>()).put(tunable, value);
    }
}
