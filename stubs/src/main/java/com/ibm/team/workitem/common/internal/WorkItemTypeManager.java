// Stand-in for the work item common layer: the types, workflows, attributes and enumerations of project areas (process configuration).
package com.ibm.team.workitem.common.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.IAuditableCommonProcess;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.workflow.WorkflowInfo;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IEnumeration;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.Identifier;

public class WorkItemTypeManager {

    // <type id name category? workflow? aliases?/>: the category defaults to the id, aliases are separated by commas,
    // the workflow is the one of the type's category
    public static final String WORK_ITEM_TYPES = "com.ibm.team.workitem.configuration.workItemTypes"; //$NON-NLS-1$
    // <workflow id name initialState?> with <state id name group/>, <action id name targetState resolution? from?/> and <resolution id name/>
    public static final String WORKFLOWS = "com.ibm.team.workitem.configuration.workflow"; //$NON-NLS-1$
    // <attribute id name type? builtIn? dependsOn?/>: the attributes of the project area, built-in unless builtIn="false"; the server
    // makes them items (type: that of the built-in attribute if omitted; dependsOn: the ids of the attributes it depends on)
    public static final String ATTRIBUTES = "com.ibm.team.workitem.configuration.attributes"; //$NON-NLS-1$
    // <enumeration id> with <literal id name null? archived?/>: the enumeration of the attribute type of the same id
    public static final String ENUMERATIONS = "com.ibm.team.workitem.configuration.enumerations"; //$NON-NLS-1$

    // Attributes are items of the project area whose item ids follow from the project area and the attribute id.
    public static UUID getAttributeItemId(IProjectAreaHandle projectArea, String attributeId) {
        return UUID.nameUUID(projectArea.getItemId().getUuidValue() + "/attribute/" + attributeId); //$NON-NLS-1$
    }

    private static final class WorkItemType implements IWorkItemType {
        private final String fId;
        private final String fName;
        private final String fCategory;
        private final IProjectAreaHandle fProjectArea;
        private final List<String> fAliases;

        WorkItemType(String id, String name, String category, IProjectAreaHandle projectArea, List<String> aliases) {
            fId = id;
            fName = name;
            fCategory = category;
            fProjectArea = projectArea;
            fAliases = aliases;
        }

        public String getIdentifier() {
            return fId;
        }

        public String getDisplayName() {
            return fName;
        }

        public String getCategory() {
            return fCategory;
        }

        public IProjectAreaHandle getProjectArea() {
            return fProjectArea;
        }

        public List<String> getAliases() {
            return fAliases;
        }
    }

    private static final class Literal implements ILiteral {
        private final Identifier<ILiteral> fId;
        private final String fName;
        private final boolean fArchived;

        Literal(String id, String name, boolean archived) {
            fId = Identifier.create(ILiteral.class, id);
            fName = name;
            fArchived = archived;
        }

        public Identifier<? extends ILiteral> getIdentifier2() {
            return fId;
        }

        public String getName() {
            return fName;
        }
    }

    private static final class ConfiguredEnumeration implements IEnumeration<ILiteral> {
        private final List<Literal> fLiterals = new ArrayList<Literal>();
        private Literal fNullLiteral;

        public ILiteral findEnumerationLiteral(Identifier<? extends ILiteral> identifier) {
            return findEnumerationLiteral(identifier, false);
        }

        public ILiteral findEnumerationLiteral(Identifier<? extends ILiteral> identifier, boolean includeArchived) {
            for (Literal literal : fLiterals) {
                if (identifier != null && literal.fId.getStringIdentifier().equals(identifier.getStringIdentifier())
                        && (includeArchived || !literal.fArchived)) {
                    return literal;
                }
            }
            return null;
        }

        public ILiteral findNullEnumerationLiteral() {
            return fNullLiteral;
        }
    }

    public static final class ProjectConfiguration {
        private final Map<String, IWorkItemType> fTypes = new LinkedHashMap<String, IWorkItemType>();
        private final Map<String, String> fCategoryWorkflows = new HashMap<String, String>();
        private final Map<String, WorkflowInfo> fWorkflows = new LinkedHashMap<String, WorkflowInfo>();
        private final Map<String, Boolean> fAttributes = new LinkedHashMap<String, Boolean>();
        private final Map<String, ConfiguredEnumeration> fEnumerations = new HashMap<String, ConfiguredEnumeration>();

        public List<IWorkItemType> getWorkItemTypes() {
            return new ArrayList<IWorkItemType>(fTypes.values());
        }

        public IWorkItemType getWorkItemType(String id) {
            return fTypes.get(id);
        }

        public String getWorkflowId(String category) {
            return fCategoryWorkflows.get(category);
        }

        public WorkflowInfo getWorkflow(String workflowId) {
            return workflowId != null ? fWorkflows.get(workflowId) : null;
        }

        public WorkflowInfo getCombinedWorkflow() {
            return WorkflowInfo.combine(fWorkflows.values());
        }

        // the attribute ids, each with whether it is built in
        public Map<String, Boolean> getAttributes() {
            return Collections.unmodifiableMap(fAttributes);
        }

