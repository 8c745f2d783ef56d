// Stand-in for the work item query layer: an editable statement got new conditions.
package com.ibm.team.workitem.common.expression;

import com.ibm.team.workitem.common.internal.expression.EditableStatement;

public class StatementChangeEvent {

    private final EditableStatement fSource;

    public StatementChangeEvent(EditableStatement source) {
        fSource = source;
    }

    public EditableStatement getSource() {
        return fSource;
    }
}
