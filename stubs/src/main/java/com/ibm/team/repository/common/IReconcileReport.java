// Stand-in for the repository common layer: the report of a conflicting save (the state found on the server).
package com.ibm.team.repository.common;

public interface IReconcileReport {

    IAuditable getIncoming();
}
