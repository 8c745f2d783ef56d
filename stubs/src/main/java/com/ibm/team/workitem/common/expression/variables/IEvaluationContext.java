// Stand-in for the work item query layer: what a query is evaluated with (permission contexts, time zone).
package com.ibm.team.workitem.common.expression.variables;

import com.ibm.icu.util.TimeZone;
import com.ibm.team.repository.common.UUID;

public interface IEvaluationContext {

    UUID[] getPermissionContext();

    TimeZone getTimeZone();
}
