// Stand-in for the links client layer: an event about one link.
package com.ibm.team.links.client;

import com.ibm.team.links.common.ILink;
import com.ibm.team.repository.client.util.IEvent;

public interface ILinkEvent extends IEvent {

    ILink getLink();
}
