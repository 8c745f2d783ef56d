package com.ibm.team.workitem.client;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;

import java.util.Collection;

/**
 * Adapt a Map into a restricted collection. This collection only allows 
 * IAuditable items to be added. If an item is added, it's previously added item 
 * that has the same item id will be replaced. Similarly for removal using a
 * handle. Collection item iteration order is latest added or replaced item first.
 * <p>
 * An IDependentItems object does not support a null key or value.
 */
public interface IDependentItems {

    /**
	 * Add an item.
	 * If the item is already in the collection, it is place first in the iteration order.
	 * @param item The Auditable to add to the collection.
	 */
	public void add(IAuditable item);
		
	/**
	 * Remove an item.
	 * 
	 * @param handle the handle of the item to be removed.
	 * @return The removed item, or null if none is removed.
	 */
	public IAuditable remove(IAuditableHandle handle);
	
	/**
	 * Returns the specific item matching the handle.
	 * 
	 * @param handle the handle of the item to be removed.
	 * @return The matching item, or null if the item is not in the collection.
	 */
	public IAuditable get(IAuditableHandle handle);

	/**
	 * @return All the auditable objects contained in this collection.
	 */
    public Collection<IAuditable> getAll();

    /**
     * Remove all items from the collection.
     */
    public void clear();
    
}
