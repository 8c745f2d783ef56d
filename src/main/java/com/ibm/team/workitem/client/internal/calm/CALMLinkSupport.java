/*
 * Builds, once at construction, a table of whether CALM links may be modified in each project
 * area, then answers lookups from it. The constructor walks every logged-in repository, asks its
 * work item client whether additional save parameters are supported, and records that one answer
 * for each project area the repository returns. canModifyCALMLinks only reads that table, so any
 * area that never got an entry reads as unsupported.
 */
package com.ibm.team.workitem.client.internal.calm;

import com.ibm.team.process.client.IProcessClientService;
import com.ibm.team.process.client.IProcessItemService;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.client.IWorkItemClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

public class CALMLinkSupport
{
    /**
     * Map from project area handle item id to support value.
     */
    private final Map<UUID, Boolean> fProjectAreaMap = new HashMap<UUID, Boolean>();

    /**
     * Create a new CALM link support to determine for each project area if CALM links are supported or not.
     */
    public CALMLinkSupport(IProgressMonitor monitor)
    {
        ITeamRepository[] repositories = TeamPlatform.getTeamRepositoryService().getTeamRepositories();

        if (repositories != null)
        {
            for (ITeamRepository curRepo : repositories)
            {
                // Repositories that are not logged in are skipped, so their project areas never
                // enter the map and later answer false.
                if (curRepo.loggedIn())
                {
                    IWorkItemClient itemlient = (IWorkItemClient) curRepo.getClientLibrary(IWorkItemClient.class);
                    if (itemlient != null)
                    {                    
                        // The flag is asked once per repository and shared by all of that
                        // repository's project areas.
                        boolean isSupported = itemlient.areAdditionalSaveParametersSupported(monitor);
                
                        IProcessItemService itemService = (IProcessItemService) curRepo.getClientLibrary(IProcessItemService.class);
                        try
                        {                                    
                            // If this throws TeamRepositoryException, the repository's areas are
                            // simply not recorded.
                            List<IProjectArea> connectedProjects = itemService.findAllProjectAreas(IProcessClientService.ALL_PROPERTIES, monitor);
                            if (connectedProjects != null)
                            {
                                for (IProjectAreaHandle curProj : connectedProjects)
                                {
                                    // Keyed by item id, so any handle to the same area finds the
                                    // entry; a repeated id from a later repository overwrites the
                                    // earlier value.
                                    fProjectAreaMap.put(curProj.getItemId(), isSupported);
                                }
                            }
                        }
                        catch (TeamRepositoryException e)
                        {
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true if the CALM links can be modified in the given project area
     */
    public boolean canModifyCALMLinks(IProjectAreaHandle projectArea)
    {
        if (projectArea != null)
        {
            Boolean result = fProjectAreaMap.get(projectArea.getItemId());
   
            if (result != null)
            {
                return result;
            }
        }
        // A null handle or an area absent from the map gives false.
        return false;
    }
}
