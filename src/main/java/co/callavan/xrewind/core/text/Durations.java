package co.callavan.xrewind.core.text;

import java.time.Duration;
import java.util.Locale;

/**
 * Times written as {@code 30m}, {@code 6h} or {@code 2w3d}: numbers each with a unit, from weeks
 * to seconds, which can be mixed, read as a {@link java.time.Duration}.
 */
public final class Durations {
    private Durations() {}

    /**
     * Parses a time such as {@code 90s}, {@code 45m}, {@code 12h30m}, {@code 2w} or {@code 1d12h}.
     *
     * @throws IllegalArgumentException naming what is wrong with it
     */
    public static Duration parse(String text) {
        // Lowercasing lets "2H" work. Locale.ROOT keeps the result from depending on the server's
        // language.
        String s = text.strip().toLowerCase(Locale.ROOT);
        if (s.isEmpty()) {
            throw new IllegalArgumentException("Give a time, such as 30m, 6h or 2w3d.");
        }
        double seconds = 0;
        for (int i = 0; i < s.length(); ) {
            int start = i;
            // Digits and dots are read together, so "1.5h" is 5400 seconds. A '-' is never read,
            // so negative times are refused.
            while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
                i++;
            }
            // no number, or the number has no unit after it
            if (i == start || i == s.length()) {
                throw new IllegalArgumentException("\"" + text + "\" isn't a time. Use a number then a unit:"
                        + " 30m, 6h, 2w3d.");
            }
            double amount;
            try {
                amount = Double.parseDouble(s.substring(start, i));
            } catch (NumberFormatException e) {   // such as more than one "."
                throw new IllegalArgumentException("\"" + text + "\" isn't a time. Use a number then a unit:"
                        + " 30m, 6h, 2w3d.");
            }
            // Parts may repeat and come in any order. They add up, so "1h1h" is 7200 seconds.
            seconds += amount * switch (s.charAt(i)) {
                case 's' -> 1;
                case 'm' -> 60;
                case 'h' -> 3600;
                case 'd' -> 86400;
                case 'w' -> 604800;
                default -> throw new IllegalArgumentException("\"" + s.charAt(i)
                        + "\" isn't a unit of time. Use w, d, h, m or s.");
            };
            i++;
        }
        // 100 years of 365 days is 3,153,600,000 seconds. Checking it before the conversion keeps
        // the milliseconds well within a long.
        if (seconds > 100 * 365 * 86400.0) {
            throw new IllegalArgumentException("\"" + text + "\" is more than 100 years.");
        }
        // The result is rounded to the millisecond, so "0.0001s" is zero.
        return Duration.ofMillis(Math.round(seconds * 1000));
    }

    /**
     * Up to the two largest units it has, such as {@code 2w 3d}. Stops at a unit that is zero, so
     * an hour and thirty seconds is {@code 1h}.
     */
    public static String format(Duration duration) {
        // Negative durations and fractions of a second are dropped.
        long seconds = Math.max(0, duration.toSeconds());
        long[] unitSeconds = {604800, 86400, 3600, 60, 1};
        char[] units = {'w', 'd', 'h', 'm', 's'};
        StringBuilder out = new StringBuilder();
        int parts = 0;
        // For example, 9 days is "1w 2d". An hour and 30 seconds finds zero minutes after the hour
        // and stops at "1h".
        for (int i = 0; i < unitSeconds.length && parts < 2; i++) {
            long amount = seconds / unitSeconds[i];
            if (amount > 0) {
                if (!out.isEmpty()) {
                    out.append(' ');
                }
                out.append(amount).append(units[i]);
                seconds -= amount * unitSeconds[i];
                parts++;
            } else if (parts > 0) {
                break;   // only units next to each other
            }
        }
        return out.isEmpty() ? "0s" : out.toString();
    }
}
