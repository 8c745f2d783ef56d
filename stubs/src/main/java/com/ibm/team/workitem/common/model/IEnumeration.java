// Stand-in for the work item common model: an enumeration (its literals, one of them standing for "unassigned").
package com.ibm.team.workitem.common.model;

public interface IEnumeration<T extends ILiteral> {

    T findEnumerationLiteral(Identifier<? extends ILiteral> identifier);

    T findEnumerationLiteral(Identifier<? extends ILiteral> identifier, boolean includeArchived);

    T findNullEnumerationLiteral();
}
