// Stand-in for the work item common layer: a reference to an enumeration stored on the server (handles and items are one EMF class).
package com.ibm.team.workitem.common.internal.enumeration;

import com.ibm.team.repository.common.model.impl.AuditableImpl;

public abstract class EnumerationHandle extends AuditableImpl {
}
