// Stand-in for the work item common model: the EMF implementation of attachments.
package com.ibm.team.workitem.common.internal.model.impl;

import java.sql.Timestamp;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.model.impl.AuditableImpl;
import com.ibm.team.workitem.common.internal.model.Attachment;
import com.ibm.team.workitem.common.internal.model.ModelPackage;

public class AttachmentImpl extends AuditableImpl implements Attachment {

    static {
        ModelPackage.eINSTANCE.getClass();
    }

    public int getId() {
        Integer id = (Integer) get(ID_PROPERTY);
        return id != null ? id.intValue() : 0;
    }

    public String getName() {
        return (String) get(NAME_PROPERTY);
    }

    public void setName(String name) {
        set(NAME_PROPERTY, name);
    }

    public String getDescription() {
        return (String) get(DESCRIPTION_PROPERTY);
    }

    public void setDescription(String description) {
        set(DESCRIPTION_PROPERTY, description);
    }

    public IContent getContent() {
        return (IContent) get(CONTENT_PROPERTY);
    }

    public void setContent(IContent content) {
        set(CONTENT_PROPERTY, content);
    }

    public IContributorHandle getCreator() {
        return (IContributorHandle) get(CREATOR_PROPERTY);
    }

    public void setCreator(IContributorHandle creator) {
        set(CREATOR_PROPERTY, creator);
    }

    public Timestamp getCreationDate() {
        return (Timestamp) get(CREATION_DATE_PROPERTY);
    }

    public void setCreationDate(Timestamp creationDate) {
        set(CREATION_DATE_PROPERTY, creationDate);
    }

    public IProjectAreaHandle getProjectArea() {
        return (IProjectAreaHandle) get(PROJECT_AREA_PROPERTY);
    }

    public void setProjectArea(IProjectAreaHandle projectArea) {
        set(PROJECT_AREA_PROPERTY, projectArea);
    }

    public void patchProjectArea(IProjectAreaHandle projectArea) {
        IProjectAreaHandle current = isSet(PROJECT_AREA_PROPERTY) ? getProjectArea() : null;
        if (current == null || !current.sameItemId(projectArea)) {
            setProjectArea(projectArea);
        }
    }
}
