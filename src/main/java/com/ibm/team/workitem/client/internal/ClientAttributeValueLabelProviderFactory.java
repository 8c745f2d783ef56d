/*
 * Turns work item attribute values into display text on the client. A caller asks
 * createLabelProvider for an attribute, and getLabelProviderClass picks a ClientLabelProvider
 * subclass by attribute identifier first, then by attribute type, then by enumeration kind. The
 * subclass is created by reflection and then given its attribute, workflow info and work item
 * services through init. Each getText call resolves handles or identifiers through those services
 * and formats the result. Any value a subclass does not recognise falls back to the base getText,
 * which shows the unassigned label for null.
 */
package com.ibm.team.workitem.client.internal;

import com.ibm.icu.text.DateFormat;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.expression.AttributeExpression;
import com.ibm.team.workitem.common.internal.attributevaluelabelprovider.IAttributeValueLabelProvider;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.internal.util.SeparatedStringList;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.Duration;
import com.ibm.team.workitem.common.model.DurationFormat;
import com.ibm.team.workitem.common.model.IApproval;
import com.ibm.team.workitem.common.model.IApprovalDescriptor;
import com.ibm.team.workitem.common.model.IApprovalState;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IComment;
import com.ibm.team.workitem.common.model.IEnumeration;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.IResolution;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.model.WorkItemApprovals;
import com.ibm.team.workitem.common.text.WorkItemTextUtilities;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.runtime.IProgressMonitor;

public class ClientAttributeValueLabelProviderFactory {

	/**
	 * Keyed by attribute identifier and consulted before any type table, so these four attributes
	 * get their own provider whatever their declared type is.
	 */
	private static final HashMap<String, Class<? extends ClientLabelProvider>> PROVIDERS = new HashMap<String, Class<? extends ClientLabelProvider>>();
	/**
	 * Keyed by attribute type id; many plain types map to the base class on purpose, which makes
	 * hasLabelProvider report true for them.
	 */
	private static final HashMap<String, Class<? extends ClientLabelProvider>> TYPE_PROVIDERS;
	/**
	 * Reduced item profiles used when resolving unresolved handles, keyed by the string from
	 * getItemTypeKey; item types not listed here are resolved with a full profile.
	 */
	private static final HashMap<String, ItemProfile<?>> PROVIDER_PROFILES;
	
