// Stand-in for the work item common model: the EMF implementation of comments (helpers contained in work items).
package com.ibm.team.workitem.common.internal.model.impl;

import java.sql.Timestamp;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.model.impl.HelperImpl;
import com.ibm.team.workitem.common.internal.model.ModelPackage;
import com.ibm.team.workitem.common.model.IComment;

public class CommentImpl extends HelperImpl implements IComment {

    static {
        ModelPackage.eINSTANCE.getClass();
    }

    public XMLString getHTMLContent() {
        String content = (String) get("content"); //$NON-NLS-1$
        return XMLString.createFromXMLText(content != null ? content : ""); //$NON-NLS-1$
    }

    public IContributorHandle getCreator() {
        return (IContributorHandle) get("creator"); //$NON-NLS-1$
    }

    public Timestamp getCreationDate() {
        return (Timestamp) get("creationDate"); //$NON-NLS-1$
    }
}
