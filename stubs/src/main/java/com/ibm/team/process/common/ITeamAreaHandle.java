// Stand-in for the process common layer: a handle to a team area.
package com.ibm.team.process.common;

public interface ITeamAreaHandle extends IProcessAreaHandle {
}
