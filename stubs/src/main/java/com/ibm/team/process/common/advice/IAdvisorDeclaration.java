// Stand-in for the process advice layer: an advisor configured for an operation.
package com.ibm.team.process.common.advice;

import com.ibm.team.process.common.IProcessConfigurationElement;

public interface IAdvisorDeclaration {

    String getIdentifier();

    // the <advisor> element of the process configuration (its attributes and children configure the advisor)
    IProcessConfigurationElement getConfigurationElement();
}
