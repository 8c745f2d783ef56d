// Stand-in for the work item common model: a time span in milliseconds (negative means unspecified).
package com.ibm.team.workitem.common.model;

public class Duration {

    private final long fMilliseconds;

    public Duration(long milliseconds) {
        fMilliseconds = milliseconds;
    }

    public long longValue() {
        return fMilliseconds;
    }
}
