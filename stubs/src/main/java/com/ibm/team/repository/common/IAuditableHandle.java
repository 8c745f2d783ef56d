// Stand-in for the repository common layer: a handle to an auditable item.
package com.ibm.team.repository.common;

public interface IAuditableHandle extends IItemHandle {
}
