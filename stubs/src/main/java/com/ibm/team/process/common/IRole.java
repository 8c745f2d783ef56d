// Stand-in for the process common layer: a role of the process.
package com.ibm.team.process.common;

public interface IRole {

    String getId();

    String getName();
}
