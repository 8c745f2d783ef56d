/*
 * Client library for work item templates: each public operation checks its arguments on the
 * caller's thread, then wraps the remote call in a ServiceRunnable that the shared service context
 * runs with the caller's progress monitor. Inside each runnable, getService looks up the template
 * service and throws a TeamRepositoryException if it is absent. Template descriptors and variable
 * values are flattened to object arrays through WorkItemTemplateSerializable before they reach the
 * service, and handles come back the same way. Fetched template content is parsed locally from XML
 * using the work item common service.
 */
package com.ibm.team.workitem.client.internal.template;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.client.util.IClientLibraryContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.client.IWorkItemTemplateClient;
import com.ibm.team.workitem.client.internal.ClientServiceContext;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.ICommonServiceContext;
import com.ibm.team.workitem.common.internal.IWorkItemTemplateService;
import com.ibm.team.workitem.common.internal.ServiceRunnable;
import com.ibm.team.workitem.common.internal.template.WorkItemTemplateDescriptor;
import com.ibm.team.workitem.common.internal.template.WorkItemTemplateSerializable;
import com.ibm.team.workitem.common.internal.template.xml.XMLTemplateParser;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.template.IAttributeVariable;
import com.ibm.team.workitem.common.template.IWorkItemTemplate;
import com.ibm.team.workitem.common.template.IWorkItemTemplateHandle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;

public class WorkItemTemplateClient implements IWorkItemTemplateClient {

    /**
     * Built from the library context passed to the constructor; every runnable and every service
     * lookup goes through it.
     */
    private final ICommonServiceContext fContext;
    
    /**
     * A null context is rejected with the localized initialization message rather than failing
     * later on first use.
     */
    public WorkItemTemplateClient(IClientLibraryContext context) {
        if(context == null) {
            throw new IllegalArgumentException(Messages.WorkItemTemplateClient_ERROR_ON_INITIALIZATION);
        }
        
        fContext = new ClientServiceContext(context);
    }
    
    @Override
    public String createTemplateIdentifier(final IProjectAreaHandle project, IProgressMonitor aMonitor) throws TeamRepositoryException {
        
        // Checked before the runnable is built, so a bad argument fails at once instead of inside
        // the service call.
        Assert.isNotNull(project);
        
        ServiceRunnable<String> runnable = new ServiceRunnable<String>() {
            @Override
            public String run() throws TeamRepositoryException {
                IWorkItemTemplateService service = getService();
                return service.createTemplateIdentifier(project);
            }
        };
        
        return fContext.callCancelableService(runnable, aMonitor);
    }
    
    @Override
    public void createTemplate(final IWorkItemTemplateHandle handle, final List<IWorkItem> workItems, IProgressMonitor aMonitor)
                    throws TeamRepositoryException {
        assertValidHandle(handle);
        Assert.isNotNull(workItems);
        
        // The service call returns nothing, so the runnable returns null only to satisfy the
        // generic type.
        ServiceRunnable<Object> runnable = new ServiceRunnable<Object>() {
            @Override
            public Object run() throws TeamRepositoryException {
                // The descriptor carries the handle's identity and the given work items, and is
                // serialized to the form the service accepts.
                WorkItemTemplateDescriptor desc = new WorkItemTemplateDescriptor(handle);
                desc.setWorkItems(workItems);
                
                getService().createTemplate(WorkItemTemplateSerializable.serializeTemplateDescriptor(desc));
                return null;
            }
        };

        fContext.callCancelableService(runnable, aMonitor);
    }

    @Override
    public void removeTemplate(final IWorkItemTemplateHandle handle, IProgressMonitor aMonitor) throws TeamRepositoryException {
        assertValidHandle(handle);

        ServiceRunnable<Object> runnable = new ServiceRunnable<Object>() {
            @Override
            public Object run() throws TeamRepositoryException {
                // Only the id and project area of the handle are sent; the template is addressed
                // by that pair.
                getService().removeTemplate(handle.getId(), handle.getProjectArea());
                return null;
            }

        };

        fContext.callCancelableService(runnable, aMonitor);
    }

    @Override
    public IWorkItemTemplateHandle getTemplateHandle(final String id, final IProjectAreaHandle projectArea, IProgressMonitor aMonitor)
                    throws TeamRepositoryException {
        // The id must be non-empty; an empty string fails the assertion just as null does.
        assertValidString(id);
        Assert.isNotNull(projectArea);
        
        ServiceRunnable<IWorkItemTemplateHandle> runnable = new ServiceRunnable<IWorkItemTemplateHandle>() {
            @Override
            public IWorkItemTemplateHandle run() throws TeamRepositoryException {
                IWorkItemTemplateService service = getService();
                Object[] templateDesc = service.getTemplate(id, projectArea);
                // A null or empty reply means the service knows no such template, and the caller
                // receives null rather than an exception.
                if (templateDesc == null || templateDesc.length == 0) {
                    return null;
                }
                return WorkItemTemplateSerializable.deserializeTemplateHandle(templateDesc);
            }
        };

        return fContext.callCancelableService(runnable, aMonitor);
    }

