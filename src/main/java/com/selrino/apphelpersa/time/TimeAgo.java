package com.selrino.apphelpersa.time;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Returns user-friendly relative time such as: "now" or "2 days ago".
 */
public class TimeAgo {
    /**
     * This list and unitNames are parallel and ordered largest first. A month counts as 30 days
     * and a year as 365.
     */
    public static final List<Long> unitMillis = Arrays.asList(
            TimeUnit.DAYS.toMillis(365),
            TimeUnit.DAYS.toMillis(30),
            TimeUnit.DAYS.toMillis(7),
            TimeUnit.DAYS.toMillis(1),
            TimeUnit.HOURS.toMillis(1),
            TimeUnit.MINUTES.toMillis(1),
            TimeUnit.SECONDS.toMillis(1));
    public static final List<String> unitNames = Arrays.asList("yr", "mo", "wk", "day", "hr", "min", "sec");

    /**
     * Formats input time relative to current time.
     *
     * @param time time in milliseconds.
     * @return CharSequence display date.
     */
    public static CharSequence format(long time) {
        // Math.abs makes a time in the future also read as "ago".
        return formatElapsed(Math.abs(System.currentTimeMillis() - time));
    }

    /**
     * Format elapsed ms.
     *
     * @param ms Elapsed milliseconds.
     * @return formatted Elapsed string.
     */
    private static String formatElapsed(long ms) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < unitMillis.size(); i++) {
           // Integer division truncates. For example, 90 minutes gives "1 hr ago" and 47 hours
           // gives "1 day ago".
           long inUnit =  ms / unitMillis.get(i);

            if (inUnit > 0) {
                sb.append(inUnit)
                        .append(" ")
                        .append(unitNames.get(i))
                        .append(inUnit > 1 ? "s" : "")
                        .append(" ")
                        .append("ago");
                break;
            }
        }

        // Less than one second matches no unit.
        if (sb.toString().isEmpty()) {
            return "now";
        }

        return sb.toString();
    }
}
