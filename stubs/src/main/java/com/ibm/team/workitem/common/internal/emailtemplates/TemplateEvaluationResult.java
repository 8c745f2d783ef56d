// Stand-in for the work item common layer: the text an e-mail template produced.
package com.ibm.team.workitem.common.internal.emailtemplates;

public class TemplateEvaluationResult {

    private final String fOutput;

    public TemplateEvaluationResult(String output) {
        fOutput = output;
    }

    public String getOutput() {
        return fOutput;
    }

    // The transfer form is a copy, as received from the server.
    public static TemplateEvaluationResult fromDTO(TemplateEvaluationResult dto) {
        return new TemplateEvaluationResult(dto.getOutput());
    }
}
