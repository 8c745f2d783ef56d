// Stand-in for the work item common model: the e-signature settings a workflow action asks for.
package com.ibm.team.workitem.common.model;

public class ESignatureInput {
}
