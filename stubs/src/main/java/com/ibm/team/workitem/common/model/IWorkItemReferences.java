// Stand-in for the work item common model: the references (link ends) of a work item, by end point.
package com.ibm.team.workitem.common.model;

import java.util.List;

import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.registry.IEndPointDescriptor;

public interface IWorkItemReferences {

    List<IEndPointDescriptor> getTypes();

    List<IReference> getReferences(IEndPointDescriptor endPoint);

    void add(IEndPointDescriptor endPoint, IReference reference);

    void remove(IReference reference);
}
