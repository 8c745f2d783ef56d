// Stand-in for the process model: the process EMF package (project and team areas, development lines, iterations, ...).
package com.ibm.team.process.internal.common.model;

import static com.ibm.team.repository.common.model.impl.ModelPackages.*;

import java.util.Date;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;

import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.RepositoryPackage;

public final class ProcessPackage {

    public static final ProcessPackage eINSTANCE = new ProcessPackage();

    private final EClass fProjectArea;
    private final EClass fTeamArea;
    private final EClass fDevelopmentLine;
    private final EClass fIteration;
    private final EClass fAccessGroup;
    private final EClass fProcessDefinition;
    private final EClass fProcessAttachment;

    private ProcessPackage() {
        RepositoryPackage repository = RepositoryPackage.eINSTANCE;
        EPackage p = newPackage("process", "com.ibm.team.process"); //$NON-NLS-1$ //$NON-NLS-2$
        EClass processArea = eClass(p, "ProcessArea", ProcessAreaImpl.class, repository.getAuditable()); //$NON-NLS-1$
        fProjectArea = eClass(p, "ProjectArea", ProjectAreaImpl.class, processArea); //$NON-NLS-1$
        fTeamArea = eClass(p, "TeamArea", TeamAreaImpl.class, processArea); //$NON-NLS-1$
        fDevelopmentLine = eClass(p, "DevelopmentLine", DevelopmentLineImpl.class, repository.getAuditable()); //$NON-NLS-1$
        fIteration = eClass(p, "Iteration", IterationImpl.class, repository.getAuditable()); //$NON-NLS-1$
        fAccessGroup = eClass(p, "AccessGroup", AccessGroupImpl.class, repository.getAuditable()); //$NON-NLS-1$
        fProcessDefinition = eClass(p, "ProcessDefinition", ProcessDefinitionImpl.class, repository.getAuditable()); //$NON-NLS-1$
        fProcessAttachment = eClass(p, "ProcessAttachment", ProcessAttachmentImpl.class, repository.getAuditable()); //$NON-NLS-1$

        attribute(processArea, "name", String.class); //$NON-NLS-1$
        reference(processArea, "projectArea", fProjectArea, false, false); //$NON-NLS-1$
        reference(processArea, "members", repository.getContributor(), false, true); //$NON-NLS-1$

        attribute(fProjectArea, "initialized", boolean.class); //$NON-NLS-1$
        reference(fProjectArea, "developmentLines", fDevelopmentLine, false, true); //$NON-NLS-1$
        reference(fProjectArea, "projectDevelopmentLine", fDevelopmentLine, false, false); //$NON-NLS-1$
        attribute(fProjectArea, "teamAreaHierarchy", ITeamAreaHierarchy.class); //$NON-NLS-1$

        attribute(fDevelopmentLine, "id", String.class); //$NON-NLS-1$
        attribute(fDevelopmentLine, "name", String.class); //$NON-NLS-1$
        reference(fDevelopmentLine, "projectArea", fProjectArea, false, false); //$NON-NLS-1$
        reference(fDevelopmentLine, "iterations", fIteration, false, true); //$NON-NLS-1$
        reference(fDevelopmentLine, "currentIteration", fIteration, false, false); //$NON-NLS-1$
        attribute(fDevelopmentLine, "startDate", Date.class); //$NON-NLS-1$
        attribute(fDevelopmentLine, "endDate", Date.class); //$NON-NLS-1$

        attribute(fIteration, "id", String.class); //$NON-NLS-1$
        attribute(fIteration, "name", String.class); //$NON-NLS-1$
        reference(fIteration, "developmentLine", fDevelopmentLine, false, false); //$NON-NLS-1$
        reference(fIteration, "parent", fIteration, false, false); //$NON-NLS-1$
        reference(fIteration, "children", fIteration, false, true); //$NON-NLS-1$
        attribute(fIteration, "startDate", Date.class); //$NON-NLS-1$
        attribute(fIteration, "endDate", Date.class); //$NON-NLS-1$

        attribute(fAccessGroup, "name", String.class); //$NON-NLS-1$
        attribute(fAccessGroup, "groupContextId", UUID.class); //$NON-NLS-1$
        reference(fAccessGroup, "members", repository.getContributor(), false, true); //$NON-NLS-1$

        attribute(fProcessDefinition, "processId", String.class); //$NON-NLS-1$
        attribute(fProcessDefinition, "name", String.class); //$NON-NLS-1$

        attribute(fProcessAttachment, "path", String.class); //$NON-NLS-1$
        reference(fProcessAttachment, "projectArea", fProjectArea, false, false); //$NON-NLS-1$
        attribute(fProcessAttachment, "content", IContent.class); //$NON-NLS-1$
    }

    public EClass getProjectArea() {
        return fProjectArea;
    }

    public EClass getTeamArea() {
        return fTeamArea;
    }

    public EClass getDevelopmentLine() {
        return fDevelopmentLine;
    }

    public EClass getIteration() {
        return fIteration;
    }

    public EClass getAccessGroup() {
        return fAccessGroup;
    }

    public EClass getProcessDefinition() {
        return fProcessDefinition;
    }

    public EClass getProcessAttachment() {
        return fProcessAttachment;
    }
}
