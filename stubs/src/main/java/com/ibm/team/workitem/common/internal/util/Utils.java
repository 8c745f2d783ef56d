// Stand-in for the work item common layer: assorted helpers (debug options, logging, save parameters).
package com.ibm.team.workitem.common.internal.util;

import java.util.ArrayList;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.model.WorkItemReferences;
import com.ibm.team.workitem.common.internal.rcp.dto.MultiSaveParameterDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.MultiSaveResultDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.RcpFactory;
import com.ibm.team.workitem.common.internal.rcp.dto.SaveParameterDTO;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.MultiStaleDataException;

public class Utils {

    // Outside a running platform, debug options are read from the system properties.
    public static String getDebugOption(String option) {
        return Platform.isRunning() ? Platform.getDebugOption(option) : System.getProperty(option);
    }

    public static void log(String pluginId, String message, Exception e) {
        Logger.getLogger(pluginId).log(Level.WARNING, message, e);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getCommonLibrary(ITeamRepository repository, Class<T> libraryInterface) {
        return (T) repository.getClientLibrary(libraryInterface);
    }

    // The type of a list attribute's values: "contributorList" holds "contributor" values.
    public static String getValueAttributeTypeId(String attributeIdentifier, String typeIdentifier) {
        if (typeIdentifier != null && typeIdentifier.endsWith("List")) { //$NON-NLS-1$
            return typeIdentifier.substring(0, typeIdentifier.length() - "List".length()); //$NON-NLS-1$
        }
        return typeIdentifier;
    }

    public static SaveParameterDTO createSaveParameter(IAuditable item, IWorkItemReferences references, String workflowAction,
            Set<String> additionalSaveParameters) {
        SaveParameterDTO parameter = RcpFactory.eINSTANCE.createSaveParameterDTO();
        parameter.setItem(item);
        parameter.setWorkflowAction(workflowAction);
        parameter.getAdditionalSaveParameters().addAll(additionalSaveParameters);
        if (references != null) {
            parameter.getCreatedLinks().addAll(((WorkItemReferences) references).getCreatedLinks());
            parameter.getDeletedLinks().addAll(((WorkItemReferences) references).getDeletedLinks());
        }
        return parameter;
    }

    public static void setUserTimeZone(MultiSaveParameterDTO parameter, TimeZone timeZone) {
        parameter.setUserTimeZone(timeZone.getID());
    }

    // Marks the request as coming from this client library.
    public static void setImport(MultiSaveParameterDTO parameter) {
        parameter.setImport(true);
    }

    public static void checkSaveResult(Object origin, MultiSaveResultDTO result) throws TeamRepositoryException {
        if (result.isConflictingUpdate()) {
            throw new MultiStaleDataException(origin, "Some of the saved items were changed by someone else: " //$NON-NLS-1$
                    + result.getReconcileReports().length + " stale item(s)"); //$NON-NLS-1$
        }
    }

    // Takes the items out of a transfer object, so they no longer hang on to it (nor it on them).
    public static void detachItems(EObject object) {
        for (EObject child : new ArrayList<EObject>(object.eContents())) {
            if (child instanceof IItemHandle) {
                EcoreUtil.remove(child);
            } else {
                detachItems(child);
            }
        }
    }
}
