// Stand-in for the repository transport layer: content streamed back by a content service.
package com.ibm.team.repository.common.transport;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class TeamContent {
    private final byte[] fBytes;

    public TeamContent(byte[] bytes) {
        fBytes = bytes.clone();
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(fBytes);
    }
}
