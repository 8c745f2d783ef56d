// Stand-in for the work item common model: the e-signature settings a workflow action asks for.
package com.ibm.team.workitem.common.model;

public class ESignatureInput {

    private final String fMessage;
    private final boolean fCommentRequired;

    public ESignatureInput(String message, boolean commentRequired) {
        fMessage = message;
        fCommentRequired = commentRequired;
    }

    // the text the signer confirms
    public String getMessage() {
        return fMessage;
    }

    public boolean isCommentRequired() {
        return fCommentRequired;
    }
}
