// Stand-in for the work item common layer: work item settings of the process configuration (e-signatures of actions).
package com.ibm.team.workitem.common.internal;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.IAuditableCommonProcess;
import com.ibm.team.workitem.common.model.ESignatureInput;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.workflow.IWorkflowAction;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;

public class WorkItemConfiguration {

    public ESignatureInput getESignatureConfiguration(IAuditableCommonProcess process, IProcessAreaHandle processArea, IWorkItem workItem,
            Identifier<IWorkflowAction> action, IWorkflowInfo workflowInfo) throws TeamRepositoryException {
        throw new UnsupportedOperationException("stand-in: not yet"); //$NON-NLS-1$
    }
}
