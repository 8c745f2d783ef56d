// SKELETON
package com.ibm.team.workitem.common.internal.valueset.rcp.dto;

public class ValueProviderTestResultDTO {
}
