/*
 * Caches a work item's attribute values in resolved form: item handles become fetched items,
 * enumeration identifiers become literals, UUID values become context objects, and workflow info,
 * references and comment authors are kept alongside. Resolution has two phases that share an
 * AuditableBatchResolver: collect registers every handle the item's set attributes hold, the
 * resolver fetches them in one batch, and updateValues reads the results into the value map and
 * marks the object resolved. The static resolve runs this for many items at once with one resolver
 * for the first item's repository, while items from other repositories resolve on their own.
 * updateLinks can then wrap references of global-configuration link types, and an internal
 * listener keeps the cached values current from change events once resolution is done.
 */
package com.ibm.team.workitem.client.internal.util;

import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.links.internal.links.Reference;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.client.IAuditableClient;
import com.ibm.team.workitem.client.IWorkItemClient;
import com.ibm.team.workitem.client.IWorkItemListener;
import com.ibm.team.workitem.client.IWorkItemWorkingCopyManager;
import com.ibm.team.workitem.client.WorkItemChangeEvent;
import com.ibm.team.workitem.common.internal.model.SetAttributeType;
import com.ibm.team.workitem.common.internal.model.WorkItemAttributes;
import com.ibm.team.workitem.common.model.AttributeType;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.ChangeDetails;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IComment;
import com.ibm.team.workitem.common.model.IEnumeration;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.model.ListChangeDetails;
import com.ibm.team.workitem.common.model.WorkItemLinkTypes;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Almost every public reader asserts isResolved, so one of the resolve methods must have completed
 * before values are read.
 */
public class ResolvedWorkItem
{
    /**
     * Delegates without references, so updateLinks later returns at once for these items and
     * getWorkItemReferences would fail its assertion.
     */
    public static List<ResolvedWorkItem> resolve(List<IWorkItem> workItems, IProgressMonitor monitor)
            throws TeamRepositoryException
    {
        return ResolvedWorkItem.resolve(workItems, monitor, false);
    }

    /**
     * Progress is sized at four units per item plus ten; for three items that is 22, of which the
     * batch fetch takes 2 and each item takes 1 for its values and 1 more for links when link
     * mapping applies.
     */
    public static List<ResolvedWorkItem> resolve(List<IWorkItem> workItems, IProgressMonitor monitor,
            boolean resolveReferences) throws TeamRepositoryException
    {
        // An empty input returns before the monitor is started and before any repository is looked
        // up.
        if (workItems.isEmpty())
        {
            return Collections.emptyList();
        }

        monitor.beginTask(Messages.ResolvedWorkItem_RESOLVING_WORK_ITEMS, workItems.size() * 4 + 10);

        // The first item's repository defines the batch; items whose origin is a different
        // repository object are handled one by one below.
        ITeamRepository teamRepository = (ITeamRepository) workItems.get(0).getOrigin();
        IWorkItemClient workItemClient = (IWorkItemClient) teamRepository.getClientLibrary(IWorkItemClient.class);

        AuditableBatchResolver resolver = new AuditableBatchResolver(workItemClient);

        List<ResolvedWorkItem> resolvedWorkItems = new ArrayList<ResolvedWorkItem>(workItems.size());
        List<IWorkItem> sameRepositoryItems = new ArrayList<IWorkItem>(workItems.size());

        boolean shouldResolveGCLinks = false;
        // Asked only for the first item's project area, and the answer is applied to every item in
        // the list.
        shouldResolveGCLinks = workItemClient.hasOSLCLinkTypeMappings(workItems.get(0).getProjectArea(), monitor);

        for (IWorkItem workItem : workItems)
        {
            // Custom attributes are not required here, so collect reloads an item only when its
            // project area property is missing.
            ResolvedWorkItem resolved = new ResolvedWorkItem(workItem, false, resolveReferences);

            if (workItem.getOrigin() == teamRepository)
            {
                // collect only registers handles with the shared resolver; nothing is fetched
                // until the single batch call further down.
                resolved.collect(resolver, monitor);
                sameRepositoryItems.add(workItem);
            }
            else
            {
                // The item resolves with its own resolver and fetches its references from its own
                // repository; the batch reference call below covers the first repository's items.
                resolved.resolve(true, monitor);
            }

            resolvedWorkItems.add(resolved);
        }

        // The references list is read by position, so it has to match the order of the first
        // repository's items. That holds because resolvedWorkItems was filled in the same order.
        List<IWorkItemReferences> workItemReferences = workItemClient.resolveWorkItemReferences(sameRepositoryItems, monitor);

        // i counts only first-repository items, and it advances even when references are not
        // wanted, so each item stays aligned with its entry in the references list.
        int i = 0;
        for (ResolvedWorkItem resolved : resolvedWorkItems)
        {
            if (resolved.fWorkItem.getOrigin() != teamRepository)
                continue;
            if (resolved.fResolveReferences)
            {
                resolved.fValues.put(WorkItemEventResolver.WORK_ITEM_REFERENCES_PROPERTY, workItemReferences.get(i));
            }
            i++;
        }

        // One batch fetch for every handle collected from all first-repository items.
        resolver.resolve(new SubProgressMonitor(monitor, 2));

        for (ResolvedWorkItem resolved : resolvedWorkItems)
        {
            // Items from other repositories are already resolved, so updateValues returns for them
            // at once.
            resolved.updateValues(resolver, new SubProgressMonitor(monitor, 1));

            // updateLinks returns early for items built without references, yet the PLE flag below
            // is still set for them.
            if (shouldResolveGCLinks)
            {
                resolved.updateLinks(new SubProgressMonitor(monitor, 1));
                resolved.fDoesProjectAreaSupportPLE = true;
            }
        }

        return resolvedWorkItems;
    }

