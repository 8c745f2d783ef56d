// Stand-in for the work item template layer: reads a template from its XML content (see WorkItemTemplateSerializable).
package com.ibm.team.workitem.common.internal.template.xml;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.template.WorkItemTemplate;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.template.IWorkItemTemplate;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XMLTemplateParser {

    private final IProjectAreaHandle fProjectArea;

    public XMLTemplateParser(IProjectAreaHandle projectArea, IWorkItemCommon workItemCommon) {
        fProjectArea = projectArea;
    }

    public IWorkItemTemplate parseTemplate(String content) throws TeamRepositoryException {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(content))).getDocumentElement();
        } catch (Exception e) {
            throw new TeamRepositoryException(e);
        }
        if (!root.getTagName().equals("workItemTemplate") || root.getAttribute("id").length() == 0) { //$NON-NLS-1$ //$NON-NLS-2$
            throw new TeamRepositoryException("Not a work item template: <" + root.getTagName() + " id=\"" + root.getAttribute("id") + "\">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }
        List<IWorkItem> workItems = new ArrayList<IWorkItem>();
        NodeList elements = root.getElementsByTagName("workItem"); //$NON-NLS-1$
        for (int i = 0; i < elements.getLength(); i++) {
            EObject workItem = (EObject) IWorkItem.ITEM_TYPE.createItem();
            NodeList attributes = ((Element) elements.item(i)).getElementsByTagName("attribute"); //$NON-NLS-1$
            for (int j = 0; j < attributes.getLength(); j++) {
                Element attribute = (Element) attributes.item(j);
                if (attribute.hasAttribute("extension")) { //$NON-NLS-1$
                    addExtension(workItem, attribute);
                    continue;
                }
                EStructuralFeature feature = workItem.eClass().getEStructuralFeature(attribute.getAttribute("id")); //$NON-NLS-1$
                if (feature == null) {
                    throw new TeamRepositoryException("A work item has no attribute " + attribute.getAttribute("id")); //$NON-NLS-1$ //$NON-NLS-2$
                }
                workItem.eSet(feature, value(feature, attribute));
            }
            workItems.add((IWorkItem) workItem);
        }
        return new WorkItemTemplate(root.getAttribute("id"), fProjectArea, content, workItems); //$NON-NLS-1$
    }

    // a custom attribute's value: the entry of its id in the extension list (made on first use), an item added to a list of items
    @SuppressWarnings("unchecked")
    private static void addExtension(EObject workItem, Element attribute) throws TeamRepositoryException {
        EReference extension = (EReference) workItem.eClass().getEStructuralFeature(attribute.getAttribute("extension")); //$NON-NLS-1$
        if (extension == null) {
            throw new TeamRepositoryException("A work item has no extension list " + attribute.getAttribute("extension")); //$NON-NLS-1$ //$NON-NLS-2$
        }
        List<EObject> entries = (List<EObject>) workItem.eGet(extension);
        EObject entry = null;
        for (EObject candidate : entries) {
            if (attribute.getAttribute("id").equals(((Map.Entry<?, ?>) candidate).getKey())) { //$NON-NLS-1$
                entry = candidate;
            }
        }
        if (entry == null) {
            entry = EcoreUtil.create(extension.getEReferenceType());
            entry.eSet(entry.eClass().getEStructuralFeature("key"), attribute.getAttribute("id")); //$NON-NLS-1$ //$NON-NLS-2$
            entries.add(entry);
        }
        EStructuralFeature value = entry.eClass().getEStructuralFeature("value"); //$NON-NLS-1$
        if (value.isMany()) {
            ((List<Object>) entry.eGet(value)).add(value(value, attribute));
        } else {
            entry.eSet(value, value(value, attribute));
        }
    }

    private static Object value(EStructuralFeature feature, Element attribute) throws TeamRepositoryException {
        String text = attribute.getTextContent();
        if (attribute.hasAttribute("type")) { //$NON-NLS-1$
            IItemType type = IItemType.IRegistry.INSTANCE.getItemType(attribute.getAttribute("type"), attribute.getAttribute("namespace")); //$NON-NLS-1$ //$NON-NLS-2$
            return type.createItemHandle(UUID.valueOf(text), null);
        }
        if (attribute.hasAttribute("class")) { //$NON-NLS-1$
            try { // a stored value of a custom attribute: text, a number, a boolean, a date, an id
                Class<?> type = Class.forName(attribute.getAttribute("class")); //$NON-NLS-1$
                return type == String.class ? text : type == BigDecimal.class ? new BigDecimal(text) : type.getMethod("valueOf", String.class).invoke(null, text); //$NON-NLS-1$
            } catch (ReflectiveOperationException e) {
                throw new TeamRepositoryException(e);
            }
        }
        Class<?> type = feature.getEType().getInstanceClass();
        if (type == long.class) {
            return Long.valueOf(text);
        }
        return type == Timestamp.class ? Timestamp.valueOf(text) : text;
    }
}
