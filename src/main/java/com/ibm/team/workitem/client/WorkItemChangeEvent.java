package com.ibm.team.workitem.client;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.workitem.common.internal.model.WorkItem;
import com.ibm.team.workitem.common.model.ChangeDetails;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.ListChangeDetails;
import com.ibm.team.workitem.common.model.ReferencesChangeDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Collects per-attribute changes, dependency links and validation status for one work item; each
 * map is created only when first needed.
 */
public class WorkItemChangeEvent extends WorkItemEvent {

	/**
	 * Returned for attributes that have no recorded change.
	 */
	protected static final int UNDEFINED_CHANGE = 0;

	/**
	 * 
	 * Change is due to local user input.
	 */
	public static final int LOCAL_CHANGE = 1;

	/**
	 * Change is due to a change in the version of the work item.
	 */
	public static final int REMOTE_CHANGE = 2;

	/**
	 * Change is due to a change in the value set of the work item.
	 * Work item format version upgrade etc.
	 */
	public static final int UPGRADE_CHANGE = 3;

	/**
	 * Represents a change to a given attribute.
	 */
	private static class AttributeChange {
		private IAdaptable fDetails;
		private int fKind;

		public AttributeChange(IAdaptable details, int kind) {
			fDetails= details;
			fKind= kind;
		}
		public IAdaptable getDetails() {
			return fDetails;
		}
		public int getKind() {
			return fKind;
		}
	}

	private final IWorkItem fWorkItem;
	private Map<String, AttributeChange> fAttributeDetails;
	private Map<String, List<String/* attribute id */>> fDependenciesMap;
	private Map<String, String /* attribute id */[]> fDependentsMap;
	private Map<String, IStatus/* validation status */> fValidationStatusMap;

	public WorkItemChangeEvent(IWorkItem workItem) {
		fWorkItem= workItem;
	}

	public IWorkItem getWorkItem() {
		return fWorkItem;
	}

	@Override
	public EventKind getKind() {
		return EventKind.ATTRIBUTE_CHANGE;
	}

	/**
	 * Record changes to a given attribute.
	 * 
	 * @param attributeId
	 *            The attribute id
	 * @param details
	 *            The attribute change details. A {@link ChangeDetails} object
	 *            is used when the attribute can be represented by a single
	 *            object (e.g. string, integer, IContributor, IContributorBody
	 *            etc) A {@link ListChangeDetails} object is used when the
	 *            attribute can be represented by a collection of objects (e.g.
	 *            ITag, ITagBody, IAttachment, IAttachmentBody etc)
	 * @param type
	 *            The change type.
	 */
	public void addAttributeDetails(String attributeId, String/* attribute id */[] dependents, IAdaptable details, int type) {
		addAttributeDetails(attributeId, dependents, details, type, null);
	}
	