    private IWorkItem fWorkItem;
    /**
     * Holds, per attribute identifier, the attribute's null value; filled only for attributes set
     * on the work item, or with a null placeholder by the listener.
     */
    private Map<String, Object> fNullValues = new HashMap<String, Object>();
    /**
     * Null until collect runs; keyed by attribute identifier plus the property keys for built-in
     * attributes, custom attributes, workflow info and, when fetched, references.
     */
    private Map<String, Object> fValues;
    /**
     * Keyed by contributor item id, so any handle to the same contributor finds the entry.
     */
    private Map<UUID, IContributor> fResolvedCommenters = new HashMap<UUID, IContributor>();
    /**
     * Filled by updateLinks only for PLE link types whose configuration answer is non-empty.
     */
    private Map<String, String> fLinkTypeToGC = new HashMap<String, String>();
    /**
     * Receives the URI of each wrapped reference, in the order updateLinks wraps them.
     */
    private List<URI> fVersionedUris = new ArrayList<URI>();
    /**
     * One listener per instance; callers obtain it from getWorkItemListener and register it
     * themselves.
     */
    private IWorkItemListener fInternalListener = new InternalListener();
    /**
     * Set only at the end of updateValues and never cleared.
     */
    private boolean fIsResolved;
    /**
     * When true, collect also reloads the item if its custom attributes are not loaded.
     */
    private final boolean fRequireCustomAttributes;
    private final boolean fResolveReferences;
    /**
     * Set only by the static batch resolve, and only when the first item's project area has link
     * type mappings.
     */
    private boolean fDoesProjectAreaSupportPLE = false;

    /**
     * Instances built here require custom attributes but never fetch references, so
     * resolve(monitor) leaves references out.
     */
    public ResolvedWorkItem(IWorkItem workItem)
    {
        this(workItem, true, false);
    }

    private ResolvedWorkItem(IWorkItem workItem, boolean requireCustomAttributes, boolean resolveReferences)
    {
        fWorkItem = workItem;
        fRequireCustomAttributes = requireCustomAttributes;
        fResolveReferences = resolveReferences;
    }

    public IWorkItem getWorkItem()
    {
        return fWorkItem;
    }

    /**
     * Returns null for any link type that updateLinks did not map to a configuration.
     */
    public String getGlobalConfigurationForLinkType(String linkType)
    {
        if (fLinkTypeToGC.containsKey(linkType))
        {
            return fLinkTypeToGC.get(linkType);
        }
        return null;
    }

