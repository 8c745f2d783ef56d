// Stand-in for the process common layer: an item of the process component (areas, development lines, iterations, ...).
package com.ibm.team.process.common;

import com.ibm.team.repository.common.IAuditable;

public interface IProcessItem extends IAuditable {
}
