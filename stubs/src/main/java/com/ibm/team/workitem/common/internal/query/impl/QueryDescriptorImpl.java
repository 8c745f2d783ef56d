// Stand-in for the work item query layer: the EMF implementation of query descriptors.
package com.ibm.team.workitem.common.internal.query.impl;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.model.impl.AuditableImpl;
import com.ibm.team.workitem.common.expression.Expression;
import com.ibm.team.workitem.common.query.IAssociation;
import com.ibm.team.workitem.common.query.IAssociations;
import com.ibm.team.workitem.common.query.IQueryDescriptor;

import java.util.ArrayList;
import java.util.List;

public class QueryDescriptorImpl extends AuditableImpl implements IQueryDescriptor {

    static {
        QueryPackage.eINSTANCE.getClass();
    }

    // An association shares the query with its target (a process area or a contributor).
    private static class Association implements IAssociation {
        private final IItemHandle fTarget;

        Association(IItemHandle target) {
            fTarget = target;
        }

        public IItemHandle getTarget() {
            return fTarget;
        }
    }

    public String getName() {
        return (String) get(NAME_PROPERTY);
    }

    public void setName(String name) {
        set(NAME_PROPERTY, name);
    }

    public String getDescription() {
        return (String) get(DESCRIPTION_PROPERTY);
    }

    public void setDescription(String description) {
        set(DESCRIPTION_PROPERTY, description);
    }

    public String getQueryType() {
        return (String) get("queryType"); //$NON-NLS-1$
    }

    public void setQueryType(String queryType) {
        set("queryType", queryType); //$NON-NLS-1$
    }

    public IProjectAreaHandle getProjectArea() {
        return (IProjectAreaHandle) get(PROJECTAREA_PROPERTY);
    }

    public void setProjectArea(IProjectAreaHandle projectArea) {
        set(PROJECTAREA_PROPERTY, projectArea);
    }

    public Expression getExpression() {
        return (Expression) get(EXPRESSION_PROPERTY);
    }

    public void setExpression(Expression expression) {
        set(EXPRESSION_PROPERTY, expression);
    }

    public boolean isShared() {
        return !list("associations").isEmpty(); //$NON-NLS-1$
    }

    // A view on the stored targets; every association here is public.
    public IAssociations getAssociations() {
        final List<IItemHandle> targets = list("associations"); //$NON-NLS-1$
        return new IAssociations() {
            public List<IAssociation> getPublicContents() {
                List<IAssociation> result = new ArrayList<IAssociation>(targets.size());
                for (IItemHandle target : targets)
                    result.add(new Association(target));
                return result;
            }

            public IAssociation createAssociation(IItemHandle target) {
                return new Association(target);
            }

            public void associate(IAssociation association) {
                checkMutable();
                targets.add(association.getTarget());
            }
        };
    }
}
