// Stand-in for the work item common model: an attachment (a stored content with a name, linked from work items).
package com.ibm.team.workitem.common.model;

import java.sql.Timestamp;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.impl.ItemType;
import com.ibm.team.workitem.common.internal.model.ModelPackage;

public interface IAttachment extends IAuditable, IAttachmentHandle {

    IItemType ITEM_TYPE = ItemType.of(ModelPackage.eINSTANCE.getAttachment());

    String ID_PROPERTY = "id"; //$NON-NLS-1$
    String NAME_PROPERTY = "name"; //$NON-NLS-1$
    String DESCRIPTION_PROPERTY = "description"; //$NON-NLS-1$
    String CONTENT_PROPERTY = "content"; //$NON-NLS-1$
    String CREATOR_PROPERTY = "creator"; //$NON-NLS-1$
    String CREATION_DATE_PROPERTY = "creationDate"; //$NON-NLS-1$
    String PROJECT_AREA_PROPERTY = "projectArea"; //$NON-NLS-1$

    ItemProfile<IAttachment> DEFAULT_PROFILE = ItemProfile.createProfile(ITEM_TYPE, ID_PROPERTY, NAME_PROPERTY, DESCRIPTION_PROPERTY,
            CONTENT_PROPERTY, CREATOR_PROPERTY, CREATION_DATE_PROPERTY, PROJECT_AREA_PROPERTY, CONTEXT_ID_PROPERTY);

    int getId();

    String getName();

    void setName(String name);

    String getDescription();

    void setDescription(String description);

    IContent getContent();

    void setContent(IContent content);

    IContributorHandle getCreator();

    Timestamp getCreationDate();

    IProjectAreaHandle getProjectArea();

    void patchProjectArea(IProjectAreaHandle projectArea);
}
