// SKELETON
package com.ibm.team.workitem.common.internal.attributeValueProviders;

public interface IConfiguration {
}
