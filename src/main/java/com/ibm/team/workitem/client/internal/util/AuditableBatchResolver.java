/*
 * Collects auditable handles together with the profile each one needs, fetches them in one batch
 * per profile, and keeps the results keyed by item id for lookup through get. Calls to add must
 * come before resolve or findCached; each of those replaces the stored results and covers only the
 * handles added so far. Access context ids are queued the same way and are resolved only by
 * resolve. Attributes and enumerations are cached separately, by project area and attribute id,
 * for the life of the resolver.
 */
package com.ibm.team.workitem.client.internal.util;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.AuditableCommon;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IAttributeHandle;
import com.ibm.team.workitem.common.model.IEnumeration;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.ItemProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Not thread safe
 *
 */
public class AuditableBatchResolver {

	/**
	 * Handles grouped by the profile they will be fetched with; an item id sits in at most one set
	 * at a time.
	 */
	private Map<ItemProfile<?>,Set<IAuditableHandle>> fHandles = new HashMap<ItemProfile<?>,Set<IAuditableHandle>>();
	/**
	 * The profile currently chosen for each item id, used to merge later requests for the same
	 * item.
	 */
	private Map<UUID, ItemProfile<?>> fProfiles = new HashMap<UUID, ItemProfile<?>>();
	/**
	 * Results of the last resolve or findCached, keyed by item id.
	 */
	private Map<UUID,IAuditable> fAuditables = new HashMap<UUID, IAuditable>();
    private Map<UUID,ResolvedAccessContext> fAccessContexts = new HashMap<UUID, ResolvedAccessContext>();
	private IWorkItemCommon fWorkItemCommon;
    /**
     * Per project area id, the area's attributes keyed by attribute id; filled lazily and extended
     * by resolveAttributes.
     */
    private Map<UUID, Map<UUID, IAttribute>> fAttributeMaps = new HashMap<UUID, Map<UUID, IAttribute>>();
    private Map<UUID, IEnumeration<? extends ILiteral>> fEnumerationMap = new HashMap<UUID, IEnumeration<? extends ILiteral>>();
    /**
     * Context ids queued by addContextUUID for the next resolve.
     */
    private Set<UUID> fContextUUIDs = new HashSet<UUID>();

	public AuditableBatchResolver(IWorkItemCommon workItemCommon) {
		fWorkItemCommon = workItemCommon;
	}

	public void add(ItemProfile<?> profile, IAuditableHandle handle) {
		// The profile and the handle must describe the same item type, otherwise the assertion
		// fails.
		Assert.isTrue(profile.getItemType().equals(handle.getItemType()));
		ItemProfile<?> existing = fProfiles.get(handle.getItemId());
		if (existing != null) {
			// The item is already requested with a profile that covers this one, so nothing
			// changes.
			if (existing.contains(profile)) {
				return;
			}
			// When neither profile covers the other, the new profile is widened with the existing
			// properties. For example, an item added first with properties A and then with B ends
			// up requested with A plus B.
			if (!profile.contains(existing)) {
				profile = profile.createExtension(existing.getProperties());
			}
			// The handle moves out of its old group so it is fetched only once, with the merged
			// profile; the old set may be left empty.
			Set<IAuditableHandle> set = fHandles.get(existing);
			if (set != null) {
				set.remove(handle);
			}
		}
		Set<IAuditableHandle> set = fHandles.get(profile);
		if (set == null) {
			set = new ItemHandleAwareHashSet<IAuditableHandle>();
			fHandles.put(profile, set);
		}
		set.add(handle);
		fProfiles.put(handle.getItemId(), profile);
	}
	
	public IAuditable get(IAuditableHandle handle) {
		return fAuditables.get(handle.getItemId());
	}
	
	public void addContextUUID(UUID contextId) {
	    fContextUUIDs.add(contextId);
	}

	public ResolvedAccessContext getContext(UUID contextId) {
	    return fAccessContexts.get(contextId);
	}
	
