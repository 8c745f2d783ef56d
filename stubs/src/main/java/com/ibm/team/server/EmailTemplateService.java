// Stand-in for the team server: the e-mail template service (fills a template's ${variables} from a stored work item).
package com.ibm.team.server;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.IEmailTemplateService;
import com.ibm.team.workitem.common.internal.WorkItemTypeManager;
import com.ibm.team.workitem.common.internal.emailtemplates.TemplateEvaluationResult;
import com.ibm.team.workitem.common.internal.emailtemplates.TemplateTestInstance;
import com.ibm.team.workitem.common.model.IWorkItem;

public class EmailTemplateService implements IEmailTemplateService {

    // ${attribute} or a path through references, ${owner.name}; a custom attribute by its id
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}"); //$NON-NLS-1$

    private final Server fServer;

    public EmailTemplateService(Server server) {
        fServer = server;
    }

    public TemplateEvaluationResult generateOutputForTemplate(TemplateTestInstance testInstance) throws TeamRepositoryException {
        Object workItem = fServer.fetchCurrent(testInstance.getWorkItem().getItemId(), null);
        if (workItem == null) {
            throw new ItemNotFoundException("The server does not have the work item " + testInstance.getWorkItem().getItemId()); //$NON-NLS-1$
        }
        Matcher m = VARIABLE.matcher(testInstance.getTemplate());
        StringBuffer output = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(output, Matcher.quoteReplacement(text(value(workItem, m.group(1)))));
        }
        m.appendTail(output);
        return new TemplateEvaluationResult(output.toString());
    }

    private Object value(Object workItem, String variable) throws TeamRepositoryException {
        Object current = workItem;
        for (String segment : variable.trim().split("\\.")) { //$NON-NLS-1$
            if (current instanceof IItemHandle && current != workItem) {
                current = fServer.fetchCurrent(((IItemHandle) current).getItemId(), null);
            }
            if (current == null) { // nothing set, or an item the server does not have
                break;
            }
            EStructuralFeature feature = current instanceof EObject ? ((EObject) current).eClass().getEStructuralFeature(segment) : null;
            if (feature != null) {
                current = ((EObject) current).eGet(feature);
            } else if (current == workItem) {
                current = customValue((EObject) workItem, variable.trim());
                break;
            } else {
                throw new TeamRepositoryException("Unknown variable ${" + variable + "}"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        return current;
    }

    private Object customValue(EObject workItem, String attributeId) throws TeamRepositoryException {
        for (String property : IWorkItem.WORKITEM_CUSTOM_ATTRIBUTE_PROPERTIES) {
            for (Object entry : (List<?>) workItem.eGet(workItem.eClass().getEStructuralFeature(property))) {
                if (attributeId.equals(((Map.Entry<?, ?>) entry).getKey())) {
                    return ((Map.Entry<?, ?>) entry).getValue();
                }
            }
        }
        if (fServer.fetchCurrent(WorkItemTypeManager.getAttributeItemId(((IWorkItem) workItem).getProjectArea(), attributeId), null) != null) {
            return null; // an attribute of the project area that the item has not set
        }
        throw new TeamRepositoryException("Unknown variable ${" + attributeId + "}"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private static String text(Object value) {
        if (value instanceof IItemHandle) {
            return ((IItemHandle) value).getItemId().getUuidValue();
        }
        return value == null ? "" : String.valueOf(value); //$NON-NLS-1$
    }
}
