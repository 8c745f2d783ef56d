// Stand-in for the process common layer: a handle to an iteration.
package com.ibm.team.process.common;

import com.ibm.team.repository.common.IAuditableHandle;

public interface IIterationHandle extends IAuditableHandle {
}
