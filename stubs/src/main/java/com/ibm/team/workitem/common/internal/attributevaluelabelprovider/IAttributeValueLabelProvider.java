// SKELETON
package com.ibm.team.workitem.common.internal.attributevaluelabelprovider;

public interface IAttributeValueLabelProvider {
}
