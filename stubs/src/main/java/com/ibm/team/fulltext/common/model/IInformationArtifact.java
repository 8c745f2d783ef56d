// Stand-in for the full-text common layer: one full-text entry (reference, title, content, tags, metadata, context, owner).
package com.ibm.team.fulltext.common.model;

import java.io.Reader;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.repository.common.UUID;

public interface IInformationArtifact {

    URIReference getReference();

    String getTitle();

    Reader getContent();

    String getTags();

    String getMetaData();

    UUID getContext();

    UUID getOwner();
}
