// Stand-in for the process model: the EMF implementation of team areas.
package com.ibm.team.process.internal.common.model;

import com.ibm.team.process.common.ITeamArea;

public class TeamAreaImpl extends ProcessAreaImpl implements ITeamArea {
}
