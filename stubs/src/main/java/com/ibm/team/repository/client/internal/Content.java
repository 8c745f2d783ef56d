// Stand-in for the repository client layer: the description of a content stored on the server.
package com.ibm.team.repository.client.internal;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.UUID;

public final class Content implements IContent {
    private final UUID fContentId;
    private final String fContentType;
    private final long fRawLength;

    public Content(UUID contentId, String contentType, long rawLength) {
        fContentId = contentId;
        fContentType = contentType;
        fRawLength = rawLength;
    }

    public UUID getContentId() {
        return fContentId;
    }

    public String getContentType() {
        return fContentType;
    }

    public long getRawLength() {
        return fRawLength;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Content && ((Content) obj).fContentId.equals(fContentId);
    }

    @Override
    public int hashCode() {
        return fContentId.hashCode();
    }
}
