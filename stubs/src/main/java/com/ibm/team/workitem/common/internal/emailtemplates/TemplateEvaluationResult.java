// SKELETON
package com.ibm.team.workitem.common.internal.emailtemplates;

public class TemplateEvaluationResult {
}
