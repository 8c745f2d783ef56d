// Stand-in for the links common layer: a collection of links.
package com.ibm.team.links.common;

import java.util.Collection;

public interface ILinkCollection extends Collection<ILink> {
}
