// Stand-in for the work item common layer: a value provider's configuration element (name, attributes, children).
package com.ibm.team.workitem.common.internal.attributeValueProviders;

import java.util.List;

public interface IConfiguration {

    String getElementName();

    List<String> getAttributeNames();

    String getString(String attributeName);

    List<IConfiguration> getChildren();
}
