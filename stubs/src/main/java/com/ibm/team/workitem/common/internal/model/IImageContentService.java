// Stand-in for the work item common layer: the server's image content service.
package com.ibm.team.workitem.common.internal.model;

import java.io.IOException;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.TeamContent;

public interface IImageContentService {

    TeamContent get(String path) throws TeamRepositoryException, IOException;
}
