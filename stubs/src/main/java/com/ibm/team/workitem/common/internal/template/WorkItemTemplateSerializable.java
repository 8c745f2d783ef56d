// Stand-in for the work item template layer: the forms templates travel in to and from the template service.
package com.ibm.team.workitem.common.internal.template;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.workitem.common.template.IAttributeVariable;
import com.ibm.team.workitem.common.template.IWorkItemTemplateHandle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

public class WorkItemTemplateSerializable {

    // what a new work item gets for itself: its number, state, creation, resolution and project area
    private static final List<String> NOT_TAKEN_OVER = Arrays.asList(IWorkItem.ID_PROPERTY, IWorkItem.STATE_PROPERTY, IWorkItem.RESOLUTION_PROPERTY,
            IWorkItem.CREATOR_PROPERTY, IWorkItem.CREATION_DATE_PROPERTY, IWorkItem.RESOLVER_PROPERTY, IWorkItem.RESOLUTION_DATE_PROPERTY,
            IWorkItem.PROJECT_AREA_PROPERTY, IWorkItem.WORKFLOW_SURROGATE_PROPERTY);

    // {id, project area, content}: the content is the template's XML, each work item with the attributes it sets that a new
    // work item takes over (item references with their item type):
    // <workItemTemplate id="..."><workItem><attribute id="summary">...</attribute>
    // <attribute id="owner" type="Contributor" namespace="com.ibm.team.repository">item id</attribute></workItem></workItemTemplate>;
    // a custom attribute's stored value names its extension list and its class (one element for each item of a list):
    // <attribute id="com.example.customer" extension="extensions" class="java.lang.String">ACME</attribute>
    public static Object[] serializeTemplateDescriptor(WorkItemTemplateDescriptor descriptor) {
        IWorkItemTemplateHandle handle = descriptor.getHandle();
        StringBuilder xml = new StringBuilder();
        xml.append("<workItemTemplate id=\"").append(escape(handle.getId())).append("\">\n"); //$NON-NLS-1$ //$NON-NLS-2$
        for (IWorkItem workItem : descriptor.getWorkItems()) {
            xml.append("  <workItem>\n"); //$NON-NLS-1$
            EObject object = (EObject) workItem;
            for (EStructuralFeature feature : object.eClass().getEStructuralFeatures()) {
                Object value = feature.isMany() || !object.eIsSet(feature) || NOT_TAKEN_OVER.contains(feature.getName()) ? null : object.eGet(feature);
                if (value != null) {
                    attribute(xml, feature.getName(), value, ""); //$NON-NLS-1$
                }
            }
            for (String extension : IWorkItem.WORKITEM_CUSTOM_ATTRIBUTE_PROPERTIES) {
                for (Object entry : (List<?>) object.eGet(object.eClass().getEStructuralFeature(extension))) {
                    Object value = ((Map.Entry<?, ?>) entry).getValue();
                    for (Object element : value instanceof List ? (List<?>) value : Collections.singletonList(value)) {
                        if (element != null) {
                            attribute(xml, (String) ((Map.Entry<?, ?>) entry).getKey(), element,
                                    " extension=\"" + extension + "\" class=\"" + element.getClass().getName() + '"'); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                    }
                }
            }
            xml.append("  </workItem>\n"); //$NON-NLS-1$
        }
        xml.append("</workItemTemplate>\n"); //$NON-NLS-1$
        return new Object[] { handle.getId(), handle.getProjectArea(), xml.toString() };
    }

    // A template record has six slots: id, project area handle, name, description, creator, modified.
    // The handle keeps the first two.
    public static IWorkItemTemplateHandle deserializeTemplateHandle(Object[] record) {
        return new WorkItemTemplateHandle((String) record[0], (IProjectAreaHandle) record[1]);
    }

    // {variables, parameters}: variables as attribute id and value pairs, parameters as key and value pairs.
    public static Object[] serializeVariableAndParameterValues(Map<IAttributeVariable, Object> variables, Map<String, String> parameters) {
        List<Object> variableValues = new ArrayList<Object>();
        for (Map.Entry<IAttributeVariable, Object> entry : variables.entrySet()) {
            variableValues.add(entry.getKey().getAttributeIdentifier());
            variableValues.add(entry.getValue());
        }
        List<String> parameterValues = new ArrayList<String>();
        if (parameters != null) {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                parameterValues.add(entry.getKey());
                parameterValues.add(entry.getValue());
            }
        }
        return new Object[] { variableValues.toArray(), parameterValues.toArray(new String[parameterValues.size()]) };
    }

    private static void attribute(StringBuilder xml, String id, Object value, String extension) {
        xml.append("    <attribute id=\"").append(escape(id)).append('"').append(extension); //$NON-NLS-1$
        if (value instanceof IItemHandle) {
            IItemType type = ((IItemHandle) value).getItemType();
            xml.append(" type=\"").append(type.getName()).append("\" namespace=\"").append(type.getNamespaceURI()).append('"'); //$NON-NLS-1$ //$NON-NLS-2$
        }
        xml.append('>').append(escape(toText(value))).append("</attribute>\n"); //$NON-NLS-1$
    }

    private static String toText(Object value) {
        if (value instanceof IItemHandle)
            return ((IItemHandle) value).getItemId().getUuidValue();
        if (value instanceof XMLString)
            return ((XMLString) value).getXMLText();
        return String.valueOf(value);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
    }
}