	/**
	 * Record changes to a given attribute.
	 * 
	 * @param attributeId
	 *            The attribute id
	 * @param details
	 *            The attribute change details. A {@link ChangeDetails} object
	 *            is used when the attribute can be represented by a single
	 *            object (e.g. string, integer, IContributor, IContributorBody
	 *            etc) A {@link ListChangeDetails} object is used when the
	 *            attribute can be represented by a collection of objects (e.g.
	 *            ITag, ITagBody, IAttachment, IAttachmentBody etc)
	 * @param validationStatus
	 *            The validation status, or <code>null</code> if unaffected.
	 * @param type
	 *            The change type.
	 */
	public void addAttributeDetails(String attributeId, String/* attribute id */[] dependents, IAdaptable details, int type, IStatus validationStatus) {
		// A repeated attribute id merges with the earlier record instead of replacing it, and the
		// latest change type wins.
		if (fAttributeDetails == null) {
			fAttributeDetails= new HashMap<String, AttributeChange>();
		}
		if (!fAttributeDetails.containsKey(attributeId)) {
			fAttributeDetails.put(attributeId, new AttributeChange(details, type));
		} else {
			AttributeChange attributeChange= fAttributeDetails.get(attributeId);
			// Both records must be list changes to merge; e.g. old added {A}, new removed {A}
			// leaves A in neither list, so the pair cancels out.
			if (attributeChange.getDetails() instanceof ListChangeDetails && details instanceof ListChangeDetails) {
				ListChangeDetails<Object> oldDetails= (ListChangeDetails<Object>) attributeChange.getDetails();
				ListChangeDetails<Object> newDetails= (ListChangeDetails<Object>) details;
				// Start with the an array list copy of each
				List<Object> added=  new ArrayList<Object>(oldDetails.getAdded());
				List<Object> removed=  new ArrayList<Object>(oldDetails.getRemoved());
				// Use the add information to see if any of the new additions were removed
				for (Object newObject : newDetails.getAdded()) {
					// Matching uses item id for handles and equals otherwise, so different copies
					// of one item still cancel.
					Object oldObject = find(removed, newObject);
					if (oldObject != null) {
					    // The newObject was removed now add it back 
						removed.remove(oldObject);
					} else {
					    // Otherwise add the new object to the added list
						added.add(newObject);
					}
				}
				// Use the removed information to see if any of the new removals were added
				for (Object newObject : newDetails.getRemoved()) {
					Object oldObject = find(added, newObject);
					if (oldObject != null) {
					    // The newObject was added now remove it 
						added.remove(oldObject);
					} else {
					    // Otherwise add the new object to the removed list
						removed.add(newObject);
					}
				}
				// The kind of the earlier record decides whether the merged result is a references
				// change or a plain list change.
				if (attributeChange.getDetails() instanceof ReferencesChangeDetails) {
					details= new ReferencesChangeDetails(added, removed);
				} else {
					details= new ListChangeDetails<Object>(added, removed);
				}
				fAttributeDetails.put(attributeId, new AttributeChange(details, type));
			}
			else if (attributeChange.getDetails() instanceof ChangeDetails && details instanceof ChangeDetails) {
				ChangeDetails oldDetails = (ChangeDetails) attributeChange.getDetails();
				ChangeDetails newDetails = (ChangeDetails) details;
				// Coalesce change details by taking oldest old value and latest
				// new value.
				details= new ChangeDetails(oldDetails.getOldValue(), newDetails.getNewValue());
				fAttributeDetails.put(attributeId, new AttributeChange(details, type));
			} else {
				// Unknown types, forget all details and return null when asked.
				fAttributeDetails.put(attributeId, new AttributeChange(null, type));
			}
		}
		// Keep track of dependencies.
		if (dependents.length > 0) {
			if (fDependenciesMap == null) {
				fDependenciesMap= new HashMap<String, List<String>>();
			}
			for (int i= 0; i < dependents.length; i++) {
				String dependency= dependents[i];
				List<String> dependentAttributes= fDependenciesMap.get(dependency);
				if (dependentAttributes == null) {
					dependentAttributes= new ArrayList<String>();
					fDependenciesMap.put(dependency, dependentAttributes);
				}
				// Recording the same attribute twice adds it again, so the list can hold
				// duplicates.
				dependentAttributes.add(attributeId);
			}
			if (fDependentsMap == null) {
				fDependentsMap= new HashMap<String, String[]>();
			}
			// A later call replaces the earlier dependents array for this attribute.
			fDependentsMap.put(attributeId, dependents);
		}
		// A null status keeps any status stored earlier for this attribute.
		if (validationStatus != null) {
			if (fValidationStatusMap == null) {
				fValidationStatusMap= new HashMap<String, IStatus>();
			}
			fValidationStatusMap.put(attributeId, validationStatus);
		}
	}

	/**
	 * @return Returns the set of changed attributes or an empty array.
	 */
	public String/* attribute id */[] getChangedAttributes() {
		if (fAttributeDetails == null)
			return new String[0];
		Set<String> keySet= fAttributeDetails.keySet();
		// The order of the ids is not defined, since the keys come from a hash map.
		return keySet.toArray(new String[keySet.size()]);
	}

	/**
	 * @return Returns details about the change, or null if details are not
	 *         available.
	 */
	public IAdaptable getAttributeChangeDetails(String attributeId) {
		if (fAttributeDetails == null)
			return null;
		AttributeChange attributeChange= fAttributeDetails.get(attributeId);
		if (attributeChange == null)
			return null;
		return attributeChange.getDetails();
	}

