/*
 * Joda LocalDate helpers that count inclusive day spans and find month boundaries.
 */
package com.taltevik.billing.common;

import org.joda.time.Days;
import org.joda.time.LocalDate;

public abstract class TimeUtils {
    
    public static int between(LocalDate min, LocalDate max, LocalDate startDate, LocalDate endDate) {
        // Clamps the span to startDate..endDate, then counts both ends, so days 3 to 10 give 8.
        // Non-overlapping ranges give zero or less.
        if (min.isBefore(startDate)) {
            min = startDate;
        }

        if (max.isAfter(endDate)) {
            max = endDate;
        }

        return Days.daysBetween(min, max).getDays() + 1;
    }
    
    public static int betweenDays(LocalDate startDate, LocalDate endDate) {
        return Days.daysBetween(startDate, endDate).getDays() + 1;
    }

    public static LocalDate minMonth(LocalDate dt) {
        return dt.plusMonths(1).dayOfMonth().withMinimumValue();
    }

    public static LocalDate maxMonth(LocalDate dt) {
        // minMonth gives the first day of the next month, while this gives the last day of dt's
        // own month.
        return dt.plusMonths(1).dayOfMonth().withMinimumValue().minusDays(1);
    }

}
