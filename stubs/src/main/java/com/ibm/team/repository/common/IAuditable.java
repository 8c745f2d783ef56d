// Stand-in for the repository common layer: an item whose states are kept (predecessor chain).
package com.ibm.team.repository.common;

public interface IAuditable extends IManagedItem, IAuditableHandle {
}
