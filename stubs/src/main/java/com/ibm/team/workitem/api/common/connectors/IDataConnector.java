// Stand-in for the work item API layer: a connector to an outside data source named by a data source id.
package com.ibm.team.workitem.api.common.connectors;

public interface IDataConnector {
}
