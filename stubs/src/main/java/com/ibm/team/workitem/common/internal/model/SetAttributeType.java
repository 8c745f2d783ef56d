// Stand-in for the work item common model: an attribute type whose values are items (handles), resolved with a default profile.
package com.ibm.team.workitem.common.internal.model;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.workitem.common.model.AttributeType;
import com.ibm.team.workitem.common.model.ItemProfile;

public class SetAttributeType extends AttributeType {

    private final ItemProfile<? extends IAuditable> fDefaultProfile;

    public SetAttributeType(String identifier, ItemProfile<? extends IAuditable> defaultProfile) {
        super(identifier, IAuditableHandle.class);
        fDefaultProfile = defaultProfile;
    }

    public ItemProfile<? extends IAuditable> getDefaultProfile() {
        return fDefaultProfile;
    }
}
