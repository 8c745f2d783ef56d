// Stand-in for the work item common model: a comment on a work item.
package com.ibm.team.workitem.common.model;

import java.sql.Timestamp;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.repository.common.IContributorHandle;

public interface IComment {

    XMLString getHTMLContent();

    IContributorHandle getCreator();

    Timestamp getCreationDate();
}
