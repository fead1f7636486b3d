/*
 * Converts wall-clock milliseconds or Unix seconds to and from the int seconds-since-EPOCH value
 * stored in the history tables.
 */
package co.callavan.xrewind.storage;

/**
 * Seconds since 2026-01-01 00:00:00 UTC, as stored in the history tables.
 */
public final class Clock {

    static final long EPOCH = 1_767_225_600L;

    private Clock() {
    }

    /** The current time. */
    public static int now() {
        return fromMillis(System.currentTimeMillis());
    }

    public static int fromMillis(long millis) {
        // floorDiv rounds down, so 1999 ms gives 1 s and -1 ms gives -1 s; toIntExact throws
        // ArithmeticException outside int range.
        return Math.toIntExact(Math.floorDiv(millis, 1000L) - EPOCH);
    }

    public static int fromUnixSeconds(long seconds) {
        return Math.toIntExact(seconds - EPOCH);
    }

    public static long toMillis(int time) {
        // EPOCH is a long, so this arithmetic runs in long and cannot overflow int.
        return (time + EPOCH) * 1000L;
    }
}