    /**
     * Returns the internal list itself, so it grows if updateLinks runs again.
     */
    public List<URI> getVersionedLinkUrls()
    {
        return fVersionedUris;
    }

    public Object getValue(IAttribute attribute)
    {
        Assert.isTrue(isResolved());
        return getValue(attribute.getIdentifier());
    }

    /**
     * Only attributes set on the work item get an entry, so reading an unset one fails the
     * assertion; check contains first.
     */
    public Object getValue(String attributeIdentifier)
    {
        Assert.isTrue(isResolved());
        Assert.isTrue(fValues.containsKey(attributeIdentifier));
        return fValues.get(attributeIdentifier);
    }

    public Object getNullValue(IAttribute attribute)
    {
        return getNullValue(attribute.getIdentifier());
    }

    /**
     * Entries exist for set attributes and for custom attributes added after resolution, whose
     * value here is null.
     */
    public Object getNullValue(String attributeIdentifier)
    {
        Assert.isTrue(isResolved());
        Assert.isTrue(fNullValues.containsKey(attributeIdentifier));
        return fNullValues.get(attributeIdentifier);
    }

    public boolean contains(IAttribute attribute)
    {
        return contains(attribute.getIdentifier());
    }

    /**
     * False for attributes not set on the work item, even when the attribute belongs to it.
     */
    public boolean contains(String attributeIdentifier)
    {
        Assert.isTrue(isResolved());
        return fValues.containsKey(attributeIdentifier);
    }

    /**
     * Built-in attributes come first, then custom ones, in a new list each call.
     */
    public List<IAttribute> getAttributes()
    {
        Assert.isTrue(isResolved());
        List<IAttribute> attributes = new ArrayList<IAttribute>();
        attributes.addAll(getBuiltInAttributes());
        attributes.addAll(getCustomAttributes());
        return attributes;
    }

    public IAttribute findAttribute(Identifier<IAttribute> propertyIdentifier)
    {
        return findAttribute(WorkItemAttributes.getAttributeId(propertyIdentifier));
    }

    /**
     * Linear search; a built-in attribute wins over a custom one with the same identifier, and
     * null is returned when neither matches.
     */
    public IAttribute findAttribute(String identifier)
    {
        Assert.isTrue(isResolved());

        for (IAttribute attribute : getBuiltInAttributes())
        {
            if (attribute.getIdentifier().equals(identifier))
            {
                return attribute;
            }
        }

        for (IAttribute attribute : getCustomAttributes())
        {
            if (attribute.getIdentifier().equals(identifier))
            {
                return attribute;
            }
        }

        return null;
    }

    public IWorkflowInfo getWorkflowInfo()
    {
        return (IWorkflowInfo) getValue(WorkItemEventResolver.WORKFLOW_INFO_PROPERTY);
    }

    /**
     * The entry exists only when references were fetched; otherwise the assertion in getValue
     * fails, so test hasWorkItemReferences first.
     */
    public IWorkItemReferences getWorkItemReferences()
    {
        return (IWorkItemReferences) getValue(WorkItemEventResolver.WORK_ITEM_REFERENCES_PROPERTY);
    }

    public boolean hasWorkItemReferences()
    {
        Assert.isTrue(isResolved());
        return fValues.containsKey(WorkItemEventResolver.WORK_ITEM_REFERENCES_PROPERTY);
    }

    /**
     * Null for any contributor who authored none of the item's comments at resolution time.
     */
    public IContributor getResolvedCommenter(IContributorHandle contributorHandle)
    {
        return fResolvedCommenters.get(contributorHandle.getItemId());
    }

    /**
     * Unchecked cast of the list stored by collect under the built-in attributes key.
     */
    private List<IAttribute> getBuiltInAttributes()
    {
        return (List<IAttribute>) getValue(WorkItemEventResolver.BUILT_IN_ATTRIBUTES_PROPERTY);
    }

    private List<IAttribute> getCustomAttributes()
    {
        return (List<IAttribute>) getValue(IWorkItem.CUSTOM_ATTRIBUTES_PROPERTY);
    }

