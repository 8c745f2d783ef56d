// Stand-in for the process common layer: a handle to a development line.
package com.ibm.team.process.common;

import com.ibm.team.repository.common.IAuditableHandle;

public interface IDevelopmentLineHandle extends IAuditableHandle {
}
