// Stand-in for the process advice layer: an operation stopped by its advisors, carrying their report.
package com.ibm.team.process.common.advice;

import com.ibm.team.repository.common.TeamRepositoryException;

public class TeamOperationCanceledException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    private final IOperationReport fReport;

    public TeamOperationCanceledException(String message, IOperationReport report) {
        super(message);
        fReport = report;
    }

    public IOperationReport getReport() {
        return fReport;
    }
}
