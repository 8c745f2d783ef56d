// SKELETON
package com.ibm.team.workitem.common.model;

public class ItemProfile<T extends com.ibm.team.repository.common.IAuditable> {
}