    /**
     * References are fetched only if this instance was built with references enabled.
     */
    public void resolve(IProgressMonitor monitor) throws TeamRepositoryException
    {
        resolve(true, monitor);
    }

    /**
     * Returns at once when already resolved, so a second call does nothing whatever its arguments;
     * otherwise it collects, fetches in one batch, then reads the results.
     */
    public void resolve(boolean isUpdateReferences, IProgressMonitor monitor) throws TeamRepositoryException
    {
        if (isResolved())
        {
            return;
        }

        ITeamRepository teamRepository = (ITeamRepository) fWorkItem.getOrigin();
        IWorkItemClient workItemClient = (IWorkItemClient) teamRepository.getClientLibrary(IWorkItemClient.class);

        AuditableBatchResolver resolver = new AuditableBatchResolver(workItemClient);
        this.collect(resolver, monitor);

        resolver.resolve(monitor);

        updateValues(resolver, monitor);

        // The extra round trip for references runs only when the caller asks for it and the
        // instance was built to hold them.
        if (isUpdateReferences && fResolveReferences)
        {
            IWorkItemReferences workItemReferences = workItemClient.resolveWorkItemReferences(fWorkItem, monitor);
            fValues.put(WorkItemEventResolver.WORK_ITEM_REFERENCES_PROPERTY, workItemReferences);
        }
    }

    /**
     * Must run before the resolver's batch fetch, and updateValues must run after it, since
     * updateValues reads the lists this method stores.
     */
    private void collect(AuditableBatchResolver resolver, IProgressMonitor monitor) throws TeamRepositoryException
    {
        ITeamRepository teamRepository = (ITeamRepository) fWorkItem.getOrigin();
        IWorkItemClient workItemClient = (IWorkItemClient) teamRepository.getClientLibrary(IWorkItemClient.class);

        final IWorkItem workItem = fWorkItem;

        // The item is connected to the working copy manager with a profile naming the project area
        // and custom attributes and then disconnected at once; the code below reads both
        // properties from the item.
        if ((!workItem.isPropertySet(IWorkItem.PROJECT_AREA_PROPERTY))
                || (fRequireCustomAttributes && (!workItem.isPropertySet(IWorkItem.CUSTOM_ATTRIBUTES_PROPERTY))))
        {
            IWorkItemWorkingCopyManager workingCopyManager = workItemClient.getWorkItemWorkingCopyManager();
            workingCopyManager.connect(workItem,
                    ItemProfile.createProfile(IWorkItem.ITEM_TYPE, IWorkItem.PROJECT_AREA_PROPERTY,
                            IWorkItem.CUSTOM_ATTRIBUTES_PROPERTY),
                    monitor);
            workingCopyManager.disconnect(workItem);
        }

        List<IAttribute> attributes = new ArrayList<IAttribute>();
        // Built-in attributes are looked up for the project area and then passed through the
        // resolver, which also registers them for fetching.
        List<IAttribute> builtInAttributes = resolver.resolveAttributes(workItem.getProjectArea(),
                workItemClient.findBuiltInAttributes(workItem.getProjectArea(), monitor), monitor);
        // Custom attributes can still be missing here when they were not required, and then an
        // empty list is used.
        List<IAttribute> customAttributes = workItem.isPropertySet(IWorkItem.CUSTOM_ATTRIBUTES_PROPERTY)
                ? resolver.resolveAttributes(workItem.getProjectArea(), workItem.getCustomAttributes(), monitor)
                : Collections.<IAttribute> emptyList();

        attributes.addAll(builtInAttributes);
        attributes.addAll(customAttributes);

        IWorkflowInfo workflowInfo = workItemClient.findWorkflowInfo(workItem, monitor);

        Map<String, Object> values = new HashMap<String, Object>();

        // Copies are stored so the cached lists are separate from the lists the resolver returned.
        values.put(WorkItemEventResolver.BUILT_IN_ATTRIBUTES_PROPERTY, new ArrayList<IAttribute>(builtInAttributes));
        values.put(IWorkItem.CUSTOM_ATTRIBUTES_PROPERTY, new ArrayList<IAttribute>(customAttributes));
        values.put(WorkItemEventResolver.WORKFLOW_INFO_PROPERTY, workflowInfo);

        // Only set attributes are visited; a list value registers each element separately.
        for (IAttribute attribute : attributes)
        {
            if (!fWorkItem.isAttributeSet(attribute))
            {
                continue;
            }

            Object value = fWorkItem.getValue(attribute);

            if (value instanceof List<?>)
            {
                for (Object object : (List<?>) value)
                {
                    add(resolver, attribute, object);
                }
            }
            else
            {
                add(resolver, attribute, value);
            }
        }

        // Assigned only at the end, so an exception above leaves the earlier map in place.
        fValues = values;
    }

