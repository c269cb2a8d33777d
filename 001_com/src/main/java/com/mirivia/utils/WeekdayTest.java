package com.mirivia.utils;

import java.time.LocalDate;

/**
 * A functional interface to test the value of a date
 *
 */
@FunctionalInterface
public interface WeekdayTest {
    /**
     * Returns true when the date passes the test; each implementation decides which dates pass.
     */
    boolean isWeekday(LocalDate date);
}
