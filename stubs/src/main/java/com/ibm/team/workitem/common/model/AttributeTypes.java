// Stand-in for the work item common model: the attribute types by id ("xxxList" lists of "xxx"; other unknown ids are enumerations).
package com.ibm.team.workitem.common.model;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.internal.model.EnumerationAttributeType;
import com.ibm.team.workitem.common.internal.model.ModelPackage;
import com.ibm.team.workitem.common.internal.model.SetAttributeType;

public class AttributeTypes {

    private static final String LIST_SUFFIX = "List"; //$NON-NLS-1$
    private static final Map<String, AttributeType> fgTypes = new HashMap<String, AttributeType>();
    private static final Map<String, AttributeType> fgCustomTypes = new HashMap<String, AttributeType>();

    static {
        for (String id : new String[] { "smallString", "mediumString", "string", "smallHtml", "mediumHtml", "html", "type" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
            add(new AttributeType(id, String.class));
        }
        add(new AttributeType("integer", Integer.class)); //$NON-NLS-1$
        add(new AttributeType("long", Long.class)); //$NON-NLS-1$
        add(new AttributeType("duration", Long.class)); //$NON-NLS-1$
        add(new AttributeType("boolean", Boolean.class)); //$NON-NLS-1$
        add(new AttributeType("decimal", BigDecimal.class)); //$NON-NLS-1$
        add(new AttributeType("float", Float.class)); //$NON-NLS-1$
        add(new AttributeType("timestamp", Timestamp.class)); //$NON-NLS-1$
        add(new AttributeType("uuid", UUID.class)); //$NON-NLS-1$
        add(new AttributeType("comments", List.class)); //$NON-NLS-1$
        add(new AttributeType("approvals", List.class)); //$NON-NLS-1$
        add(new AttributeType("approvalDescriptors", List.class)); //$NON-NLS-1$
        add(new IdentifierAttributeType("state", IState.class)); //$NON-NLS-1$
        add(new IdentifierAttributeType("resolution", IResolution.class)); //$NON-NLS-1$
        add(new StringListAttributeType("tags")); //$NON-NLS-1$
        add(new StringListAttributeType("stringList")); //$NON-NLS-1$
        add(new SetAttributeType("contributor", ItemProfile.CONTRIBUTOR_DEFAULT)); //$NON-NLS-1$
        add(new SetAttributeType("category", ICategory.SMALL_PROFILE)); //$NON-NLS-1$
        add(new SetAttributeType("interval", ItemProfile.ITERATION_DEFAULT)); //$NON-NLS-1$
        add(new SetAttributeType("workItem", IWorkItem.SMALL_PROFILE)); //$NON-NLS-1$
        add(new SetAttributeType("deliverable", ItemProfile.createProfile(IDeliverable.ITEM_TYPE, IDeliverable.NAME_PROPERTY))); //$NON-NLS-1$
        add(new SetAttributeType("projectArea", ItemProfile.PROJECT_AREA_DEFAULT)); //$NON-NLS-1$
        add(new SetAttributeType("teamArea", ItemProfile.TEAM_AREA_DEFAULT)); //$NON-NLS-1$
        add(new SetAttributeType("processArea", ItemProfile.PROCESS_AREA_DEFAULT)); //$NON-NLS-1$
        add(new EnumerationAttributeType("severity")); //$NON-NLS-1$
        add(new EnumerationAttributeType("priority")); //$NON-NLS-1$
    }

    private AttributeTypes() {
    }

    private static void add(AttributeType type) {
        fgTypes.put(type.getIdentifier(), type);
    }

    public static synchronized AttributeType getAttributeType(String identifier) {
        if (identifier == null) {
            return null;
        }
        AttributeType type = fgTypes.containsKey(identifier) ? fgTypes.get(identifier) : fgCustomTypes.get(identifier);
        if (type == null) {
            String contained = getContainedType(identifier);
            if (contained != null) {
                type = getAttributeType(contained) instanceof SetAttributeType ? new AttributeType(identifier, List.class) : new StringListAttributeType(identifier);
            } else if (ModelPackage.eINSTANCE.getWorkItem().getEStructuralFeature(identifier) == null) {
                // custom attribute types are enumerations; a property name is no type id
                type = new EnumerationAttributeType(identifier);
            } else {
                return null;
            }
            fgCustomTypes.put(identifier, type);
        }
        return type;
    }

    public static boolean isEnumerationAttributeType(String identifier) {
        return getAttributeType(identifier) instanceof EnumerationAttributeType;
    }

    public static boolean isEnumerationListAttributeType(String identifier) {
        String contained = getContainedType(identifier);
        return contained != null && isEnumerationAttributeType(contained);
    }

    public static String getContainedType(String identifier) {
        if (identifier != null && identifier.endsWith(LIST_SUFFIX) && identifier.length() > LIST_SUFFIX.length() && !fgTypes.containsKey(identifier)) {
            return identifier.substring(0, identifier.length() - LIST_SUFFIX.length());
        }
        return null;
    }

    /** Identifiers of a type, stored as their string. */
    private static class IdentifierAttributeType extends AttributeType {
        private final Class<?> fType;

        IdentifierAttributeType(String identifier, Class<?> type) {
            super(identifier, Identifier.class);
            fType = type;
        }

        @Override
        public Object toValue(Object stored) {
            return stored instanceof String && ((String) stored).length() > 0 ? Identifier.create(fType, (String) stored) : null;
        }

        @Override
        public Object toStored(Object value) {
            return value instanceof Identifier ? ((Identifier<?>) value).getStringIdentifier() : value;
        }
    }

    /** Lists of strings or literal identifiers, stored as one string "a, b". */
    private static class StringListAttributeType extends AttributeType {
        StringListAttributeType(String identifier) {
            super(identifier, List.class);
        }

        @Override
        public Object toValue(Object stored) {
            List<Object> result = new ArrayList<Object>();
            if (stored instanceof String) {
                String contained = getContainedType(getIdentifier());
                boolean enumeration = contained != null && isEnumerationAttributeType(contained);
                for (String element : ((String) stored).split(",")) { //$NON-NLS-1$
                    element = element.trim();
                    if (element.length() > 0) {
                        result.add(enumeration ? Identifier.create(ILiteral.class, element) : element);
                    }
                }
            }
            return result;
        }

        @Override
        public Object toStored(Object value) {
            if (!(value instanceof Collection)) {
                return value;
            }
            StringBuilder result = new StringBuilder();
            for (Object element : (Collection<?>) value) {
                if (result.length() > 0) {
                    result.append(", "); //$NON-NLS-1$
                }
                result.append(element instanceof Identifier ? ((Identifier<?>) element).getStringIdentifier() : element);
            }
            return result.toString();
        }
    }
}
