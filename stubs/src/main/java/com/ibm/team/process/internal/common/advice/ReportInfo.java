// Stand-in for the process advice layer: one finding of an operation report.
package com.ibm.team.process.internal.common.advice;

import com.ibm.team.process.common.advice.IReportInfo;

public class ReportInfo implements IReportInfo {

    private final int fSeverity;
    private final String fSummary;
    private final String fDescription;

    public ReportInfo(int severity, String summary, String description) {
        fSeverity = severity;
        fSummary = summary;
        fDescription = description;
    }

    public int getSeverity() {
        return fSeverity;
    }

    public String getSummary() {
        return fSummary;
    }

    public String getDescription() {
        return fDescription;
    }
}
