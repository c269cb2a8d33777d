package com.mirivia.utils;

import java.time.LocalDate;
import java.util.Objects;

/**
 * Defines a range of dates with a starting date and an ending date
 *
 */
public final class DateSpan {
    /**
     * Both ends are inclusive and start is never after end. A null date fails with an exception in
     * the constructor.
     */
    private LocalDate start;
    private LocalDate end;
    
    /**
     * Initializes a new DateSpan
     *
     * @param start starting date
     * @param end ending date
     */
    public DateSpan(LocalDate start, LocalDate end) {
        this.start = start;
        this.end = end;
        // Equal start and end are allowed and give a one-day span.
        if (this.start.isAfter(this.end)) {
            throw new IllegalArgumentException("Start date must be before end date");
        }
    }

    /**
     * Initializes a new DateSpan
     *
     * @param dateSpan the original DateSpan to clone
     */
    public DateSpan(DateSpan dateSpan) {
        // LocalDate is immutable, so sharing the two dates yields an independent copy, and the
        // start and end check runs again.
        this(dateSpan.start, dateSpan.end);
    }

    public final LocalDate getStart() {
        return start;
    }

    public final LocalDate getEnd() {
        return end;
    }

    /**
     * Checks if the DateSpan contains a date
     *
     * @param date the date to search
     * @return true if the date is between the end date and the start date
     */
    public final boolean contains(LocalDate date) {
        // Both bounds count: a span from the 1st to the 31st contains the 1st and the 31st.
        if (date.isBefore(start) || date.isAfter(end)) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public final int hashCode() {
        int hash = 3;
        hash = 59 * hash + Objects.hashCode(this.start);
        hash = 59 * hash + Objects.hashCode(this.end);
        return hash;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // The class is final, so this class check accepts the same objects as instanceof would.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DateSpan other = (DateSpan) obj;
        if (!Objects.equals(this.start, other.start)) {
            return false;
        }
        if (!Objects.equals(this.end, other.end)) {
            return false;
        }
        return true;
    }

    @Override
    public final String toString() {
        return "DateSpan ["+start+"-"+end+"]";
    }

}
