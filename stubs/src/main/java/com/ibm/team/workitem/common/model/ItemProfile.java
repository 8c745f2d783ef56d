// Stand-in for the work item common model: the properties (and, for work items, link types) to load of an item type.
package com.ibm.team.workitem.common.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.impl.ItemType;

public final class ItemProfile<T extends IAuditable> {

    private static final List<String> BOOKKEEPING = Arrays.asList("workingCopy", "predecessor", "workingCopyPredecessor"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    public static final ItemProfile<IContributor> CONTRIBUTOR_DEFAULT = createProfile(IContributor.ITEM_TYPE, "name", "userId"); //$NON-NLS-1$ //$NON-NLS-2$
    public static final ItemProfile<IProjectArea> PROJECT_AREA_DEFAULT = createProfile(IProjectArea.ITEM_TYPE, "name"); //$NON-NLS-1$
    public static final ItemProfile<ITeamArea> TEAM_AREA_DEFAULT = createProfile(ITeamArea.ITEM_TYPE, "name", "projectArea"); //$NON-NLS-1$ //$NON-NLS-2$
    public static final ItemProfile<IProcessArea> PROCESS_AREA_DEFAULT = createProfile(IProjectArea.ITEM_TYPE, "name", "projectArea"); //$NON-NLS-1$ //$NON-NLS-2$
    public static final ItemProfile<IIteration> ITERATION_DEFAULT = createProfile(IIteration.ITEM_TYPE, "name", "id", "startDate", "endDate", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            "developmentLine"); //$NON-NLS-1$
    public static final ItemProfile<IDevelopmentLine> DEVELOPMENT_LINE_DEFAULT = createProfile(IDevelopmentLine.ITEM_TYPE, "name", "id", "projectArea", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            "startDate", "endDate"); //$NON-NLS-1$ //$NON-NLS-2$

    private final IItemType fItemType;
    private final Set<String> fProperties;
    private final Set<String> fReferences;

    private ItemProfile(IItemType itemType, Collection<String> properties, Collection<String> references) {
        fItemType = itemType;
        fProperties = Collections.unmodifiableSet(new LinkedHashSet<String>(properties));
        fReferences = Collections.unmodifiableSet(new LinkedHashSet<String>(references));
    }

    public static <T extends IAuditable> ItemProfile<T> createProfile(IItemType itemType, String... properties) {
        return createProfile(itemType, Arrays.asList(properties));
    }

    public static <T extends IAuditable> ItemProfile<T> createProfile(IItemType itemType, Collection<String> properties) {
        return new ItemProfile<T>(itemType, properties, Collections.<String> emptyList());
    }

    /** With references, the profile also loads the links of all work item link types. */
    public static <T extends IAuditable> ItemProfile<T> createProfile(IItemType itemType, Collection<String> properties, boolean references) {
        return new ItemProfile<T>(itemType, properties, references ? WorkItemLinkTypes.ALL_LINK_TYPES : Collections.<String> emptyList());
    }

    public static <T extends IAuditable> ItemProfile<T> createFullProfile(IItemType itemType) {
        return createProfile(itemType, allProperties(itemType), itemType == IWorkItem.ITEM_TYPE);
    }

    /** The profile of the properties loaded (set) in the item. */
    public static <T extends IAuditable> ItemProfile<T> computeProfile(T item) {
        List<String> properties = new ArrayList<String>();
        for (String property : allProperties(item.getItemType())) {
            if (item.isPropertySet(property)) {
                properties.add(property);
            }
        }
        return createProfile(item.getItemType(), properties);
    }

    private static List<String> allProperties(IItemType itemType) {
        List<String> result = new ArrayList<String>();
        EClass eClass = ((ItemType) itemType).getEClass();
        for (EStructuralFeature feature : eClass.getEAllStructuralFeatures()) {
            if (feature.getEContainingClass() != RepositoryPackage.eINSTANCE.getItemHandle() && !feature.isTransient()
                    && !BOOKKEEPING.contains(feature.getName())) {
                result.add(feature.getName());
            }
        }
        return result;
    }

    public ItemProfile<T> createExtension(String... properties) {
        return createExtension(Arrays.asList(properties));
    }

    public ItemProfile<T> createExtension(Collection<String> properties) {
        return createExtension(properties, Collections.<String> emptyList());
    }

    public ItemProfile<T> createExtension(Collection<String> properties, Collection<String> references) {
        Set<String> allProperties = new LinkedHashSet<String>(fProperties);
        allProperties.addAll(properties);
        Set<String> allReferences = new LinkedHashSet<String>(fReferences);
        allReferences.addAll(references);
        return new ItemProfile<T>(fItemType, allProperties, allReferences);
    }

    public IItemType getItemType() {
        return fItemType;
    }

    public Collection<String> getProperties() {
        return fProperties;
    }

    public boolean containsReferences() {
        return !fReferences.isEmpty();
    }

    public Collection<String> getReferences() {
        return fReferences;
    }

    public String[] getReferencesArray() {
        return fReferences.toArray(new String[fReferences.size()]);
    }

    public boolean contains(ItemProfile<?> other) {
        return fItemType == other.fItemType && fProperties.containsAll(other.fProperties) && fReferences.containsAll(other.fReferences);
    }

    /** Whether the item is of this profile's type and has all its properties loaded. */
    public boolean isMatched(IAuditable item) {
        if (item.getItemType() != fItemType) {
            return false;
        }
        for (String property : fProperties) {
            if (!item.isPropertySet(property)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ItemProfile)) {
            return false;
        }
        ItemProfile<?> other = (ItemProfile<?>) obj;
        return fItemType == other.fItemType && fProperties.equals(other.fProperties) && fReferences.equals(other.fReferences);
    }

    @Override
    public int hashCode() {
        return fItemType.hashCode() * 31 + fProperties.hashCode() * 7 + fReferences.hashCode();
    }
}
