package com.ibm.team.workitem.client;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.template.IAttributeVariable;
import com.ibm.team.workitem.common.template.IWorkItemTemplate;
import com.ibm.team.workitem.common.template.IWorkItemTemplateHandle;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Client API to find and instantiate work item templates if one currently exists.
 * 
 */
public interface IWorkItemTemplateClient {

	/**
	 * Returns identifier to use for template which will be created.
	 * 
	 * @param forProjectAreaHandle
	 * @param monitor
	 * @return - an identifier for the new template.
	 * @throws TeamRepositoryException
	 */
	public abstract String createTemplateIdentifier(IProjectAreaHandle forProjectAreaHandle, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * Will create template with the specified handle and configure it based on the workitems passed in.
	 * 
	 * @param templateHandle
	 * @param workItems
	 * @param monitor
	 * @throws TeamRepositoryException
	 */
	public abstract void createTemplate(IWorkItemTemplateHandle templateHandle, List<IWorkItem> workItems, IProgressMonitor monitor) throws TeamRepositoryException;

    /**
     * Removes the template identified by the handle from the repository.
     */
    public abstract void removeTemplate(IWorkItemTemplateHandle template, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * Returns a template with the specified name within a project area
	 * 
	 * @param templateName - the name of the template to retrieve
	 * @param forProjectAreaHandle - the project area which contains the template
	 * @param monitor
	 * @return IWorkItemTemplateHandle if template exists, or null if none are found.
	 * @throws TeamRepositoryException
	 */
	public abstract IWorkItemTemplateHandle getTemplateHandle(String templateName, IProjectAreaHandle forProjectAreaHandle, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Returns all templates associated with a project area.
	 * @param forProjectAreaHandle - the project area which contains the templates
	 * @param monitor
	 * @return list of template handles
	 * @throws TeamRepositoryException
	 */
	public abstract List<IWorkItemTemplateHandle> getTemplateHandles(IProjectAreaHandle forProjectAreaHandle, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * Retrieve the template for an associated handle.
	 * 
	 * @param templateHandle - the handle for the template to be retrieved
	 * @param monitor
	 * @return IWorkItemTemplate
	 * @throws TeamRepositoryException
	 */
	public abstract IWorkItemTemplate fetchTemplate(IWorkItemTemplateHandle templateHandle, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * Executes the template producing work items using any applicable variables mapping to attribute values.
	 * Returns the identifier for each of the generated work items.
	 * 
	 * @param template - the template which should be executed
	 * @param variableMap - map of variables which map to worktiem attributes.  This map may supply values for some or all of the variables defined for the template.
	 * @param workItemOptions - Map for catering to special flag based options pertaining to work item integrity.
	 *                                   If nothing is specified, the instantiateTemplate will try to honor the config for category/custom attribute default values, but ignore that for other fields 
	 *                                   (mandatory fields/values/links will have to be manually added, so you might end up with a workitem which breaks mandatory rules). 
	 *                                   Currently there are two flags (constants in TemplateWorkItemOptions):
	 *                                    1) DO_NOT_APPLY_TYPE_DEFAULTS_FOR_CATEGORY (when set to "true")
	 *                                            this instructs the instantiateTemplate to ignore the workitem type default value for the category attribute. !! !!This might still end up with an error if other attributes are mandatory.
	 *                                    2) DO_NOT_APPLY_TYPE_DEFAULTS (when set to "true") 
	 *                                             this instructs the instantiateTemplate to ignore any (non category) defaults specified by the workitem type attributes. !!! This might still end up with an error if other attributes are mandatory.
	 *                      
	 * @param monitor
	 * @return - indices corresponding to array of work items defined by workItemData.  Positive value corresponds to the work item which has been created,
	 *           negative indices are inverse to the indices in array which were invalid;
	 * @throws  TeamRepositoryException
	 */
	public abstract int[] instantiateTemplate(IWorkItemTemplateHandle template, Map<IAttributeVariable, Object> variableMap, Map<String, String> workItemOptions, IProgressMonitor monitor) throws TeamRepositoryException;
	
    /**
     * Imports an exported template into the database.
     * 
     * @param template
     * @param deleteExisting
     * @param monitor
     * @throws TeamRepositoryException
     */
	public abstract void importTemplate(IWorkItemTemplate template, boolean deleteExisting, IProgressMonitor monitor) throws TeamRepositoryException;

}