        // a list type names the enumeration of its elements
        public IEnumeration<? extends ILiteral> getEnumeration(String attributeType) {
            String contained = AttributeTypes.getContainedType(attributeType);
            return fEnumerations.get(contained != null ? contained : attributeType);
        }
    }

    // Gives the process configuration data of a configuration point.
    public interface ConfigurationSource {
        IProcessConfigurationData get(String configurationId) throws TeamRepositoryException;
    }

    private final IWorkItemCommon fWorkItemCommon;
    private final Map<UUID, ProjectConfiguration> fConfigurations = new HashMap<UUID, ProjectConfiguration>();

    public WorkItemTypeManager(IWorkItemCommon workItemCommon) {
        fWorkItemCommon = workItemCommon;
    }

    public void invalidateCache(IProjectAreaHandle projectArea) {
        synchronized (fConfigurations) {
            fConfigurations.remove(projectArea.getItemId());
        }
    }

    public ProjectConfiguration getCachedConfiguration(IProjectAreaHandle projectArea) {
        synchronized (fConfigurations) {
            return projectArea != null ? fConfigurations.get(projectArea.getItemId()) : null;
        }
    }

    public ProjectConfiguration getConfiguration(IProjectAreaHandle projectArea, IProgressMonitor monitor) throws TeamRepositoryException {
        ProjectConfiguration configuration = getCachedConfiguration(projectArea);
        if (configuration == null) {
            final IAuditableCommonProcess process = fWorkItemCommon.getAuditableCommon().getProcess(projectArea, monitor);
            configuration = read(projectArea, id -> process.findProcessConfiguration(id, monitor));
            synchronized (fConfigurations) {
                fConfigurations.put(projectArea.getItemId(), configuration);
            }
        }
        return configuration;
    }

    public static ProjectConfiguration read(IProjectAreaHandle projectArea, ConfigurationSource source) throws TeamRepositoryException {
        ProjectConfiguration result = new ProjectConfiguration();
        for (IProcessConfigurationElement type : elements(source, WORK_ITEM_TYPES, "type")) { //$NON-NLS-1$
            String id = type.getAttribute("id"); //$NON-NLS-1$
            String category = type.getAttribute("category") != null ? type.getAttribute("category") : id; //$NON-NLS-1$ //$NON-NLS-2$
            List<String> aliases = new ArrayList<String>();
            if (type.getAttribute("aliases") != null) { //$NON-NLS-1$
                for (String alias : Arrays.asList(type.getAttribute("aliases").split(","))) { //$NON-NLS-1$ //$NON-NLS-2$
                    if (alias.trim().length() > 0) {
                        aliases.add(alias.trim());
                    }
                }
            }
            String name = type.getAttribute("name") != null ? type.getAttribute("name") : id; //$NON-NLS-1$ //$NON-NLS-2$
            result.fTypes.put(id, new WorkItemType(id, name, category, projectArea, Collections.unmodifiableList(aliases)));
            if (type.getAttribute("workflow") != null && !result.fCategoryWorkflows.containsKey(category)) { //$NON-NLS-1$
                result.fCategoryWorkflows.put(category, type.getAttribute("workflow")); //$NON-NLS-1$
            }
        }
        for (IProcessConfigurationElement workflow : elements(source, WORKFLOWS, "workflow")) { //$NON-NLS-1$
            WorkflowInfo info = WorkflowInfo.read(workflow);
            result.fWorkflows.put(info.getId(), info);
        }
        for (IProcessConfigurationElement attribute : elements(source, ATTRIBUTES, "attribute")) { //$NON-NLS-1$
            result.fAttributes.put(attribute.getAttribute("id"), !"false".equals(attribute.getAttribute("builtIn"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        for (IProcessConfigurationElement enumeration : elements(source, ENUMERATIONS, "enumeration")) { //$NON-NLS-1$
            ConfiguredEnumeration configured = new ConfiguredEnumeration();
            for (IProcessConfigurationElement literal : enumeration.getChildren()) {
                if ("literal".equals(literal.getName())) { //$NON-NLS-1$
                    Literal l = new Literal(literal.getAttribute("id"), literal.getAttribute("name"), "true".equals(literal.getAttribute("archived"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    configured.fLiterals.add(l);
                    if ("true".equals(literal.getAttribute("null"))) { //$NON-NLS-1$ //$NON-NLS-2$
                        configured.fNullLiteral = l;
                    }
                }
            }
            result.fEnumerations.put(enumeration.getAttribute("id"), configured); //$NON-NLS-1$
        }
        return result;
    }

    public static List<IProcessConfigurationElement> elements(ConfigurationSource source, String configurationId, String elementName)
            throws TeamRepositoryException {
        List<IProcessConfigurationElement> result = new ArrayList<IProcessConfigurationElement>();
        IProcessConfigurationData data = source.get(configurationId);
        if (data != null) {
            for (IProcessConfigurationElement element : data.getElements()) {
                if (elementName.equals(element.getName())) {
                    result.add(element);
                }
            }
        }
        return result;
    }
}
