// Stand-in for the work item common layer: facts about an attachment's content, parsed from the server's answer.
package com.ibm.team.workitem.common.internal;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

public class AttachmentContentInfo {

    public String hash;
    public String externalURI;

    // The server answers "key=value" lines (java.util.Properties form) with the keys hash and externalURI.
    public AttachmentContentInfo(String info) throws IOException {
        Properties properties = new Properties();
        if (info != null) {
            properties.load(new StringReader(info));
        }
        hash = properties.getProperty("hash"); //$NON-NLS-1$
        externalURI = properties.getProperty("externalURI"); //$NON-NLS-1$
    }
}
