// Stand-in for the work item common layer: the values a value set provider offers for an attribute.
package com.ibm.team.workitem.common.internal.valueset.rcp.dto;

import java.util.ArrayList;
import java.util.List;

public class ValueSetDTO {

    private final List<String> fValues = new ArrayList<String>();

    public List<String> getValues() {
        return fValues;
    }
}
