/*
 * Holds working-copy auditables keyed by their item handle, so each item is held at most once and
 * can be looked up, removed or listed by handle.
 */
package com.ibm.team.workitem.client.internal;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.workitem.client.IDependentItems;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashMap;

import java.util.Collection;

import org.eclipse.core.runtime.Assert;

/**
 * Default impl
 */
public class DependentItems implements IDependentItems {
	
	private ItemHandleAwareHashMap<IAuditableHandle, IAuditable> fMap = 
		new ItemHandleAwareHashMap<IAuditableHandle, IAuditable>();

	public void add(IAuditable auditable) {
		// Only working copies are accepted, and Assert throws for anything else. Adding a second
		// copy of the same item replaces the first.
		Assert.isTrue(auditable.isWorkingCopy());
		fMap.put((IAuditableHandle) auditable.getItemHandle(), auditable);		
	}

	public IAuditable remove(IAuditableHandle handle) {		
		return fMap.remove(handle);		
	}

	public IAuditable get(IAuditableHandle handle) {
		return fMap.get(handle);		
	}

	public Collection<IAuditable> getAll() {
		return fMap.values();
	}

	public void clear() {
		fMap.clear();
	}
}
