// Stand-in for the work item query layer: the associations sharing a query with process areas or contributors.
package com.ibm.team.workitem.common.query;

import com.ibm.team.repository.common.IItemHandle;

import java.util.List;

public interface IAssociations {

    List<IAssociation> getPublicContents();

    IAssociation createAssociation(IItemHandle target);

    void associate(IAssociation association);
}
