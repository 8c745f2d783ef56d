/*
 * Runs a multi-item save through the transport as a process runnable and returns one operation
 * report. run calls the transport and stores the multi-save result for getSaveResult. It then
 * scans the per-item results in order and returns the cloned first non-null report, or null if
 * none has one. dispose drops the transport, the parameter and the result.
 */
package com.ibm.team.workitem.client.internal;

import com.ibm.team.process.common.ProcessCommon;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.ProcessRunnable;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.rcp.dto.MultiSaveParameterDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.MultiSaveResultDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.SaveResultDTO;

import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class WorkItemSaveRunnable extends ProcessRunnable  {


	private WorkItemSaveTransport fTransport;
	private MultiSaveParameterDTO fMultiSaveParameter;
	private MultiSaveResultDTO fSaveResult;
	
	/**
	 * Creates a new save runnable
	 * @param workItemClient
	 * @param multiSaveParameter
	 * @param transport
	 */
	public WorkItemSaveRunnable(WorkItemClient workItemClient, 
								MultiSaveParameterDTO multiSaveParameter, 
								WorkItemSaveTransport transport) {
		// The work item client argument is not kept.
		fTransport = transport;
		fMultiSaveParameter = multiSaveParameter;
	}

	public IOperationReport run(IProgressMonitor monitor) throws TeamRepositoryException {
		fSaveResult= fTransport.call(fMultiSaveParameter, monitor);
		
	    // returns a copy of the first operation report found among the save results
	    List<SaveResultDTO> saveResults = fSaveResult.getSaveResults();
	    for (Iterator<SaveResultDTO> iterator=saveResults.iterator();iterator.hasNext();) {
	    	SaveResultDTO saveResult = iterator.next();
	  	    if (saveResult.getOperationReport() != null) {
	  	      // Reports after the first one found are not included in what run returns.
	  	      return ProcessCommon.cloneReport(saveResult.getOperationReport());
	  	    }
	    }
		
		return null;
	}
	
	public MultiSaveResultDTO getSaveResult() {
		return fSaveResult;
	}


	public void dispose() {
		fTransport = null;
		fMultiSaveParameter = null;
		fSaveResult = null;
	}
	
	/**
	 * Any two instances of this class compare equal, and hashCode matches this by hashing only the
	 * class.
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
	
}
