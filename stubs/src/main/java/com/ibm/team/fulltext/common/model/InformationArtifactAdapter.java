// Stand-in for the full-text common layer: a plain full-text entry.
package com.ibm.team.fulltext.common.model;

import java.io.Reader;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.repository.common.UUID;

public class InformationArtifactAdapter implements IInformationArtifact {

    private final URIReference fReference;
    private final String fTitle;
    private final Reader fContent;
    private final String fTags;
    private final String fMetaData;
    private UUID fContext;
    private UUID fOwner;

    public InformationArtifactAdapter(URIReference reference, String title) {
        this(reference, title, null);
    }

    public InformationArtifactAdapter(URIReference reference, String title, Reader content) {
        this(reference, title, content, null, null);
    }

    public InformationArtifactAdapter(URIReference reference, String title, Reader content, String tags, String metaData) {
        fReference = reference;
        fTitle = title;
        fContent = content;
        fTags = tags;
        fMetaData = metaData;
    }

    public URIReference getReference() {
        return fReference;
    }

    public String getTitle() {
        return fTitle;
    }

    public Reader getContent() {
        return fContent;
    }

    public String getTags() {
        return fTags;
    }

    public String getMetaData() {
        return fMetaData;
    }

    public UUID getContext() {
        return fContext;
    }

    public void setContext(UUID context) {
        fContext = context;
    }

    public UUID getOwner() {
        return fOwner;
    }

    public void setOwner(UUID owner) {
        fOwner = owner;
    }
}
