// Stand-in for the work item common layer: model helpers.
package com.ibm.team.workitem.common.internal;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.UUID;

public class ModelUtils {

    public static IProjectAreaHandle createProjectAreaHandle(String projectAreaItemId) {
        return (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(projectAreaItemId), null);
    }
}
