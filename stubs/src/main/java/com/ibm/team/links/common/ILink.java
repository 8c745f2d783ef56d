// Stand-in for the links common layer: a link of a type from a source reference to a target reference.
package com.ibm.team.links.common;

import com.ibm.team.repository.common.IItemHandle;

public interface ILink extends IItemHandle {

    String getLinkTypeId();

    IReference getSourceRef();

    IReference getTargetRef();
}
