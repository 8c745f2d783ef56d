// SKELETON
package com.ibm.team.workitem.common.model;

public interface ICategoryHandle {
}
