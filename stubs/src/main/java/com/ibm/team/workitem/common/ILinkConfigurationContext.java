// SKELETON
package com.ibm.team.workitem.common;

public interface ILinkConfigurationContext {
}
