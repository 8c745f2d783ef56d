// SKELETON
package com.ibm.team.workitem.common.internal.rcp.dto;

public class MultiSaveParameterDTO {
}
