// Stand-in for the repository common layer: the EMF model interface of contributors.
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IContributor;

public interface Contributor extends Auditable, IContributor {

    void setName(String name);

    void setUserId(String userId);
}
