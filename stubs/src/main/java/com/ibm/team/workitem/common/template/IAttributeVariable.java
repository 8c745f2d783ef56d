// Stand-in for the work item template layer: a template variable whose value sets one work item attribute.
package com.ibm.team.workitem.common.template;

public interface IAttributeVariable {

    String getAttributeIdentifier();
}
