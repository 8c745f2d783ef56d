/*
 * Answers Eclipse expression property tests on a work item working copy. test dispatches on the
 * property name to one of three checks. The first compares an attribute's value, the second checks
 * whether an attribute is present, and the third compares the work item type's category.
 * Attributes are resolved by identifier against the work item's project area through the work item
 * client from the working copy's repository. Checked repository exceptions are rethrown wrapped in
 * RuntimeException.
 */
package com.ibm.team.workitem.client.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.client.IWorkItemClient;
import com.ibm.team.workitem.client.WorkItemWorkingCopy;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemType;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;

public class WorkItemPropertyTester extends PropertyTester {

	private static final String WORK_ITEM_TYPE_CATEGORY_PROPERTY = "workItemTypeCategory"; //$NON-NLS-1$
	private static final String WORK_ITEM_PROPERTY_PROPERTY = "workItemProperty"; //$NON-NLS-1$
	private static final String WORK_ITEM_HAS_PROPERTY = "workItemHasProperty"; //$NON-NLS-1$
	private static final String WORK_ITEM_ATTRIBUTE_PROPERTY = "workItemAttribute"; //$NON-NLS-1$
	
	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
		// The property and attribute tests share one path and need a string first argument naming
		// the attribute; the expected value may be null.
		if ((WORK_ITEM_PROPERTY_PROPERTY.equals(property) || WORK_ITEM_ATTRIBUTE_PROPERTY.equals(property)) && args.length > 0 && args[0] instanceof String) {
			try {
				return evaluateAttribute(expectedValue, (WorkItemWorkingCopy) receiver, (String) args[0], null);
			} catch (TeamRepositoryException x) {
				throw new RuntimeException(x);
			}
		} else if (WORK_ITEM_HAS_PROPERTY.equals(property) && expectedValue instanceof Boolean) {
			try {
				// The expected value must be a Boolean, and the attribute identifier comes from
				// the first argument.
				return hasAttribute((WorkItemWorkingCopy) receiver, (String) args[0], (Boolean) expectedValue);
			} catch (TeamRepositoryException x) {
				throw new RuntimeException(x);
			}
		} else if (WORK_ITEM_TYPE_CATEGORY_PROPERTY.equals(property) && expectedValue instanceof String) {
			try {
				return hasTypeCategory((WorkItemWorkingCopy) receiver, (String) expectedValue);
			} catch (TeamRepositoryException x) {
				throw new RuntimeException(x);
			}
		} else {
			// Any other property name, or arguments of the wrong types, fails the assertion, which
			// throws.
			Assert.isTrue(false);
			return false;
		}
	}

	private boolean evaluateAttribute(Object expectedValue, WorkItemWorkingCopy workingCopy, String attributeName, IProgressMonitor monitor) throws TeamRepositoryException {
		if (attributeName != null) {
			IWorkItemClient workItemClient = (IWorkItemClient) workingCopy.getTeamRepository().getClientLibrary(IWorkItemClient.class);
			// test always passes a null monitor. The value is compared with the expected value by
			// the null-tolerant equals below, so a null expected value matches an unset attribute
			// value.
			Object value = workingCopy.getWorkItem().getValue(workItemClient.findAttribute(workingCopy.getWorkItem().getProjectArea(), attributeName, monitor));
			return equals(expectedValue, value);
		} else {
			return false;
		}
	}
	
	/**
	 * Returns true for the same reference or two nulls, false when only the expected value is
	 * null, and otherwise leaves the result to the expected value's equals.
	 */
	private boolean equals(Object left, Object right) {
		if (left == right)
			return true;
		if (left == null)
			return false;
		return left.equals(right);
	}
	
	private boolean hasTypeCategory(WorkItemWorkingCopy workingCopy, String category) throws TeamRepositoryException {
		IWorkItemClient workItemClient = (IWorkItemClient) workingCopy.getTeamRepository().getClientLibrary(IWorkItemClient.class);
		IWorkItem workItem = workingCopy.getWorkItem();
		// An unresolved type yields false instead of an exception.
		IWorkItemType workItemType = workItemClient.findWorkItemType(workItem.getProjectArea(), workItem.getWorkItemType(), null);
		if (workItemType == null)
			return false;
		return category.equals(workItemType.getCategory());
	}

	private boolean hasAttribute(WorkItemWorkingCopy receiver, String attributeIdentifier, Boolean expectedValue) throws TeamRepositoryException {
		IWorkItemClient workItemClient = (IWorkItemClient) receiver.getTeamRepository().getClientLibrary(IWorkItemClient.class);
		IAttribute resolveAttribute = workItemClient.findAttribute(receiver.getWorkItem().getProjectArea(), attributeIdentifier, null);
		// An unknown attribute yields false even when false is expected, so "has attribute is
		// false" holds only for attributes that exist in the project area but are absent on this
		// item.
		if (resolveAttribute != null) {
			return receiver.getWorkItem().hasAttribute(resolveAttribute) == expectedValue.booleanValue();
		}
		return false;
	}
}
