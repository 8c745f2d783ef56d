// Stand-in for the work item common model: formats durations as "1d 2h 30m" down to minutes.
package com.ibm.team.workitem.common.model;

import java.util.Locale;

public class DurationFormat {

    public enum Units {
        Days(24L * 60 * 60 * 1000, "d"), Hours(60L * 60 * 1000, "h"), Minutes(60L * 1000, "m"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        private final long fMilliseconds;
        private final String fSymbol;

        Units(long milliseconds, String symbol) {
            fMilliseconds = milliseconds;
            fSymbol = symbol;
        }
    }

    private final Locale fLocale;
    private Units fUpperBound = Units.Days;
    private String fUnspecified = "-"; //$NON-NLS-1$

    public DurationFormat(Locale locale) {
        fLocale = locale;
    }

    public void setUpperBoundOutputUnit(Units unit) {
        fUpperBound = unit;
    }

    public void setUnspecifiedString(String unspecified) {
        fUnspecified = unspecified;
    }

    public String format(Duration duration) {
        long rest = duration.longValue();
        if (rest < 0) {
            return fUnspecified;
        }
        StringBuilder result = new StringBuilder();
        for (Units unit : Units.values()) {
            if (unit.ordinal() < fUpperBound.ordinal()) {
                continue;
            }
            long count = rest / unit.fMilliseconds;
            rest -= count * unit.fMilliseconds;
            if (count > 0 || (unit == Units.Minutes && result.length() == 0)) {
                if (result.length() > 0) {
                    result.append(' ');
                }
                result.append(String.format(fLocale, "%d%s", count, unit.fSymbol)); //$NON-NLS-1$
            }
        }
        return result.toString();
    }
}
