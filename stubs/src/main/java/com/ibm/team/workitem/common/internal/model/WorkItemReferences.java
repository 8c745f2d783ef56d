// Stand-in for the work item common model: the references of a work item (its original links, plus links created and deleted since).
package com.ibm.team.workitem.common.internal.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.links.common.registry.ILinkTypeRegistry;
import com.ibm.team.links.internal.links.LinkImpl;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.workitem.common.internal.model.impl.WorkItemImpl;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.ReferencesChangeDetails;
import com.ibm.team.workitem.common.model.WorkItemLinkTypes;

public class WorkItemReferences implements IWorkItemReferences {

    /** The attribute id reference changes are reported under. */
    public static final String REFERENCES = "references"; //$NON-NLS-1$

    /** A reference of the work item: the other end of a link, filed under the end point it is. */
    private static final class Entry {
        final IEndPointDescriptor fEndPoint;
        final IReference fReference;
        final ILink fLink;

        Entry(IEndPointDescriptor endPoint, IReference reference, ILink link) {
            fEndPoint = endPoint;
            fReference = reference;
            fLink = link;
        }
    }

    private final IWorkItem fWorkItem;
    private final Set<String> fLinkTypeIds;
    private final List<ILink> fOriginalLinks = new ArrayList<ILink>();
    private final List<ILink> fCreatedLinks = new ArrayList<ILink>();
    private final List<ILink> fDeletedLinks = new ArrayList<ILink>();
    private final List<Entry> fEntries = new ArrayList<Entry>();

    /** The references of a new work item: it has no links of any type. */
    public WorkItemReferences(IWorkItem workItem) {
        this(workItem, Collections.<ILink> emptyList());
    }

    /** The references of a work item given all its links. */
    public WorkItemReferences(IWorkItem workItem, Collection<? extends ILink> links) {
        this(workItem, getAllLinkTypeIds(links), links);
    }

    public WorkItemReferences(IWorkItem workItem, Collection<String> linkTypeIds, Collection<? extends ILink> links) {
        this(workItem, linkTypeIds, links, Collections.<ILink> emptyList(), Collections.<ILink> emptyList());
    }

    public WorkItemReferences(IWorkItem workItem, Collection<String> linkTypeIds, Collection<? extends ILink> links, Collection<? extends ILink> createdLinks,
            Collection<? extends ILink> deletedLinks) {
        fWorkItem = workItem;
        fLinkTypeIds = new LinkedHashSet<String>(linkTypeIds);
        fDeletedLinks.addAll(deletedLinks);
        for (ILink link : links) {
            if (indexOf(fOriginalLinks, link) < 0) {
                fOriginalLinks.add(link);
                if (indexOf(fDeletedLinks, link) < 0) {
                    addEntry(link, null);
                }
            }
        }
        for (ILink link : createdLinks) {
            fCreatedLinks.add(link);
            addEntry(link, null);
        }
    }

    private static Collection<String> getAllLinkTypeIds(Collection<? extends ILink> links) {
        Set<String> result = new LinkedHashSet<String>(WorkItemLinkTypes.ALL_LINK_TYPES);
        for (ILink link : links) {
            result.add(link.getLinkTypeId());
        }
        return result;
    }

    public synchronized List<IEndPointDescriptor> getTypes() {
        List<IEndPointDescriptor> result = new ArrayList<IEndPointDescriptor>();
        for (Entry entry : fEntries) {
            if (!result.contains(entry.fEndPoint)) {
                result.add(entry.fEndPoint);
            }
        }
        return result;
    }

    public synchronized List<IReference> getReferences(IEndPointDescriptor endPoint) {
        List<IReference> result = new ArrayList<IReference>();
        for (Entry entry : fEntries) {
            if (entry.fEndPoint == endPoint) {
                result.add(entry.fReference);
            }
        }
        return result;
    }

    /** Adds a reference under the end point: a new link from (or to) the work item. */
    public void add(IEndPointDescriptor endPoint, IReference reference) {
        synchronized (this) {
            IReference self = IReferenceFactory.INSTANCE.createReferenceToItem(fWorkItem.getItemHandle());
            String linkTypeId = endPoint.getLinkType().getLinkTypeId();
            ILink link = endPoint.isSource() ? LinkImpl.create(linkTypeId, reference, self) : LinkImpl.create(linkTypeId, self, reference);
            fCreatedLinks.add(link);
            fEntries.add(new Entry(endPoint, reference, link));
        }
        fireChanged(Collections.singletonList(reference), Collections.emptyList());
    }

    /** Removes a reference: its link is deleted (or, if created since, dropped). */
    public void remove(IReference reference) {
        Entry entry;
        synchronized (this) {
            entry = findEntry(reference);
            if (entry == null) {
                return;
            }
            fEntries.remove(entry);
            int created = indexOf(fCreatedLinks, entry.fLink);
            if (created >= 0) {
                fCreatedLinks.remove(created);
            } else {
                fDeletedLinks.add(entry.fLink);
            }
        }
        fireChanged(Collections.emptyList(), Collections.singletonList(entry.fReference));
    }

    public synchronized List<ILink> getOriginalLinks() {
        return new ArrayList<ILink>(fOriginalLinks);
    }

    public synchronized Collection<String> getOriginalLinkTypeIds() {
        return new ArrayList<String>(fLinkTypeIds);
    }

    public synchronized List<ILink> getCreatedLinks() {
        return new ArrayList<ILink>(fCreatedLinks);
    }

