// Stand-in for the team server: the process service (process items of the item store, process configuration from data.xml).
package com.ibm.team.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.ProcessConfigurationData;
import com.ibm.team.process.internal.common.ProcessConfigurationElement;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;

public class ProcessService implements IProcessService {
    private static final String CONFIGURATION_DATA = "configuration-data"; //$NON-NLS-1$

    private final Server fServer;

    public ProcessService(Server server) {
        fServer = server;
    }

    public IAuditableHandle[] findAllItems(IItemType itemType) {
        List<IItem> items = fServer.fetchAll(itemType, Collections.<String> emptyList());
        IAuditableHandle[] result = new IAuditableHandle[items.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (IAuditableHandle) Server.itemHandle(items.get(i));
        }
        return result;
    }

    public IProcessConfigurationData getProjectConfigurationData(IProjectAreaHandle projectArea, String configurationPointId) {
        DataElement configuration = fServer.getProcessConfiguration(projectArea.getItemId());
        if (configuration == null) {
            return null;
        }
        for (DataElement data : configuration.getChildren()) {
            if (data.getName().equals(CONFIGURATION_DATA) && configurationPointId.equals(data.getAttribute("id"))) { //$NON-NLS-1$
                return new ProcessConfigurationData(configurationPointId, elements(data.getChildren()));
            }
        }
        return null;
    }

    public IProcessItem[] save(IProcessItem[] items) throws TeamRepositoryException {
        IProcessItem[] result = new IProcessItem[items.length];
        synchronized (fServer) {
            for (int i = 0; i < items.length; i++) {
                result[i] = (IProcessItem) fServer.save(items[i]);
            }
        }
        return result;
    }

    private static IProcessConfigurationElement[] elements(List<DataElement> data) {
        List<IProcessConfigurationElement> result = new ArrayList<IProcessConfigurationElement>();
        for (DataElement d : data) {
            ProcessConfigurationElement element = new ProcessConfigurationElement(d.getName());
            for (java.util.Map.Entry<String, String> attribute : d.getAttributes().entrySet()) {
                element.setAttribute(attribute.getKey(), attribute.getValue());
            }
            for (IProcessConfigurationElement child : elements(d.getChildren())) {
                element.addChild(child);
            }
            element.setCharacterData(d.getCharacterData());
            result.add(element);
        }
        return result.toArray(new IProcessConfigurationElement[result.size()]);
    }
}
