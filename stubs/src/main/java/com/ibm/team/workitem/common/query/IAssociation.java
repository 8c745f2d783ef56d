// SKELETON
package com.ibm.team.workitem.common.query;

public interface IAssociation {
}