    public synchronized List<ILink> getDeletedLinks() {
        return new ArrayList<ILink>(fDeletedLinks);
    }

    /** A link of the work item was saved elsewhere: the given other end of it becomes a reference. */
    public void remoteAdd(IReference reference) {
        ILink link = reference.getLink();
        Entry entry;
        synchronized (this) {
            if (link == null || indexOf(fOriginalLinks, link) >= 0 || indexOf(fCreatedLinks, link) >= 0) {
                return;
            }
            fOriginalLinks.add(link);
            entry = addEntry(link, reference);
        }
        if (entry != null) {
            fireChanged(Collections.singletonList(entry.fReference), Collections.emptyList());
        }
    }

    /** A link of the work item was deleted elsewhere: the reference (the given other end of it) goes. */
    public void remoteRemove(IReference reference) {
        ILink link = reference.getLink();
        List<IReference> removed = new ArrayList<IReference>();
        synchronized (this) {
            if (link == null) {
                return;
            }
            remove(fOriginalLinks, link);
            remove(fDeletedLinks, link);
            for (Iterator<Entry> iter = fEntries.iterator(); iter.hasNext();) {
                Entry entry = iter.next();
                if (entry.fLink.sameItemId(link)) {
                    iter.remove();
                    removed.add(entry.fReference);
                }
            }
        }
        if (!removed.isEmpty()) {
            fireChanged(Collections.emptyList(), removed);
        }
    }

    /** The links of the work item are now the given ones; local changes are kept if asked to (and still possible). */
    public void remoteUpdate(List<ILink> links, boolean preserveChanges) {
        List<IReference> added = new ArrayList<IReference>();
        List<IReference> removed = new ArrayList<IReference>();
        synchronized (this) {
            List<Entry> oldEntries = new ArrayList<Entry>(fEntries);
            fOriginalLinks.clear();
            fEntries.clear();
            if (preserveChanges) {
                for (Iterator<ILink> iter = fDeletedLinks.iterator(); iter.hasNext();) {
                    if (indexOf(links, iter.next()) < 0) {
                        iter.remove();
                    }
                }
            } else {
                fCreatedLinks.clear();
                fDeletedLinks.clear();
            }
            for (ILink link : links) {
                if (indexOf(fOriginalLinks, link) < 0) {
                    fOriginalLinks.add(link);
                    if (indexOf(fDeletedLinks, link) < 0) {
                        Entry old = findEntry(oldEntries, link);
                        addEntry(link, old != null ? old.fReference : null);
                    }
                }
            }
            for (ILink link : fCreatedLinks) {
                Entry old = findEntry(oldEntries, link);
                addEntry(link, old != null ? old.fReference : null);
            }
            for (Entry entry : fEntries) {
                if (!containsReference(oldEntries, entry.fReference)) {
                    added.add(entry.fReference);
                }
            }
            for (Entry entry : oldEntries) {
                if (!containsReference(fEntries, entry.fReference)) {
                    removed.add(entry.fReference);
                }
            }
        }
        if (!added.isEmpty() || !removed.isEmpty()) {
            fireChanged(added, removed);
        }
    }

    /** Files the link under the end point the work item's other end is; the reference defaults to that end. */
    private Entry addEntry(ILink link, IReference reference) {
        ILinkType linkType = ILinkTypeRegistry.INSTANCE.getLinkType(link.getLinkTypeId());
        Entry entry;
        if (refersToWorkItem(link.getSourceRef())) {
            entry = new Entry(linkType.getTargetEndPointDescriptor(), reference != null ? reference : link.getTargetRef(), link);
        } else if (refersToWorkItem(link.getTargetRef())) {
            entry = new Entry(linkType.getSourceEndPointDescriptor(), reference != null ? reference : link.getSourceRef(), link);
        } else {
            return null;
        }
        fEntries.add(entry);
        return entry;
    }

    private boolean refersToWorkItem(IReference reference) {
        if (!reference.isItemReference()) {
            return false;
        }
        IItemHandle item = ((IItemReference) reference).getReferencedItem();
        return item != null && item.sameItemId(fWorkItem);
    }

    private Entry findEntry(IReference reference) {
        for (Entry entry : fEntries) {
            if (entry.fReference == reference) {
                return entry;
            }
        }
        for (Entry entry : fEntries) {
            if (entry.fReference.sameDetailsAs(reference)) {
                return entry;
            }
        }
        return null;
    }

    private static Entry findEntry(List<Entry> entries, ILink link) {
        for (Entry entry : entries) {
            if (entry.fLink.sameItemId(link)) {
                return entry;
            }
        }
        return null;
    }

    private static boolean containsReference(List<Entry> entries, IReference reference) {
        for (Entry entry : entries) {
            if (entry.fReference == reference) {
                return true;
            }
        }
        return false;
    }

    private static int indexOf(List<? extends ILink> links, ILink link) {
        for (int i = 0; i < links.size(); i++) {
            if (links.get(i).sameItemId(link)) {
                return i;
            }
        }
        return -1;
    }

    private static void remove(List<ILink> links, ILink link) {
        int index = indexOf(links, link);
        if (index >= 0) {
            links.remove(index);
        }
    }

    private void fireChanged(List<?> added, List<?> removed) {
        if (fWorkItem instanceof WorkItemImpl) {
            AttributeChangedNotifier notifier = ((WorkItemImpl) fWorkItem).getAttributeChangedNotifier();
            if (notifier != null) {
                notifier.fireAttributeChanged(fWorkItem, REFERENCES, new ReferencesChangeDetails(added, removed));
            }
        }
    }
}