	/**
	 * @param adapter
	 *            The adapter that represents the desired details about the
	 *            change.
	 * @return Returns details about the change, or null if details are not
	 *         available.
	 */
	public <T> T getAttributeChangeDetails(String attributeId, Class<T> adapter) {
		IAdaptable details= getAttributeChangeDetails(attributeId);
		return details != null ? details.getAdapter(adapter) : null;
	}

	/**
	 * @param attributeId
	 *            The identifier of the attribute.
	 * @return Returns the kind of changes (e.g. local/remote/undefined) or
	 *         UNDEFINED.
	 */
	public int getAttributeChangeType(String attributeId) {
		if (fAttributeDetails == null)
			return UNDEFINED_CHANGE;
		AttributeChange attributeChange= fAttributeDetails.get(attributeId);
		if (attributeChange == null)
			return UNDEFINED_CHANGE;
		return attributeChange.getKind();
	}

	/**
	 * @return Returns set sets of attributes whose dependencies have been
	 *         affected by changes to the work item.
	 */
	public String/* attribute id */[] getAffectedDependents() {
		if (fDependenciesMap == null)
			return new String[0];
		Set<String> keySet= fDependenciesMap.keySet();
		return keySet.toArray(new String[keySet.size()]);
	}

	/**
	 * @param dependentAttributeId
	 *            The id of the dependent attribute.
	 * @return Returns the list of affected dependencies.
	 */
	public String/* attribute id */[] getChangedDependencies(String/* attribute id */dependentAttributeId) {
		if (fDependenciesMap == null)
			return new String[0];
		List<String> dependentAttributes= fDependenciesMap.get(dependentAttributeId);
		if (dependentAttributes == null) {
			return new String[0];
		}
		return dependentAttributes.toArray(new String[dependentAttributes.size()]);
	}

	/**
	 * If the attribute with 'id' affects other dependent attributes, this
	 * method returns an array with the identifiers of affected attributes.
	 * 
	 * @param id
	 *            The identifier of the attribute.
	 * @return An array of attribute dependencies. This attribute is affected by
	 *         the list of attributes.
	 */
	public String/* attribute id */[] getDependentAttributes(
			String/* attribute id */id) {
		if (fDependentsMap == null)
			return new String[0];
		String/* attribute id */[] attributeDependencies= fDependentsMap.get(id);
		if (attributeDependencies == null) {
			return new String[0];
		}
		// The stored array itself is returned, so changes made by the caller show up in this
		// event.
		return attributeDependencies;
	}

	public boolean affects(String attributeId) {
		// The cast requires the event's work item to be a WorkItem; both conditions must hold for
		// a true result.
		if (((WorkItem) fWorkItem).isAttributeSet(attributeId) && 
			fAttributeDetails != null && fAttributeDetails.containsKey(attributeId)) {
			return true;
		}
		return false;
	}

	public boolean affectsDependencies(String attributeId) {
		if (fDependenciesMap != null && fDependenciesMap.containsKey(attributeId)) {
			return true;
		}
		return false;
	}

	public boolean affects(IWorkItemHandle workItem) {
		return fWorkItem.sameItemId(workItem);
	}

	/**
	 * Returns the validation status for the specified attribute
	 */
	public IStatus getValidationStatus(String id) {
		// A missing map or a missing entry both mean OK.
		IStatus status= fValidationStatusMap == null ? Status.OK_STATUS : fValidationStatusMap.get(id);
		return status == null ? Status.OK_STATUS : status;
	}

	/**
	 * Returns the first element of the list equal to the given object, or
	 * <code>null</code> if there is none.
	 */
	private Object find(List<Object> list, Object object) {
		for (Iterator<Object> i= list.iterator(); i.hasNext();) {
			Object candidate= i.next();
			if (equals(candidate, object)) {
				return candidate;
			}
		}
		return null;
	}
	
	private boolean equals(Object o0, Object o1) {
		// Identity first, then item-id equality for handles, then equals; null matches only null.
		if (o0 == o1) {
			return true;
		}
		if (o0 instanceof IItemHandle && o1 instanceof IItemHandle) {
			return ((IItemHandle)o0).sameItemId((IItemHandle)o1);
		}
		if (o0 == null ? false : o0.equals(o1)) {
			return true;
		}
		return false;
	}

}
