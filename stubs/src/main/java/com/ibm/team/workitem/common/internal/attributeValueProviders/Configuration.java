// Stand-in for the work item common layer: a value provider's configuration element made by its caller (name and attributes).
package com.ibm.team.workitem.common.internal.attributeValueProviders;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Configuration implements IConfiguration {

    private final String fElementName;
    private final Map<String, String> fAttributes = new LinkedHashMap<String, String>();

    public Configuration(String elementName) {
        fElementName = elementName;
    }

    public Configuration put(String attributeName, String value) {
        fAttributes.put(attributeName, value);
        return this;
    }

    public String getElementName() {
        return fElementName;
    }

    public List<String> getAttributeNames() {
        return new ArrayList<String>(fAttributes.keySet());
    }

    public String getString(String attributeName) {
        return fAttributes.get(attributeName);
    }

    public List<IConfiguration> getChildren() {
        return Collections.emptyList();
    }
}
