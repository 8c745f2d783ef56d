// Stand-in for the work item common layer: what is sent to save several items at once.
package com.ibm.team.workitem.common.internal.rcp.dto;

import java.util.List;

import com.ibm.team.repository.common.model.impl.ModelObject;

public class MultiSaveParameterDTO extends ModelObject {

    MultiSaveParameterDTO() {
    }

    public List<SaveParameterDTO> getSaveParameters() {
        return list("saveParameters"); //$NON-NLS-1$
    }

    public void setUserTimeZone(String timeZoneId) {
        set("userTimeZone", timeZoneId); //$NON-NLS-1$
    }

    public void setImport(boolean value) {
        set("import", Boolean.valueOf(value)); //$NON-NLS-1$
    }
}