	static {
		PROVIDERS.put(IWorkItem.STATE_PROPERTY, StateLabelProvider.class);
		PROVIDERS.put(IWorkItem.RESOLUTION_PROPERTY, ResolutionLabelProvider.class);
		PROVIDERS.put(IItem.CONTEXT_ID_PROPERTY, SecurityContextLabelProvider.class);
		PROVIDERS.put(IWorkItem.DURATION_PROPERTY, DurationLabelProvider.class);
		
		TYPE_PROVIDERS = new HashMap<String, Class<? extends ClientLabelProvider>>();
		TYPE_PROVIDERS.put("type", TypeLabelProvider.class); //$NON-NLS-1$
		TYPE_PROVIDERS.put("severity", EnumerationLabelProvider.class); //$NON-NLS-1$
		TYPE_PROVIDERS.put("priority", EnumerationLabelProvider.class); //$NON-NLS-1$
		TYPE_PROVIDERS.put("timestamp", DateLabelProvider.class); //$NON-NLS-1$
		TYPE_PROVIDERS.put("category", CategoryLabelProvider.class); //$NON-NLS-1$
		TYPE_PROVIDERS.put("interval", IterationLabelProvider.class); //$NON-NLS-1$
		TYPE_PROVIDERS.put("mediumHtml", HTMLLabelProvider.class); //$NON-NLS-1$
		TYPE_PROVIDERS.put("html", HTMLLabelProvider.class); //$NON-NLS-1$
		TYPE_PROVIDERS.put("smallString", ClientLabelProvider.class); //$NON-NLS-1$
		TYPE_PROVIDERS.put("mediumString", ClientLabelProvider.class); //$NON-NLS-1$
		TYPE_PROVIDERS.put("string", ClientLabelProvider.class); //$NON-NLS-1$
		TYPE_PROVIDERS.put("boolean", ClientLabelProvider.class); //$NON-NLS-1$
		TYPE_PROVIDERS.put("contributor", ClientLabelProvider.class); //$NON-NLS-1$
		TYPE_PROVIDERS.put("deliverable", ClientLabelProvider.class); //$NON-NLS-1$
		TYPE_PROVIDERS.put("duration", ClientLabelProvider.class); //$NON-NLS-1$
		TYPE_PROVIDERS.put("decimal", ClientLabelProvider.class); //$NON-NLS-1$
		TYPE_PROVIDERS.put("float", ClientLabelProvider.class); //$NON-NLS-1$
		TYPE_PROVIDERS.put("integer", ClientLabelProvider.class); //$NON-NLS-1$
		TYPE_PROVIDERS.put("long", ClientLabelProvider.class); //$NON-NLS-1$
		TYPE_PROVIDERS.put("tags", TagsLabelProvider.class); //$NON-NLS-1$
		TYPE_PROVIDERS.put("teamArea", ClientLabelProvider.class); //$NON-NLS-1$
		TYPE_PROVIDERS.put("processArea", ClientLabelProvider.class); //$NON-NLS-1$
		TYPE_PROVIDERS.put("projectArea", ClientLabelProvider.class); //$NON-NLS-1$
		TYPE_PROVIDERS.put("workItem", WorkItemLabelProvider.class); //$NON-NLS-1$
		TYPE_PROVIDERS.put("approvals", ApprovalLabelProvider.class); //$NON-NLS-1$
		TYPE_PROVIDERS.put("approvalDescriptors", ApprovalDescriptorLabelProvider.class); //$NON-NLS-1$
		TYPE_PROVIDERS.put("comments", CommentHeaderLabelProvider.class); //$NON-NLS-1$
		
		PROVIDER_PROFILES = new HashMap<String, ItemProfile<?>>();
		PROVIDER_PROFILES.put(getItemTypeKey(IContributor.ITEM_TYPE), ItemProfile.CONTRIBUTOR_DEFAULT);
		PROVIDER_PROFILES.put(getItemTypeKey(ICategory.ITEM_TYPE), ICategory.SMALL_PROFILE);
		PROVIDER_PROFILES.put(getItemTypeKey(IIteration.ITEM_TYPE), ItemProfile.ITERATION_DEFAULT);
		PROVIDER_PROFILES.put(getItemTypeKey(IWorkItem.ITEM_TYPE), IWorkItem.SMALL_PROFILE);
		PROVIDER_PROFILES.put(getItemTypeKey(IProjectArea.ITEM_TYPE), ItemProfile.PROJECT_AREA_DEFAULT);
		PROVIDER_PROFILES.put(getItemTypeKey(ITeamArea.ITEM_TYPE), ItemProfile.TEAM_AREA_DEFAULT);
	}

	
	/**
	 * Holds only static members and is never instantiated.
	 */
	private ClientAttributeValueLabelProviderFactory() {
	}
	
	private static String getItemTypeKey(IItemType type) {
		// Joins namespace and name with no separator; String.valueOf turns a null namespace into
		// the text "null" instead of throwing.
		return new StringBuilder(String.valueOf(type.getNamespaceURI())).append(type.getName()).toString(); 
	}
	
	private static ItemProfile<?> getItemProfile(IItemType type) {
		// Keys must be built by getItemTypeKey, the same function used to fill the table, or the
		// lookup misses and a full profile is used.
		ItemProfile<?> profile = PROVIDER_PROFILES.get(getItemTypeKey(type));
		if(profile == null) {
			profile = ItemProfile.createFullProfile(type);
		}
		return profile;
	}

