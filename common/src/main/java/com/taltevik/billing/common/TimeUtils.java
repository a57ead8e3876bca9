package com.taltevik.billing.common;

import org.joda.time.Days;
import org.joda.time.LocalDate;

public abstract class TimeUtils {
    
    public static int between(LocalDate min, LocalDate max, LocalDate ld, LocalDate ld2) {
        if (min.isBefore(ld)) {
            min = ld;
        }

        if (max.isAfter(ld2)) {
            max = ld2;
        }

        return Days.daysBetween(min, max).getDays() + 1;
    }
    
    public static int betweenDays(LocalDate dt, LocalDate dt2) {
        return Days.daysBetween(dt, dt2).getDays() + 1;
    }

    public static LocalDate minMonth(LocalDate dt) {
        LocalDate min = dt.plusMonths(1).dayOfMonth().withMinimumValue();
        return min;
    }

    public static LocalDate maxMonth(LocalDate dt) {
        LocalDate max = dt.plusMonths(1).dayOfMonth().withMinimumValue().minusDays(1);
        return max;
    }

}
