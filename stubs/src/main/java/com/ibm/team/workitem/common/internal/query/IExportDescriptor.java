// Stand-in for the work item query layer: an export format the query service offers for query results.
package com.ibm.team.workitem.common.internal.query;

public interface IExportDescriptor {

    String getId();

    String getName();
}
