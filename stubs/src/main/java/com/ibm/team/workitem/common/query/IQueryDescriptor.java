// Stand-in for the work item query layer: a stored query (name, type, project area, statement, sharing).
package com.ibm.team.workitem.common.query;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.impl.ItemType;
import com.ibm.team.workitem.common.expression.Expression;
import com.ibm.team.workitem.common.internal.query.impl.QueryPackage;
import com.ibm.team.workitem.common.model.ItemProfile;

public interface IQueryDescriptor extends IQueryDescriptorHandle, IAuditable {

    IItemType ITEM_TYPE = ItemType.of(QueryPackage.eINSTANCE.getQueryDescriptor());

    String NAME_PROPERTY = "name"; //$NON-NLS-1$
    String DESCRIPTION_PROPERTY = "description"; //$NON-NLS-1$
    String PROJECTAREA_PROPERTY = "projectArea"; //$NON-NLS-1$
    String EXPRESSION_PROPERTY = "expression"; //$NON-NLS-1$

    ItemProfile<IQueryDescriptor> FULL_PROFILE = ItemProfile.createFullProfile(ITEM_TYPE);

    String getName();

    void setName(String name);

    String getDescription();

    void setDescription(String description);

    String getQueryType();

    IProjectAreaHandle getProjectArea();

    Expression getExpression();

    void setExpression(Expression expression);

    boolean isShared();

    IAssociations getAssociations();
}
