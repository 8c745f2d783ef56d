// Stand-in for the process common layer: a development line (a timeline of iterations) of a project area.
package com.ibm.team.process.common;

import java.util.Date;

import com.ibm.team.process.internal.common.model.ProcessPackage;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.impl.ItemType;

public interface IDevelopmentLine extends IProcessItem, IDevelopmentLineHandle {

    IItemType ITEM_TYPE = ItemType.of(ProcessPackage.eINSTANCE.getDevelopmentLine());

    String getId();

    void setId(String id);

    String getName();

    void setName(String name);

    IProjectAreaHandle getProjectArea();

    void setProjectArea(IProjectAreaHandle projectArea);

    // the top-level iterations
    IIterationHandle[] getIterations();

    void addIteration(IIterationHandle iteration);

    IIterationHandle getCurrentIteration();

    void setCurrentIteration(IIterationHandle iteration);

    Date getStartDate();

    void setStartDate(Date date);

    Date getEndDate();

    void setEndDate(Date date);
}
