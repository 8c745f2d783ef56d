// Stand-in for the links registry: a link type and its two ends.
package com.ibm.team.links.common.registry;

public interface ILinkType {

    String getLinkTypeId();

    IEndPointDescriptor getSourceEndPointDescriptor();

    IEndPointDescriptor getTargetEndPointDescriptor();
}
