// Stand-in for the team server: the query service (query descriptors are items of the item store; queries run over the stored work items).
package com.ibm.team.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.expression.AttributeExpression;
import com.ibm.team.workitem.common.expression.Expression;
import com.ibm.team.workitem.common.expression.Statement;
import com.ibm.team.workitem.common.expression.Term;
import com.ibm.team.workitem.common.internal.IQueryRepositoryService;
import com.ibm.team.workitem.common.internal.query.IExportDescriptor;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.ibm.team.workitem.common.query.IQueryDescriptorHandle;

public class QueryRepositoryService implements IQueryRepositoryService {
    private final Server fServer;

    public QueryRepositoryService(Server server) {
        fServer = server;
    }

    // The export formats declared by <exportDescriptor id="..." name="..."/> in data.xml.
    public IExportDescriptor[] fetchExportDescriptors() {
        List<IExportDescriptor> result = new ArrayList<IExportDescriptor>();
        for (final DataElement element : fServer.getExportDescriptors()) {
            result.add(new IExportDescriptor() {
                public String getId() {
                    return element.getAttribute("id"); //$NON-NLS-1$
                }

                public String getName() {
                    return element.getAttribute("name"); //$NON-NLS-1$
                }
            });
        }
        return result.toArray(new IExportDescriptor[result.size()]);
    }

    public IQueryDescriptor saveQuery(IQueryDescriptor query) throws TeamRepositoryException {
        return (IQueryDescriptor) fServer.save(query);
    }

    public void deleteQuery(IQueryDescriptorHandle query) throws TeamRepositoryException {
        fServer.delete(query.getItemId());
    }

    // The current states of the project area's work items that match and the user may read, in the order they were created.
    public IWorkItemHandle[] findWorkItems(IProjectAreaHandle projectArea, Expression expression) throws TeamRepositoryException {
        List<IWorkItemHandle> result = new ArrayList<IWorkItemHandle>();
        // Every stored work item is scanned in memory and the expression is evaluated here,
        // whereas a real server runs the query in its database.
        for (IItem item : fServer.fetchAll(IWorkItem.ITEM_TYPE, null)) {
            IWorkItem workItem = (IWorkItem) item;
            if (workItem.getProjectArea().sameItemId(projectArea) && fServer.canRead(workItem.getItemId()) && matches((EObject) workItem, expression)) {
                result.add((IWorkItemHandle) Server.handle(workItem));
            }
        }
        return result.toArray(new IWorkItemHandle[result.size()]);
    }

    // An empty AND matches every work item, an empty OR none.
    private static boolean matches(EObject workItem, Expression expression) throws TeamRepositoryException {
        if (expression == null) {
            return true;
        }
        if (expression instanceof Statement) {
            return matches(workItem, ((Statement) expression).getConditions());
        }
        if (expression instanceof Term) {
            boolean and = ((Term) expression).getOperator() == Term.Operator.AND;
            for (Expression child : ((Term) expression).getExpressions()) {
                if (matches(workItem, child) != and) {
                    return !and;
                }
            }
            return and;
        }
        AttributeExpression condition = (AttributeExpression) expression;
        EStructuralFeature feature = workItem.eClass().getEStructuralFeature(condition.getAttributeIdentifier());
        if (feature == null) {
            throw new TeamRepositoryException("A query cannot use the attribute " + condition.getAttributeIdentifier()); //$NON-NLS-1$
        }
        return test(key(workItem.eGet(feature)), condition);
    }

    // EQUALS with a collection means "is one of"; CONTAINS looks for a word in a text or an element in a list.
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static boolean test(Object actual, AttributeExpression condition) {
        Object expected = key(condition.getValue());
        switch (condition.getOperation()) {
        case EQUALS:
            return expected instanceof Collection ? ((Collection<?>) expected).contains(actual) : equal(actual, expected);
        case NOT_EQUALS:
            return expected instanceof Collection ? !((Collection<?>) expected).contains(actual) : !equal(actual, expected);
        case CONTAINS:
            return contains(actual, expected);
        case NOT_CONTAINS:
            return !contains(actual, expected);
        default:
            if (actual == null || expected == null) {
                return false;
            }
            int comparison = ((Comparable) actual).compareTo(expected);
            switch (condition.getOperation()) {
            case BEFORE:
                return comparison < 0;
            case AFTER:
                return comparison > 0;
            case SMALLER_OR_EQUALS:
                return comparison <= 0;
            default:
                return comparison >= 0;
            }
        }
    }

    private static boolean contains(Object actual, Object expected) {
        if (actual instanceof Collection) {
            return ((Collection<?>) actual).contains(expected);
        }
        return actual instanceof String && expected != null
                && ((String) actual).toLowerCase(Locale.ROOT).contains(expected.toString().toLowerCase(Locale.ROOT));
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    // Items compare by item id, identifiers by their string.
    private static Object key(Object value) {
        if (value instanceof IItemHandle) {
            return ((IItemHandle) value).getItemId();
        }
        if (value instanceof Identifier) {
            return ((Identifier<?>) value).getStringIdentifier();
        }
        if (value instanceof Collection) {
            List<Object> keys = new ArrayList<Object>();
            for (Object element : (Collection<?>) value) {
                keys.add(key(element));
            }
            return keys;
        }
        return value;
    }
}
