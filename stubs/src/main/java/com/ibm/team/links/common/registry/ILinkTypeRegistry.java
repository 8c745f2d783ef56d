// Stand-in for the links registry: link types by id (a type is created the first time its id is asked for).
package com.ibm.team.links.common.registry;

import com.ibm.team.links.internal.registry.LinkTypeRegistry;

public interface ILinkTypeRegistry {

    ILinkTypeRegistry INSTANCE = new LinkTypeRegistry();

    ILinkType getLinkType(String linkTypeId);
}
