// Stand-in for the process common layer: helpers for process property names and operation reports.
package com.ibm.team.process.common;

import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.internal.common.advice.OperationReport;

public class ProcessCommon {

    // the property (EMF feature) name of a process item property; they are the same here
    public static String getPropertyName(Class<?> itemInterface, String property) {
        return property;
    }

    public static IOperationReport cloneReport(IOperationReport report) {
        if (report == null) {
            return null;
        }
        OperationReport copy = new OperationReport(report.getOperationId());
        copy.append(report);
        return copy;
    }
}
