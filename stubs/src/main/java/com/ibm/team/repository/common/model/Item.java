// Stand-in for the repository common layer: the EMF model interface of items.
package com.ibm.team.repository.common.model;

import java.sql.Timestamp;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;

public interface Item extends ItemHandle, IItem {

    void setModified(Timestamp modified);

    void setModifiedBy(IContributorHandle modifiedBy);

    void setWorkingCopy(boolean workingCopy);
}
