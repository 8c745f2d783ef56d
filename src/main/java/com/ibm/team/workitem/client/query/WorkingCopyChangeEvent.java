/*
 * Carries one change to a query descriptor working copy to its listeners: the working copy, the
 * kind of change and the affected descriptor attribute. Expression and statement changes also keep
 * the originating event and use the expression property as their attribute. The affects methods
 * let a listener check whether its attribute, expression or statement is the one that changed.
 */
package com.ibm.team.workitem.client.query;

import com.ibm.team.workitem.common.expression.ExpressionChangeEvent;
import com.ibm.team.workitem.common.expression.StatementChangeEvent;
import com.ibm.team.workitem.common.internal.expression.EditableExpression;
import com.ibm.team.workitem.common.internal.expression.EditableStatement;
import com.ibm.team.workitem.common.query.IQueryDescriptor;

public class WorkingCopyChangeEvent {
	
	public static enum EventType {
		EXPRESSION_CHANGED,
		STATEMENT_CHANGED,
		QUERY_ATTRIBUTE_CHANGED,
		QUERY_SAVED,
		QUERY_DELETED
	};
	
	private final IQueryDescriptorWorkingCopy fWorkingCopy;
	
	private final String fAttribute;
	
	private final EventType fType;
	
	/**
	 * At most one of this and fStatementEvent is set, each by its own constructor; both stay null
	 * for the two- and three-argument constructors.
	 */
	private ExpressionChangeEvent fExpressionEvent;
	
	private StatementChangeEvent fStatementEvent;

	public WorkingCopyChangeEvent(IQueryDescriptorWorkingCopy workingCopy, EventType type) {
		this(workingCopy, type, ""); //$NON-NLS-1$
	}
	
	public WorkingCopyChangeEvent(IQueryDescriptorWorkingCopy workingCopy, EventType type, String attribute) {
		fWorkingCopy = workingCopy;
		fType = type;
		fAttribute = attribute;
	}
	
	public WorkingCopyChangeEvent(IQueryDescriptorWorkingCopy workingCopy, EventType type, ExpressionChangeEvent event) {
		this(workingCopy, type, IQueryDescriptor.EXPRESSION_PROPERTY);
		fExpressionEvent = event;
	}
	
	public WorkingCopyChangeEvent(IQueryDescriptorWorkingCopy workingCopy, EventType type, StatementChangeEvent event) {
		this(workingCopy, type, IQueryDescriptor.EXPRESSION_PROPERTY);
		fStatementEvent = event;
	}

	public IQueryDescriptorWorkingCopy getWorkingCopy() {
		return fWorkingCopy;
	}

	public String getAttribute() {
		return fAttribute;
	}

	public EventType getType() {
		return fType;
	}
	
	public boolean affects(String attribute) {
		return fAttribute.equals(attribute);
	}
	
	/**
	 * Compares by identity, so only the exact expression object that fired the event matches, not
	 * an equal copy.
	 */
	public boolean affects(EditableExpression expression) {
		if (fExpressionEvent != null)
			if (fExpressionEvent.getSource() == expression)
				return true;
		return false;
	}
	
	public boolean affects(EditableStatement statement) {
		if (fStatementEvent != null)
			if (fStatementEvent.getSource() == statement)
				return true;
		return false;
	}

	public EditableExpression getCondition() {
		if (fExpressionEvent != null) {
			return fExpressionEvent.getExpression();
		}
		return null;
	}

	/**
	 * Returns null when no expression event is wrapped, for example for QUERY_SAVED built with the
	 * two-argument constructor.
	 */
	public ExpressionChangeEvent.Type getExpressionChangeEventType() {
		if (fExpressionEvent != null)
			return fExpressionEvent.getType();
		return null;
	}
	
	public StatementChangeEvent getStatementChangeEvent() {
		return fStatementEvent;
	}

}
