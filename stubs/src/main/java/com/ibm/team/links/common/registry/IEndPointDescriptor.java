// SKELETON
package com.ibm.team.links.common.registry;

public interface IEndPointDescriptor {
}
