// Stand-in for the work item common layer: creates the value set transfer objects.
package com.ibm.team.workitem.common.internal.valueset.rcp.dto;

public class RcpFactory {

    public static final RcpFactory eINSTANCE = new RcpFactory();

    public ValueProviderTestResultDTO createValueProviderTestResultDTO() {
        return new ValueProviderTestResultDTO();
    }
}