    /**
     * Updates only the links of the work item. References of link types that belong to a global configuration are
     * wrapped so that they carry that configuration.
     * 
     * @param monitor
     * @throws TeamRepositoryException
     */
    public void updateLinks(IProgressMonitor monitor) throws TeamRepositoryException
    {
        if (!fResolveReferences)
        {
            return;
        }

        IWorkItemReferences workItemReferences = getWorkItemReferences();
        List<IEndPointDescriptor> descriptors = workItemReferences.getTypes();
        // Ten units plus one per link type, though only PLE link types consume a unit.
        monitor.beginTask(Messages.ResolvedWorkItem_RESOLVING_LINKS, descriptors.size() + 10);

        ITeamRepository teamRepository = (ITeamRepository) fWorkItem.getOrigin();
        IWorkItemClient workItemClient = (IWorkItemClient) teamRepository.getClientLibrary(IWorkItemClient.class);
        for (IEndPointDescriptor descriptor : descriptors)
        {
            String linkTypeId = descriptor.getLinkType().getLinkTypeId();
            if (WorkItemLinkTypes.ALL_PLE_LINK_TYPES.contains(linkTypeId))
            {
                // One server call per PLE link type, passing the project area and work item UUIDs
                // as strings.
                String globalConfiguration = workItemClient.getConfigurationUriForWorkItemByLinkType(fWorkItem
                        .getProjectArea().getItemId().getUuidValue(), fWorkItem.getItemId().getUuidValue(), linkTypeId,
                        new SubProgressMonitor(monitor, 1));
                if (globalConfiguration != null && globalConfiguration.length() > 0) // the server answers "" when no mapping fits
                {
                    // Recording the mapping here makes getGlobalConfigurationForLinkType answer
                    // for this link type.
                    fLinkTypeToGC.put(linkTypeId, globalConfiguration);

                    List<IReference> references = workItemReferences.getReferences(descriptor);
                    // The references are copied into an array first, so removing them does not
                    // disturb the iteration.
                    IReference[] gcAwareRefernces = new IReference[references.size()];
                    gcAwareRefernces = references.toArray(gcAwareRefernces);

                    for (int i = 0; i < gcAwareRefernces.length; ++i)
                    {
                        // remove, wrap and add back in
                        workItemReferences.remove(gcAwareRefernces[i]);
                        // Every reference of a PLE link type is cast to Reference before wrapping,
                        // so the wrapper carries the configuration found above.
                        gcAwareRefernces[i] = new GlobalConfigurationAwareReference((Reference) gcAwareRefernces[i],
                                globalConfiguration);
                        // Re-added under the same descriptor, so the wrapped reference stays under
                        // its link type.
                        workItemReferences.add(descriptor, gcAwareRefernces[i]);

                        fVersionedUris.add(((GlobalConfigurationAwareReference) gcAwareRefernces[i]).getURI());
                    }
                }
            }
        }
        // The references object was changed in place; it is stored again under the same key.
        fValues.put(WorkItemEventResolver.WORK_ITEM_REFERENCES_PROPERTY, workItemReferences);
    }

