// Stand-in for the process common layer: a role defined in a project area's process configuration.
package com.ibm.team.process.internal.common;

import com.ibm.team.process.common.IRole;

public class Role implements IRole {

    private final String fId;
    private final String fName;

    public Role(String id, String name) {
        fId = id;
        fName = name;
    }

    public String getId() {
        return fId;
    }

    public String getName() {
        return fName;
    }
}
