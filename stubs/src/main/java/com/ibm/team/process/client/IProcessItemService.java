// Stand-in for the process client layer: finds, saves and initializes process items.
package com.ibm.team.process.client;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IProcessItemService {

    List<IProjectArea> findAllProjectAreas(Collection<String> properties, IProgressMonitor monitor) throws TeamRepositoryException;

    // the project area (all project areas when null) and its team areas, those the user is a member of when user is not null
    List<IProcessArea> findProcessAreas(IContributorHandle user, IProjectAreaHandle projectArea, Collection<String> properties, IProgressMonitor monitor) throws TeamRepositoryException;

    IProcessDefinition findProcessDefinition(String processId, Collection<String> properties, IProgressMonitor monitor) throws TeamRepositoryException;

    IProjectArea initialize(IProjectArea projectArea, IProgressMonitor monitor) throws TeamRepositoryException;

    // the development line of the team area's top-level team, else the project development line
    IDevelopmentLine getDevelopmentLine(ITeamArea teamArea, IProgressMonitor monitor) throws TeamRepositoryException;

    // the current iteration of the development line with its enclosing iterations, outermost first
    IIteration[] getCurrentIterations(IDevelopmentLineHandle developmentLine, IProgressMonitor monitor) throws TeamRepositoryException;

    IProcessItem save(IProcessItem item, IProgressMonitor monitor) throws TeamRepositoryException;

    IProcessItem[] save(IProcessItem[] items, IProgressMonitor monitor) throws TeamRepositoryException;
}