    /**
     * Needs the map from collect and a resolver that has already fetched its batch; returns at
     * once when already resolved.
     */
    private void updateValues(AuditableBatchResolver resolver, IProgressMonitor monitor) throws TeamRepositoryException
    {
        if (isResolved())
        {
            return;
        }

        ITeamRepository teamRepository = (ITeamRepository) fWorkItem.getOrigin();
        IAuditableClient auditableClient = (IAuditableClient) teamRepository.getClientLibrary(IAuditableClient.class);

        List<IAttribute> attributes = new ArrayList<IAttribute>();
        attributes.addAll((List<IAttribute>) fValues.get(WorkItemEventResolver.BUILT_IN_ATTRIBUTES_PROPERTY));
        attributes.addAll((List<IAttribute>) fValues.get(IWorkItem.CUSTOM_ATTRIBUTES_PROPERTY));

        for (IAttribute attribute : attributes)
        {
            if (!fWorkItem.isAttributeSet(attribute))
            {
                continue;
            }

            Object value = fWorkItem.getValue(attribute);

            // The comment list is stored as it is; only each comment's creator is resolved and
            // cached for getResolvedCommenter.
            if ("comments".equals(attribute.getAttributeType())) //$NON-NLS-1$
            {
                List<IComment> comments = (List<IComment>) value;
                for (IComment comment : comments)
                {
                    if (comment.getCreator() != null)
                    {
                        IContributor creator = (IContributor) get(resolver, comment.getCreator());
                        // If the batch has no entry for this handle, it is fetched on its own with
                        // the default contributor profile.
                        if (creator == null) // if we didn't get it earlier when we collected everything
                        {
                            creator = resolver.resolveAuditable(comment.getCreator(), ItemProfile.CONTRIBUTOR_DEFAULT,
                                    monitor);
                        }
                        fResolvedCommenters.put(creator.getItemId(), creator);
                    }
                }

                fValues.put(attribute.getIdentifier(), comments);
            }
            else if (value instanceof List<?>)
            {
                // List values are mapped element by element, so handles and UUIDs inside the list
                // are replaced too.
                fValues.put(attribute.getIdentifier(), get(resolver, (List<?>) value));
            }
            else if (AttributeTypes.isEnumerationAttributeType(attribute.getAttributeType()))
            {
                // A null value, or an identifier with no matching literal, is stored unchanged;
                // only a found literal replaces the identifier.
                IEnumeration<? extends ILiteral> enumeration = resolver.resolveEnumeration(attribute, monitor);
                ILiteral literal = value != null ? enumeration.findEnumerationLiteral((Identifier) value) : null;
                fValues.put(attribute.getIdentifier(), literal != null ? literal : value);
            }
            else
            {
                // A single handle becomes the fetched item, a UUID becomes its context object, and
                // any other value is kept as is.
                fValues.put(attribute.getIdentifier(), get(resolver, value));
            }

            // Computed for each set attribute through the auditable client, which is why the
            // monitor is passed along.
            fNullValues.put(attribute.getIdentifier(), attribute.getNullValue(auditableClient, monitor));
        }

        // Set only after every set attribute has been processed; an exception leaves the object
        // unresolved, so a later resolve starts over with collect.
        fIsResolved = true;
    }

    public boolean isResolved()
    {
        return fIsResolved;
    }

    public boolean doesProjectAreaSupportPLE()
    {
        return fDoesProjectAreaSupportPLE;
    }

    public IWorkItemListener getWorkItemListener()
    {
        return fInternalListener;
    }

    @SuppressWarnings("unchecked")
    private void add(AuditableBatchResolver resolver, IAttribute attribute, Object value)
    {
        if (value instanceof IAuditableHandle)
        {
            IAuditableHandle handle = (IAuditableHandle) value;
            ItemProfile<? extends IAuditable> profile = null;
            AttributeType type = AttributeTypes.getAttributeType(attribute.getAttributeType());
            if (type instanceof SetAttributeType)
            {
                profile = ((SetAttributeType) type).getDefaultProfile();
            }
            if (profile == null || !profile.getItemType().equals(handle.getItemType()))
            {
                profile = (ItemProfile<? extends IAuditable>) ItemProfile.createFullProfile(handle.getItemType());
            }
            resolver.add(profile, handle);
        }
        else if (value instanceof IComment)
        {
            IComment comment = (IComment) value;
            resolver.add(ItemProfile.CONTRIBUTOR_DEFAULT, comment.getCreator());
        }
        else if (value instanceof UUID)
        {
            resolver.addContextUUID((UUID) value);
        }
    }

