// Stand-in for the work item common layer: work item settings of the process configuration (e-signatures of actions).
package com.ibm.team.workitem.common.internal;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.IAuditableCommonProcess;
import com.ibm.team.workitem.common.model.ESignatureInput;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.workflow.IWorkflowAction;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;

public class WorkItemConfiguration {

    public static final String ESIGNATURE_CONFIGURATION = "com.ibm.team.workitem.configuration.eSignature"; //$NON-NLS-1$

    // The e-signature the action asks for: an <eSignature action="..." commentRequired="...">message</eSignature> of the project area's configuration; null when none.
    public ESignatureInput getESignatureConfiguration(IAuditableCommonProcess process, IProcessAreaHandle processArea, IWorkItem workItem,
            Identifier<IWorkflowAction> action, IWorkflowInfo workflowInfo) throws TeamRepositoryException {
        IProcessConfigurationData data = action != null ? process.findProcessConfiguration(ESIGNATURE_CONFIGURATION, null) : null;
        for (IProcessConfigurationElement element : data != null ? data.getElements() : new IProcessConfigurationElement[0]) {
            if (action.getStringIdentifier().equals(element.getAttribute("action"))) { //$NON-NLS-1$
                return new ESignatureInput(element.getCharacterData(), Boolean.parseBoolean(element.getAttribute("commentRequired"))); //$NON-NLS-1$
            }
        }
        return null;
    }
}
