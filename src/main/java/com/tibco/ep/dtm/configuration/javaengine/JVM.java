package com.tibco.ep.dtm.configuration.javaengine;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;

/**
 * JVM
 * Unlike the other configuration fields, the engine reads and behaves based on these fields dynamically as well
 * as during startup.
 * 
 * These include tuning parameters, plus KDS-file-only parameters.
 */
final class JVM extends Configuration {
    /**
     * These defaults initialise the fields below and are also the starting values when the
     * notifier recomputes tunables.
     */
    static final long DEFAULT_MINIMUM_DISPATCH_THREADS = 10;
    static final long DEFAULT_MAXIMUM_DISPATCH_THREADS = 2000;
    static final long DEFAULT_TIMER_PARALLELISM = 1;
    static final long DEFAULT_TIMER_RESOLUTION_MILLISECONDS = 1000;
    static final long DEFAULT_SHUTDOWN_TIMER_SECONDS = 60;

    enum SchedulerPolicy {
        SCHED_FIFO,
        SCHED_RR,
        SCHED_OTHER
    }
    
    //
    // TUNABLE affinity
    //
    long minimumDispatchThreads = DEFAULT_MINIMUM_DISPATCH_THREADS;
    long maximumDispatchThreads = DEFAULT_MAXIMUM_DISPATCH_THREADS;
    long timerParallelism = DEFAULT_TIMER_PARALLELISM;
    long timerResolutionMilliseconds = DEFAULT_TIMER_RESOLUTION_MILLISECONDS;
    
    //
    // KDS-only:
    //
    SchedulerPolicy schedulerPolicy;
    long schedulerPriority;
    long shutdownTimerSeconds = DEFAULT_SHUTDOWN_TIMER_SECONDS;
    
    
    /**
     * True only when every KDS-only field is at its default: no scheduler policy, priority 0 and a
     * 60-second shutdown timer. The deploy-tool check in JavaEngine.runtimeValidate rejects a
     * configuration when this is false.
     */
    boolean hasOnlyDefaultKDSRelatedSettings() {
        return schedulerPolicy == null 
                && schedulerPriority == 0
                && shutdownTimerSeconds == DEFAULT_SHUTDOWN_TIMER_SECONDS;
    }
}
