// Stand-in for the work item common layer: the configuration context links are resolved in.
package com.ibm.team.workitem.common;

public interface ILinkConfigurationContext {
}
