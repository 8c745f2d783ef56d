/*
 * Forwards value set requests from the client to the repository's value set service. Each public
 * method asserts its required arguments and wraps the service call in a ServiceRunnable that calls
 * getService inside it. It then hands that runnable, with the progress monitor, to the shared
 * context's callCancelableService. The provider test first serializes the configuration tree to an
 * XML string and sends that string instead of the configuration object.
 */
package com.ibm.team.workitem.client.internal.valueset;

import com.ibm.team.foundation.common.util.IMemento;
import com.ibm.team.foundation.common.util.XMLMemento;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.client.util.IClientLibraryContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.client.IValueSetClient;
import com.ibm.team.workitem.client.ValueProviderTestResult;
import com.ibm.team.workitem.client.internal.ClientServiceContext;
import com.ibm.team.workitem.common.internal.ICommonServiceContext;
import com.ibm.team.workitem.common.internal.IValueSetService;
import com.ibm.team.workitem.common.internal.ServiceRunnable;
import com.ibm.team.workitem.common.internal.attributeValueProviders.IConfiguration;
import com.ibm.team.workitem.common.internal.valueset.rcp.dto.ValueProviderTestResultDTO;
import com.ibm.team.workitem.common.internal.valueset.rcp.dto.ValueSetDTO;
import com.ibm.team.workitem.common.model.IWorkItem;

import java.io.IOException;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The default implementation for the value set client.
 * 
 * @see IValueSetClient
 * 
 */
public class ValueSetClient implements IValueSetClient {

    /**
     * Wraps the library context; every service lookup and call goes through it.
     */
    private final ICommonServiceContext fContext;

    /**
     * Constructor do not call directly.
     * 
     * @param context
     *            the common client context for communicating to the repository
     */
    public ValueSetClient(IClientLibraryContext context) {
        // Rejected up front with a localized message.
        if (context == null) {
            throw new IllegalArgumentException(Messages.ValueSetClient_ERROR_ON_INITIALIZATION);
        }
        fContext = new ClientServiceContext(context);
    }

    public ValueSetDTO getValueSet(final IWorkItem workItem, final IProjectAreaHandle projectArea, final String attributeId, final String filter,
            IProgressMonitor monitor) throws TeamRepositoryException {
        Assert.isNotNull(projectArea);
        Assert.isNotNull(attributeId);
        // Only projectArea and attributeId are asserted; workItem and filter pass through to the
        // service unchecked.
        ServiceRunnable<ValueSetDTO> runnable = new ServiceRunnable<ValueSetDTO>() {
            public ValueSetDTO run() throws TeamRepositoryException {
                return getService().getValueSet(workItem, projectArea, attributeId, filter);
            }
        };
        return fContext.callCancelableService(runnable, monitor);
    }
    
    /**
     * Serializes the given configuration into an XML memento and lets the
     * service test the HTTP filtered value set provider with it.
     */
    public ValueProviderTestResult testHttpFilteredValueSetProvider(final IWorkItem workItem, final IProjectAreaHandle projectArea, final String filter, IConfiguration configuration,
            IProgressMonitor monitor) throws TeamRepositoryException {
        Assert.isNotNull(projectArea);
        Assert.isNotNull(configuration);
        
        // The fixed root holds one child named by the configuration's element name, so the XML is
        // a testConfiguration root containing that element with its attributes and nested
        // children.
        XMLMemento memento = XMLMemento.createWriteRoot("testConfiguration"); //$NON-NLS-1$
        IMemento provider = memento.createChild(configuration.getElementName());
        addToMemento(configuration, provider);

        // IOException is rethrown as TeamRepositoryException, the method's declared exception. The
        // final copy below is needed because the anonymous runnable can capture only final or
        // effectively final locals, and temp is assigned twice.
        String temp = null;
        try {
            temp = memento.asXMLString();
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
        final String configurationXML = temp;
        
        ServiceRunnable<ValueProviderTestResultDTO> runnable = new ServiceRunnable<ValueProviderTestResultDTO>() {
            public ValueProviderTestResultDTO run() throws TeamRepositoryException {
                return getService().testHttpFilteredValueSetProvider(workItem, projectArea, configurationXML, filter);
            }
        };
        ValueProviderTestResultDTO result = fContext.callCancelableService(runnable, monitor);
        // Unpacks the DTO's log and value set into the public result type.
        return new ValueProviderTestResult(result.getLog(), result.getValueSet());
        
    }
    
    /**
     * Writes each attribute as a string, then recurses with one child element per child
     * configuration, so the XML nesting mirrors the configuration tree.
     */
    private static void addToMemento(IConfiguration configuration, IMemento memento) {
        for (String attribute : configuration.getAttributeNames()) {
            memento.putString(attribute, configuration.getString(attribute));
        }
        for (IConfiguration child : configuration.getChildren()) {
            IMemento mem = memento.createChild(child.getElementName());
            addToMemento(child, mem);
        }
    }
    
    /**
     * @return an {@link IValueSetService}
     * @throws TeamRepositoryException
     *             if the service is unavailable.
     */
    public IValueSetService getService() throws TeamRepositoryException {
        // Throws instead of returning null, so the runnables need no null check.
        IValueSetService service = fContext.getService(IValueSetService.class);
        if (service == null) {
            throw new TeamRepositoryException(Messages.ValueSetClient_ERROR_ON_ACCESSING_VALUESET_SERVICE);
        }
        return service;
    }
    
}
