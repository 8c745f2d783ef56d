// Stand-in for the work item common model: a workflow resolution (used as the type of resolution identifiers).
package com.ibm.team.workitem.common.model;

public interface IResolution {
}
