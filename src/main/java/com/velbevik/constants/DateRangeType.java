/*
 * The three kinds of date range, read from text by fromString; a null string matches none and
 * gives null.
 */
package com.velbevik.constants;

public enum DateRangeType {
    ALL_YEAR, FOR_PERIOD, ON_DATE;

    // "all_year", "for_period" and "on_date", in any case; anything else gives null.
    public static DateRangeType fromString(String value) {
        for (DateRangeType type : values()) {
            if (type.name().equalsIgnoreCase(value)) return type;
        }
        return null;
    }
}