    @Override
    public List<IWorkItemTemplateHandle> getTemplateHandles(final IProjectAreaHandle projectArea, IProgressMonitor aMonitor)
                    throws TeamRepositoryException {
        Assert.isNotNull(projectArea);
        
        ServiceRunnable<List<IWorkItemTemplateHandle>> runnable = new ServiceRunnable<List<IWorkItemTemplateHandle>>() {
            @Override
            public List<IWorkItemTemplateHandle> run() throws TeamRepositoryException {
                List<IWorkItemTemplateHandle> result = new ArrayList<IWorkItemTemplateHandle>();
                IWorkItemTemplateService service = getService();
                // The reply is one flat array with six consecutive slots per template.
                final Object[] handles = service.getAvailableTemplates3(projectArea);
                int entryLength = 6;
                // Fewer than six entries cannot hold even one template, so an empty list is
                // returned.
                if (handles.length < entryLength) {
                    return result;
                }
                // Each pass copies one six-slot group and deserializes it. For a 12-entry reply,
                // slots 0 to 5 give the first handle and slots 6 to 11 the second, keeping the
                // service's order.
                for (int idx = 0; idx < handles.length; idx += entryLength) {
                    Object[] curEntry = new Object[entryLength];
                    for (int entryIdx = 0; entryIdx < entryLength; entryIdx++) {
                        curEntry[entryIdx] = handles[idx + entryIdx];
                    }
                    result.add(WorkItemTemplateSerializable.deserializeTemplateHandle(curEntry));
                }
                return result;
            }
        };

        return fContext.callCancelableService(runnable, aMonitor);
    }

    @Override
    public IWorkItemTemplate fetchTemplate(final IWorkItemTemplateHandle handle, IProgressMonitor aMonitor) throws TeamRepositoryException {
        assertValidHandle(handle);
        
        ServiceRunnable<IWorkItemTemplate> runnable = new ServiceRunnable<IWorkItemTemplate>() {
            @Override
            public IWorkItemTemplate run() throws TeamRepositoryException {
                // The service resolves the template to a content string, which is then parsed on
                // the client.
                String content = getService().resolveTemplate(handle.getId(), handle.getProjectArea());
                // Empty or missing content yields null instead of a parsed template.
                if (content == null || content.length() == 0) {
                    return null;
                }
                // The parser needs the project area and the work item common service, taken from
                // the same context as the template service.
                XMLTemplateParser parser = new XMLTemplateParser(handle.getProjectArea(), fContext
                                .getService(IWorkItemCommon.class));
                return parser.parseTemplate(content);
            }
        };

        return fContext.callCancelableService(runnable, aMonitor);
    }
    
    @Override
    public int[] instantiateTemplate(final IWorkItemTemplateHandle handle, final Map<IAttributeVariable, Object> variables,
                    final Map<String, String> parameters, IProgressMonitor aMonitor) throws TeamRepositoryException {
        assertValidHandle(handle);
        // Only the variables map is asserted; the parameters map goes to the serializer as given.
        Assert.isNotNull(variables);
        
        ServiceRunnable<int[]> runnable = new ServiceRunnable<int[]>() {
            @Override
            public int[] run() throws TeamRepositoryException {
                // Variables and parameters are packed into one array so they reach the service
                // together; the service's int array is returned unchanged.
                Object[] serial = WorkItemTemplateSerializable.serializeVariableAndParameterValues(variables, parameters);
                return getService().instantiateTemplate(handle.getId(), serial, handle.getProjectArea());
            }
        };

        return fContext.callCancelableService(runnable, aMonitor);
    }
    
    @Override
    public void importTemplate(final IWorkItemTemplate template, final boolean override, IProgressMonitor aMonitor)
                    throws TeamRepositoryException {
        // A template is validated as a handle first, and its content must then be present because
        // only the content is sent.
        assertValidHandle(template);
        Assert.isNotNull(template.getContent());
        
        ServiceRunnable<Object> runnable = new ServiceRunnable<Object>() {
            
            @Override
            public Object run() throws TeamRepositoryException {
                // The override flag is passed straight through and decides, on the service side,
                // how an existing template is treated.
                getService().importTemplate2(template.getContent(), override, template.getProjectArea());
                return null;
            }
        };

        fContext.callCancelableService(runnable, aMonitor);
    }
    
    /**
     * Looked up on every call rather than cached, so each runnable sees the service the context
     * currently provides. A missing service becomes a TeamRepositoryException carrying the
     * localized access message.
     */
    public IWorkItemTemplateService getService() throws TeamRepositoryException {
        IWorkItemTemplateService service = fContext.getService(IWorkItemTemplateService.class);
        if (service == null) {
            throw new TeamRepositoryException(Messages.WorkItemTemplateClient_ERROR_ON_ACCESSING_TEMPLATE_SERVICE);
        }
        return service;
    }
    
    /**
     * Requires a non-null handle, a non-empty id and a non-null project area; every operation that
     * takes a handle checks these.
     */
    private void assertValidHandle(IWorkItemTemplateHandle handle) {
        Assert.isNotNull(handle);
        assertValidString(handle.getId());
        Assert.isNotNull(handle.getProjectArea());
    }
    
    /**
     * Assert.isTrue throws when the condition is false, so this method returns true whenever it
     * returns at all.
     */
    private boolean assertValidString(String str) {
        return Assert.isTrue(str != null && str.length()> 0);
    }
    
}
