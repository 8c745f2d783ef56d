// Stand-in for the work item query layer: helpers for stored queries and their evaluation contexts.
package com.ibm.team.workitem.common.internal.query.util;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.expression.Expression;
import com.ibm.team.workitem.common.expression.variables.IEvaluationContext;

import org.eclipse.core.runtime.IProgressMonitor;

public class QueryUtils {

    // A query evaluated for a project area reads in that project area's access context.
    public static UUID[] getContextIds(IProjectAreaHandle projectArea) {
        return new UUID[] { projectArea.getItemId() };
    }

    // Queries are stored in the current form only, so nothing needs migrating.
    public static Expression migrateWorkItemQuery(IEvaluationContext context, Expression expression, IProgressMonitor monitor) {
        return expression;
    }
}
