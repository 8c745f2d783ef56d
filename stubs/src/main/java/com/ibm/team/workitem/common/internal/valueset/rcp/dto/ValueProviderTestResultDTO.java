// Stand-in for the work item common layer: the result of testing a value set provider (its log and value set).
package com.ibm.team.workitem.common.internal.valueset.rcp.dto;

public class ValueProviderTestResultDTO {

    private String fLog;
    private ValueSetDTO fValueSet;

    public String getLog() {
        return fLog;
    }

    public void setLog(String log) {
        fLog = log;
    }

    public ValueSetDTO getValueSet() {
        return fValueSet;
    }

    public void setValueSet(ValueSetDTO valueSet) {
        fValueSet = valueSet;
    }
}
