// Stand-in for the repository common layer: a handle to a user (contributor).
package com.ibm.team.repository.common;

public interface IContributorHandle extends IAuditableHandle {
}
