// Stand-in for the work item query layer: a query statement, the root holding the condition tree.
package com.ibm.team.workitem.common.expression;

public class Statement extends Expression {

    private final Term fConditions;

    public Statement(Term conditions) {
        fConditions = conditions;
    }

    public Term getConditions() {
        return fConditions;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Statement && fConditions.equals(((Statement) obj).fConditions);
    }

    @Override
    public int hashCode() {
        return fConditions.hashCode();
    }

    @Override
    public String toString() {
        return "WHERE " + fConditions; //$NON-NLS-1$
    }
}