    /**
     * Builds a new list and leaves the item's own list unchanged.
     */
    private List<Object> get(AuditableBatchResolver resolver, List<?> list)
    {
        List<Object> resolved = new ArrayList<Object>();
        for (Object object : list)
        {
            resolved.add(get(resolver, object));
        }
        return resolved;
    }

    /**
     * Must be called after the batch fetch, since it reads what the resolver already holds.
     */
    private Object get(AuditableBatchResolver resolver, Object value)
    {
        if (value instanceof IAuditableHandle)
        {
            return resolver.get((IAuditableHandle) value);
        }
        if(value instanceof UUID)
        {
            return resolver.getContext((UUID)value);
        }
        return value;
    }

    /**
     * Events are ignored until resolution finishes and when they do not affect this work item; new
     * values are stored as the event reports them, without passing through the batch resolver.
     */
    private class InternalListener implements IWorkItemListener
    {
        public void workItemAttributeChanged(WorkItemChangeEvent event)
        {
            if (!isResolved())
            {
                return;
            }

            if (!event.affects(fWorkItem))
            {
                return;
            }

            for (String identifier : event.getChangedAttributes())
            {
                ChangeDetails changeDetails = event.getAttributeChangeDetails(identifier,
                        ChangeDetails.class);
                // Plain change details win: the new value replaces the cached one and any list
                // details for the same identifier are skipped.
                if (changeDetails != null)
                {
                    fValues.put(identifier, changeDetails.getNewValue());
                    continue;
                }

                ListChangeDetails<?> listDetails = event.getAttributeChangeDetails(identifier, ListChangeDetails.class);
                if (listDetails != null)
                {
                    Object value = null;
                    List<Object> list;

                    // An existing list is changed in place; when the cached value is absent or not
                    // a list, a fresh empty list is stored and filled from the change.
                    if (contains(identifier))
                    {
                        value = getValue(identifier);
                    }

                    if (!(value instanceof List<?>))
                    {
                        list = new ArrayList<Object>();
                        fValues.put(identifier, list);
                    }
                    else
                    {
                        list = (List<Object>) value;
                    }

                    // Removals run before additions, and remove drops only the first equal
                    // element.
                    for (Object object : listDetails.getRemoved())
                    {
                        list.remove(object);
                    }
                    for (Object object : listDetails.getAdded())
                    {
                        list.add(object);
                    }
                }
            }

            // Custom attributes that were added get null placeholders in both maps, so contains
            // and getNullValue pass their checks; an attribute both removed and added stays, and
            // removed ones leave the value map but keep their null value.
            ListChangeDetails<?> customAttributes = event.getAttributeChangeDetails(
                    IWorkItem.CUSTOM_ATTRIBUTES_PROPERTY, ListChangeDetails.class);
            if (customAttributes != null)
            {
                Set<String> removed = new HashSet<String>();

                for (Object object : customAttributes.getRemoved())
                {
                    IAttribute attribute = (IAttribute) object;
                    removed.add(attribute.getIdentifier());
                }

                for (Object object : customAttributes.getAdded())
                {
                    IAttribute attribute = (IAttribute) object;
                    String identifier = attribute.getIdentifier();

                    removed.remove(identifier);

                    if (!fValues.containsKey(identifier))
                    {
                        fValues.put(identifier, null);
                    }

                    if (!fNullValues.containsKey(identifier))
                    {
                        fNullValues.put(identifier, null);
                    }
                }

                for (String identifier : removed)
                {
                    fValues.remove(identifier);
                }
            }
        }

        /**
         * Dependency changes are ignored; only attribute changes update the cache.
         */
        public void workItemAttributeDependencyChanged(WorkItemChangeEvent event)
        {
            return;
        }
    }
}
