// Stand-in for the foundation common layer: a named reference to a URI.
package com.ibm.team.foundation.common;

import java.net.URI;

public class URIReference {

    private final String fName;
    private final String fComment;
    private final String fContentType;
    private final URI fURI;

    public URIReference(String name, String comment, String contentType, URI uri) {
        fName = name;
        fComment = comment;
        fContentType = contentType;
        fURI = uri;
    }

    public String getName() {
        return fName;
    }

    public String getComment() {
        return fComment;
    }

    public String getContentType() {
        return fContentType;
    }

    public URI getURI() {
        return fURI;
    }
}
