// Stand-in for the work item common layer: the values a value set provider offers for an attribute.
package com.ibm.team.workitem.common.internal.valueset.rcp.dto;

public class ValueSetDTO {
}
