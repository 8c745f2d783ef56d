// Stand-in for the work item common layer: creates the save/result transfer objects (their EMF package is built here).
package com.ibm.team.workitem.common.internal.rcp.dto;

import static com.ibm.team.repository.common.model.impl.ModelPackages.attribute;
import static com.ibm.team.repository.common.model.impl.ModelPackages.attributes;
import static com.ibm.team.repository.common.model.impl.ModelPackages.eClass;
import static com.ibm.team.repository.common.model.impl.ModelPackages.newPackage;
import static com.ibm.team.repository.common.model.impl.ModelPackages.reference;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcorePackage;

public class RcpFactory {

    public static final RcpFactory eINSTANCE = new RcpFactory();

    private RcpFactory() {
        // Items travel contained in the transfer objects, so copying a transfer object copies its items.
        EClass item = EcorePackage.Literals.EOBJECT;
        EPackage p = newPackage("workitemrcpdto", "com.ibm.team.workitem.rcp.dto"); //$NON-NLS-1$ //$NON-NLS-2$

        EClass saveParameter = eClass(p, "SaveParameterDTO", SaveParameterDTO.class); //$NON-NLS-1$
        reference(saveParameter, "item", item, true, false); //$NON-NLS-1$
        attribute(saveParameter, "workflowAction", String.class); //$NON-NLS-1$
        attributes(saveParameter, "additionalSaveParameters", String.class); //$NON-NLS-1$
        reference(saveParameter, "attachments", item, true, true); //$NON-NLS-1$
        attributes(saveParameter, "createdLinks", Object.class); //$NON-NLS-1$
        attributes(saveParameter, "deletedLinks", Object.class); //$NON-NLS-1$

        EClass multiSaveParameter = eClass(p, "MultiSaveParameterDTO", MultiSaveParameterDTO.class); //$NON-NLS-1$
        reference(multiSaveParameter, "saveParameters", saveParameter, true, true); //$NON-NLS-1$
        attribute(multiSaveParameter, "userTimeZone", String.class); //$NON-NLS-1$
        attribute(multiSaveParameter, "import", Boolean.class); //$NON-NLS-1$

        EClass saveResult = eClass(p, "SaveResultDTO", SaveResultDTO.class); //$NON-NLS-1$
        reference(saveResult, "updatedState", item, true, false); //$NON-NLS-1$
        reference(saveResult, "updatedAttachments", item, true, true); //$NON-NLS-1$
        attributes(saveResult, "updatedLinks", Object.class); //$NON-NLS-1$
        attribute(saveResult, "status", Object.class); //$NON-NLS-1$
        attribute(saveResult, "operationReport", Object.class); //$NON-NLS-1$

        EClass multiSaveResult = eClass(p, "MultiSaveResultDTO", MultiSaveResultDTO.class); //$NON-NLS-1$
        reference(multiSaveResult, "saveResults", saveResult, true, true); //$NON-NLS-1$
        attribute(multiSaveResult, "conflictingUpdate", Boolean.class); //$NON-NLS-1$
        attributes(multiSaveResult, "reconcileReports", Object.class); //$NON-NLS-1$

        EClass statusResult = eClass(p, "StatusResultDTO", StatusResultDTO.class); //$NON-NLS-1$
        attribute(statusResult, "severity", Integer.class); //$NON-NLS-1$
        attribute(statusResult, "message", String.class); //$NON-NLS-1$
        attribute(statusResult, "operationReport", Object.class); //$NON-NLS-1$

        EClass changeLog = eClass(p, "ChangeLogDTO", ChangeLogDTO.class); //$NON-NLS-1$
        attribute(changeLog, "htmlContent", String.class); //$NON-NLS-1$
    }

    public SaveParameterDTO createSaveParameterDTO() {
        return new SaveParameterDTO();
    }

    public MultiSaveParameterDTO createMultiSaveParameterDTO() {
        return new MultiSaveParameterDTO();
    }

    public SaveResultDTO createSaveResultDTO() {
        return new SaveResultDTO();
    }

    public MultiSaveResultDTO createMultiSaveResultDTO() {
        return new MultiSaveResultDTO();
    }

    public StatusResultDTO createStatusResultDTO() {
        return new StatusResultDTO();
    }

    public ChangeLogDTO createChangeLogDTO() {
        return new ChangeLogDTO();
    }
}
