// SKELETON
package com.ibm.team.workitem.common.model;

public interface IEnumeration<T extends com.ibm.team.workitem.common.model.ILiteral> {
}
