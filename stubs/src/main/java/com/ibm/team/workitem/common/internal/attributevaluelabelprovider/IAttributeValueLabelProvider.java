// Stand-in for the work item common layer: turns an attribute value into display text.
package com.ibm.team.workitem.common.internal.attributevaluelabelprovider;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IAttributeValueLabelProvider {

    String getText(Object element, IProgressMonitor monitor);
}
