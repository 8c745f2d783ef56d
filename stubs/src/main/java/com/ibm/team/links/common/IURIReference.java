// Stand-in for the links common layer: a reference to a URI (getURI() is null for item references).
package com.ibm.team.links.common;

import java.net.URI;

public interface IURIReference extends IReference {

    URI getURI();
}
