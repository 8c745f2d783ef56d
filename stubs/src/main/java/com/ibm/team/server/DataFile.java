// Stand-in for the team server: reads data.xml (items by element name, properties by attribute name; see the file).
package com.ibm.team.server;

import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;

import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.internal.common.TeamAreaHierarchy;
import com.ibm.team.repository.client.internal.Content;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.rtc.common.configuration.IComponentConfigurationService;
import com.ibm.team.workitem.common.internal.enumeration.Enumeration;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IDeliverable;

final class DataFile {
    private static final String KEY = "key"; //$NON-NLS-1$
    private static final String CONFIGURATION = "configuration"; //$NON-NLS-1$

    private final Map<String, IItem> fItems = new LinkedHashMap<String, IItem>();
    private Server fServer;

    private DataFile() {
    }

    static void load(Server server, InputStream in) {
        try {
            DataElement root;
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setIgnoringComments(true);
                root = new DataElement(factory.newDocumentBuilder().parse(in).getDocumentElement());
            } finally {
                in.close();
            }
            new DataFile().load(server, root);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load the server data file data.xml: " + e.getMessage(), e); //$NON-NLS-1$
        }
    }

    @SuppressWarnings("unchecked")
    private void load(Server server, DataElement root) throws TeamRepositoryException {
        fServer = server;
        List<DataElement> elements = new ArrayList<DataElement>();
        for (DataElement element : root.getChildren()) {
            if (element.getName().equals("exportDescriptor")) { //$NON-NLS-1$
                server.addExportDescriptor(element);
            } else if (element.getName().equals("component")) { //$NON-NLS-1$
                ((ComponentConfigurationService) server.getService(IComponentConfigurationService.class)).load(element);
            } else {
                elements.add(element);
            }
        }
        for (DataElement element : elements) {
            String key = element.getAttribute(KEY);
            if (key == null || fItems.containsKey(key)) {
                throw new IllegalStateException("missing or duplicate key: " + element); //$NON-NLS-1$
            }
            fItems.put(key, itemType(element.getName()).createItem());
        }
        for (DataElement element : elements) {
            IItem item = fItems.get(element.getAttribute(KEY));
            for (Map.Entry<String, String> attribute : element.getAttributes().entrySet()) {
                if (!attribute.getKey().equals(KEY)) {
                    setProperty((EObject) item, attribute.getKey(), attribute.getValue());
                }
            }
            for (DataElement child : element.getChildren()) {
                EStructuralFeature parts = ((EObject) item).eClass().getEStructuralFeature(child.getName());
                if (parts instanceof EReference && ((EReference) parts).isContainment()) { // a part of the item's list of that name
                    EObject part = EcoreUtil.create(((EReference) parts).getEReferenceType());
                    child.getAttributes().forEach((name, value) -> setProperty(part, name, value));
                    ((List<Object>) ((EObject) item).eGet(parts)).add(part);
                    continue;
                }
                if (!child.getName().equals(CONFIGURATION) || !(item instanceof IProcessArea)) {
                    throw new IllegalStateException("unexpected element " + child + " in " + element); //$NON-NLS-1$ //$NON-NLS-2$
                }
                server.setProcessConfiguration(item.getItemId(), child);
            }
        }
        IItem administrator = fItems.get(root.getAttribute("administrator")); //$NON-NLS-1$
        if (!(administrator instanceof IContributor)) {
            throw new IllegalStateException("<server administrator=\"KEY\"> must name a contributor"); //$NON-NLS-1$
        }
        IContributorHandle admin = (IContributorHandle) Server.itemHandle(administrator);
        server.setAdministrator(admin);
        server.save(administrator, admin);
        for (IItem item : fItems.values()) {
            if (item != administrator) {
                server.save(item, admin);
            }
            if (item instanceof IProjectArea) {
                WorkItemRepositoryService.saveAttributes(server, (IProjectArea) item, admin);
            }
        }
    }

    private static IItemType itemType(String elementName) {
        switch (elementName) {
        case "contributor": //$NON-NLS-1$
            return IContributor.ITEM_TYPE;
        case "projectArea": //$NON-NLS-1$
            return IProjectArea.ITEM_TYPE;
        case "teamArea": //$NON-NLS-1$
            return ITeamArea.ITEM_TYPE;
        case "developmentLine": //$NON-NLS-1$
            return IDevelopmentLine.ITEM_TYPE;
        case "iteration": //$NON-NLS-1$
            return IIteration.ITEM_TYPE;
        case "category": //$NON-NLS-1$
            return ICategory.ITEM_TYPE;
        case "deliverable": //$NON-NLS-1$
            return IDeliverable.ITEM_TYPE;
        case "accessGroup": //$NON-NLS-1$
            return IAccessGroup.ITEM_TYPE;
        case "processDefinition": //$NON-NLS-1$
            return IProcessDefinition.ITEM_TYPE;
        case "processAttachment": //$NON-NLS-1$
            return IProcessAttachment.ITEM_TYPE;
        case "enumeration": //$NON-NLS-1$
            return Enumeration.ITEM_TYPE;
        default:
            throw new IllegalStateException("unknown item element <" + elementName + ">"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    private void setProperty(EObject item, String name, String value) {
        EStructuralFeature feature = item.eClass().getEStructuralFeature(name);
        if (feature == null) {
            throw new IllegalStateException(item.eClass().getName() + " has no property " + name); //$NON-NLS-1$
        }
        if (!feature.isMany()) {
            item.eSet(feature, convert(feature, value));
            return;
        }
        List<Object> values = new ArrayList<Object>();
        for (String part : value.trim().split("\\s+")) { //$NON-NLS-1$
            if (part.length() > 0) {
                values.add(convert(feature, part));
            }
        }
        item.eSet(feature, values);
    }

    private Object convert(EStructuralFeature feature, String value) {
        Class<?> type = feature.getEType().getInstanceClass();
        if (feature instanceof EReference || (type != null && IItemHandle.class.isAssignableFrom(type))) {
            return Server.itemHandle(item(value));
        }
        if (type == IContent.class) { // the text of a content stored on the server
            byte[] bytes = value.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            return new Content(fServer.storeContent(bytes), "text/plain", bytes.length); //$NON-NLS-1$
        }
        if (type == ITeamAreaHierarchy.class) { // "root:developmentLine" or "root" for top-level team areas, "parent/child" for others
            TeamAreaHierarchy hierarchy = new TeamAreaHierarchy();
            for (String entry : value.trim().split("\\s+")) { //$NON-NLS-1$
                String[] keys = entry.split("[:/]"); //$NON-NLS-1$
                ITeamAreaHandle teamArea = (ITeamAreaHandle) Server.itemHandle(item(keys[0]));
                if (entry.contains("/")) { //$NON-NLS-1$
                    hierarchy.addChild(teamArea, (ITeamAreaHandle) Server.itemHandle(item(keys[1])));
                } else {
                    hierarchy.addRoot(teamArea, keys.length > 1 ? (IDevelopmentLineHandle) Server.itemHandle(item(keys[1])) : null);
                }
            }
            return hierarchy;
        }
        if (type == String.class) {
            return value;
        }
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(value);
        }
        if (type == long.class || type == Long.class) {
            return Long.valueOf(value);
        }
        if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(value);
        }
        if (type == Timestamp.class || type == java.util.Date.class) {
            return Timestamp.valueOf(value.length() == 10 ? value + " 00:00:00" : value); //$NON-NLS-1$
        }
        if (type == UUID.class) {
            return fItems.containsKey(value) ? item(value).getItemId() : UUID.valueOf(value);
        }
        if (type != null && type.isEnum()) {
            for (Object constant : type.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(value)) {
                    return constant;
                }
            }
        }
        throw new IllegalStateException("cannot read a value of " + type + " for " + feature.getName() + ": " + value); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    private IItem item(String key) {
        IItem item = fItems.get(key);
        if (item == null) {
            throw new IllegalStateException("no item with key " + key); //$NON-NLS-1$
        }
        return item;
    }
}
