// Stand-in for the work item common layer: replaces the date markers the history service embeds in its HTML.
package com.ibm.team.workitem.common.internal;

import java.text.DateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmbeddedDateUtils {

    // A marker is {date:<milliseconds since 1970>}; it becomes the date in the user's locale and time zone.
    private static final Pattern EMBEDDED_DATE = Pattern.compile("\\{date:(-?\\d+)\\}"); //$NON-NLS-1$

    public static String resolveEmbeddedDates(String html) {
        if (html == null) {
            return null;
        }
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        Matcher matcher = EMBEDDED_DATE.matcher(html);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(result, Matcher.quoteReplacement(format.format(new Date(Long.parseLong(matcher.group(1))))));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
