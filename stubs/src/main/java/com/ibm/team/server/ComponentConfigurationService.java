// Stand-in for the team server: the component configuration service (each component's settings from data.xml).
package com.ibm.team.server;

import java.util.LinkedHashMap;
import java.util.Map;

import com.ibm.team.rtc.common.configuration.IComponentConfiguration;
import com.ibm.team.rtc.common.configuration.IComponentConfigurationService;
import com.ibm.team.rtc.common.internal.configuration.ComponentConfiguration;
import com.ibm.team.rtc.common.internal.configuration.Configuration;
import com.ibm.team.rtc.common.internal.configuration.ConfigurationFactory;

public class ComponentConfigurationService implements IComponentConfigurationService {

    // component id -> setting name -> value
    private final Map<String, Map<String, String>> fComponents = new LinkedHashMap<String, Map<String, String>>();

    public ComponentConfigurationService(Server server) {
    }

    // <component id> with <setting name value?>: the value is the attribute or else the text of the element
    synchronized void load(DataElement component) {
        Map<String, String> settings = new LinkedHashMap<String, String>();
        for (DataElement setting : component.getChildren()) {
            String value = setting.getAttribute("value"); //$NON-NLS-1$
            settings.put(setting.getAttribute("name"), value != null ? value : setting.getCharacterData()); //$NON-NLS-1$
        }
        fComponents.put(component.getAttribute("id"), settings); //$NON-NLS-1$
    }

    public synchronized IComponentConfiguration[] getAllConfigurations() {
        IComponentConfiguration[] result = new IComponentConfiguration[fComponents.size()];
        int i = 0;
        for (String componentId : fComponents.keySet()) {
            result[i++] = getConfiguration(componentId);
        }
        return result;
    }

    public synchronized IComponentConfiguration getConfiguration(String componentId) {
        Map<String, String> settings = fComponents.get(componentId);
        if (settings == null) {
            return null;
        }
        ComponentConfiguration result = ConfigurationFactory.eINSTANCE.createComponentConfiguration();
        result.setComponentId(componentId);
        for (Map.Entry<String, String> setting : settings.entrySet()) {
            Configuration configuration = ConfigurationFactory.eINSTANCE.createConfiguration();
            configuration.setName(setting.getKey());
            configuration.setValue(setting.getValue());
            result.getConfigurations().add(configuration);
        }
        return result;
    }
}
