// Stand-in for the links common layer: one end of a link, pointing at an item or at a URI.
package com.ibm.team.links.common;

import java.net.URI;

public interface IReference {

    boolean isItemReference();

    boolean isURIReference();

    String getComment();

    String getExtraInfo();

    String getContentType();

    // the link this reference is an end of, null for a reference not (yet) in a link
    ILink getLink();

    // the referenced item handle or the URI
    Object resolve();

    IReference makeClone();

    boolean sameDetailsAs(IReference other);

    boolean sameDetailsExcludingCommentAs(IReference other);

    // the URI of the referenced item or the URI referred to
    URI createURI();
}
