// Stand-in for the repository client layer: fetches items from the server and keeps one shared copy per item.
package com.ibm.team.repository.client;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IItemManager {
    int DEFAULT = 0;
    int REFRESH = 1;

    IItem fetchPartialItem(IItemHandle handle, int flags, Collection<String> properties, IProgressMonitor monitor) throws TeamRepositoryException;

    IItem fetchPartialItem(Location location, int flags, Collection<String> properties, IProgressMonitor monitor) throws TeamRepositoryException;

    List fetchPartialItems(List handles, int flags, Collection<String> properties, IProgressMonitor monitor) throws TeamRepositoryException;

    IFetchResult fetchPartialItemsPermissionAware(List handles, int flags, Collection<String> properties, IProgressMonitor monitor) throws TeamRepositoryException;

    IItem fetchCompleteItem(IItemHandle handle, int flags, IProgressMonitor monitor) throws TeamRepositoryException;

    IItem fetchPartialState(IItemHandle stateHandle, Collection<String> properties, IProgressMonitor monitor) throws TeamRepositoryException;

    List fetchPartialStates(List stateHandles, Collection<String> properties, IProgressMonitor monitor) throws TeamRepositoryException;

    IItem fetchCompleteState(IItemHandle stateHandle, IProgressMonitor monitor) throws TeamRepositoryException;

    IItem getSharedItemIfKnown(IItemHandle handle);

    Collection<IItem> getKnownSharedItems(IItemType itemType);

    List applyItemUpdates(List items);

    void applyItemDeletes(List handles);

    void addItemChangeListener(IItemType itemType, ISharedItemChangeListener listener);

    void removeItemChangeListener(IItemType itemType, ISharedItemChangeListener listener);

    void purgeItemChangeListener(ISharedItemChangeListener listener);
}
