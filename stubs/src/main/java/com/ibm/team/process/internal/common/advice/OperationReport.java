// Stand-in for the process advice layer: an operation report that collects findings.
package com.ibm.team.process.internal.common.advice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.IReportInfo;

public class OperationReport implements IOperationReport {

    private final String fOperationId;
    private final List<IReportInfo> fInfos = new ArrayList<IReportInfo>();

    public OperationReport(String operationId) {
        fOperationId = operationId;
    }

    public String getOperationId() {
        return fOperationId;
    }

    public int getSeverity() {
        int severity = IStatus.OK;
        for (IReportInfo info : fInfos) {
            severity = Math.max(severity, info.getSeverity());
        }
        return severity;
    }

    public List<IReportInfo> getInfos() {
        return Collections.unmodifiableList(fInfos);
    }

    public void addInfo(IReportInfo info) {
        fInfos.add(info);
    }

    public void append(IOperationReport report) {
        fInfos.addAll(report.getInfos());
    }
}
