// Stand-in for the work item common model: a literal of an enumeration.
package com.ibm.team.workitem.common.model;

public interface ILiteral {

    Identifier<? extends ILiteral> getIdentifier2();

    String getName();
}