	/**
	 * True whenever any table or enumeration rule yields a class, including the plain base class;
	 * false only for unmatched types, even though createLabelProvider still returns a base
	 * provider for those.
	 */
	public static boolean hasLabelProvider(String attributeIdentifier, String typeIdentifier) {
		if(getLabelProviderClass(attributeIdentifier, typeIdentifier) != null){
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * The provider is usable only after init has run, because every resolving getter reads the
	 * fields that init sets.
	 */
	public static IAttributeValueLabelProvider createLabelProvider(IAttribute attribute, IWorkflowInfo workflowInfo, IWorkItemCommon workItemCommon) {
		Class<? extends ClientLabelProvider> providerClass = getLabelProviderClass(attribute.getIdentifier(), attribute.getAttributeType());
		ClientLabelProvider labelProvider = instatiateLabelProvider(providerClass);
		labelProvider.init(attribute, workflowInfo, workItemCommon);
		return labelProvider;
	}

	/**
	 * A null class means no rule matched, so the base provider is used; reflection needs a
	 * no-argument constructor, and its checked failures are rethrown unchecked.
	 */
	private static ClientLabelProvider instatiateLabelProvider(Class<? extends ClientLabelProvider> providerClass) {
		if(providerClass == null) {
			return new ClientLabelProvider();
		} else {
			try {
				return providerClass.newInstance();
			} catch (InstantiationException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Lookup order: identifier table, type table, derived value type, then enumeration and
	 * enumeration list checks; the first hit wins, so an attribute listed in PROVIDERS never
	 * reaches the type rules.
	 */
	private static Class<? extends ClientLabelProvider> getLabelProviderClass(
			String attributeIdentifier, String typeIdentifier) {
		Class<? extends ClientLabelProvider> providerClass = PROVIDERS.get(attributeIdentifier);
		if(providerClass == null) {
			providerClass = TYPE_PROVIDERS.get(typeIdentifier);
		}
		if(providerClass == null) {
			// Retries the type table with the type id that Utils derives from both identifiers,
			// for attributes whose own type id is not a key there.
			String type = Utils.getValueAttributeTypeId(attributeIdentifier, typeIdentifier);
			providerClass = TYPE_PROVIDERS.get(type);
		}
		// The enumeration checks come last, so explicit type entries such as severity and priority
		// are decided by the table.
		if(providerClass == null && AttributeTypes.isEnumerationAttributeType(typeIdentifier)) {
			providerClass = EnumerationLabelProvider.class;
		}
		if(providerClass == null && AttributeTypes.isEnumerationListAttributeType(typeIdentifier)) {
			providerClass = EnumerationListLabelProvider.class;
		}
		return providerClass;
	}

	/**
	 * Base provider that renders any value with AttributeExpression; subclasses override getText
	 * and fall back to it.
	 */
	public static class ClientLabelProvider implements IAttributeValueLabelProvider {
		
		private IAttribute fAttribute;
		private IWorkflowInfo fWorkflowInfo;
		private IWorkItemCommon fWorkItemCommon;

		/**
		 * Until this runs every field is null, so getAuditableCommon and getWorkItemCommon would
		 * throw NullPointerException.
		 */
		protected void init(IAttribute attribute, IWorkflowInfo info, IWorkItemCommon workItemCommon) {
			fAttribute = attribute;
			fWorkItemCommon = workItemCommon;
			fWorkflowInfo = info;
		}
		
		protected IAttribute getAttribute() {
			return fAttribute;
		}
		
		protected IAuditableCommon getAuditableCommon() {
			return fWorkItemCommon.getAuditableCommon();
		}
		
		protected IWorkItemCommon getWorkItemCommon() {
			return fWorkItemCommon;
		}
		
		protected IProjectAreaHandle getProjectArea() {
			return fAttribute.getProjectArea();
		}
		
		protected IWorkflowInfo getWorkflowInfo() {
			return fWorkflowInfo;
		}

		/**
		 * Resolves handles and UUIDs first, so a null element and a failed lookup are handled
		 * before formatting.
		 */
		public String getText(Object element, IProgressMonitor monitor) {
			element = getElement(element);
			if(element == null) {
				return Messages.ClientAttributeValueLabelProvider_UNASSIGNED_LITERAL;
			}
			return AttributeExpression.toString(element);		
		}
		
		/**
		 * Handles that already hold full state are returned unchanged; unresolved ones are fetched
		 * with the profile from getItemProfile and no progress monitor.
		 */
		protected Object getElement(Object element) {
			if(element instanceof IAuditableHandle) {
				IAuditableHandle handle = (IAuditableHandle) element;
				if(handle.hasFullState()) {
					return handle;
				} else {
					try {
						return getAuditableCommon().resolveAuditable(handle, getItemProfile(handle.getItemType()), null);
					} catch (PermissionDeniedException e) {
						// Returns the localized not-available text in place of the item, so the
						// label shows that text instead of raising an error.
						return Messages.ClientAttributeValueLabelProvider_NOT_AVAILABLE;
					} catch (ItemNotFoundException e) {
						return Messages.ClientAttributeValueLabelProvider_NOT_AVAILABLE;
					} catch (TeamRepositoryException e) {
						// Other repository failures are only logged, and the unresolved handle is
						// returned and formatted as it is.
						log("Could not resolve auditable: " + handle.getItemType().getName() + ", itemId: " + handle.getItemId().getUuidValue(),e); //$NON-NLS-1$ //$NON-NLS-2$
						// return the object
					}
				}
			} else if(element instanceof UUID) {
				// A bare UUID is treated as an access context identifier and resolved as such.
				return getAuditableCommon().resolveAccessContext((UUID) element, null);
			}
			return element;
		}

		protected void log(String message, Exception e) {
			ModelPlugin.log(message,e);
		}
		
	}
	/**
	 * Shows a Date as its epoch milliseconds in decimal; for example, new Date(86400000) becomes
	 * "86400000".
	 */
	static class DateLabelProvider extends ClientLabelProvider {
		public String getText(Object element, IProgressMonitor monitor) {
			if (element instanceof Date){
				return String.valueOf(((Date) element).getTime());
			} else {
				return super.getText(element, monitor);
			}
		}
	}
	static class DurationLabelProvider extends ClientLabelProvider {
		/**
		 * Created lazily on the first numeric value and reused; getText is synchronized so
		 * creation and formatting never overlap on this shared formatter.
		 */
		private DurationFormat fDurationFormat = null;

		public synchronized String getText(Object element, IProgressMonitor monitor) {
			if (element instanceof Number){
				if (fDurationFormat == null) {
					// The default locale is captured once, at the first numeric call, and not
					// looked up again.
					fDurationFormat = new DurationFormat(Locale.getDefault());
					fDurationFormat.setUpperBoundOutputUnit(DurationFormat.Units.Hours);
					fDurationFormat.setUnspecifiedString(""); //$NON-NLS-1$
				}
				// longValue drops any fraction, so a value of 2.9 is formatted as a duration of 2.
				return fDurationFormat.format(new Duration(((Number) element).longValue()));
			} else {
				return super.getText(element, monitor);
			}
		}
	}
	/**
	 * Shows a resolution's name from the workflow, accepting an Identifier, a non-empty String or
	 * an Integer.
	 */
	static class ResolutionLabelProvider extends ClientLabelProvider {
		public String getText(Object element, IProgressMonitor monitor) {
			Identifier<IResolution> resolution = getResolution(element);
			if(resolution != null) {
				return getName(resolution);
			} else {
				return super.getText(element, monitor);
			}
		}

		private Identifier<IResolution> getResolution(Object element) {
			if(element instanceof Identifier) {
				return (Identifier<IResolution>)element;
			}
			else if(element instanceof String && element.toString().length() > 0) {
				// An empty string does not match here, so it returns null and is rendered by the
				// base getText.
				return Identifier.create(IResolution.class, element.toString());
			}
			else if (element instanceof Integer) {
				final int resolutionId = (Integer) element;
				// For example, Integer 4 becomes the resolution identifier "4".
				return Identifier.create(IResolution.class, Integer.toString(resolutionId));
			}
			return null;
		}

		private String getName(Identifier<IResolution> resolution) {
			// Workflow info given at init is preferred; otherwise the combined cached workflow
			// infos of the attribute's project area are used.
			if(getWorkflowInfo() != null) {
				return getWorkflowInfo().getResolutionName(resolution);
			}
			return getWorkItemCommon().findCachedCombinedWorkflowInfos(getProjectArea()).getResolutionName(resolution);
		}		
	}
	/**
	 * Same conversions and name lookup as ResolutionLabelProvider, applied to workflow states.
	 */
	static class StateLabelProvider extends ClientLabelProvider {

		public String getText(Object element, IProgressMonitor monitor) {
			Identifier<IState> state = getState(element);
			if(state != null) {
				return getName(state);
			} else {
				return super.getText(element, monitor);
			}
		}

		private Identifier<IState> getState(Object element) {
			if(element instanceof Identifier) {
				return (Identifier<IState>)element;
			}
			else if(element instanceof String && element.toString().length() > 0) {
				return Identifier.create(IState.class, element.toString());
			}
			else if (element instanceof Integer) {
				final int state = (Integer) element;
				return Identifier.create(IState.class, Integer.toString(state));
			}
			return null;
		}

		private String getName(Identifier<IState> state) {
			if(getWorkflowInfo() != null) {
				return getWorkflowInfo().getStateName(state);
			}
			return getWorkItemCommon().findCachedCombinedWorkflowInfos(getProjectArea()).getStateName(state);
		}		
	}
	/**
	 * Shows a work item type's display name for an IWorkItemType or a type identifier string.
	 */
	static class TypeLabelProvider extends ClientLabelProvider {
		public String getText(Object element, IProgressMonitor monitor) {
			IWorkItemType type = getWorkItemType(element);
			if(type != null) {
				return type.getDisplayName();
			}
			// The base call receives the original element, so a type id that cannot be found is
			// shown as the identifier string.
			return super.getText(element, monitor);
		}

		private IWorkItemType getWorkItemType(Object element) {
			if(element instanceof String) {
				String identifier = (String) element;
				// The cached lookup comes first; the repository is queried only on a cache miss,
				// and a failed query leaves the element null.
				element = getWorkItemCommon().findCachedWorkItemType(getProjectArea(), identifier);
				if(element == null) {
					try {
						element = getWorkItemCommon().findWorkItemType(getProjectArea(), identifier, null);
					} catch (TeamRepositoryException e) {
						// already handled as element will be null
						log("Could not resolve work item type: " + identifier, e); //$NON-NLS-1$
					}
				}
			}
			if(element instanceof IWorkItemType) {
				return (IWorkItemType) element;
			}
			return null;
		}
	}
	/**
	 * Shows categories indented by depth, so a flat list reads as a tree.
	 */
	static class CategoryLabelProvider extends ClientLabelProvider {

		private static final String HIERARCHICAL_NAME_DELIMITER = "   ";   //$NON-NLS-1$

		public String getText(Object element, IProgressMonitor monitor) {
			element = getElement(element);
			if(element instanceof ICategory) {
				ICategory category = (ICategory)element;

				// Indent the category name once per level of depth.
				StringBuffer name= new StringBuffer();
			    // For example, a category at depth 2 gets six leading spaces, three per level.
			    int n= category.getDepth();
			    for (int i= 0; i < n; i++) {
			        name.append(HIERARCHICAL_NAME_DELIMITER);
			    }
			    name.append(category.getName());

				return name.toString();
			}
			return super.getText(element, monitor);
		}
	}
	/**
	 * Resolves the handle first so WorkItemTextUtilities receives a full work item; anything else
	 * uses the base text.
	 */
	static class WorkItemLabelProvider extends ClientLabelProvider {
		public String getText(Object element, IProgressMonitor monitor) {
			element = getElement(element);
			if(element instanceof IWorkItem) {
				return WorkItemTextUtilities.getWorkItemText((IWorkItem) element);
			}
			return super.getText(element, monitor);
		}
	}
	static class SecurityContextLabelProvider extends ClientLabelProvider {
		public String getText(Object element, IProgressMonitor monitor) {
			// Compared before resolution, so a UUID equal to the public context is shown with the
			// public label.
			if(IContext.PUBLIC.equals(element)) {
				return Messages.ClientAttributeValueLabelProvider_PUBLIC;
			}
			// The base getText resolves the element again; a full-state handle passes through that
			// second step unchanged.
			element = getElement(element);
			return super.getText(element, monitor);
		}
	}
	/**
	 * Shows an iteration's name, or its id when the name is null or empty.
	 */
	static class IterationLabelProvider extends ClientLabelProvider {
		
		public String getText(Object element, IProgressMonitor monitor) {
			element = getElement(element);
			String text = getLabel(element);
			if(text != null) {
				return text;
			} else {
				return super.getText(element, monitor);
			}
		}
		
		private String getLabel(Object value) {
			String text= null;
			if (value == null) {
				// Null uses the model's localized unassigned target text, not the base provider's
				// unassigned literal.
				text = com.ibm.team.workitem.common.model.Messages.UnassignedValues.getTarget(LocalizationContext.getDefault());
			}
			else if (value instanceof IIteration) {
				text = getIterationName((IIteration) value);
			}
			return text;
		}
		
		private String getIterationName(IIteration iteration) {
			return iteration.getName() != null && !"".equals(iteration.getName()) ? iteration.getName() : iteration.getId(); //$NON-NLS-1$
		}
	}
	static class HTMLLabelProvider extends ClientLabelProvider {
		public String getText(Object element, IProgressMonitor monitor) {
			// Whatever the base produces, including the unassigned literal, is parsed as XML text
			// and only its plain text is returned.
			final XMLString xmlString = XMLString.createFromXMLText(super.getText(element, monitor));
			return xmlString.getPlainText();
		}
	}
	static class TagsLabelProvider extends ClientLabelProvider {
		public String getText(Object element, IProgressMonitor monitor) {
			if (element instanceof Collection<?>) {
				return SeparatedStringList.toCommaSeparatedValue((Collection<?>)element);
			}
			// Other values are passed to toString directly; null gets the unassigned label.
			return element != null ? element.toString() : super.getText(element, monitor);
		}

	}
	/**
	 * Maps an enumeration literal identifier to the literal's name, using a short-lived cache of
	 * the attribute's enumeration.
	 */
	static class EnumerationLabelProvider extends ClientLabelProvider {
		
		/**
		 * Timestamp of the previous getEnumeration call, and the enumeration resolved for this
		 * provider's attribute.
		 */
		private long fLastAccessed;
		private IEnumeration<?> fCachedEnumeration;
		
		public String getText(Object element, IProgressMonitor monitor) {
			Object value = getElement(element);
			if(value instanceof Identifier<?>) {
				@SuppressWarnings("unchecked")
				final Identifier<ILiteral> identifier = (Identifier<ILiteral>) value;
				ILiteral literal = getLiteral(identifier);

				if (literal != null) {
					return literal.getName();
				}

				// If the enumeration or the literal cannot be found, the raw string identifier is
				// shown.
				return identifier.getStringIdentifier();
			}
			// Non-identifier values go to the base with the original element, which resolves it
			// again.
			return super.getText(element, monitor);
		}


		private ILiteral getLiteral(Identifier<ILiteral> identifier) {
			IEnumeration<?> enumeration = getEnumeration();
			if (enumeration != null) {
				return enumeration.findEnumerationLiteral(identifier);
			}
			return null;
		}

		private IEnumeration<?> getEnumeration(){
			// to reduce the number of enumeration lookups we cache this aggressively
			if(System.currentTimeMillis() - fLastAccessed > 1000) {
				fCachedEnumeration = resolveEnumeration();
			}
			// Updated on every call, so calls arriving less than a second apart keep reusing the
			// same cached enumeration indefinitely.
			fLastAccessed = System.currentTimeMillis();
			return fCachedEnumeration;
		}
		
		private IEnumeration<?> resolveEnumeration() {
			try {
				IAttribute attribute = getAttribute();
				// Cached lookup first, repository second; a repository failure is logged and
				// yields null, which leads getText to show raw identifiers.
				IEnumeration<?> enumeration = getWorkItemCommon().findCachedEnumeration(attribute);
				if (enumeration == null) {
					enumeration = getWorkItemCommon().resolveEnumeration(attribute, null);
				}
				return enumeration;
			} catch (TeamRepositoryException e) {
				log("Error resolving enumeration", e); //$NON-NLS-1$
			}
			return null;
		}
	}
	
	/**
	 * Joins the item labels of a collection with ", "; a non-collection value is rendered as a
	 * single item.
	 */
	static abstract class ListLabelProvider extends ClientLabelProvider {

		public String getText(Object element, IProgressMonitor monitor) {			
			Object value = element;
			StringBuilder builder = new StringBuilder();
			
			if (value instanceof Collection<?>) {
				Collection<?> collection = ((Collection<?>) value);
				Comparator comparator = getItemComparator();
				
				if (comparator != null) {
					// Sorts a copy, so the caller's collection keeps its order.
					collection = new ArrayList<Object>(collection);
					Collections.sort((ArrayList<Object>) collection, comparator);
				}
				
				for (Iterator<?> it = collection.iterator(); it.hasNext();) {
					Object o = it.next();
					String itemLabel = getItemText(o, monitor);
					builder.append(itemLabel);
					// A separator is added only after a non-empty label that has a successor;
					// labels "a", "", "b" give "a, b".
					if (it.hasNext() && itemLabel.length() > 0){
						builder.append(", "); //$NON-NLS-1$
					} 
				}									
				return builder.toString();
			} 
			return getItemText(element, monitor);
		}
		
		protected abstract String getItemText(Object item, IProgressMonitor monitor);
		
		/**
		 * With no comparator the collection's own iteration order is kept.
		 */
		protected Comparator getItemComparator() {
			return null;
		}
	}
	
	static class EnumerationListLabelProvider extends ListLabelProvider {
		
		/**
		 * Delegate that renders each list element as a single enumeration value.
		 */
		private EnumerationLabelProvider fEnumerationLabelProvider;
		
		public EnumerationListLabelProvider() {
			fEnumerationLabelProvider = new EnumerationLabelProvider();
		}
		
		protected String getItemText(Object item, IProgressMonitor monitor) {
			return fEnumerationLabelProvider.getText(item, monitor);
		}
		
		/**
		 * The delegate is never created by the factory, so init has to be forwarded to it or its
		 * lookups would have no attribute or services.
		 */
		protected void init(IAttribute attribute, IWorkflowInfo info, IWorkItemCommon workItemCommon) {
			super.init(attribute, info, workItemCommon);
			fEnumerationLabelProvider.init(attribute, info, workItemCommon);
		}
		
	}
	
	/**
	 * Shows an approval as its state display name and approver name through a localized format.
	 */
	static class ApprovalLabelProvider extends ClientLabelProvider {
		protected void init(IAttribute attribute, IWorkflowInfo info, IWorkItemCommon workItemCommon) {
			super.init(attribute, info, workItemCommon);
		}
		
		public String getText(Object element, IProgressMonitor monitor) {
			
			if (element instanceof IApproval) {
				IApproval approval = (IApproval)element;
				// The state comes from WorkItemApprovals by the approval's state identifier.
				IApprovalState currState = WorkItemApprovals.getState(approval.getStateIdentifier());
				IAuditableCommon auditableCommon = getAuditableCommon();
				IContributor contrib = null;
				String contribName = null;
				
				try {
					// The caller's monitor is passed on; a failed resolve is logged and replaced
					// by the localized no-contributor text.
					contrib = auditableCommon.resolveAuditable(approval.getApprover(), ItemProfile.CONTRIBUTOR_DEFAULT, monitor);
					contribName = contrib.getName();
				} catch (TeamRepositoryException e) {
					ModelPlugin.log("Exception caught while resolving approvals contributor", e); //$NON-NLS-1$
					contribName = Messages.ClientAttributeValueLabelProvider_APPROVALS_NO_CONTRIBUTOR;
				} 									
								
				return NLS.bind(Messages.ClientAttributeValueLabelProvider_APPROVALS_FORMAT, currState.getDisplayName(), new Object[]{contribName});
			} else {
				return super.getText(element, monitor);
			}
		}
		
	}

	/**
	 * Shows an approval descriptor's name and cumulative state, adding the due date when one is
	 * set.
	 */
	static class ApprovalDescriptorLabelProvider extends ClientLabelProvider {
		
		public String getText(Object element, IProgressMonitor monitor) {
			if (element instanceof IApprovalDescriptor) {
				IApprovalDescriptor approvalDescriptor = (IApprovalDescriptor)element;
				IApprovalState state = WorkItemApprovals.getState(approvalDescriptor.getCumulativeStateIdentifier());									
				// Medium date with a short time in the default locale, used only when there is a
				// due date.
				DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
				final Timestamp dueDate = approvalDescriptor.getDueDate();
				// No due date selects the format without a date; otherwise the formatted due date
				// is bound as the third argument.
				if (dueDate == null) 
					return NLS.bind(Messages.ClientAttributeValueLabelProvider_APPROVALS_DESCRIPTOR_FORMAT, approvalDescriptor.getName(), new Object[]{state.getDisplayName()});
				else 
					return NLS.bind(Messages.ClientAttributeValueLabelProvider_APPROVALS_DESCRIPTOR_DUE_FORMAT, approvalDescriptor.getName(), new Object[]{state.getDisplayName(), dateFormat.format(dueDate)});				
			} else {
				return super.getText(element, monitor);	
			}
		}
	}
	
	/**
	 * Summarises a comment list as its count plus the author and creation time of its last entry.
	 */
	static class CommentHeaderLabelProvider extends ClientLabelProvider {
		public String getText(Object element, IProgressMonitor monitor) {
			if (element instanceof List<?>) {				
				@SuppressWarnings("unchecked")
				List<IComment> comments = (List<IComment>)element;								
				if (comments == null || comments.isEmpty()) {
					// An empty list yields null, not the unassigned label.
					return null;
				}
				
				// Only the final element of the list is used for author and date.
				IComment lastComment = comments.get(comments.size() - 1);
				
				String contribName;
				try {
					// A failed creator lookup is logged and replaced by the localized
					// no-contributor text.
					IContributor contrib = getAuditableCommon().resolveAuditable(lastComment.getCreator(), ItemProfile.CONTRIBUTOR_DEFAULT, monitor);
					contribName = contrib.getName();
				} catch (TeamRepositoryException e) {
					ModelPlugin.log("Exception caught while resolving comments contributor", e); //$NON-NLS-1$
					contribName = Messages.ClientAttributeValueLabelProvider_COMMENTS_NO_CONTRIBUTOR;
				} 
								
				String datestamp = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(lastComment.getCreationDate());
				
				// The first bound argument is the list size; for example, three comments give 3,
				// followed by the last comment's author and date.
				return NLS.bind(Messages.ClientAttributeValueLabelProvider_COMMENTS_FORMAT, comments.size(), new Object[]{contribName, datestamp});
			} else {
				return super.getText(element, monitor);
			}
		}
	}
}
