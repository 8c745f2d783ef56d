// SKELETON
package com.ibm.team.workitem.api.common.connectors;

public interface IDataConnector {
}