	/**
	 * @return true if all items were resolved successfully
	 */
	public boolean resolve(IProgressMonitor monitor) throws TeamRepositoryException {
		boolean allFound = true;
		Map<UUID, IAuditable> map = new HashMap<UUID, IAuditable>();
		for (Map.Entry<ItemProfile<?>, Set<IAuditableHandle>> entry: fHandles.entrySet()) {
			// Groups emptied by profile merging in add are skipped, which avoids a service call
			// with no handles.
			if (entry.getValue().isEmpty()) {
				continue;
			}
            List<? extends IAuditable> auditables = fWorkItemCommon.getAuditableCommon().resolveAuditables(new ArrayList<IAuditableHandle>(entry.getValue()), entry.getKey(), monitor);
			for (IAuditable auditable : auditables) {
                // A null entry in the result marks an item that could not be resolved; it is left
                // out of the map and makes the method return false.
                if (auditable != null) {
                    map.put(auditable.getItemId(), auditable);
                } else {
                    allFound = false;
                }
            }
        }
		Map<UUID,ResolvedAccessContext> contexts = new HashMap<UUID, ResolvedAccessContext>();
		// The cast relies on the common auditable client being an AuditableCommon, which
		// resolveContext requires.
		AuditableCommon auditableCommon = (AuditableCommon) fWorkItemCommon.getAuditableCommon();
		for (UUID contextId: fContextUUIDs) {
		    ResolvedAccessContext context = ResolvedAccessContext.resolveContext(auditableCommon, contextId, monitor);
		    contexts.put(contextId, context);
		}
		// Both maps are replaced only after every fetch has succeeded, so an exception leaves the
		// previous results in place.
		fAuditables = map;
		fAccessContexts = contexts;
		return allFound;
	}
	
	/**
	 * returns true if all items found
	 */
	public boolean findCached() {
		boolean allFound = true;
		Map<UUID, IAuditable> map = new HashMap<UUID, IAuditable>();
		for (Map.Entry<ItemProfile<?>, Set<IAuditableHandle>> entry: fHandles.entrySet()) {
            for (IAuditableHandle handle : entry.getValue()) {
                // Looks only in the local cache and makes no server call; any handle that is not
                // cached makes the method return false.
                IAuditable auditable = fWorkItemCommon.getAuditableCommon().findCachedAuditable(handle, entry.getKey());
                if (auditable != null) {
                    map.put(auditable.getItemId(), auditable);
                } else {
                    allFound = false;
                }
            }
        }
		// Replaces the auditable results but keeps any access contexts from an earlier resolve.
		fAuditables = map;
		return allFound;
	}

    IEnumeration<? extends ILiteral> resolveEnumeration(IAttribute attribute, IProgressMonitor monitor)
            throws TeamRepositoryException {
        // Uses containsKey rather than a null check, so a null enumeration is cached as well and
        // not requested again.
        if (!fEnumerationMap.containsKey(attribute.getItemId())) {
            IEnumeration<? extends ILiteral> enumeration = fWorkItemCommon.resolveEnumeration(attribute, monitor);
            fEnumerationMap.put(attribute.getItemId(), enumeration);
        }
        return fEnumerationMap.get(attribute.getItemId());
    }

    List<IAttribute> resolveAttributes(IProjectAreaHandle projectAreaHandle, List<IAttributeHandle> handles,
            IProgressMonitor monitor) throws TeamRepositoryException {
        Map<UUID, IAttribute> attributeMap = getAttributeMap(projectAreaHandle, monitor);
        List<IAttribute> attributes = new ArrayList<IAttribute>(handles.size());
        for (IAttributeHandle attributeHandle : handles) {
            IAttribute attribute = attributeMap.get(attributeHandle.getItemId());
            // Attributes missing from the project area's list are fetched one by one with the full
            // profile and added to the cached map, so later calls find them.
            if (attribute == null) {
                attribute = fWorkItemCommon.getAuditableCommon().resolveAuditable(attributeHandle,
                        IAttribute.FULL_PROFILE, monitor);
                attributeMap.put(attributeHandle.getItemId(), attribute);
            }
            attributes.add(attribute);
        }

        return attributes;
    }

    private Map<UUID, IAttribute> getAttributeMap(IProjectAreaHandle projectAreaHandle, IProgressMonitor monitor)
            throws TeamRepositoryException {
        // The attribute list of a project area is fetched once and reused on every later call for
        // that area.
        Map<UUID, IAttribute> attributeMap = fAttributeMaps.get(projectAreaHandle.getItemId());
        if (attributeMap == null) {
            attributeMap = createAttributeMap(projectAreaHandle, monitor);
            fAttributeMaps.put(projectAreaHandle.getItemId(), attributeMap);
        }
        return attributeMap;
    }

    private Map<UUID, IAttribute> createAttributeMap(IProjectAreaHandle projectAreaHandle, IProgressMonitor monitor)
            throws TeamRepositoryException {
        List<IAttribute> attributes = fWorkItemCommon.findAttributes(projectAreaHandle, monitor);

        Map<UUID, IAttribute> attributeMap = new HashMap<UUID, IAttribute>();
        for (IAttribute attribute : attributes) {
            attributeMap.put(attribute.getItemId(), attribute);
        }
        return attributeMap;
    }

    public <T extends IAuditable> T resolveAuditable(IAuditableHandle handle, ItemProfile<T> profile,
            IProgressMonitor monitor) throws TeamRepositoryException {
        // Passes straight to the common service without touching the batch or its caches.
        return fWorkItemCommon.getAuditableCommon().resolveAuditable(handle, profile, monitor);
    }

}
