// Stand-in for the links client layer: an event about one link, sent by the link manager.
package com.ibm.team.links.client.internal;

import com.ibm.team.links.client.ILinkEvent;
import com.ibm.team.links.client.ILinkManager;
import com.ibm.team.links.common.ILink;
import com.ibm.team.repository.client.util.Event;

public class LinkEvent extends Event implements ILinkEvent {

    private final ILink fLink;

    public LinkEvent(ILinkManager linkManager, String eventType, ILink link) {
        super(linkManager, eventType);
        fLink = link;
    }

    public ILink getLink() {
        return fLink;
    }
}
