/*
 * Deletes a batch of work items through the repository's work item service as a process runnable
 * and folds the per-item operation reports into one. Both constructors reduce their input to an
 * array. run sends that array in a cancelable service call, keeps the returned statuses for
 * getStatus, then merges their reports. dispose clears the array and the statuses, so getStatus
 * returns null after it.
 */
package com.ibm.team.workitem.client.internal;

import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.ProcessRunnable;
import com.ibm.team.process.internal.common.advice.OperationReport;
import com.ibm.team.repository.client.util.IClientLibraryContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.IWorkItemRepositoryService;
import com.ibm.team.workitem.common.internal.rcp.dto.StatusResultDTO;
import com.ibm.team.workitem.common.model.IWorkItemHandle;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class WorkItemDeleteRunnable extends ProcessRunnable {

	private final IClientLibraryContext fContext;
	private IWorkItemHandle[] fWorkItems;
	private StatusResultDTO[] fStatus;
	
	public WorkItemDeleteRunnable(IWorkItemHandle workItem, IClientLibraryContext context) {
		this(Collections.singletonList(workItem), context);
	}
	
	public WorkItemDeleteRunnable(List<IWorkItemHandle> workItems, IClientLibraryContext context) {
		fContext = context;
		// A null list becomes an empty array, so run never hands the service a null array.
		fWorkItems = workItems != null ? workItems.toArray(new IWorkItemHandle[workItems.size()]) : new IWorkItemHandle[0];
	}

	public IOperationReport run(IProgressMonitor monitor) throws TeamRepositoryException {
		// The statuses are stored in the field before merging because mergeOperationReport reads
		// them from there, and callers fetch them afterwards through getStatus.
		fStatus = fContext.callCancelableService(new IClientLibraryContext.IServiceRunnable<StatusResultDTO[]>() {
			public StatusResultDTO[] run(IProgressMonitor monitor) throws TeamRepositoryException {
				IWorkItemRepositoryService workItemService = (IWorkItemRepositoryService) fContext.getServiceInterface(IWorkItemRepositoryService.class);
				return workItemService.deleteWorkItems(fWorkItems);
			}
		}, monitor);
		
		return mergeOperationReport();
	}
	
	public StatusResultDTO[] getStatus() {
		return fStatus;
	}

	public void dispose() {
		fWorkItems = null;
		fStatus = null;
	}

	/**
	 * Any two instances of this class compare equal whatever work items they hold, and hashCode
	 * matches this by hashing only the class.
	 */
	public boolean equals(Object obj) {
		if (obj != null && obj.getClass() == this.getClass()) {
			return true;
		} else { 
			return false;
		}
	}
	
	public int hashCode() {
		return getClass().hashCode();
	}

	/**
	 * Keeps the first non-null report and appends each later one to it, so that first report
	 * object is changed in place. It returns null when no status carries a report, for example
	 * when the array is empty. For statuses with reports [null, A, B], the result is A with B
	 * appended.
	 */
	private OperationReport mergeOperationReport() {
		OperationReport report = null;
		for (StatusResultDTO curRes : fStatus) {
			IOperationReport curReport = curRes.getOperationReport();
			if (curReport != null) {
				if (report == null) {
					report = (OperationReport) curReport;
				} else {
					report.append(curReport);
				}
			}
		}
		return report;
	}

}
