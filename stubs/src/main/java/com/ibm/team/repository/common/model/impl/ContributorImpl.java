// Stand-in for the repository common layer: the EMF implementation of contributors (users).
package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.Contributor;

public class ContributorImpl extends AuditableImpl implements Contributor {

    public String getName() {
        return (String) get("name"); //$NON-NLS-1$
    }

    public void setName(String name) {
        set("name", name); //$NON-NLS-1$
    }

    public String getUserId() {
        return (String) get("userId"); //$NON-NLS-1$
    }

    public void setUserId(String userId) {
        set("userId", userId); //$NON-NLS-1$
    }
}
