// Stand-in for the process common layer: an element of process configuration data, built by the one who reads the data.
package com.ibm.team.process.internal.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ibm.team.process.common.IProcessConfigurationElement;

public class ProcessConfigurationElement implements IProcessConfigurationElement {

    private final String fName;
    private final Map<String, String> fAttributes = new LinkedHashMap<String, String>();
    private final List<IProcessConfigurationElement> fChildren = new ArrayList<IProcessConfigurationElement>();
    private String fCharacterData;

    public ProcessConfigurationElement(String name) {
        fName = name;
    }

    public String getName() {
        return fName;
    }

    public String getAttribute(String name) {
        return fAttributes.get(name);
    }

    public void setAttribute(String name, String value) {
        fAttributes.put(name, value);
    }

    public IProcessConfigurationElement[] getChildren() {
        return fChildren.toArray(new IProcessConfigurationElement[fChildren.size()]);
    }

    public void addChild(IProcessConfigurationElement child) {
        fChildren.add(child);
    }

    public String getCharacterData() {
        return fCharacterData;
    }

    public void setCharacterData(String characterData) {
        fCharacterData = characterData;
    }

    @Override
    public String toString() {
        return "<" + fName + " " + fAttributes + ">"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
