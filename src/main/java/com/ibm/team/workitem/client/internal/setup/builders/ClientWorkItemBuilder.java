/*
 * Creates or updates a work item on the client by running a WorkItemOperation whose execute
 * callback fills the working copy from builder values and the build context. That callback sets
 * fields, links, attachments, an optional story-points literal, an optional workflow action and
 * extra save parameters. An existing artifact is updated through its handle; otherwise the
 * operation creates an item of the requested type. The resulting handle is then fetched and
 * returned.
 */
package com.ibm.team.workitem.client.internal.setup.builders;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.rtc.common.internal.setup.builders.BuildContext;
import com.ibm.team.rtc.common.internal.setup.builders.IArtifactBuilderContext;
import com.ibm.team.workitem.client.IWorkItemClient;
import com.ibm.team.workitem.client.WorkItemOperation;
import com.ibm.team.workitem.client.WorkItemWorkingCopy;
import com.ibm.team.workitem.client.WorkflowUtilities;
import com.ibm.team.workitem.client.internal.WorkItemWorkingCopyImpl;
import com.ibm.team.workitem.common.internal.setup.builders.WorkItemBuilder;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IEnumeration;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.workflow.IWorkflowAction;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class ClientWorkItemBuilder extends WorkItemBuilder {

        public ClientWorkItemBuilder(IArtifactBuilderContext context) {
                super(context);
        }

        @Override
        protected IWorkItem createWorkItem(final BuildContext saveContext) throws TeamRepositoryException {
                IWorkItemClient workItemClient = (IWorkItemClient)getContext().getLibrary(IWorkItemClient.class);
                
                // The anonymous operation captures saveContext and runs with the full work item
                // profile; run() calls execute once with a working copy and saves it afterwards.
                WorkItemOperation operation = new WorkItemOperation("Create Builder Work Item", IWorkItem.FULL_PROFILE) {  //$NON-NLS-1$
                        
                        @Override
                        protected void execute(WorkItemWorkingCopy workingCopy, IProgressMonitor monitor)
                                        throws TeamRepositoryException {
                                
                                // Mark the working copy dirty so the work item is saved even
                                // when no other changes are made to it.
                                ((WorkItemWorkingCopyImpl)workingCopy).setDirty(true);
                                
                                // Builder field values are applied to the working copy's work item
                                // first; the steps below only add references, one attribute value,
                                // a workflow action and save parameters.
                                setWorkItemFields(workingCopy.getWorkItem(), saveContext);

                                IWorkItemReferences workItemReferences = workingCopy.getReferences();
                                // Links and attachments built from saveContext go into the working
                                // copy's references, so they are saved along with the item.
                                addLinks(workItemReferences, buildLinks(saveContext));
                                addAttachments(workItemReferences, buildAttachments(saveContext));
                                
                	        	// Story points are stored as a literal of the complexity
                	        	// enumeration attribute, found in the work item's project area.
                	        	if (isBuilderValueSet(STORY_POINTS)) {
                                  IWorkItemClient workItemclient = (IWorkItemClient)getContext().getLibrary(IWorkItemClient.class);
                                  IAttribute attribute = workItemclient.findAttribute(workingCopy.getWorkItem().getProjectArea(), "com.ibm.team.apt.attribute.complexity", monitor); //$NON-NLS-1$
                                  Identifier<? extends ILiteral> id = null;
                                  IEnumeration<? extends ILiteral> complexity = workItemclient.resolveEnumeration(attribute, new NullProgressMonitor());
                                  List<? extends ILiteral> literals = complexity.getEnumerationLiterals();
                                  for (ILiteral literal : literals) {
                                    // The builder value is turned into text with String.valueOf,
                                    // so an Integer 3 becomes "3" and matches the literal whose
                                    // string identifier is "3"; the break keeps the first match.
                                    if (literal.getIdentifier2().getStringIdentifier().equals(String.valueOf((Object)getBuilderValue(STORY_POINTS)))) {
                                      id = literal.getIdentifier2();
                                      break;
                                    }
                                  }
                                  // When no literal matches, the attribute is left untouched and
                                  // no error is raised.
                                  if (id != null) {
                                    // The attribute is added to the item first when it is not yet
                                    // present, so setValue has an attribute to write to.
                                    if (!workingCopy.getWorkItem().hasAttribute(attribute)) {
                                      workingCopy.getWorkItem().addCustomAttribute(attribute);
                                    }
                                    workingCopy.getWorkItem().setValue(attribute, id);
                                  }
                                }
                                                                	        	
                                // An explicit WORKFLOW_ACTION takes precedence; the RESOLVED and
                                // IN_PROGRESS flags are consulted only when no action is given.
                                String action = isBuilderValueSet(WORKFLOW_ACTION) ? (String)getBuilderValue(WORKFLOW_ACTION) : null;
                                if (action == null) {
                                	// RESOLVED is checked before IN_PROGRESS, so the resolve
                                	// action wins when both are true; a set flag must hold a
                                	// Boolean for the cast to unbox.
                                	if (isBuilderValueSet(RESOLVED) && (boolean)getBuilderValue(RESOLVED)) {
	                                	IWorkflowInfo workflowInfo = WorkflowUtilities.findWorkflowInfo(workingCopy.getWorkItem(), new NullProgressMonitor());
	                                	if (workflowInfo != null) {
	                                		Identifier<IWorkflowAction> resolveActionId = workflowInfo.getResolveActionId();
	                                		// If the workflow or its resolve action is missing,
	                                		// action stays null and no transition is requested.
	                                		if (resolveActionId != null) {
	                                			action = resolveActionId.getStringIdentifier();
	                                		}
	                                	}
                                	}
                                	else if (isBuilderValueSet(IN_PROGRESS) && (boolean)getBuilderValue(IN_PROGRESS)) {
	                                	IWorkflowInfo workflowInfo = WorkflowUtilities.findWorkflowInfo(workingCopy.getWorkItem(), new NullProgressMonitor());
	                                	if (workflowInfo != null) {
	                                		Identifier<IWorkflowAction>[] actions = workflowInfo.getAllActionIds();
	                                		// The loop has no break, so the last action leading
	                                		// into an in-progress state wins: with actions A and B
	                                		// both qualifying, B is chosen.
	                                		for (Identifier<IWorkflowAction> workflowAction : actions) {
											// state group 4: in-progress states
											if (workflowInfo.stateGroupContains(4, workflowInfo.getActionResultState(workflowAction))) {
	                                		        action = workflowAction.getStringIdentifier();
	                                		      }
	                                		}
	                                	}
                                	}
                                }
                                if (action != null) {
                                  // The action is recorded on the working copy and applied when it
                                  // is saved.
                                  workingCopy.setWorkflowAction(action);
                                }
                                if (isBuilderValueSet(SAVE_PARAMS)) {
                                  // Entries of the SAVE_PARAMS collection are added to any
                                  // additional save parameters already on the working copy.
                                  workingCopy.getAdditionalSaveParameters().addAll((Collection)getBuilderValue(SAVE_PARAMS));
                                }
                        }
                };
                
                IWorkItemHandle createdHandle = null;
                
                // An existing artifact is updated in place; run's return value is not needed
                // because its handle is already known.
                if (artifactExists()) {
                        createdHandle = (IWorkItemHandle)((IWorkItem)artifact(IWorkItem.ITEM_TYPE)).getItemHandle();
                        operation.run(createdHandle, null);
                } else {
                        // The type is looked up by the TYPE value within the project area, with
                        // the build context's PROJECT_AREA property passed along with the
                        // PROJECT_AREA key.
                        IWorkItemType type = workItemClient.findWorkItemType((IProjectAreaHandle)getBuilderValue(PROJECT_AREA, (IProjectArea)saveContext.getProperty(BuildContext.PROJECT_AREA)), (String)getBuilderValue(TYPE), null);
                        createdHandle = operation.run(type, null);
                }
                
                // The saved item is read back through fetchWorkItem from the handle, rather than
                // taken from the working copy.
                return fetchWorkItem(createdHandle);
        }

        @Override
        protected String getBaseURI(IWorkItem target) {                
                // The work item's origin is cast to a team repository; a null origin gives a null
                // base URI instead of an exception.
                ITeamRepository teamRepository = (ITeamRepository) target.getOrigin();
                return teamRepository == null ? null : teamRepository.getRepositoryURI();
        }
}
