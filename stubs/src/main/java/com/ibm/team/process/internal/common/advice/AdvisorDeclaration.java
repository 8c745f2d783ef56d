// Stand-in for the process advice layer: an advisor declaration read from an <advisor id="..."> element of the process configuration.
package com.ibm.team.process.internal.common.advice;

import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.advice.IAdvisorDeclaration;

public class AdvisorDeclaration implements IAdvisorDeclaration {

    private final IProcessConfigurationElement fElement;

    public AdvisorDeclaration(IProcessConfigurationElement element) {
        fElement = element;
    }

    public String getIdentifier() {
        return fElement.getAttribute("id"); //$NON-NLS-1$
    }

    public IProcessConfigurationElement getConfigurationElement() {
        return fElement;
    }
}
