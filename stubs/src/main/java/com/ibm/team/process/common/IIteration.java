// Stand-in for the process common layer: an iteration of a development line (iterations nest).
package com.ibm.team.process.common;

import java.util.Date;

import com.ibm.team.process.internal.common.model.ProcessPackage;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.impl.ItemType;

public interface IIteration extends IProcessItem, IIterationHandle {

    IItemType ITEM_TYPE = ItemType.of(ProcessPackage.eINSTANCE.getIteration());

    String getId();

    void setId(String id);

    String getName();

    void setName(String name);

    IDevelopmentLineHandle getDevelopmentLine();

    void setDevelopmentLine(IDevelopmentLineHandle developmentLine);

    // null for a top-level iteration
    IIterationHandle getParent();

    void setParent(IIterationHandle parent);

    IIterationHandle[] getChildren();

    void addChild(IIterationHandle child);

    Date getStartDate();

    void setStartDate(Date date);

    Date getEndDate();

    void setEndDate(Date date);
}
