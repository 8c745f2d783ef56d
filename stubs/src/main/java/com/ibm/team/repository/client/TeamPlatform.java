// Stand-in for the repository client layer: starts the client runtime (extension registry, adapters) and holds the repositories.
package com.ibm.team.repository.client;

import com.ibm.team.repository.client.internal.ClientRuntime;
import com.ibm.team.repository.client.internal.TeamRepositoryService;
import com.ibm.team.server.Server;

public class TeamPlatform {
    private static final TeamRepositoryService fgRepositoryService = new TeamRepositoryService();

    public static void startup() {
        ClientRuntime.start();
    }

    public static void shutdown() {
        fgRepositoryService.removeAll();
        ClientRuntime.stop();
        // Unlike the real one, stops the servers.
        Server.shutdownAll();
    }


    public static ITeamRepositoryService getTeamRepositoryService() {
        return fgRepositoryService;
    }
}
