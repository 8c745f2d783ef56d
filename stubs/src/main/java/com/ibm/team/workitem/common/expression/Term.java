// Stand-in for the work item query layer: an AND or OR of sub-expressions.
package com.ibm.team.workitem.common.expression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Term extends Expression {

    public enum Operator { AND, OR }

    private final Operator fOperator;
    private final List<Expression> fExpressions;

    public Term(Operator operator, Expression... expressions) {
        this(operator, Arrays.asList(expressions));
    }

    public Term(Operator operator, List<Expression> expressions) {
        fOperator = operator;
        // Sub-expressions are fixed at construction in this stub, unlike the query API's Term,
        // which takes more through add.
        fExpressions = Collections.unmodifiableList(new ArrayList<Expression>(expressions));
    }

    public Operator getOperator() {
        return fOperator;
    }

    public List<Expression> getExpressions() {
        return fExpressions;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Term && fOperator == ((Term) obj).fOperator && fExpressions.equals(((Term) obj).fExpressions);
    }

    @Override
    public int hashCode() {
        return fOperator.hashCode() * 31 + fExpressions.hashCode();
    }

    @Override
    public String toString() {
        return fOperator + fExpressions.toString();
    }
}
