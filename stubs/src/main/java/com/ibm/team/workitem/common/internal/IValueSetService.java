// SKELETON
package com.ibm.team.workitem.common.internal;

public interface IValueSetService {
}
