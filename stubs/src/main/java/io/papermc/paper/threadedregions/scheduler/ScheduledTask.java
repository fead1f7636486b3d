// Stand-in for Paper's API, written from this project's callers.
package io.papermc.paper.threadedregions.scheduler;

/**
 * Paper's cancel returns a CancelledState, but here it returns nothing.
 */
public interface ScheduledTask {
    /** Stops future runs; a run in progress finishes. */
    void cancel();
}
