// Stand-in for the process common layer: an element of process configuration data (name, attributes, children, text).
package com.ibm.team.process.common;

public interface IProcessConfigurationElement {

    String getName();

    // null when the element has no such attribute
    String getAttribute(String name);

    IProcessConfigurationElement[] getChildren();

    // the text inside the element (null when there is none)
    String getCharacterData();
}
