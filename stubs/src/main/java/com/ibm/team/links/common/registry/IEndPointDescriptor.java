// Stand-in for the links registry: the source or target end of a link type.
package com.ibm.team.links.common.registry;

public interface IEndPointDescriptor {

    ILinkType getLinkType();

    boolean isSource();
}
