// Stand-in for the repository common layer: a stored content (bytes kept by the server under an id).
package com.ibm.team.repository.common;

public interface IContent {
    UUID getContentId();

    String getContentType();

    long getRawLength();
}
