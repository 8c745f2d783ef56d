// SKELETON
package com.ibm.team.workitem.common.internal.expression;

public class EditableStatement {
}
