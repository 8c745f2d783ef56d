// Stand-in for the work item query layer: an editable AND or OR of conditions.
package com.ibm.team.workitem.common.internal.expression;

import com.ibm.team.workitem.common.expression.Expression;
import com.ibm.team.workitem.common.expression.ExpressionChangeEvent;
import com.ibm.team.workitem.common.expression.Term;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.Assert;

public class EditableTerm extends EditableExpression {

    private Term.Operator fOperator;
    private final List<EditableExpression> fChildren = new ArrayList<EditableExpression>();

    public EditableTerm(Term.Operator operator) {
        fOperator = operator;
    }

    public Term.Operator getOperator() {
        return fOperator;
    }

    public List<EditableExpression> getChildren() {
        return Collections.unmodifiableList(fChildren);
    }

    public void add(EditableExpression child) {
        Assert.isTrue(child.getParent() == null);
        fChildren.add(child);
        child.setParent(this);
        fireChanged(ExpressionChangeEvent.Type.ADDED, child);
    }

    public void remove(EditableExpression child) {
        if (fChildren.remove(child)) {
            child.setParent(null);
            fireChanged(ExpressionChangeEvent.Type.REMOVED, child);
        }
    }

    @Override
    public Term createExpression() {
        List<Expression> children = new ArrayList<Expression>(fChildren.size());
        for (EditableExpression child : fChildren)
            children.add(child.createExpression());
        return new Term(fOperator, children);
    }
}
