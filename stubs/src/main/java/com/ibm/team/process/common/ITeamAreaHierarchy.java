// Stand-in for the process common layer: how the team areas of a project area nest, and their development lines.
package com.ibm.team.process.common;

public interface ITeamAreaHierarchy {

    // null for a top-level team area
    ITeamAreaHandle getParent(ITeamAreaHandle teamArea);

    ITeamAreaHandle[] getTeamAreas();

    // the development line of the team area's top-level ancestor (null when it has none)
    IDevelopmentLineHandle getDevelopmentLine(ITeamAreaHandle teamArea);
}
