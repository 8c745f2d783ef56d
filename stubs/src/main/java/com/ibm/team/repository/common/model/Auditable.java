// Stand-in for the repository common layer: the EMF model interface of auditable items.
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.UUID;

public interface Auditable extends Item, IAuditable {

    UUID getPredecessor();

    void setPredecessor(UUID predecessor);

    UUID getWorkingCopyPredecessor();

    void setWorkingCopyPredecessor(UUID predecessor);
}
