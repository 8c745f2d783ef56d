// Stand-in for the process advice layer: an advisor configured for an operation.
package com.ibm.team.process.common.advice;

public interface IAdvisorDeclaration {

    String getIdentifier();
}
